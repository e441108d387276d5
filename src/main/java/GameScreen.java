import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import javax.microedition.media.Player;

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

    private int spriteFrameCounts[] = { 231, 1, 28, 227, 176, 154, 60 };
    private int spritePartCounts[] = { 124, 2, 0, 54, 66, 43, 60 };
    public static final short spriteOriginX[] = { 101, 30, 0, 76, 94, 94, 0 };
    public static final short spriteOriginY[] = { 185, 70, 0, 80, 80, 65, 0 };
    /**
     * Five per-level tile-id lists of different lengths (26, 32, 30, 29 and 29 entries). Code that picks a
     * list must bound its position by that list's length.
     */
    private int levelTileLists[][] = {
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

    final int[] colors = { 0xFF0000, 0xFFFFFF, 0x00FF00, 0x66CC, 0x0 };

    private int[] ammoRefills = { 0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1 };

    /**
     * All 26 rows hold the same four values, so changing one row does not change the others.
     */
    private short[][] lampTable = { { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 },
            { 0, -20, -20, 1 }, { 0, -20, -20, 1 }, { 0, -20, -20, 1 } };

    private int animTick = 0;
    private int spriteFrame = 0;
    private int climbStartX = 0;
    private int climbStartY = 0;
    // minimum duration of one frame of the main loop, in milliseconds
    private long frameDelay = 35L;
    private int ledgeX = 0;
    private int ledgeY = 0;

    private Midlet midlet;
    private MapRenderer renderer;
    private int climbAnchorY = 0;
    private int climbTicks = 0;
    private int fastThrow = 0;

    /**
     * Static, so the value is shared by every instance and survives replacing this canvas.
     */
    static boolean paused;
    /**
     * Static, so it is shared across instances just like paused.
     */
    private static boolean soundOn;

    public boolean running = true;

    private int dialogHeight = 0;

    private boolean tipDismissed;
    private int levelScore = 0;
    private boolean duelPending;
    private boolean campaignWon;
    private int playMinutes = 0;
    private int playHours = 0;
    private int playSeconds = 0;
    private boolean skipStoryScene = false;

    private int sceneIndex = 0;

    private Image sceneImage;
    private boolean loadAfterScene = false;
    private byte splashTicks = 0;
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
    private Image menuBackground = null;
    private Image footerIcon = null;

    private int animFrame = 0;
    private int introPhase = 0;
    private int fadeSteps = 4;

    private boolean introPlaying = true;
    private int[] characterX = { 31, 32, 98, 98, 97, 97, 94 };
    private int[] characterY = { 152, 132, 169, 164, 144, 142, 135 };

    private boolean resumingSave = false;
    private int comboHits;
    private int bonusTimer;
    private int levelLoadProgress;

    private int blinkCounter = 0;

    /**
     * Static and starts at -1, so at first no high-score row is being edited.
     */
    private static int editingRow = -1;
    private int cursorPos = 0;

    private int deltaX, slidePhase;
    private int keyRepeatCount = 0; // Repeats since the last key release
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
    private int jumpStepX = 0;
    private int hurtCooldown = 0;
    private int jumpStepY = 0;
    private int actionFrame = 0;
    private int energy = 100;
    private int energy2 = 0;
    private int[] ammoCounts = new int[12];
    private int moveSpeed = 0;
    private int weapon = 0;
    private int facing = 0;
    private int currentAction = 0;

    private int previousAction = 0;
    private int playerMode = 0;
    private int duelMode = 0;
    private int repeatDelay = 1;
    private int queueHead = 0;
    private int queueTail = 0;
    private int jumpSpeedX = 1280;

    private int idleVariant2Ticks = 0;

    private int idleVariant = 0;
    private int idleVariantTicks = 0;

    private int shotSlot = -1;
    private int viewX = 0;

    private int viewY = 0;
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    private boolean fireHeld = false;
    private boolean upHeld = false;
    private boolean downKeyPressed = false;
    private boolean leftSoftKeyPressed = false;
    private boolean backKeyPressed = false;

    private boolean key1Pressed = false;
    private boolean key3Pressed = false;
    private boolean key7Pressed = false;
    private boolean key9Pressed = false;

    private Random random;

    /**
     * Field initializers run in textual order, so resumeState below receives the 2 assigned here.
     */
    private int state = 2;
    private int resumeState = state;

    public short loadProgress = 0;

    private Image splashImage;
    private Image arrowImage;
    private Image hudPanelImage;
    private Image loadingImage;

    private byte[] predatorData; // Predator
    private short predatorHeader = 0;
    public int activeFrame;
    private int alternate;
    private static int leftSoftLabel = -1;
    private static int rightSoftLabel = -1;
    private static Image[] fontImages;

    private byte menuCursor;
    private byte[] charWidths = {5, 3, 5, 9, 8, 6, 7, 3, 5, 5, 7, 7, 3, 7, 3, 6, 5, 4, 5, 5, 5, 5, 5, 6, 5, 5, 3, 3, 5, 5, 9, 6,
            8, 6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 6, 5, 7, 6, 5, 6, 6, 6, 6, 7, 6, 6, 7, 6, 5, 6, 5, 6, 5, 7, 7, 4, 5, 5, 5,
            5, 5, 5, 5, 5, 3, 4, 6, 3, 7, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7, 5, 5, 5};
    private int topLine;
    /**
     * levelNames, levelStats and bestScores each have five entries, one per level, so adding a
     * level means growing all three together.
     */
    private String[] levelNames = { "TERMINAL CITY", "HOLDING CELLS",
            "THE COMPLEX", "DEEP WITHIN", "THE DUEL" }; // Level names
    private byte currentStage = -1;
    private int[][] levelStats = new int[5][6];
    private int playTimeFrames;

    private int[] bestScores = { 0, 0, 0, 0, 0 };
    protected byte currentSound = -1;
    private SoundManager sound;
    private byte[] freeEventSlots;
    private short[][] entities;
    private int closeTargetIdx;
    private int attackTargetIdx;
    private int shotTargetIdx;
    private int[] keyCodes;
    private int[] activeIndexes;
    private int[] spotterIndexes;
    private int spotterCount;
    private int lastCandidateSlot;
    private int attackFrames;
    private int activeSlot;
    private int beamState;
    private int hitX;
    private int hitY;
    private int beamStepX;
    private int beamStepY;
    private int aimOffsetY;
    private short[][][] animationFrames;
    private short[][][] animationOffsetsX;

    private short[] sinTable;
    private int[][] eventSlots;
    private int[][] boxTable;
    private short[][] loadedEntities;
    private int[] type2Triggered;
    private int[] laserDestroyed;
    private int[] detectorDestroyed;
    private int[] armTriggered;
    private int trophyCount;
    private int powerGainTimer;
    private int noiseLevel;
    private int[] hangData;
    private boolean cueActive;
    private int hangTriggerIndex;
    private int duelEndTimer;
    private boolean duelEndStarted;
    private int sweepLineY;
    private int bossState;
    private int bossFrame;
    private int bossFrameTick;
    private int bossDir;
    private int bossFrameDelay;
    private int attackTimer;
    private int attackInterval;
    private int behindBossTicks;
    private int bossRange;
    private boolean playerBehindBoss;
    private boolean bossInReach;
    private boolean behindTooLong;
    private boolean bossAlive;
    private boolean bossEnabled;
    private int bossHealth;
    private int bossX;
    private int bossY;
    private int bossMaxX;
    private int bossMinX;
    private int bossLeapY;
    private int behindBossLimit;
    private int[][] bossFrames;

    private int[] alarmTiles;

    private int lightTick;
    private boolean lightsOn;
    private Image lampImage;
    private boolean alerted;
    private boolean onAlarmTile;
    private boolean inLampLight;
    private boolean canStayHidden;
    private boolean alertedThisPass;
    private int levelStartX;
    private int levelStartY;
    private int checkpointX;
    private int checkpointY;
    private short[][] doorLinks;
    private int lampCount;
    private Image lightGlow;
    private Image disabledIcon;
    private int sets256Loaded;
    private int sets01Loaded;
    private int sets34Loaded;
    private boolean traceCrossedGap;
    private int startX;

    private int startY;
    private int fallStartY;
    private int[][] attackPatterns;
    private boolean level0TargetHit;

    private int action85Frame;
    private int lastBossTargetSpot;
    private int actionBeforeCheckpoint;
    private long clockStartMs;
    private long currTime;
    private long lastFrameMs;
    private long elapsedMs;
    private long frameTime;
    private int timeLimit;

    private boolean sprinting;
    private int throwDx;
    private int throwDy;
    private int hangFacing;

    private int wallTimer;
    private boolean alive;
    private boolean hasTarget;
    private int nextAnim;
    private boolean bonusFlag;
    private int[][] frameDx;

    private int[][] frameDy;

    private int bossPhase2;
    private int pulseGreen;

    private int pulseBlue;
    private int pulseBlueMin;
    private int pulseBlueMax;
    private byte pulseDirection;

    private int[] bossShots;
    private int[] laserColors;
    private int[] laserBlinkTicks;
    private int targetArm;
    private byte recycleArm;
    private int bossTargetX;
    private int bossTargetSpot;
    private int[] particleSizes;
    private int hitFlash2;
    private int duelTimer;
    private int chargeMeter;
    private int pressedZone;
    private int targetZone;
    private int zoneY;
    private int chargeLevel;
    private int zoneHitCooldown;
    private short dialogId;
    private int eventSlotCount;
    private byte[][] eventFlags;
    private short lastActivated;
    private boolean isMeterShown;
    private boolean isTerminalArmed;

    private int[][] platePatterns;
    private int patternIndex;
    private int plateSpacing;
    private int plateFrameTicks;
    private int patternTicks;
    private boolean isJolting;
    private boolean isOnLivePlate;
    private int[] plateSprites;
    private int plateFrame;
    private boolean isPlateFrameRising;
    private boolean isNearSwitch;
    private int switchTicks;
    private int menuCursorY;
    private boolean sleeperWoken;
    private int[] boxX;
    private int[] boxY;
    private short[] activeBox;
    private int boxCount;
    private boolean isNearBox;

    private boolean boxPushed;

    private int animSpeed;

    private boolean isTimerRunning;

    private boolean isWalkLocked;

    private int lastRandom;
    private int randomChoice;

    private boolean fallFinished;

    private int deathTicks;

    private int deathFrame;

    private int idleTicks;

    private int idleFrame;

    private int walkTicks;

    private int walkFrame;

    private int alertTicks;

    private int alertFrame;

    private int attackFrameTicks;

    private int attackFrame;

    private int attackStepTicks;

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
        // activeIndexes and spotterIndexes are both sized 6 and share index positions.
        activeIndexes = new int[6];
        spotterIndexes = new int[6];
        spotterCount = 0;
        lastCandidateSlot = 0;
        attackFrames = 0;
        activeSlot = 0;
        beamState = 0;
        hitX = 0;
        hitY = 0;
        beamStepX = 0;
        beamStepY = 0;
        aimOffsetY = 0;
        noiseLevel = 0;
        hangData = new int[] { -1, 0, 0, 0, 0, 0, 0 };
        cueActive = false;
        hangTriggerIndex = 10;
        // The field initializers have already set screenHeight when this line runs, so a
        // 208-pixel-high screen gives -208 here.
        sweepLineY = -screenHeight;
        bossState = 0;
        bossFrame = 0;
        bossFrameTick = 0;
        bossDir = 4;
        bossFrameDelay = 5;
        attackTimer = 0;
        attackInterval = 30;
        behindBossTicks = 30;
        bossRange = 42;
        this.playerBehindBoss = false;
        this.bossInReach = false;
        this.behindTooLong = false;
        this.bossAlive = true;
        this.bossEnabled = true;

        this.bossHealth = 100;
        this.bossX = 720;
        this.bossY = 760;
        this.bossMaxX = 816;
        this.bossMinX = 528;
        this.bossLeapY = 0;
        this.behindBossLimit = 1500;
        // Nine frame sequences of different lengths. A position counter used on one sequence must
        // wrap at that sequence's own length.
        bossFrames = (new int[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 8, 9 },
                { 20, 21, 22, 23 }, { 10, 11, 12, 13, 14 },
                { 15, 16, 17, 18, 19 }, { 24, 25 }, { 25, 26, 27, 28 },
                { 25, 26 }, { 10, 3, 4, 2 } });
        alarmTiles = (new int[] { 8, 4, 99, 38 });
        lightTick = 0;
        lightsOn = true;
        alerted = false;
        onAlarmTile = false;
        inLampLight = false;
        canStayHidden = true;
        alertedThisPass = false;
        levelStartX = 0;
        levelStartY = 0;
        checkpointX = 0;
        checkpointY = 0;
        lampCount = 0;
        lightGlow = null;
        sets256Loaded = -1;
        sets01Loaded = -1;
        sets34Loaded = -1;
        fallStartY = 0;
        attackPatterns = (new int[][] { { 1211, 1, 1211 }, { 1211, 30, 31 },
                { 1211, 29, 30 }, { 1211, 29, 30 }, { 1211, 0, 0 },
                { 1211, 0, 0 } });
        int[][] dirs = { { 7, 0 }, { 0, 7 }, { -7, 0 }, { 0, -7 }, { -7, 0 },
                { 0, 7 }, { 7, 0 }, { 0, -7 } };
        lastBossTargetSpot = 0;
        clockStartMs = 0;
        currTime = 0;
        lastFrameMs = 0;
        elapsedMs = 0;
        frameTime = 0;
        timeLimit = 90;
        sprinting = false;
        hangFacing = 4;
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
        pulseGreen = 102;
        pulseBlue = 100;
        pulseBlueMin = 100;
        pulseBlueMax = 255;
        pulseDirection = 0;
        bossShots = (new int[20]);
        laserColors = (new int[100]);
        laserBlinkTicks = (new int[100]);
        targetArm = -1;

        recycleArm = 6;
        particleSizes = (new int[10]);
        hitFlash2 = 0;
        duelTimer = 0;
        chargeMeter = 2;
        pressedZone = 0;
        targetZone = 1;
        zoneY = 0;
        chargeLevel = 0;
        zoneHitCooldown = 0;
        eventSlotCount = 20;
        // eventSlotCount must be assigned before this line, because it fixes the second dimension:
        // 5 rows of 20 slots each.
        eventFlags = (new byte[5][eventSlotCount]);
        platePatterns = (new int[][] { { 1, 1, 1 }, { 0, 0, 0 }, { 0, 1, 1 },
                { 0, 0, 0 }, { 0, 0, 1 }, { 0, 0, 0 },
                { 1, 0, 0 }, { 0, 0, 0 }, { 1, 1, 0 } });
        patternIndex = 0;
        plateSpacing = 40;
        plateFrameTicks = 0;
        patternTicks = 0;
        isJolting = false;
        isOnLivePlate = false;
        plateSprites = new int[] { 32, 33, 34, 35, 36 };
        plateFrame = 0;
        isPlateFrameRising = true;
        isNearSwitch = false;
        switchTicks = 0;
        menuCursorY = 0;
        sleeperWoken = false;
        boxX = new int[] { 88, 0 };
        boxY = new int[] { 400, 0 };
        boxCount = 10;
        isNearBox = false;
        boxPushed = false;
        animSpeed = 4;

        deathTicks = 0;
        deathFrame = 0;
        idleTicks = 0;
        idleFrame = 0;
        walkTicks = 0;
        walkFrame = 0;
        alertTicks = 0;
        alertFrame = 0;
        attackFrameTicks = 0;
        attackFrame = 0;
        attackStepTicks = 0;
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
        this.animationOffsetsX = new short[6][][];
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
                this.animationOffsetsX[i] = this.readSpriteTable(stream, 0, 0,
                        false);
                loadProgress++;
                refresh();
            }

            stream.close();
        } catch (Exception e) {
        }

        // Each of these calls is made whether or not the animation tables loaded.
        this.loadTileImage();
        this.loadResources();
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
            hudPanelImage = Image.createImage("/hud.png");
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
            this.menuBackground = Image.createImage("/title/mbg.png");
            loadProgress++;
            refresh();
            this.footerIcon = Image.createImage("/title/leg_bg.png");
            loadProgress++;
            refresh();
        } catch (Exception e) {
            System.out.println("Exception in createImages " + e);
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
        this.persistLevel(0);
        loadProgress += 2;
        refresh();
        this.persistFlag(0);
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
				rightSoftLabel = -1;
				leftSoftLabel = -1;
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
				rightSoftLabel = -1;
				leftSoftLabel = -1;

				// splashTicks counts frames. The splash image is swapped after 52 paints.
				if (splashTicks++ > 50) {
					splashImage = null;
					splashTicks = 0;
					try {
						splashImage = Image.createImage("/iglogo.png");
					} catch (Exception ex) {
					}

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

				leftSoftLabel = 10;
				rightSoftLabel = 14;
				// The confirm input picks sound on (activeFrame 1) and back picks sound off. The
				// prompt stays until one of them arrives.
				if (!leftSoftKeyPressed && !backKeyPressed) break;
				if (leftSoftKeyPressed) {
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

				leftSoftLabel = -1;
				rightSoftLabel = -1;
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight + 30);

				if (introPlaying) {
					int startX = 46;
					int startY = 77;
					int endX = 123;
					int endY = 77;

					switch (introPhase) {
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
						introPhase++;
						animFrame = 0;
					}

					if (introPhase > 5) {
						introPhase = 0;
						introPlaying = false;
					}
					// This break leaves the whole case, so the second sequence does not start on
					// the same frame the opening ends.
					break;
				}

				switch (introPhase) {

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
					for (int i = 0; i < fadeSteps; i++) {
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
				int phaseFrames;

				// Phases 0 and 1 last 11 frames per cycle, and later phases last 6. Only phases 0
				// and 1 lower fadeSteps.
				if (introPhase > 1) {
					phaseFrames = 5;
				}
				else {
					phaseFrames = 10;
					if (animFrame % 10 == 0) {
						fadeSteps--;
					}
				}

				animFrame++;

				// ===== Next stage =====
				if (animFrame > phaseFrames) {

					// animFrame values 0 and 10 both pass the % 10 test, so fadeSteps falls by 2
					// per 11-frame cycle. From 4 it drops below -2 in the fourth cycle, and only
					// then does the phase advance.
					if (fadeSteps < -2) {
						introPhase++;
					}

					animFrame = 0;
				}

				// ===== End of sequence =====
				if (introPhase > 16) {
					// Phase 17 is never drawn. It restores the start values and hands over to the
					// title screen.
					fadeSteps = 4;
					introPhase = 16;
					setState(5);
				}

				break;
			}

			// title screen
			case 5:

				try {
					// 400 is the MMAPI STARTED state, so the title music is started only when it
					// is not already playing.
					if (activeFrame == 1 && sound.players[0].getState() != Player.STARTED) {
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

				leftSoftLabel = 12;
				rightSoftLabel = -1;
				if (leftSoftKeyPressed | fireHeld) {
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
				leftSoftLabel = 11;
				rightSoftLabel = -1;

				if (upHeld) {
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

				if (leftSoftKeyPressed | fireHeld) {
					switch (menuCursor) {
					// PLAY
					case 0:
						slidePhase = 0;
						deltaX = 10;

						// A negative currentStage means no saved progress, so PLAY starts level 0
						// directly without the play menu.
						if (currentStage < 0) {
							currentStage = currentStage < 0 ? 0 : currentStage;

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
						slidePhase = 0;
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
				leftSoftLabel = -1;
				rightSoftLabel = 15;
				// Scrolling does not clear the input, so topLine keeps moving on every frame
				// while the flag stays set. Going back reselects the menu item that opened this
				// screen.
				if (backKeyPressed) {
					topLine = 0;
					resetScroll();
					setState(6);
					menuCursor = 3;
					resetInputState();
				}
				else if (upHeld) topLine--;
				else if (downKeyPressed) {
					topLine++;
				}

				drawHeader(g, 3);
				break;

			case 8:
				drawHighScoreScreen(g);

				break;

			// options
			case 9:
				drawItemList(g, 21, 22);
				leftSoftLabel = 11;
				rightSoftLabel = 15;

				if (upHeld) {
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

				if (!leftSoftKeyPressed & !fireHeld) {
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
				leftSoftLabel = -1;
				rightSoftLabel = 15;

				if (backKeyPressed) {
					topLine = 0;
					resetScroll();
					setState(6);
					menuCursor = 4;
					resetInputState();
				}
				else if (upHeld) {
					topLine--;
				}
				else if (downKeyPressed) {
					topLine++;
				}
				drawHeader(g, 4);
				break;

			case 11:
				drawBackground(g);
				drawWrappedText(g, getString(25), screenWidth, screenHeight /
				14 - 14 + 11, screenHeight >> 3, 2, Graphics.TOP | Graphics.HCENTER);
				leftSoftLabel = -1;
				rightSoftLabel = 15;

				drawHeader(g, 5);
				if (backKeyPressed) {
					topLine = 0;
					resetScroll();
					setState(6);
					menuCursor = 5;
					resetInputState();
					break;
				}
				else if (upHeld) {
					topLine--;
					break;
				}
				else if (downKeyPressed) {
					topLine++;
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
				leftSoftLabel = 10;
				rightSoftLabel = 14;

				// The confirm input quits at once. Input is cleared on every frame of this prompt.
				if (leftSoftKeyPressed) {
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
				if (levelLoadProgress < 60 || levelLoadProgress > 260) levelLoadProgress++;

				// The loop thread is created only at exactly 60. The increment right after it
				// keeps a second thread from starting.
				if (levelLoadProgress == 60) {
					new GameLoopThread(this);
					levelLoadProgress++;
				}

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(
						loadingImage,
						screenWidth >> 1,
						(screenHeight >> 1) - (loadingImage.getHeight() >> 1),
						Graphics.HCENTER | Graphics.TOP);

				// Grows by 4 per frame once past 260 and pins at 20 after reaching 15.
				if (levelLoadProgress > 260) {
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

				// 280 is reached 20 frames after 260. A new start shows the story scene
				// (26). A continued game goes straight into play and starts the level clock.
				if (levelLoadProgress == 280) {
					if (!skipStoryScene) {
						if (sceneIndex > 1) sceneIndex++;
						setState(26);

					}
					else {
						setState(16);
						clockStartMs = System.currentTimeMillis();
						skipStoryScene = false;
					}

					// For a resumed game these checks run after the branch above, so they can
					// replace the state it just chose.
					if (resumingSave) {
						if (levelIndex2 == 0 && getPlayerX() != levelStartX) {
							if (entities[7][0] == 21) {
								eventFlags[levelIndex2][7] = 1;
							}

							setState(16);
							clockStartMs = System.currentTimeMillis();
						}

						if (levelIndex2 == 2 && getPlayerX() == levelStartX) {
							action85Frame = 100;
							fallFinished = false;
							setAction(85, 0);
						}
					}

					clearInputFlags();
				}

				// (levelLoadProgress >> 2) % 4 gives 0 to 3 dots, changing every 4 frames. At 13, 13
				// >> 2 = 3, so "..." is shown.
				drawText(g, (new StringBuffer()).append(getString(28))
						.append("...".substring(0, (levelLoadProgress >> 2) % 4))
						.toString(), (screenWidth >> 1) - 15, (screenHeight >> 1)
						+ (loadingImage.getHeight() >> 1) + 10,
						Graphics.TOP | Graphics.LEFT, 3);
				leftSoftLabel = -1;
				rightSoftLabel = -1;
				break;


			// reset progress confirmation
			case 15:

				drawBackground(g);
				drawWrappedText(g, getString(30), screenWidth, screenHeight / 14 - 14 + 7,
						(screenHeight - 50),
						2,
						Graphics.TOP | Graphics.HCENTER);
				leftSoftLabel = 10;
				rightSoftLabel = 14;

				if (!leftSoftKeyPressed) {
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

			// in game; 28 is play after an armed terminal
			case 28:
			case 16: {
				isMeterShown = false;

				updateView(false);
				renderer.clearQueues();

				if (playerMode != 2) {

					updateState();
					updatePlayer();

					// The hurtCooldown counts down only while the player cannot act, and stops at 0.
					if (!canAct()) {
						hurtCooldown--;
						if (hurtCooldown < 0) hurtCooldown = 0;
					}

					if (!isAimIdle()) {
						// set when the aim lands on a target entity
						boolean onTarget = false;

						// The hand sits 12 px ahead of the player for action 0 and 8 px ahead
						// otherwise. Facing 0 adds the offset and any other facing subtracts it.
						// The height above the player's position is 47 or 33.
						int handX = getPlayerX() + (currentAction == 0 ? (facing == 0 ? 12 : -12) : (facing == 0 ? 8 : -8));
						int handY = getPlayerY() - (currentAction == 0 ? 47 : 33);
						int tx, ty;

						if (lastCandidateSlot > -1) {
							onTarget = true;
							// packPosition returns x in the low 16 bits and y in the high 16 bits.
							// For example, 0x00C80064 gives tx = 100 and ty = 200.
							tx = packPosition(activeIndexes[activeSlot]);
							ty = tx >> 16 & 0xffff;
							tx &= 0xffff;

							if (entities[activeIndexes[activeSlot]][0] != 1 && entities[activeIndexes[activeSlot]][0] != 16
									&& entities[activeIndexes[activeSlot]][0] != 0) {
								if (entities[activeIndexes[activeSlot]][0] == 8) {
									tx = entities[activeIndexes[activeSlot]][1];
									ty = entities[activeIndexes[activeSlot]][2] - 28;
								}
								else if (entities[activeIndexes[activeSlot]][0] == 5) {
									tx = entities[activeIndexes[activeSlot]][1] + 3;
									ty = entities[activeIndexes[activeSlot]][2] - 35 + 5;
								}
								else if (entities[activeIndexes[activeSlot]][0] == 25) {
									tx = entities[activeIndexes[activeSlot]][1];
									ty = entities[activeIndexes[activeSlot]][2] - 30;
								}
							}
							else {
								if (isItemType(entities[activeIndexes[activeSlot]][5])) {
									tx = entities[activeIndexes[activeSlot]][1];
									ty = entities[activeIndexes[activeSlot]][2] - 27;
								}
								else {
									tx = entities[activeIndexes[activeSlot]][1];
									ty = entities[activeIndexes[activeSlot]][2] - 64;
								}
							}
						}
						else {
							// no target: aim one screen width ahead, clamped to the visible area
							ty = handY + aimOffsetY;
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
							onTarget = false;
							tx = hitX;
							ty = hitY;
						}

						// In duel phase 1 the beam height comes from zoneY. This is applied
						// after the blocking check, so it also replaces the hit point's y.
						if (levelIndex2 == 4 && duelMode == 1)
							ty = zoneY;

						switch (beamState) {

							case 1:

								if (1 != currentAction && 6 != currentAction) {
									if (attackFrames > 2)
										attackFrames--;

									renderer.pushLine(tx, ty, handX, handY, 0);
									renderer.pushLine(tx, ty - 3, handX, handY, 0);
									renderer.pushLine(tx, ty + 3, handX, handY, 0);
									break;
								}

								if (actionFrame < 2)
									renderer.queueEllipse(7710, 360, handX, (ty + handY) / 2, 5);

								break;

							case 2: // Progressive
								if (levelIndex2 == 4 && duelMode == 1)
									renderer.pushLine(tx, ty, handX, handY, (attackFrames % 8 < 2 ? 1 : 0));
								else {
									renderer.pushLine(tx, ty, handX, handY, 0);

									if (attackFrames == 5) {
										// The step is computed only on the frame where
										// attackFrames is 5, so a progressive beam has to start at
										// 5 or it reuses the step left from the previous shot.
										// Integer division truncates: a 103 px gap gives a step of
										// 20, so the tip stops at 100.
										beamStepX = (tx - handX) / 5;
										beamStepY = (ty - handY) / 5;
									}

									// The tip moves one step out per frame. With a 100 px gap and
									// a step of 20 it is drawn at 20, 40, 60, 80 and 100 as
									// attackFrames runs from 5 down to 1.
									renderer.pushLine(handX + (5 - attackFrames + 1) * beamStepX,
													  handY + (5 - attackFrames + 1) * beamStepY, handX, handY, 1);
								}

								attackFrames--;

								if (attackFrames == 0) {
									beamState = 0;

									if (onTarget) {

										if (entities[activeIndexes[activeSlot]][0] != 1 && entities[activeIndexes[activeSlot]][0] != 16
												&& entities[activeIndexes[activeSlot]][0] != 0) {

											applyTrigger(entities[activeIndexes[activeSlot]][0], activeIndexes[activeSlot]);

											if (entities[activeIndexes[activeSlot]][0] == 5)
												enqueueShortEvent(0xe, 0, tx << 8, ty << 8, 0, 0, 0);
										}
										else {
											if (isItemType(entities[activeIndexes[activeSlot]][5]))
												setEntityAction(activeIndexes[activeSlot], 17);
											else
												setEntityAction(activeIndexes[activeSlot], 22);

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

					// Actions 87, 86 and 34 skip damagePlayer(0), and further down they also stop the
					// entity update.
					if (currentAction != 87 && currentAction != 86 && currentAction != 34)
						damagePlayer(0);

				}

				if (getPlayerY() > 720 && levelIndex2 == 3 && bossEnabled) {
					updateBoss();
				}

				if (currentAction != 87 && currentAction != 86 && currentAction != 34)
					updateEntities();

				if (levelIndex2 != 4)
					checkDoors();

				updateSprites();

				boolean atCheckpoint = false;

				// The box is 50 px square around the checkpoint. The x range includes -25 and
				// excludes +25; the y range excludes -25 and includes +25.
				if (getPlayerX() >= checkpointX - 25 && getPlayerX() < checkpointX + 25
				&&  getPlayerY() > checkpointY - 25 && getPlayerY() <= checkpointY + 25) {

					atCheckpoint = true;
				}

				// Action 70 is excluded so the checkpoint fires once on entry rather than on every
				// frame inside the box. actionBeforeCheckpoint keeps the action that was interrupted.
				if (atCheckpoint && currentAction != 70) {
					actionBeforeCheckpoint = currentAction;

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
				drawPlayScreen(g);

				checkLightCollision();

				leftSoftLabel = -1;
				rightSoftLabel = -1;

				// Play time: frames -> seconds -> minutes -> hours
				playTimeFrames++;
				// playTimeFrames counts frames, and dividing by 20 makes playSeconds a count of 20-frame
				// units. The > 10 test keeps the count at 0 from rolling a minute.
				playSeconds = playTimeFrames / 20;

				if (playSeconds % 60 == 0 && playSeconds > 10) {
					playMinutes++;
					playTimeFrames = 0;
				}

				if (playMinutes % 60 == 0 && playMinutes > 10) {
					playHours++;
					playSeconds = 0;
				}

				// Stored as minutes * 100 + seconds, so 3 minutes 25 gives 325.
				levelStats[levelIndex2][4] = playMinutes * 100 + playSeconds;

				// Pause menu
				if (backKeyPressed) {
					deltaX = 10;
					slidePhase = 0;
					// resumeState keeps the game state so that resuming from the pause menu returns
					// to it.
					resumeState = state;
					setState(18);
					currTime = System.currentTimeMillis();
					menuCursor = 0;
					resetInputState();
				}

				g.setColor(0);

				if (timeLimit - elapsedMs <= 0L) {
					drawText(g, (new StringBuffer()).append("TIME : ")
							.append(timeLimit - elapsedMs).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
					break;
				}

				drawText(g, (new StringBuffer()).append("TIME : ")
						.append(timeLimit - elapsedMs).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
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
				leftSoftLabel = 10;
				rightSoftLabel = 14;

				if (leftSoftKeyPressed) {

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
				leftSoftLabel = 11;
				rightSoftLabel = -1;

				if (upHeld) {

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

				if (!leftSoftKeyPressed & !fireHeld) {

					if (backKeyPressed) {

						resetInputState();
					}

					break;
				}

				switch (menuCursor) {

					// resume, excluding the paused time
					case 0:
						setState(resumeState);
						// Shifting the start time by the pause length keeps paused time out of the
						// clock. A 5000 ms pause moves clockStartMs forward by 5000.
						clockStartMs += lastFrameMs - currTime;
						lastFrameMs = 0L;
						currTime = 0L;
						break;

					// Sound
					case 1:
						activeFrame ^= 1;
						break;

					case 2:

						alternate ^= 1;
						level0TargetHit = false;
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
				leftSoftLabel = 10;
				rightSoftLabel = 14;

				if (leftSoftKeyPressed) {
					resumingSave = false;
					setState(14);
					refresh();
					resetInputState();

				} else if (backKeyPressed) {

					deltaX = 10;
					slidePhase = 0;
					setState(21);
					menuCursor = 1;
					resetInputState();
				}

			break;

			// play menu
			case 21:

				drawItemList(g, 7, 9);
				leftSoftLabel = 11;
				rightSoftLabel = 15;

				if (upHeld) {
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

				if (!leftSoftKeyPressed & !fireHeld) {

					if (backKeyPressed) {
						deltaX = 10;
						slidePhase = 0;
						setState(6);
						menuCursor = 0;
					}
					break;
				}

				switch (menuCursor) {

					// continue
					case 0:
						level0TargetHit = false;

						persistLevel(0);
						resumingSave = true;

						skipStoryScene = true;
						// Continue sets sceneIndex by level: 0→0, 1→1, 2→3, 3→5. Any other level
						// keeps its current value.
						if (levelIndex2 == 0)
							sceneIndex = 0;

						else if (levelIndex2 == 1) sceneIndex = 1;

						else if (levelIndex2 == 2) sceneIndex = 3;

						else if (levelIndex2 == 3) sceneIndex = 5;

						setState(14);
						resetInputState();

					break;

					// new game
					case 1:

						// With no level to continue, a new game skips the confirmation and starts
						// loading at once.
						if (levelIndex2 == -1) {

							skipStoryScene = false;
							sceneIndex = 0;
							levelIndex2 = 0;

							resumingSave = false;
							setState(14);
							refresh();

							resetInputState();

							break;
						}

						skipStoryScene = false;
						sceneIndex = 0;
						setState(20);
						levelIndex2 = 0;

					break;

					case 2:

						slidePhase = 0;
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

				leftSoftLabel = 10;
				rightSoftLabel = 14;

				drawBackground(g);

				// translucent black overlay (alpha 0xBB)
				DirectUtils.getDirectGraphics(g).fillPolygon(new int[] { 5, screenWidth, screenWidth, 5, 5 }, 0,
						new int[] { 5, 5, screenHeight - 5, screenHeight - 5, 5 }, 0, 5,
						0xBB000000);

				drawText(g, getString(37), screenWidth >> 1, screenHeight
						>> 1, Graphics.HCENTER | Graphics.TOP,
						3);

				if (leftSoftKeyPressed) {
					if (levelIndex2 == 4) {

						if (duelMode == 0) {
							recycleArm = 6;
							targetArm = -1;
							lastCandidateSlot = 0;

							activeSlot = 0;
						}
						else {
							chargeMeter = 2;
							pressedZone = 0;

							zoneY = 0;

							duelTimer = 145;
							// nextInt can be negative and % keeps the sign, so abs gives 0 to 3
							// and the result is 1 to 4. Odd patterns use facing 0 and even ones
							// use 4.
							targetZone = abs(random.nextInt() % 4) + 1;

							if ((targetZone & 1) != 0) {
								facing = 0;
							}
							else facing = 4;
						}

						startLevel(levelIndex2);
					}

					else {
						if (levelIndex2 == 2) {
							fallFinished = false;

							action85Frame = 100;
						}

						persistGame(0, 0);

						if (levelIndex2 == 0 && getPlayerX() != levelStartX) {

							if (entities[7][0] == 21) {
								eventFlags[levelIndex2][7] = 1;
							}

							setState(16);
							clockStartMs = System.currentTimeMillis();
						}
					}

					energy = 100;
					sprinting = false;

					soundOn = false;
					currentAction = 0;
					setState(16);
					clockStartMs = System.currentTimeMillis();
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

				leftSoftLabel = 11;
				rightSoftLabel = 15;

				// Arriving from the campaign, back is hidden and ignored, and either mode starts
				// without confirmation.
				if (duelPending) {
					rightSoftLabel = -1;
				}

				if (upHeld && menuCursor > 0) {
					menuCursor--;
					resetInputState();

					break;
				}

				if (downKeyPressed && menuCursor < 1) {
					menuCursor++;
					resetInputState();

					break;
				}

				if (!leftSoftKeyPressed & !fireHeld) {
					if (!backKeyPressed) break;
					if (duelPending) break;
					setState(13);
					resetInputState();
					menuCursor = 4;
					break;
				}

				switch (menuCursor) {
					case 0:
						playerMode = 0;

						duelMode = 0;
						recycleArm = 0x6;

						targetArm = -1;
						lastCandidateSlot = 0;

						activeSlot = 0;

						if (duelPending || levelIndex2 == -1) {
							levelIndex2 = 4;
							duelPending = false;
							setState(14);
							refresh();
							resetInputState();

							break;
						}

						levelIndex2 = 4;
						setState(20);

					break;

					case 1:
						playerMode = 0;

						duelMode = 1;

						if (duelPending || levelIndex2 == -1) {
							levelIndex2 = 4;
							duelPending = false;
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
				drawDialog(g, dialogId);
			break;

			// duel over: the view stays as action 87 blacked it
			case 25:
				leftSoftLabel = 12;
				rightSoftLabel = -1;

				if (!leftSoftKeyPressed & !fireHeld)
					break;

				updateScore();
				// reset so that a later duel fades out again
				duelEndTimer = 0;
				duelEndStarted = false;
				setState(27);
				resetInputState();

			break;

			case 26:
				leftSoftLabel = 12;
				drawScene(g);

				if (!leftSoftKeyPressed & !fireHeld)
					break;

				// After an intro scene play returns to loading. Otherwise it starts, and the scene
				// image is released.
				if (!loadAfterScene) {
					setState(16);
					clockStartMs = System.currentTimeMillis();
					sceneImage = null;
				}
				else {
					setState(14);
					loadAfterScene = false;
				}

				resetInputState();

			break;

			// level completed
			case 27:
				leftSoftLabel = 12;
				rightSoftLabel = -1;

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
					duelPending = true;
					setState(23);
					refresh();
					menuCursor = 0;
				}
				else if (levelIndex2 < 4) {
					resumingSave = false;

					// Level 1 goes straight to loading. Other levels show their intro scene first,
					// and loadAfterScene sends that scene back to loading afterwards.
					if (levelIndex2 != 1) {

						loadAfterScene = true;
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
					campaignWon = true;
				}

				persistLevel(1);
				resetInputState();

			break;

			case 30:
				drawEndingAnimation(g);
				break;

			default:
				break;
			}

			// soft key labels
			if (state != 28 && state != 29)
				if (leftSoftLabel >= 0)
					drawText(g, getString(leftSoftLabel), 5, screenHeight - 12 - 2,
							Graphics.TOP | Graphics.LEFT, 3);

			// The right label is drawn in every state. The left label is skipped in states 28 and
			// 29.
			if (rightSoftLabel >= 0)
				drawText(g, getString(rightSoftLabel), screenWidth - 5,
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
        dialogHeight = (getString(id).length() / 29 + 2) * 14;
        g.setColor(0);
        g.fillRect(7, screenHeight / 2 - dialogHeight / 2, screenWidth - 14, dialogHeight);
        g.setColor(0x8C9CB5);
        g.drawRect(6, screenHeight / 2 - dialogHeight / 2, screenWidth - 14, dialogHeight);
        // The fourth argument is the visible line budget, not a pixel height. For example, a 208
        // px display gives 14 - 14 + 7 = 7, which drawWrappedText lowers to 5.
        drawWrappedText(g, getString(id), screenWidth - 20, screenHeight / 14 - 14 + 7, screenHeight / 2 - dialogHeight / 2, 2, 17);
        // Message 61 during an attack closes the box. Play resumes only on level 0; on other
        // levels the dialog stays active.
        if (fireHeld && id == 61) {
            dialogHeight = 0;
            if (levelIndex2 != 0 || id != 61) {
                return;
            }
            playerMode = 1;
            setState(16);
            // Adds the time from the pause start to this draw to the total paused time.
            clockStartMs += lastFrameMs - currTime;
            lastFrameMs = 0L;
            currTime = 0L;
            eventFlags[levelIndex2][lastActivated] = 1;
            sprinting = false;
        } else {
            // Without fireHeld the box is only drawn, and the dialog state is left unchanged.
            if (!fireHeld || id == 61) {
                return;
            }
            dialogHeight = 0;
            if (levelIndex2 == 0 && (id == 58 || id == 60) && !tipDismissed) {
                // drop the player until he stands on solid ground
                while (!isBlocked(playerX >> 8, playerY >> 8)) {
                    moveY(1);
                }
                // tipDismissed keeps the drop from repeating on the next message 58 or 60.
                tipDismissed = true;
                level0TargetHit = false;
                sound.playSound(7);
            } else {
                tipDismissed = false;
            }
            if (levelIndex2 == 0 && id == 62) {
                playerMode = 1;
            }
            // This branch goes to state 28 instead of resuming, and does not add to clockStartMs.
            if (isTerminalArmed && alternate == 1) {
                isTerminalArmed = false;
                setState(28);
            } else {
                setState(16);
                clockStartMs += lastFrameMs - currTime;
            }
            sprinting = false;
            // Messages 58, 60 and 76 are never marked as shown, so they can appear again.
            if (id != 58 && id != 60 && id != 76) {
                eventFlags[levelIndex2][lastActivated] = 1;
            }
        }
        // Reached only when the dialog closes; both early returns skip it.
        setInputState(0);
    }

    private void updateScore() {
        // Slot 4 holds time as minutes * 100 + seconds, and slot 0 is 600 minus the total seconds.
        // For example, 345 gives 3 * 60 + 45 = 225 seconds, so 375. Ten minutes or more gives 0.
        levelStats[levelIndex2][0] = 600 - (levelStats[levelIndex2][4] / 100 * 60 + levelStats[levelIndex2][4] % 100);
        if (levelStats[levelIndex2][0] < 0) {
            levelStats[levelIndex2][0] = 0;
        }
        // Each count in slot 5 costs 100 points, and the total is kept at 0 or above.
        levelScore = levelStats[levelIndex2][0] + levelStats[levelIndex2][1] + levelStats[levelIndex2][2]
                + levelStats[levelIndex2][3] + -100 * levelStats[levelIndex2][5];
        if (levelScore < 0) {
            levelScore = 0;
        }
        if (bestScores[levelIndex2] < levelScore) {
            bestScores[levelIndex2] = levelScore;
            // Records are written only when the level's high score rises.
            persistLevel(1);
        }
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        try {
            // Loaded once and cached. A new sceneIndex still shows the cached image until sceneImage is
            // set to null.
            if (sceneImage == null) sceneImage = Image.createImage("/scene/" + sceneIndex + ".png");
        } catch (Exception e) {}
        g.drawImage(sceneImage, 25, 80, 0);
        // Text rows start below the image at 14 px steps: y = 80 + image height + offset.
        switch (sceneIndex) {
            case 0:
                drawText(g, "Revenge is the only motive", 20, 80 + sceneImage.getHeight() + 24, 20, 3);
                drawText(g, "of life. Only thing that", 20, 80 + sceneImage.getHeight() + 38, 20, 3);
                drawText(g, "remains of your past are", 20, 80 + sceneImage.getHeight() + 52, 20, 3);
                drawText(g, "faces of those who turned", 20, 80 + sceneImage.getHeight() + 66, 20, 3);
                drawText(g, "your life into hell.", 20, 80 + sceneImage.getHeight() + 80, 20, 3);
                break;
            case 1:
                drawText(g, "These photographs, the beam", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "of light in this life...", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "so dark.", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                break;
            case 2:
                drawText(g, "Targets set...Targets slayed.", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "My motive to kill them, there ", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "destiny that they created", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                drawText(g, "for themselves \u2026 ", 20, 80 + sceneImage.getHeight() + 56, 20, 3);
                drawText(g, "when they killed her...", 20, 80 + sceneImage.getHeight() + 70, 20, 3);
                break;
            case 3:
                drawText(g, "I remember in my faint memory.", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "Her blood on the floor...", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "he took her life...", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                drawText(g, "my soul went along with her.", 20, 80 + sceneImage.getHeight() + 56, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + sceneImage.getHeight() + 70, 20, 3);
                drawText(g, "kill them all.", 20, 80 + sceneImage.getHeight() + 84, 20, 3);
                break;
            case 4:
                drawText(g, "I found them all and took ", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "them to their destiny.", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "Now I look for him...search...", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                drawText(g, "try to recollect...", 20, 80 + sceneImage.getHeight() + 80, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + sceneImage.getHeight() + 70, 20, 3);
                drawText(g, "He who hit the death blow and", 20, 80 + sceneImage.getHeight() + 84, 20, 3);
                drawText(g, "took my love and my life ", 20, 80 + sceneImage.getHeight() + 98, 20, 3);
                drawText(g, "away from me.", 20, 80 + sceneImage.getHeight() + 112, 20, 3);
                break;
            case 5:
                drawText(g, "A fortress and its guards, ", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "all this and more wouldn't", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "stop me from getting to him.", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                drawText(g, "This is it and those who", 20, 80 + sceneImage.getHeight() + 56, 20, 3);
                drawText(g, "try to stop me will share ", 20, 80 + sceneImage.getHeight() + 70, 20, 3);
                drawText(g, "his destiny.", 20, 80 + sceneImage.getHeight() + 84, 20, 3);
                break;
            case 6:
                drawText(g, "Revenge is mine.", 20, 80 + sceneImage.getHeight() + 14, 20, 3);
                drawText(g, "As he lies cold in front", 20, 80 + sceneImage.getHeight() + 28, 20, 3);
                drawText(g, "of me.. my life flashes by", 20, 80 + sceneImage.getHeight() + 42, 20, 3);
                drawText(g, "in my head.", 20, 80 + sceneImage.getHeight() + 56, 20, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a width from charWidths, not an index. Characters outside the mapped ranges use slot
     * 0, and an index past the table gives 5. For example, 'A' (65) reads slot 33.
     */
    private int glyphWidth(char c, int mode) {
        int idx = 0;
        if (mode == 0) {
            if      (c == 32)       idx = 0;
            else if (c == 33)       idx = 1;
            else if (c == 34)       idx = 2;
            else if (c >  38 && c < 123) idx = c - 32;
        } else if (mode == 1) {
            if      (c > 64 && c < 91)  idx = c - 65;
            else if (c > 96 && c < 123) idx = c - 71;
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
            w += glyphWidth(chars[i], 0);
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
                        Graphics.TOP | Graphics.LEFT);
            cursorX += glyphWidth(chars[i], 0);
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

    private void drawWrappedText(Graphics g, String text, int maxWidth, int maxLines, int startY, int color, int anchor) {
        // Width is capped at 170 px, and the line budget is reduced by two.
        if (maxWidth > 170) maxWidth = 170;
        maxLines -= 2;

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
            int w = glyphWidth(chars[i], 0);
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
        // lineCount is the index of the last line, so topLine is clamped to 0 .. lineCount -
        // maxLines.
        if (topLine < 0) topLine = 0;
        if (lineCount > maxLines) {
            if (topLine >= lineCount - maxLines) topLine = lineCount - maxLines;
        } else {
            topLine = 0;
        }
        if (lineCount > maxLines) {
            short ax = (short) (screenWidth / 2);
            short ay = (short) (screenHeight - 25);
            g.setColor(0xFFFFFF);
            // The arrow image holds two 9 px frames. The upper clip shows the first frame and the
            // lower clip, with the image shifted 9 px left, shows the second. Both appear
            // mid-text, only the upper at the end, only the lower at the start.
            if (topLine > 0 && topLine < lineCount - maxLines) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(arrowImage, ax, ay - 9, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setClip(ax, ay, 9, 11);
                g.drawImage(arrowImage, ax - 9, ay, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            if (topLine >= lineCount - maxLines) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(arrowImage, ax, ay - 9, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            } else if (topLine == 0) {
                g.setClip(ax, ay, 9, 11);
                g.drawImage(arrowImage, ax - 9, ay, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
        }
        int i = topLine;
        // Draws maxLines + 1 rows from topLine, 14 px apart.
        while (i <= (topLine + maxLines)) {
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
                            drawText(g, line.toString().trim(), screenWidth >> 1, startY + ((i - topLine) * 14) + 7, anchor, 3);
                        } else {
                            drawText(g, line.toString().trim(), screenWidth >> 1, startY + ((i - topLine) * 14) + 7, anchor, 1);
                        }
                    } else {
                        drawText(g, line.toString().trim(), (screenWidth >> 1) - 60, startY + ((i - topLine) * 14) + 7, anchor, 3);
                    }
                }
            }
            i++;
        }
    }

    public final void hideNotify() {
        if (activeFrame == 1) sound.stopSound();
        // The state is saved into resumeState before setState. currTime marks the pause start
        // that drawDialog later subtracts.
        if (state == 16 || state == 28) {
            menuCursor = 0;
            resumeState = state;
            setState(18);
            currTime = System.currentTimeMillis();
        }
        if (duelPending) {
            menuCursor = 0;
            resumeState = state;
            setState(23);
        }
        topLine = 0;
        clearInputFlags();
    }

    public final void showNotify() {}


    private void drawEndingAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // All table coordinates are relative to (16, 72). The matching translate back after the
        // switch must stay, because the Graphics object carries the translation into later
        // drawing.
        graphics.translate(16, 72);
        // Each position table holds 40 entries, indices 0 to 39, and is read with animStep as the
        // index. Steps 40 to 44 subtract 1 to 5 so that every one of them reads index 39, the last
        // pose. Any step above 39 must keep that offset or it reads past the end.
        int[] firstX = {0, 13, 19, 21, 28, 34, 34, 34, 0, 0, 0, 0, 0, 0, 62, 79, 82, 90, 118, 134, 136, 136, 136, 136, 136,
                136, 136, 136, 136, 136, 135, 134, 125, 122, 107, 108, 116, 127, 136, 136};
        int[] firstY = {113, 112, 111, 112, 113, 113, 114, 111, 0, 0, 0, 0, 0, 0, 84, 71, 73, 82, 96, 124, 132, 132, 132,
                132, 132, 132, 132, 132, 132, 132, 113, 113, 115, 114, 116, 116, 114, 115, 113, 108};
        int[] secondX = {64, 64, 64, 64, 64, 64, 64, 64, 0, 0, 0, 0, 0, 0, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 66,
                66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] secondY = {104, 104, 104, 104, 104, 104, 104, 104, 0, 0, 0, 0, 0, 0, 115, 115, 126, 126, 126, 126, 126, 126,
                110, 110, 110, 104, 104, 104, 104, 104, 119, 119, 108, 108, 108, 100, 113, 122, 161, 161};
        int[] soloX = {64, 64, 64, 64, 64, 64, 64, 64, 50, 50, 66, 69, 69, 60, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] soloY = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                69, 66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] thirdX = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 153, 152, 154,
                103, 103, 103, 103, 104, 104, 66, 81, 81, 149, 133, 107, 90, 87, 0, 0, 1};
        int[] thirdY = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 156, 156, 157,
                155, 155, 155, 155, 155, 155, 66, 81, 81, 163, 155, 134, 115, 110, 0, 0, 1};
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.images[backdropSprite], 0, 0, Graphics.TOP | Graphics.LEFT);
                    switch (animStep)
        {
            // animStep starts at -4, so these four steps repeat frame 0 for 16 repaints before the
            // frames start moving.
            case -4: case -3: case -2: case -1:
                drawClippedImage(graphics,firstX[0], firstY[0], this.images[stateWalk], 0, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], secondX[0], secondY[0], Graphics.TOP | Graphics.LEFT);
                break;

            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                // Frames are 47 px wide and laid side by side in the sheet. Step 3, for example,
                // reads source x 141.
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateWalk], animStep * 47, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], secondX[animStep], secondY[animStep], Graphics.TOP | Graphics.LEFT);
                break;

            case 8: case 9: case 10: case 11: case 12: case 13:
                // Frames here are 61 px wide and counted from step 8, so step 10 reads source x
                // 122.
                drawClippedImage(graphics,soloX[animStep], soloY[animStep], this.images[stateIdle], (animStep - 8) * 61, 0, 61, 87);
                break;

            case 14:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 0, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 15:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 86, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 16:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 172, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 17:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 258, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 18:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 344, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 19:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[stateHurt], 430, 0, 86, 74);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 20:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 0, 0, 110, 18);
                break;

            case 21:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 110, 0, 110, 18);
                break;

            case 22:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 220, 0, 110, 18);
                break;

            case 23:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 330, 0, 110, 18);
                break;

            case 24:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 440, 0, 110, 18);
                break;

            case 25:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 0, 18, 110, 18);
                break;

            case 26:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 110, 18, 110, 18);
                break;

            case 27:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 220, 18, 110, 18);
                break;

            case 28:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[bannerSprite], 330, 18, 110, 18);
                break;

            case 29:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 0, 70, 66);
                break;

            case 30:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 53, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 31:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 32:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[arrowSprite], 0, 0, 54, 47);
                break;

            case 33:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 212, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[arrowSprite], 54, 0, 54, 47);
                break;

            case 34:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 0, 66, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[arrowSprite], 108, 0, 54, 47);
                break;

            case 35:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 70, 66, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[arrowSprite], 162, 0, 54, 47);
                drawClippedImage(graphics,90, 102, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 36:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 318, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 140, 66, 70, 66);
                drawClippedImage(graphics,thirdX[animStep], thirdY[animStep], this.images[arrowSprite], 216, 0, 54, 47);
                drawClippedImage(graphics,68, 120, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 37:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 210, 66, 70, 66);
                drawClippedImage(graphics,54, 137, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 38:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,49, 163, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 39:
                drawClippedImage(graphics,firstX[animStep], firstY[animStep], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep], secondY[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 166, this.images[cursorSprite], 37, 0, 37, 35);
                break;

            case 40:
                drawClippedImage(graphics,firstX[animStep - 1], firstY[animStep - 1], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep - 1], secondY[animStep - 1], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 164, this.images[cursorSprite], 74, 0, 37, 35);
                break;

            case 41:
                drawClippedImage(graphics,firstX[animStep - 2], firstY[animStep - 2], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep - 2], secondY[animStep - 2], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 186, this.images[cursorSprite], 111, 0, 37, 35);
                break;

            case 42:
                drawClippedImage(graphics,firstX[animStep - 3], firstY[animStep - 3], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep - 3], secondY[animStep - 3], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,54, 197, this.images[cursorSprite], 148, 0, 37, 35);
                break;

            case 43:
                drawClippedImage(graphics,firstX[animStep - 4], firstY[animStep - 4], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep - 4], secondY[animStep - 4], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,82, 288, this.images[cursorSprite], 185, 0, 37, 35);
                break;

            case 44:
                drawClippedImage(graphics,firstX[animStep - 5], firstY[animStep - 5], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,secondX[animStep - 5], secondY[animStep - 5], this.images[stateDead], 280, 66, 70, 66);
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
            // The screen changes to state 6 only when leftSoftKeyPressed is set. Otherwise the end screen
            // keeps being repainted.
            if (this.leftSoftKeyPressed) {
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
    private void drawClippedImage(Graphics graphics, int clipX, int clipY, Image image, int srcX, int srcY, int clipWidth, int clipHeight) {
    	try {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, clipX - srcX, clipY - srcY, Graphics.TOP | Graphics.LEFT);
            // Restoring the clip keeps later draws from being limited to the last sprite's
            // rectangle. Setting a clip uses the current translated coordinates.
            graphics.setClip(0,0,screenWidth,screenHeight);
            } catch(Exception e) {
            System.out.println("error in clipImage " + e.toString());
            }
    }

    /**
     * Each loading step is followed by an levelLoadProgress bump and a repaint, capped at 260. The
     * value 261 is set only once every step has run, so it marks completion.
     */
    public final void runLevelLoad() {
        loadAssetStage(0);
        startLevel(this.levelIndex2);
        if (levelLoadProgress < 260) {
            levelLoadProgress++;
            refresh();
        }
        if (this.resumingSave) {
	    persistGame(0, 0);
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
            persistScore(0, 0, 0);
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
            // The shift drops the low 8 bits of playerX, so 0x0A40 compares as 10.
            if (this.levelIndex2 == 3 && (playerX >> 8) == levelStartX && this.entities[1][0] == 14) {
                this.entities[1][3] = 0;
            }
            if (this.levelIndex2 == 4) {
                this.weapon = 1;
                if (this.duelMode == 0) {
                    this.targetArm = -1;
                    this.recycleArm = 6;
                    this.lastCandidateSlot = 0;
                    this.activeSlot = 0;
                } else {
                    this.chargeMeter = 2;
                    this.pressedZone = 0;
                    this.zoneY = 0;
                    this.duelTimer = 145;
                    // Java's remainder keeps the sign of the dividend, so nextInt() % 4 lies in -3
                    // to 3. After abs and +1 the pattern is 1 to 4. Odd patterns set facing 0 and
                    // even patterns set facing 4.
                    this.targetZone = abs(random.nextInt() % 4) + 1;
                    if ((this.targetZone & 1) != 0) {
                        this.facing = 0;
                    } else {
                        this.facing = 4;
                    }
                }
            }
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
        } else {
	    persistLevel(1);
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
            persistGame(1, -1);
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
            persistScore(1, 0, 0);
            if (levelLoadProgress < 260) {
                levelLoadProgress++;
                refresh();
            }
        }
        levelLoadProgress = 261;
        refresh();
    }

    /**
     * currentStage is clamped to 3 here. Rows 1 to 3 above it get the disabled icon at y 61, 76
     * and 91. With currentStage 1, rows 2 and 3 are marked. With the initial -1, all three are.
     */
    private void drawMenu(Graphics graphics) {
	drawItemList(graphics, 32, 35);
	this.leftSoftLabel = 11;
	this.rightSoftLabel = 16;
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
	if (this.upHeld && this.menuCursor > 0) {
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
        if (this.leftSoftKeyPressed | this.fireHeld) {
            if (this.levelIndex2 == -1) {
                this.resumingSave = false;
                if (this.menuCursor == 4) {
                    setState(23);
                    this.menuCursor = 0;
                } else {
                    this.levelIndex2 = this.menuCursor;
                }
                setInputState(0);
            } else {
                this.levelIndex2 = this.menuCursor;
                this.skipStoryScene = false;
                // Levels 0 to 2 map to the same scene number, but level 3 jumps to 4. Any
                // other level leaves the previous sceneIndex in place.
                if (this.levelIndex2 == 0) {
                    this.sceneIndex = 0;
                } else if (this.levelIndex2 == 1) {
                    this.sceneIndex = 1;
                } else if (this.levelIndex2 == 2) {
                    this.sceneIndex = 2;
                } else if (this.levelIndex2 == 3) {
                    this.sceneIndex = 4;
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
        this.topLine = 0;
        StringBuffer text = new StringBuffer(0);
        // All five rows are built into one string for drawWrappedText. Each row gets a "^" prefix,
        // and the row being edited gets "^~".
        for (int row = 0; row < 5; row++) {
            if (editingRow == row) {
                text.append("^~");
            } else {
                text.append("^");
            }
            String name = this.levelNames[row].trim();
            // blink the character under the cursor while editing
            if (editingRow == row && this.blinkCounter / 2 % 2 == 0) {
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
        int softKey = editingRow == -1 ? 15 : 13;
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        if (softKey == 15) {
            rightSoftLabel = 15;
        } else {
            leftSoftLabel = 13;
        }
        if (this.campaignWon) {
            leftSoftLabel = 12;
            rightSoftLabel = -1;
        }
        drawHeader(graphics, 1);
        if (editingRow != -1) {
            if (this.upHeld) {
                StringBuffer edited = new StringBuffer(this.levelNames[editingRow]);
                // Letters step down with wrap-around. Both 'A' and 'a' wrap to uppercase 'Z'.
                if (edited.charAt(this.cursorPos) != 'A' && edited.charAt(this.cursorPos) != 'a') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) - 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'Z');
                }
                this.levelNames[editingRow] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.downKeyPressed) {
                StringBuffer edited = new StringBuffer(this.levelNames[editingRow]);
                // Letters step up, and both 'Z' and 'z' wrap to uppercase 'A'.
                if (edited.charAt(this.cursorPos) != 'Z' && edited.charAt(this.cursorPos) != 'z') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) + 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'A');
                }
                this.levelNames[editingRow] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.rightHeld) {
                // The cursor wraps from the last character back to 0. leftHeld moves it the other
                // way, wrapping from 0 to the end.
                if (this.cursorPos < this.levelNames[editingRow].length() - 1) {
                    this.cursorPos++;
                } else {
                    this.cursorPos = 0;
                }
                setInputState(0);
                return;
            }
            if (this.leftHeld) {
                if (this.cursorPos > 0) {
                    this.cursorPos--;
                } else {
                    this.cursorPos = this.levelNames[editingRow].length() - 1;
                }
                setInputState(0);
                return;
            }
            if (this.leftHeld | this.fireHeld && editingRow != -1) {
                editingRow = -1;
                this.cursorPos = 0;
                setInputState(0);
                return;
            }
            if (this.rightHeld && editingRow == -1) {
                editingRow = -1;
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
            // The | operator binds tighter than &&, so this reads as (leftSoftKeyPressed or fireHeld) and
            // campaignWon. With | both flags are evaluated every time, unlike with ||.
            if (this.leftSoftKeyPressed | this.fireHeld && this.campaignWon) {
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
	this.slidePhase = 0;
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The title is centred at y 5. Grey lines at y 10 run from each screen edge to 4 px short of
     * the title.
     */
    private void drawHeader(Graphics graphics, int stringId) {
        drawText(graphics, getString(stringId), screenWidth >> 1, 5, 17, 1);
        graphics.setColor(13553358);
        // 13553358 is 0xCECECE, a light grey.
        graphics.drawLine(0, 5 + 5, (screenWidth >> 1) - (textWidth(getString(stringId), 0) >> 1) - 4, 5 + 5);
        graphics.drawLine((screenWidth >> 1) + (textWidth(getString(stringId), 0) >> 1) + 4, 5 + 5, screenWidth, 5 + 5);
        // Two clips cut a padded frame around the title so that only its left and right edges
        // show. With width 176 and a 60 px title, the left clip spans x 0 to 58 and the frame
        // starts at x 54, 67 px wide.
        graphics.setClip(0, 2, (screenWidth >> 1) - (textWidth(getString(stringId), 0) >> 1), 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(stringId), 0) >> 1) - 4, 2 + 1, textWidth(getString(stringId), 0) + 7, 12 + 2);
        graphics.setClip((screenWidth >> 1) + (textWidth(getString(stringId), 0) >> 1), 2, 50, 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(stringId), 0) >> 1) - 4, 2 + 1, textWidth(getString(stringId), 0) + 7, 12 + 2);
    }


    private void drawItemList(Graphics frame, int from, int to) {

        int y = 80;
        int i = 0;
        int row = 0;
        int rowShift = 0;

        drawBackground(frame);

        if (from == 0) {
            // Because index from + 1 is never drawn, rowShift -1 moves every later row up one slot
            // so no gap is left. For from 0 and to 3, strings 0, 2 and 3 land at y 80, 95 and 110.
            for (i = from; i <= to; i++) {
                // the entry right after the first one is skipped
                if (i == from + 1) {
                    i++;
                    row++;
                    rowShift = -1;
                }
                drawWrappedText(frame, getString(from + row), screenWidth - 25, 2, y + (row + rowShift) * 15, 1, 17);
                row++;
            }
            // The selected entry is drawn again on top with color argument 0, shifted by the same
            // rowShift as the list.
            if (menuCursor != 0) {
                drawWrappedText(frame, getString(from + menuCursor), screenWidth - 25, 2, y + (menuCursor + rowShift) * 15, 0, 17);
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
        // slidePhase latches to 1, and it falls 12 per call while it is above screenWidth /
        // 2 - 45. With width 176 and a start of 0, it climbs to 80 and then settles at 32.
        if (deltaX <= -4 + ((screenWidth / 2) - 8 - 6)) {
            if (slidePhase == 0) {
                deltaX += 16;
            } else {
                slidePhase = 1;
            }
        } else {
            slidePhase = 1;
        }

        if (deltaX > (screenWidth / 2) - 45) {
            if (slidePhase == 1) {
                deltaX -= 12;
            }
        }

        short x = (short) (screenWidth / 2);
        short arrowY = (short) (screenHeight - 8);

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
            frame.setClip(x, arrowY - 9, 9, 11);
            frame.drawImage(arrowImage, x, arrowY - 9, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
        if (menuCursor < max) {
            frame.setClip(x, arrowY, 9, 11);
            frame.drawImage(arrowImage, x - 9, arrowY, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    protected final void keyReleased(int keyCode) {

        // Releasing a key clears the input and resets both the repeat count and the delay.
        setInputState(0);

        keyRepeatCount = 0;
        repeatDelay = 1;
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


            // After more than 3 repeats, repeatDelay counts down to 0 and stays there until the key
            // is released. The repeat itself sends no input.
            keyRepeatCount++;
            if (keyRepeatCount > 3) {
                if (repeatDelay > 0) {
                    repeatDelay--;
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
            // consumed. Star toggles only in playerMode 0, and it can turn on only while
            // ammoCounts[5] is above 0; any other press turns it off.
            if (keyCode == KEY_STAR) {
                if (levelIndex2 != 4) {
                    if (playerMode == 0) {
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
    private static int abs(int num) {
        if (num < 0) {
            return -num;
        } else {
            return num;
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
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.setClip(2, HUDY, 92, 35);
        g.drawImage(hudPanelImage, 2, HUDY, Graphics.TOP | Graphics.LEFT);

        resetClip(g);

        if (state != 24) {
            // Draws a downward triangle in the bottom-right corner, with five rows 10, 8, 6, 4 and
            // 2 pixels wide.
            int x = screenWidth - (5 + 10);
            int markerY = screenHeight - (5 + 5);

            g.setColor(0x1affff);
            for (int i = 0; i < 5; i++) {
                g.drawLine(x + i, markerY + i, x + (9 - i), markerY + i);
            }
        }


        g.setColor(0xff0000);
        g.fillRect(34, screenHeight - 298, 54, 2);
        g.setColor(0x19ffff);
        // The energy bar is 54 pixels at energy 100, so energy 50 fills 27.
        g.fillRect(34, screenHeight - 298, energy * 54 / 100, 2);

        // powerGainTimer counts down once per HUD draw and stops at 0.
        if (--powerGainTimer <= 0) {
            powerGainTimer = 0;
        }


        resetClip(g);
        if (isMeterShown) {
            // ten rising bars, filled up to noiseLevel / 10
            short x = 110;
            for (byte i = 1; i <= 10; i++) {
                // Bar i is 2 * i pixels tall with its bottom at y 31, and bars sit 5 pixels apart
                // starting at x 110. With noiseLevel 47 the first four bars fill, and they are red
                // because 47 is above 40. At 40 or less they are yellow.
                if (i <= noiseLevel / 10) {
                    if (noiseLevel <= 40) {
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
    private void drawPlayScreen(Graphics g) {
        renderer.paint(g, DirectUtils.getDirectGraphics(g));

        if (soundOn) {
            // During action 34 this returns from the whole method, so duelEndTimer, the HUD and the
            // door update are all skipped.
            if (currentAction == 34) {
                return;
            }

            // Each sweep frame hits every type 0, 1 or 16 entity whose field 8 is 10 and whose
            // position lies inside the view. Fields 8 and 4 then become 1, so each entity is hit
            // only once.
            for (int sweepIndex = 0; sweepIndex < entities.length; sweepIndex++) {

                short sweepType = entities[sweepIndex][0];

                if (sweepType == 0 || sweepType == 1 || sweepType == 16) {
                    if (entities[sweepIndex][8] == 10) {

                        // position packed as y in the high and x in the low 16 bits
                        int packedXY = packPosition(sweepIndex);

                        // Both halves are read as unsigned 16-bit values in the range 0..65535.
                        int sweptY = ((packedXY >> 16) & 0xFFFF);
                        int sweptX = (packedXY & 0xFFFF);

                        if (sweptX >= viewX && sweptX <= (viewX + screenWidth)) {
                            if (sweptY >= viewY && sweptY <= (viewY + screenHeight)) {


                                setEntityAction(sweepIndex, 3);

                                entities[sweepIndex][8] = 1;
                                entities[sweepIndex][4] = 1;
                            }
                        }
                    }
                }
            }

            // Each step is a quarter of the distance from zero plus one, so the lines slow near
            // offset 0 and speed up after it. From 0 the offset runs 1, 2, 3, 4, 6, 8, 11. After a
            // pass it restarts at -screenHeight, and for example -208 moves to -155.
            sweepLineY += Math.abs(sweepLineY >> 2) + 1;
            if (sweepLineY > screenHeight) {
                sweepLineY = -screenHeight;
                soundOn = false;
            }

            g.setColor(0x00ff00);

            g.drawLine(0, sweepLineY, screenWidth, sweepLineY);
            g.drawLine(0, screenHeight - sweepLineY, screenWidth, (screenHeight - sweepLineY));
        }
        if (levelIndex2 == 4 && currentAction == 87) {
            if (duelEndStarted) {
                // duelEndTimer grows by 1 per frame until it passes 16, then by 2.
                if (duelEndTimer > 16) {
                    duelEndTimer += 2;
                } else {
                    duelEndTimer += 1;
                }
            }
        }

        if (currentAction == 87 || currentAction == 34) {

        } else {
            if (levelIndex2 != 4) {
                drawHud(g);
            } else {
                switch (duelMode) {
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

                        g.setColor(0x19ffff);
                        g.fillRect(64, screenHeight - 11, energy * 70 / 100, 3);

                        // The charge bar is 70 pixels at chargeLevel 6, minus chargeCut. With chargeMeter
                        // 900, chargeCut is 900 * 70 / 1800 = 35, which leaves 35 pixels. Below 2, chargeCut is
                        // a fixed 11.
                        int chargeCut;
                        if (chargeMeter < 2) {
                            chargeCut = 11;
                        } else {
                            chargeCut = chargeMeter * 70 / 1800;
                        }

                        g.setColor(0x19ffff);
                        g.fillRect(40, screenHeight - 19, (chargeLevel * 70 / 6) - chargeCut, 3);
                        resetClip(g);
                        break;
                }

                if (state != 24 && (currentAction != 87 && currentAction != 34)) {
                    int x = screenWidth - (5 + 10);
                    int triangleY = screenHeight - (5 + 5);

                    g.setColor(0x1affff);
                    for (int i = 0; i < 5; i++) {
                        g.drawLine(x + i, triangleY + i, x + (9 - i), triangleY + i);
                    }
                }
            }
        }

        // Action 34 hides the HUD above. The HUD still shows, with doors updated, while
        // actionFrame is at most 2 in playerMode 0 or at most 6 otherwise.
        if (levelIndex2 != 4 && currentAction == 34 && actionFrame <= (playerMode == 0 ? 2 : 6)) {
            updateDoors();
            drawHud(g);
        }
    }

    /**
     * Always reads 91 big-endian shorts, whatever numElements is. An IOException gives null.
     */
    private short[] loadShortResource(String path, int numElements) {
        short[] shortData = null;
        DataInputStream is = null;
        try {
            is = new DataInputStream(this.getClass().getResourceAsStream(path));
            shortData = readShortArray(is, 91);
            is.close();
        } catch (IOException e) {
        }
        return shortData;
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
     * Runs one boss tick, with bossState holding the boss state. Any exception is printed and ends the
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

            // Lower health shrinks behindBossLimit and speeds up frames. At 30 or below, both keep the
            // values last set. A frame advances when bossFrameTick exceeds the delay, so a delay
            // of 4 means every fifth tick.
            if (bossHealth > 90) {
                behindBossLimit = 500;
                bossFrameDelay = 4;
            } else if (bossHealth > 70) {
                behindBossLimit = 250;
                bossFrameDelay = 3;
            } else if (bossHealth > 50) {
                behindBossLimit = 150;
                bossFrameDelay = 2;
            } else if (bossHealth > 30) {
                behindBossLimit = 10;
                bossFrameDelay = 2;
            }

            playerBehindBoss = false;
            // playerX keeps 8 fraction bits, so 2560 >> 8 is pixel 10. This counts ticks while the
            // player is behind the boss: left of it while it walks left, or more than 25 pixels
            // right of it while it walks right. Once the count passes behindBossLimit, behindTooLong latches
            // true. behindBossTicks is never reset here.
            if ((playerX >> 8) < bossX && bossDir == 4) {
                playerBehindBoss = true;
                behindBossTicks++;

                if (behindBossTicks > behindBossLimit) {
                    behindTooLong = true;
                }
            } else if ((playerX >> 8) > (bossX + 25) && bossDir == 0) {
                playerBehindBoss = true;
                behindBossTicks++;

                if (behindBossTicks > behindBossLimit) {
                    behindTooLong = true;
                }
            } else {
                playerBehindBoss = false;
            }

            bossInReach = false;
            // bossInReach marks that the player is within the boss's reach in front of it. It is
            // cleared again after the switch when facing is 4.
            if (bossDir == 0) {
                if ((playerX >> 8) > (bossX - 20) && (playerX >> 8) < (bossX + bossRange + 2)) {
                    bossInReach = true;
                }
            } else {
                if ((playerX >> 8) > (bossX - bossRange) && (playerX >> 8) < (bossX)) {
                    bossInReach = true;
                }
            }

            // This is checked before the switch so the death state plays on the same tick.
            if (bossHealth < 0) {
                setBossState(6);
            }

            switch (bossState) {
                case 0:
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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

                    if (behindTooLong == true && ((playerX >> 8) > (bossX - 55) && (playerX >> 8) < (bossX + 55))) {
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
                    if (playerBehindBoss == true && behindTooLong != true) {
                        setBossState(1);
                    }
                    break;
                case 1:
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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
                            switch (randomBetween(0, 3)) {
                                case 1:
                                    setBossState(2);
                                    break;
                                case 2:
                                    setBossState(3);
                                    break;
                                case 3:
                                    setBossState(4);
                                    bossLeapY = bossY;
                                    break;
                            }
                        }
                    } else {
                        if (behindTooLong == true) {
                            setBossState(0);
                        }
                    }
                    break;
                case 2:
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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
                    renderer.addSprite(bossX, bossLeapY, bossFrames[bossState][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        // The leap rises 5 pixels per frame step from bossY and snaps back when
                        // the animation ends.
                        bossLeapY -= 5;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[4].length - 1) {
                        bossFrame = 0;
                        bossLeapY = bossY;
                        if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                            performAction(105);
                        }
                        setBossState(0);
                    }
                    break;
                case 5:
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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
                    bossAlive = false;
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 1) {
                        bossFrame++;
                        bossFrameTick = 0;
                        System.gc();
                    }
                    bossEnabled = false;
                    bossInReach = false;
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
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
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
                    renderer.addSprite(bossX, bossY, bossFrames[bossState][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        if (bossX < bossMaxX - 10 && bossMaxX > bossMinX + 10) {
                            bossX -= dirSign << 3;
                        }
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[bossState].length - 1) {
                        bossFrame = 0;
                        setBossState(1);
                    }
                    break;
            }
            if (facing == 4) {
                bossInReach = false;
            }

            try {
                renderer.pushLineAlt(10, 10, 10, 10, -99);
                // The health bar is bossHealth / 2 pixels wide, drawn 35 pixels left of and 25
                // above the boss. A health of 100 gives 50 pixels.
                renderer.pushLineAlt(bossX - 35, bossY - 25, bossHealth / 2, 3, -99);
            } catch (Exception e) {
                System.out.println("ERROR AT drawBossHealth " + e.toString());
            }

        } catch (Exception e) {
            System.out.println("ERROR AT updateFinalBoss " + e.toString());
        }
    }

    /**
     * Frame counters reset only while bossAlive holds. State 6 clears it, so later state changes
     * keep the current frame index.
     */
    private void setBossState(int state) {
        if (bossAlive) {
            bossFrame = 0;
            bossFrameTick = 0;
        }
        bossState = state;
    }

    /**
     * Enters the hit state before subtracting. A drop below 0 is acted on in the next updateBoss.
     */
    private void damageBoss(int damage) {
        try {
            setBossState(5);
            bossHealth -= damage;
        } catch (Exception e) {
            System.out.println(" ERROR AT updateBossHealth " + e.toString());
        }
    }

    /**
     * Lamp rows are {type, x, y, lit}. Every lamp up to lampCount is drawn, and its glow only when
     * it is lit.
     */
    private void drawLights(Graphics g) {
        try {
            lightTick++;
            for (int i = 0; i < lampCount; i++) {
                g.drawImage(lampImage, lampTable[i][1] - renderer.cameraX, lampTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
                if (lampTable[i][0] == 0) {
                    // blinking lamp: off for the first half of the cycle
                    if (lightTick < 50) {
                        lampTable[i][3] = 0;
                    } else {
                        lampTable[i][3] = 1;
                    }
                    if (lightTick > 100) {
                        lightTick = 0;
                    }
                    if (lampTable[i][3] != 1) {
                        continue;
                    }
                } else if (lampTable[i][0] == 2 && !lightsOn) {
                    continue;
                }
                g.drawImage(lightGlow, lampTable[i][1] - renderer.cameraX, lampTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("ERROR in drawLightImage");
        }
    }

    private void checkLightCollision() {
        try {
            // checks the hero's box against the lit lamps
            for (int i = 0; i < lampTable.length; i++) {
                if (lampTable[i][3] == 1) {
                    // The hero box is 24 wide and 50 tall, with its top-left corner 30 pixels left
                    // of and 50 above the player's pixel position. A hit needs one corner strictly
                    // inside a lit glow, so a corner exactly on the edge does not count.
                    int heroX = (playerX >> 8) - 30;
                    int heroY = (playerY >> 8) - 50;
                    short lightX = lampTable[i][1];
                    short lightY = lampTable[i][2];
                    int width = lightGlow.getWidth();
                    int height = lightGlow.getHeight();
                    // inLampLight ends true only if some lit lamp is hit, because every miss and
                    // every unlit row sets it false.
                    inLampLight = heroX + 24 > lightX && heroX + 24 < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX + 24 > lightX && heroX + 24 < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height;
                    if (inLampLight) {
                        break;
                    }
                } else {
                    inLampLight = false;
                }
            }

            int keyMatch = -1;
            // onAlarmTile marks that the player is standing on a tile listed in alarmTiles.
            int tileUnderPlayer = tileAt((playerX >> 8), (playerY >> 8));
            for (int keyIdx = 0; keyIdx < alarmTiles.length; ++keyIdx) {
                if (tileUnderPlayer == alarmTiles[keyIdx]) {
                    keyMatch = 0;
                    break;
                }
            }
            if (keyMatch >= 0) {
                onAlarmTile = true;
            } else {
                onAlarmTile = false;
            }

            // alerted stays set when alertedThisPass holds and nothing else applies. While canStayHidden
            // is false, it always ends true.
            if (inLampLight || onAlarmTile == true) {
                alerted = true;
            } else {
                if (alertedThisPass) {
                } else {
                    alerted = false;
                }
            }
            if (canStayHidden) {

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
    private short[][] readSpriteTable(DataInputStream stream, int count, int rowCount, boolean readExtra) {
        short[][] result = null;
        try {
            if(readExtra) {
                levelStartX = stream.readShort();
                levelStartY = stream.readShort();
                checkpointX = stream.readShort();
                checkpointY = stream.readShort();
                // These two values become the player's start X and Y in startLevel. So level 4
                // with duelMode 0 always starts at 256, 128, whatever the file holds.
                if(levelIndex2 == 4) {
                    if(duelMode == 0) {
                        levelStartX = 256;
                        levelStartY = 128;
                    }
                }
                doorLinks = null;
                // Dimensions are read left to right, so the first short is the row count and the
                // second the row length. Each row is then replaced by an array of that length read
                // from the stream.
                doorLinks = new short[stream.readShort()][stream.readShort()];
                for(int i = 0; i < doorLinks.length; i++)
                    doorLinks[i] = readShortArray(stream, doorLinks[i].length);
            }
            // The row count comes from the stream only when rowCount is zero or negative. Each
            // row is preceded by its own length as a short.
            if(rowCount <= 0)
                result = new short[stream.readShort()][];
            else
                result = new short[rowCount][];
            for(int i = 0; i < result.length; i++)
                result[i] = readShortArray(stream, stream.readShort());
        } catch(Exception e) {
        }
        return result;
    }

    private void clearInputFlags() {
        leftHeld = false;
        rightHeld = false;
        fireHeld = false;
        upHeld = false;
        downKeyPressed = false;
        leftSoftKeyPressed = false;
        backKeyPressed = false;
        key1Pressed = false;
        key3Pressed = false;
        key7Pressed = false;
        key9Pressed = false;
    }

    /**
     * Only the latest key is held, because every flag is cleared first. keyCodes needs at least
     * nine entries: 0 to 4 for up, down, left, right and fire, and 5 to 8 for the extra keys.
     */
    private void setInputState(int keyCode) {
        clearInputFlags();
        // Soft keys are decoded before the filter below, so they still register when other keys
        // are blocked.
        leftSoftKeyPressed = keyCode == -6;
        backKeyPressed = keyCode == -7;
        // In this mode only the four extra bound keys are accepted
        if (state == 16 && levelIndex2 == 4 && duelMode != 0 && keyCode != keyCodes[5] && keyCode != keyCodes[6]
                && keyCode != keyCodes[7] && keyCode != keyCodes[8]) {
            keyCode = 0;
        }
        leftHeld = keyCode == -3;
        rightHeld = keyCode == -4;
        upHeld = keyCode == -1;
        downKeyPressed = keyCode == -2;
        fireHeld = keyCode == -5;
        // Bound movement keys count only in states 16, 28 and 24. The fixed codes and bindings 5
        // to 8 work in every state.
        if (state == 16 || state == 28 || state == 24) {
            leftHeld |= keyCode == keyCodes[2];
            rightHeld |= keyCode == keyCodes[3];
            upHeld |= keyCode == keyCodes[0];
            downKeyPressed |= keyCode == keyCodes[1];
            fireHeld |= keyCode == keyCodes[4];
        }
        key1Pressed = keyCode == keyCodes[5];
        key3Pressed = keyCode == keyCodes[6];
        key7Pressed = keyCode == keyCodes[7];
        key9Pressed = keyCode == keyCodes[8];
    }

    private void resetInputState() {
        // Code 0 matches none of the fixed key codes, so every flag clears unless a binding equals
        // 0.
        setInputState(0);
    }

    private void initEffects() {
        // Rows start zeroed, and type 0 marks an empty slot, as removeEffect also sets.
        eventSlots = new int[32][8];
        freeEventSlots = new byte[32];
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            freeEventSlots[i] = (byte) i;
        }
    }

    // Takes a slot from the ring of free slots and fills it; type 1 marks the player's slot
    private void enqueueEvent(int type, int v1, int v2, int v3, int v4, int v5, int v6, int v7) {
        // queueHead counts slots taken and queueTail counts slots given back, so their difference
        // is the number in use. With 32 in use, the effect is dropped without notice. The & 0x1f
        // wraps both counters into the 32-entry ring.
        if (queueHead < queueTail + 32) {
            byte slot = freeEventSlots[queueHead++ & 0x1f];
            if (type == 1) {
                shotSlot = slot;
            }
            int[] effect = eventSlots[slot];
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

    private void enqueueShortEvent(int type, int v1, int v2, int v3, int v4, int v5, int v6) {
        enqueueEvent(type, v1, v2, v3, v4, v5, 0, 0);
    }

    private void releaseEvent(int slot) {
        if (eventSlots[slot][0] == 1) {
            shotSlot = -1;
        }
        eventSlots[slot][0] = 0;
        // The slot must be in use. Freeing it twice puts it in the ring twice and lets two effects
        // share it.
        freeEventSlots[queueTail++ & 0x1f] = (byte) slot;
    }

    /**
     * Every slot becomes free again, but the effect rows keep their old contents, including their
     * type.
     */
    private void resetEventQueue() {
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            freeEventSlots[i] = (byte) i;
        }
        for (int i = 0; i < hangData.length; i++) {
            if (i == 0) {
                hangData[i] = -1;
            } else {
                hangData[i] = 0;
            }
        }
        cueActive = false;
        hangTriggerIndex = 10;
    }

    // Recentres the view on the player and marks visible objects; without force only when the player moved
    private void updateView(boolean force) {
        if (force) {
            viewX = getPlayerX() - screenWidth / 2;
            viewY = getPlayerY() - screenHeight / 2;
            renderer.setCamera(viewX, viewY);
            for (int i = 0; i < entities.length; i++) {
                short type = entities[i][0];
                if (type == 0 || type == 1 || type == 16) {
                    int packed = packPosition(i);
                    int y = packed >> 16 & 0xffff;
                    int x = packed & 0xffff;
                    // Objects from one screen left of or above the view position to two screens
                    // right of or below it are marked. With a 128-wide screen and viewX 500, that
                    // is x from 372 to 756. Y comes from the high 16 bits of the packed position
                    // and x from the low 16, both read as unsigned.
                    if (x >= viewX - screenWidth && x <= viewX + 2 * screenWidth && y >= viewY - screenHeight
                            && y <= viewY + 2 * screenHeight && hasExpired(i)) {
                        entities[i][12] = -1;
                    }
                }
            }
            noiseLevel = 0;
            return;
        }
        if (getPlayerX() - screenWidth / 2 != viewX || getPlayerY() - screenHeight / 2 != viewY) {
            viewX = getPlayerX() - screenWidth / 2;
            viewY = getPlayerY() - screenHeight / 2;
            renderer.setCamera(viewX, viewY);
            noiseLevel = 0;
            for (int i = 0; i < entities.length; i++) {
                short type = entities[i][0];
                if (type == 0 || type == 1 || type == 16) {
                    int packed = packPosition(i);
                    int y = packed >> 16 & 0xffff;
                    int x = packed & 0xffff;
                    if (x >= viewX - screenWidth && x <= viewX + 2 * screenWidth && y >= viewY - screenHeight
                            && y <= viewY + 2 * screenHeight && hasExpired(i)) {
                        entities[i][12] = -1;
                    }
                }
            }
        }
    }

    /**
     * Each row is kind, x, y and a flag of 1, and lampTable needs room for nine rows of four.
     * Other levels leave the previous lamp data and count unchanged.
     */
    private void loadLamps(int level) {
        switch (level) {
            case 0:
                {
                    lampCount = 2;
                    short[][] points = {{1, 952, 8, 1}, {1, 952, 104, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            lampTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 1:
                {
                    lampCount = 9;
                    short[][] points = {{1, 88, 280, 1}, {1, 168, 280, 1}, {0, 640, 192, 1}, {0, 1592, 296, 1},
                            {2, 1680, 288, 1}, {1, 1896, 496, 1}, {1, 1720, 480, 1}, {0, 1880, 704, 1},
                            {1, 1760, 704, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            lampTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 2:
                {
                    lampCount = 7;
                    short[][] points = {{1, 152, 16, 1}, {0, 264, 16, 1}, {1, 184, 200, 1}, {1, 56, 304, 1},
                            {0, 560, 88, 1}, {0, 640, 88, 1}, {1, 592, 272, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            lampTable[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 3:
                {
                    lampCount = 8;
                    short[][] points = {{0, 304, 440, 1}, {0, 280, 152, 1}, {0, 344, 160, 1}, {0, 640, 384, 1},
                            {1, 216, 336, 1}, {1, 272, 352, 1}, {1, 320, 352, 1}, {1, 816, 376, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            lampTable[i][j] = points[i][j];
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    // An enemy whose dying action (28) or removal action (31) has run its course is taken out.
    private boolean hasExpired(int index) {
        return entities[index][5] == 28 && entities[index][3] >= 48
                || entities[index][5] == 31 && entities[index][3] >= 10;
    }

    // The last step of the level-loading counter that the loading screen waits on.
    private void finishLoading() {
        if (levelLoadProgress < 260) {
            levelLoadProgress++;
            refresh();
        }
    }

    private void startLevel(int level) {
        switch (level) {
            case 0:
                {
                    int[] rect = {8, 4, 99, 38};
                    // alarmTiles may hold at most four entries, or the copy throws.
                    for (int i = 0; i < this.alarmTiles.length; i++) {
                        this.alarmTiles[i] = rect[i];
                    }
                    break;
                }
            case 1:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < this.alarmTiles.length; i++) {
                        this.alarmTiles[i] = rect[i];
                    }
                    break;
                }
            case 2:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < this.alarmTiles.length; i++) {
                        this.alarmTiles[i] = rect[i];
                    }
                    break;
                }
            case 3:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < this.alarmTiles.length; i++) {
                        this.alarmTiles[i] = rect[i];
                    }
                    break;
                }
            default:
                break;
        }
        try {
            loadLamps(level);
        } catch (Exception e) {
            System.out.println("AAAAAAAAAAAAAAA errro r is here");
        }
        loadLamps(level);
        hitFlash2 = 0;
        energy = 100;
        energy2 = 0;
        paused = false;
        sprinting = false;
        isTerminalArmed = false;
        alive = false;
        isMeterShown = false;
        trophyCount = 0;
        powerGainTimer = 0;
        currentAction = 0;
        lastBossTargetSpot = 0;
        isOnLivePlate = false;
        facing = 0;
        cueActive = false;
        for (int i = 0; i < eventSlotCount; i++) {
            eventFlags[level][i] = 0;
        }
        bossState = 0;
        bossFrame = 0;
        bossFrameTick = 0;
        bossDir = 4;
        bossFrameDelay = 5;
        attackTimer = 0;
        attackInterval = 30;
        behindBossTicks = 30;
        playerBehindBoss = false;
        bossInReach = false;
        behindTooLong = false;
        bossAlive = true;
        bossEnabled = true;
        bossHealth = 100;
        bossX = 720;
        bossY = 760;
        bossLeapY = 0;
        behindBossLimit = 1500;
        playTimeFrames = 0;
        playHours = 0;
        playMinutes = 0;
        playSeconds = 0;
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
        try {
            DataInputStream stream = new DataInputStream(this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/map").append(this.levelIndex2).toString()));
            // Map sizes are stored as powers of two in tiles. Bytes 6 and 5 give 64 by 32 tiles,
            // which with 8-pixel tiles is 512 by 256 pixels.
            this.renderer.mapWidth = (short) (1 << stream.readUnsignedByte());
            this.renderer.mapHeight = (short) (1 << stream.readUnsignedByte());
            this.renderer.levelWidth = this.renderer.mapWidth << 3;
            this.renderer.levelHeight = this.renderer.mapHeight << 3;
            this.renderer.tileIndex = readShortArray(stream, this.renderer.mapWidth * this.renderer.mapHeight);
            stream.close();
        } catch (Exception e) {}
        initEffects();
        loadLevel();
        // This must follow initPlayer so that its defaults do not overwrite the start position
        // read into levelStartX and levelStartY.
        setPlayerX(levelStartX);
        setPlayerY(levelStartY);
        if (level == 1 || level == 3 || level == 0 || level == 2) {
            playerMode = 0;
        }
        if (level == 0) {
            trophyCount = 1;
        }
        if (level == 4) {
            weapon = 1;
            if (duelMode == 0) {
                targetArm = -1;
                recycleArm = 6;
                lastCandidateSlot = 0;
                activeSlot = 0;
            } else {
                chargeMeter = 2;
                pressedZone = 0;
                zoneY = 0;
                duelTimer = 145;
                // A remainder of -3 to 3 gives a pattern from 1 to 4. Odd patterns face 0 and even
                // ones face 4.
                targetZone = abs(random.nextInt() % 4) + 1;
                if ((targetZone & 1) != 0) {
                    facing = 0;
                } else {
                    facing = 4;
                }
            }
        } else {
            weapon = 0;
        }
        // This runs after the player is placed, so the view and object marking use the start
        // position.
        updateView(true);
        closeTargetIdx = -1;
        attackTargetIdx = -1;
        setAction(0, 0);
        if (resumingSave && level == 0) {
            // The upper bits of the saved checkpoint are compared with the loaded one. On a match,
            // the jump to state 16 is skipped.
            if (playerX >> 8 != levelStartX) {
                if (entities[7][0] == 21) {
                    eventFlags[level][7] = 1;
                }
                setState(16);
                clockStartMs = System.currentTimeMillis();
            }
        }
        lastActivated = 0;
        // Clears the held keys, so a key pressed during loading does not act once play starts.
        setInputState(0);
        soundOn = false;
        paused = false;
        finishLoading();
    }

    private void loadSprite(int frame, int set) {
        renderer.buildFrameImage(frame, set);
    }

    /**
     * Request 7 loads only sets 3 and 4. Any other request loads the sets the current level uses
     * and advances levelLoadProgress.
     */
    private void loadAssetStage(int request) {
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
            if (sets01Loaded == 2) {
                enabled[0] = 0;
                enabled[1] = 0;
            }
            if (sets34Loaded == 4) {
                enabled[3] = 0;
                enabled[4] = 0;
            }
            if (sets256Loaded != -1) {
                enabled[2] = 0;
                enabled[5] = 0;
                enabled[6] = 0;
            }
            sets256Loaded = 0;
            sets01Loaded = 2;
            sets34Loaded = 4;
        }
        if (request == 7) {
            for (int set = 0; set < 8; set++) {
                if (set == 3 || set == 4) {
                    // Only sets 3 and 4 pass here, so the index stays inside spriteFrameCounts. This
                    // path advances loadProgress, not levelLoadProgress.
                    for (int frame = 0; frame < spriteFrameCounts[set]; frame++) {
                        loadSprite(frame, set);
                    }
                    loadProgress++;
                    refresh();
                }
            }
        } else {
            for (int set = 0; set < 8; set++) {
                // Each level skips the sprite sets it does not use
                if ((levelIndex2 != 0 && levelIndex2 != 1 && levelIndex2 != 3 || set != 1 && set != 2 && set != 4 && set != 7 && set != 3)
                        && (levelIndex2 != 2 || set != 1 && set != 2 && set != 3 && set != 4)
                        && (levelIndex2 != 4 || set == 0 || set == 1 || set == 6 || set != 3 && set != 4)) {
                    if (set == 7) {
                        // spriteFrameCounts has seven entries, so set 7 takes its frame count from
                        // entry 4. Indexing entry 7 would throw.
                        for (int frame = 0; frame < spriteFrameCounts[4]; frame++) {
                            loadSprite(frame, set);
                            // The bar moves once every step frames and stops at 260. With step 3,
                            // a 231-frame set adds 77 steps.
                            if (frame % step == 0 && levelLoadProgress < 260) {
                                levelLoadProgress++;
                                refresh();
                            }
                        }
                    } else {
                        for (int frame = 0; frame < spriteFrameCounts[set]; frame++) {
                            loadSprite(frame, set);
                            if (frame % step == 0 && levelLoadProgress < 260) {
                                levelLoadProgress++;
                                refresh();
                            }
                        }
                    }
                }
            }
        }
        if (levelIndex2 == 0 || levelIndex2 == 2) {
            for (int frame = 0; frame < spriteFrameCounts[0]; frame++) {
                renderer.buildTranslucentImage(frame, 0);
                if (frame % step == 0 && levelLoadProgress < 260) {
                    levelLoadProgress++;
                    refresh();
                }
            }
        }
        if (levelIndex2 == 1 || levelIndex2 == 3) {
            // No frames are prepared here. The loop only advances the bar, so levels 1 and 3 reach
            // the same total as levels 0 and 2.
            for (int frame = 0; frame < spriteFrameCounts[0]; frame++) {
                if (frame % step == 0 && levelLoadProgress < 260) {
                    levelLoadProgress++;
                    refresh();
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
            refresh();
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
            for (int set = 0; set < spriteFrameCounts.length; set++) {
                renderer.spriteData[set] = new byte[spriteFrameCounts[set]][];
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
                refresh();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception in loadSprites ").append(e).toString());
        }
        renderer.palettes = null;
        // Eleven slots are made, but only the first nine are filled from the file, at 780 bytes
        // each. Slots 9 and 10 stay null here.
        renderer.palettes = new byte[11][];
        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/pal"));
            for (int i = 0; i < 9; i++) {
                int paletteSize = 780;
                byte[] palette = new byte[paletteSize];
                stream.readFully(palette);
                renderer.palettes[i] = palette;
                this.loadProgress++;
                refresh();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception in readiong palettes ").append(e).toString());
        }
        try {
            for (int set = 0; set < spriteFrameCounts.length; set++) {
                if (MapRenderer.isMultiPartSet(set)) {
                    renderer.spriteParts[set] = new short[spritePartCounts[set]][];
                    DataInputStream stream = new DataInputStream(this.getClass()
                            .getResourceAsStream(new StringBuffer().append("part/part").append(set).toString()));
                    for (int part = 0; part < spritePartCounts[set]; part++) {
                        // A part record is a signed count byte followed by six shorts per entry,
                        // so a count above 127 reads as negative.
                        renderer.spriteParts[set][part] = readShortArray(stream, stream.readByte() * 6);
                    }
                    stream.close();
                    this.loadProgress++;
                    refresh();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Returns the tile at a pixel position, or -1 outside the map
    private int tileAt(int x, int y) {
        if (isJolting && isTerminalArmed) {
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
        if (!isTerminalArmed && isJolting) {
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
        // Off-map positions and the tile in slot 1 of the level's tile list both count as
        // gaps.
        if (tile == -1) {
            result = true;
        }
        if (levelTileLists[levelIndex2][1] == tile) {
            result = true;
        }
        return result;
    }

    private boolean isBlocked(int x, int y) {
        int tile = tileAt(x, y);
        GameScreen screen = this;
        // Positions outside the map count as blocked.
        if (tile == -1) {
            return true;
        }
        // Tile 5, which isWater treats as water, is blocked only in playerMode 2.
        if (screen.playerMode == 2 && tile == 5) {
            return true;
        }
        // Index 0 of each level's list is skipped.
        for (int i = 1; i < screen.levelTileLists[screen.levelIndex2].length; i++) {
            if (screen.levelTileLists[screen.levelIndex2][i] == tile) {
                return true;
            }
        }
        return false;
    }

    private boolean isWater(int x, int y) {
        if (tileAt(x, y) == 5) {
            return true;
        }
        return false;
    }

    private boolean isSpecialTile(int x, int y) {
        return false;
    }


    // Searches ahead and upward for a ledge that can be reached; on success jumpStepX/jumpStepY hold the jump step.
    private boolean findLedge(int scanX, int scanY){
        int dx=(facing==0)?1:-1;
        int startY=scanY;
        do {
            int rawX=scanX;
            int steps=0;
            while(!isBlocked(scanX+dx, scanY-1)) {
                scanX+=dx;
                // The post-increment lets steps reach 32 before breaking, so a count of 30 or more
                // means no wall was found.
                if(steps++>30)break;
            }

            if(steps<30){
                boolean ledgeFound;
                int x=scanX;
                int y=scanY;
                // climb along the wall until its top edge is reached
                while(true){
                    if(!isBlocked(x+dx, y-1)){
                        // A top is rejected if the tile 8 pixels back from the edge is solid 4
                        // pixels above or below it.
                        if(isBlocked(x-(dx<<3), y-4))ledgeFound=false;
                        else if(isBlocked(x-(dx<<3), y+4))ledgeFound=false;
                        else {
                            // A ledge within 5 pixels of the player on both axes ends the climb as
                            // unusable.
                            if(abs((playerY>>8)-y)<5 && abs((playerX>>8)-x)<5){
                                ledgeFound=false;
                                break;
                            }
                            if(toScreenX(x)>=0 && toScreenX(x)<=screenWidth){
                                jumpStepX=x;
                                jumpStepY=y;
                                ledgeX=jumpStepX;
                                ledgeY=jumpStepY;
                                // Ledges more than 96 pixels above the player are out of reach.
                                if((playerY>>8)-ledgeY>96)ledgeFound=false;
                                else {
                                    // Turns the ledge into a per-step velocity in 8.8 fixed point
                                    // covering the gap in three steps. For example, ledge x 100
                                    // and playerX 90<<8 give (25600-23040)/3 = 853.
                                    jumpStepX=((jumpStepX<<8)-playerX)/3;
                                    jumpStepY=(((jumpStepY+64)<<8)-playerY)/3;
                                    ledgeFound=true;
                                }
                            }else ledgeFound=false;
                        }
                        break;
                    }
                    // Gives up once the climb is more than 176 pixels above the player.
                    if((playerY>>8)-y>176){ledgeFound=false;break;}
                    y--;
                }
                if(ledgeFound)return true;
            }

            // Each failed pass retries 4 pixels higher. It stops 140 pixels above the start, or
            // when the start column is solid.
            if(abs(startY-scanY)>140) return false;
            scanX=rawX;
            scanY-=4;
        } while(!isBlocked(scanX, scanY-1));

        return false;
    }

    /**
     * Returns true when the trace stopped at a solid tile, with hitX/hitY set to it.
     */
    private boolean isLineBlocked(int x0,int y0,int x1,int y1){
        return traceLine(x0,y0,x1,y1,false);
    }

    // Walks the line from (x0,y0) to (x1,y1) step by step and stops at the first solid tile.
    private boolean traceLine(int x0,int y0,int x1,int y1,boolean gapsBlock){
        int distY=y1-y0;
        int distX=x1-x0;
        int yStep,xStep;

        if(distY<0){distY=-distY;yStep=-1;} else yStep=1;
        if(distX<0){distX=-distX;xStep=-1;} else xStep=1;

        int dy2=distY<<1;
        int dx2=distX<<1;
        if(dx2>dy2) {
            int err=dy2-(dx2>>1);
            while(x0!=x1){
                if(err>=0){y0+=yStep;err-=dx2;}
                x0+=xStep;
                err+=dy2;

                if (isGapTile(tileAt(x0, y0))) {
                    this.traceCrossedGap = true;
                    this.startX = x0;
                    this.startY = y0;
                }
                if(gapsBlock && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
                if(!isGapTile(tileAt(x0, y0)) && isBlocked(x0,y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
            }
        } else {
            int err=dx2-(dy2>>1);
            while(y0!=y1){
                if(err>=0){x0+=xStep;err-=dy2;}
                y0+=yStep;
                err+=dx2;

                if (isGapTile(tileAt(x0, y0))) {
                    this.traceCrossedGap = true;
                    this.startX = x0;
                    this.startY = y0;
                }
                if (gapsBlock && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
                if (!isGapTile(tileAt(x0, y0)) && isBlocked(x0, y0)) {
                    hitX = x0;
                    hitY = y0;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean hasLineOfSight(int id,int surface,int x1,int y1){

        int cx=entities[id][1],cy=entities[id][2];

        // Field 12 equal to 6 counts as in sight before any visibility test.
        if (entities[id][12] == 6)
        { return true; }
        // Off-screen entities are never in sight.
        if(toScreenX(cx)<0||toScreenX(cx)>screenWidth)return false;
        if(toScreenY(cy)<0||toScreenY(cy)>screenHeight)return false;

        // (0,0) as aim point stands for the player's position.
        if(x1==0&&y1==0){x1=playerX>>8;y1=playerY>>8;}
        // Aims 20 pixels above y1 for the listed actions and 35 otherwise.
        int aimY = y1 - (((5==currentAction ||6==currentAction||7==currentAction||23==currentAction||84==currentAction||45==currentAction||46==currentAction||47==currentAction||48==currentAction||51==currentAction||52==currentAction||67==currentAction||68==currentAction)?20:35));
        // Surfaces other than 0, -5, 3, 4 and 7 return false.
        if(surface==0) {
            if(!isLineBlocked(cx, cy, x1, aimY))return true;
            if(!isLineBlocked(cx, cy-64, x1, aimY))return true;
            return false;
        }
        if(surface==-5) {
            if(!isLineBlocked(cx, cy-64, x1, aimY))return true;
            if(!isLineBlocked(cx, cy-64, x1, y1))return true;
            return false;
        }
        if(surface==4 || surface==3 || surface==7) {
            if(!isLineBlocked(cx, cy-64, x1, aimY))return true;
            if(!isLineBlocked(cx, cy-64, x1, y1-16))return true;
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
        return ((playerY>>8)-getHeight()/2);
    }

    private void loadLevel()
    {
        loadedEntities = loadShortGrid("Ghajini_obs" + levelIndex2,0,true);

        // The timer, counter, target and flag arrays share the entity index, one slot per grid
        // row.
        entities=new short[loadedEntities.length][];
        type2Triggered=new int[loadedEntities.length];
        laserDestroyed=new int[loadedEntities.length];
        detectorDestroyed=new int[loadedEntities.length];
        armTriggered=new int[loadedEntities.length];

        for(int entityRow=0; entityRow<entities.length; entityRow++) {
            // Grid rows longer than 19 would overflow this copy.
            entities[entityRow]=new short[19];
            for(int gridCol=0; gridCol<loadedEntities[entityRow].length; gridCol++)
                entities[entityRow][gridCol]=loadedEntities[entityRow][gridCol];
            if(entities[entityRow][0]==8)fillTiles(7, entities[entityRow][1], entities[entityRow][2],(short)levelTileLists[levelIndex2][2],3);
            // For types 0, 1 and 16, grid columns 3 to 9 move into fields 9, 12, 11, 6, 7, 13 and
            // 14.
            if(entities[entityRow][0]==0||entities[entityRow][0]==1||entities[entityRow][0]==16){
                entities[entityRow][3]=0;
                entities[entityRow][9]=loadedEntities[entityRow][3];
                entities[entityRow][12]=loadedEntities[entityRow][4];
                entities[entityRow][11]=loadedEntities[entityRow][5];
                entities[entityRow][6]=loadedEntities[entityRow][6];
                entities[entityRow][7]=loadedEntities[entityRow][7];
                entities[entityRow][13]=loadedEntities[entityRow][8];
                entities[entityRow][14]=loadedEntities[entityRow][9];
                entities[entityRow][8]=0;
                if(entities[entityRow][0]==16) entities[entityRow][4]=0;
                else entities[entityRow][4]=1;

                // snap the y position to the 8 pixel grid
                int yRemainder = entities[entityRow][2]%8;
                // Rounds to the nearest multiple of 8, ties upward. For example, 11 becomes 8 and
                // 12 becomes 16.
                if (yRemainder<4) entities[entityRow][2]-=yRemainder;
                else entities[entityRow][2]+=8-yRemainder;
            }

            if(entities[entityRow][0]==5)entities[entityRow][9]=100;
        }
    }

    private int getSpriteIndex(int id,int index,int type)
    {
        short val=0;
        int tableSet=type;
        // Type 7 shares the frame tables of type 4.
        if(type==7)tableSet=4;
        // Indices past the last frame clamp to it; negative ones do not.
        if(index>getMaxFrame(id,tableSet))index=getMaxFrame(id,tableSet);
        try{
            val=animationFrames[tableSet][id][index];
        }catch(Exception ex){System.out.println("EEEEEEEEEEEEEE "+ex);}
        return val;
    }

    private int getRegionY(int id,int index,int type)
    {
        int val=0;
        try {
            int tableSet=type;
            if(type==7)tableSet=4;

            if(index>getMaxFrame(id,tableSet))index=getMaxFrame(id,tableSet);
        }
        catch (Exception ex)   { System.out.println("ERROR AT getRegY "+ex.toString()); }
        val=frameOffsets[id][index];

        return val;
    }

    private int getRegionOffset(int id,int index,int type)
    {
        int val=0;
        int tableSet=type;
        if(type==7)tableSet=4;
        if(index>getMaxFrame(id,tableSet))index=getMaxFrame(id,tableSet);
        val=animationOffsetsX[tableSet][id][index];
        return val;
    }

    private int getActionOffsetY(int state,int index)
    {
        if(playerMode==1 && state==10){
            if(index==0 || index==2)return 3;
            else if(index==1 || index==3)return 6;
        }

        if(state==24 && index>0){
            if(playerMode==0)return 24;
            else if(playerMode==1){
                if(index==2 || index==3)return 24;
                else if(index>=4)return 41;
            }
        }

        if(state==28){
            if(playerMode==0){
                if(index==0)return 64;
                else if(index<3)return 70;
                else if(index<4)return 30;
                else if(index<9)return 24;
            }
            else if(playerMode==1){
                if(index<3)return 47;
                else return 37;
            }
        }

        return 0;
    }

    private int getMaxFrame(int index,int type){
        int tableSet=type;
        if(type==7)tableSet=4;
        return animationFrames[tableSet][index].length-1;
    }

    private void setAction(int action,int param)
    {
        if(action==0)sprinting=false;
        // While an aim runs, actions outside 0 to 3 and 5 to 7 are dropped if beamState is 2 and
        // otherwise cancel the aim.
        if(!isAimIdle() && action!=2 && action!=3 && action!=0 && action!=5&&action!=7&&action!=6&&action!=1){if(beamState==2)return;cancelAiming();}
        this.previousAction=this.currentAction;
        this.currentAction=action;
        this.actionFrame=param;
        if(this.previousAction==108)sprinting=false;
        // jumpSpeedX is 8.8 fixed point: 1280 is 5 pixels and 2048 is 8.
        if(action==9)jumpSpeedX=1280;
        if(action==11)jumpSpeedX=2048;
        if(playerMode==1 && (this.currentAction==57 || this.currentAction==58))
            fastThrow=3;
    }

    private void performAction(int action)
    {
        int val=0;

        // fallStartY keeps the height the current fall started from; actions 13, 14 and 83 leave it
        // untouched.
        if(action!=14&&action!=83&&action!=13)fallStartY=playerY>>8;
        // A drop of more than 200 pixels turns action 13 into 34 with sound 2, except on level 2.
        if(action==13&&(playerY>>8)-fallStartY>200&&levelIndex2!=2){
            action=34;
            sound.playSound(2);
        }

        if(playerMode==1 && action==28){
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

        if(playerMode==1 || playerMode==0){
            switch(action){
                // The nested call replaces action 13 with 5, so previousAction ends up as 13.
                case 13:if(isBlocked(playerX>>8,(playerY>>8)-64) || isBlocked(playerX>>8,(playerY>>8)-26))
                    {performAction(5);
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

    private int pickBasicAttack()
    {
        if(attackTargetIdx>-1){

            int scanDist=0;
            // Field 9 equal to 4 flips the scan direction. The scan moves in 7 pixel steps until a
            // solid tile or past 60 pixels.
            int scanDir=(entities[attackTargetIdx][9]==4)?(-1):1;
            for(scanDist=0; !isBlocked(entities[attackTargetIdx][1]-(scanDist)*scanDir,entities[attackTargetIdx][2]-1); ) {
                scanDist+=7;
                boolean activated = entities[attackTargetIdx][1]-60<getCameraX() && entities[attackTargetIdx][9]==0
                        || entities[attackTargetIdx][1]+60>getCameraX()+screenWidth && entities[attackTargetIdx][9]==4;
                if(activated) {
                    if(playerMode==1){
                        if(randomBetween(0, 1)==0)return 93;
                        // On playerMode 1 a nonzero draw keeps scanning instead of returning.
                        continue;
                    }
                    return 17;
                }

                if(scanDist>60)break;
            }
            if(scanDist>60){
                if(playerMode==0)return randomBetween(15, 17);
                if(randomBetween(0, 1)==0)return randomBetween(15, 17);
                return (randomBetween(0, 1)==0)?93:17;
            }
            else return (playerMode==0)?17:(randomBetween(0, 1)==0?93:17);
        }else return (playerMode==0)?randomBetween(15, 17):15;
    }

    private int pickAttackAction(int blocked)
    {
        // -1 means no blocking entity.
        if(blocked==-1){
            return (playerMode==0)?pickBasicAttack():15;
        }else{
            short targetFacing=entities[blocked][9];
            if(facing==targetFacing){
                return (playerMode==0)?randomBetween(18, 19):18;
            }else{
                if(playerMode==0){
                    if(entities[blocked][0]==16)
                        return 17;

                    else{
                        return (randomBetween(0, 3)==2)?randomBetween(20, 21):pickBasicAttack();
                    }
                }else{
                    return (entities[blocked][0]==16)?17:pickBasicAttack();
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

    private void setPlayerX(int x)
    {
        // Positions are 8.8 fixed point, so setPlayerX(10) stores 2560.
        playerX=(x<<8);
    }

    private void setPlayerY(int y)
    {
        playerY=(y<<8);
    }

    private int getPlayerX()
    {
        return (playerX>>8);
    }

    private int getPlayerY()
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

        // The cursor ranges over 0..lastCandidateSlot inclusive and wraps at both ends. That gives
        // lastCandidateSlot + 1 positions, so on level 4 activeIndexes needs at least that many entries.
        if (!isAimIdle()) {
            if (upHeld) {
                // Move cursor up if there are candidates, otherwise adjust the aim
                if (lastCandidateSlot <= 0) {
                    // Steps of 5 keep a value that starts at 0 inside -200..200. Returning here
                    // skips all movement handling for this frame.
                    if (aimOffsetY > -200) {
                        aimOffsetY -= 5;
                    }
                    return;
                }
                if (activeSlot > 0) {
                    activeSlot--;
                } else {
                    activeSlot = lastCandidateSlot;
                }
                if (levelIndex2 == 4 && duelMode == 0) {
                    targetArm = activeIndexes[activeSlot];
                }
                cancelAiming();
                setInputState(0);
            }
            if (downKeyPressed) {
                // Move cursor down if there are candidates, otherwise adjust the aim
                if (lastCandidateSlot <= 0) {
                    if (aimOffsetY < 200) {
                        aimOffsetY += 5;
                    }
                    return;
                }
                if (activeSlot < lastCandidateSlot) {
                    activeSlot++;
                } else {
                    activeSlot = 0;
                }
                // The order differs from the upward branch, where the hint is updated before
                // cancelAiming. Both still run before the input state is reset.
                cancelAiming();
                if (levelIndex2 == 4 && duelMode == 0) {
                    targetArm = activeIndexes[activeSlot];
                }
                setInputState(0);
            }
        }

        // Only turning is handled in states 2 and 3, and every path returns. In state 2 or 3,
        // leftHeld turns toward facing 4 and rightHeld toward facing 0. With playerMode 0 the turn
        // goes through state 1; otherwise facing flips at once.
        if (currentAction == 2 || currentAction == 3) {
            // Turning around
            if (leftHeld) {
                if (facing == 0) {
                    if (playerMode == 0) {
                        currentAction = 1;
                        return;
                    }
                    facing = 4;
                    return;
                }
            } else if (rightHeld && facing == 4) {
                if (playerMode == 0) {
                    currentAction = 1;
                    return;
                }
                facing = 0;
                return;
            }
            return;
        }

        // A held key and a fresh press can both act in the same frame. Only the press returns, and
        // only when climbTicks is positive.
        if (currentAction == 98) {
            if (upHeld) {
                performAction(99);
            }
            if (downKeyPressed && climbTicks > 0) {
                performAction(101);
                return;
            }
        } else if (currentAction == 0) {
            if (upHeld) {
                if (levelIndex2 == 4) {
                    return;
                }
                if (levelIndex2 == 0 && level0TargetHit && alternate == 1) {
                    return;
                }
                // Leaving this block with "break climb" skips the remaining climb checks but still
                // runs the tile check that follows it.
                climb: {
                    if (playerMode == 0) {
                        if (beamState != 0 && beamState != 2) {
                            cancelAiming();
                        }
                        // The probe is 64 pixels above the feet. The climb is tried only when that
                        // point is free.
                        int px = playerX >> 8, py = (playerY >> 8) - 64;
                        if (!isBlocked(px, py)) {
                            int fx = playerX >> 8, fy = playerY >> 8;
                            if (findLedge(fx, fy)) {
                                // Chooses between two climb actions by the gap above the feet. For
                                // example, feet at pixel 80 with ledgeY 20 gives 60 < 64, so
                                // action 109 is used. Only action 107 also shifts X back from ledgeX
                                // by 20 pixels against the facing.
                                if ((playerY >> 8) - ledgeY < 64) {
                                    spriteFrame = 43;
                                    performAction(109);
                                    climbStartX = playerX >> 8;
                                    climbStartY = playerY >> 8;
                                } else {
                                    spriteFrame = 43;
                                    performAction(107);
                                    climbStartX = playerX >> 8;
                                    climbStartY = playerY >> 8;
                                    setPlayerX(ledgeX - dir * 20);
                                }
                            } else {
                                px = (playerX >> 8) + (dir * 12);
                                py = (playerY >> 8) - 64 - 8;
                                if (!isBlocked(px, py) && currentAction != 11 && currentAction != 9 && currentAction != 10) {
                                    performAction(9);
                                    jumpSpeedX = 2048;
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
                            if (playerMode == 1 && isBlocked((playerX >> 8) + step + moveSpeed, (playerY >> 8) - 64)) {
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
            if (leftHeld && !isWalkLocked) {
                if (levelIndex2 == 0 && level0TargetHit && alternate == 1) {
                    return;
                }
                // Any charge state other than 0 or 2 is interrupted before movement starts. The
                // same rule recurs below.
                if (beamState != 0 && beamState != 2) {
                    cancelAiming();
                }
                // A press in the opposite direction only turns and consumes the input. Walking
                // starts on a later frame.
                if (facing != 4) {
                    if (playerMode == 0) performAction(1);
                    else facing = 4;
                    setInputState(0);
                    return;
                }
                if (currentAction != 2) {
                    setAction(2, actionFrame);
                    return;
                }
            } else if (rightHeld && !isWalkLocked) {
                if (levelIndex2 == 0 && level0TargetHit && alternate == 1) {
                    return;
                }
                if (beamState != 0 && beamState != 2) {
                    cancelAiming();
                }
                if (facing != 0) {
                    if (playerMode == 0) performAction(1);
                    else facing = 0;
                    setInputState(0);
                    return;
                }
                if (currentAction != 2) {
                    setAction(2, actionFrame);
                    return;
                }
            } else {
                if (downKeyPressed) {
                    if (beamState != 0 && beamState != 2) {
                        cancelAiming();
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
                    // A charged hit deals 8 unless bossState is 2, 3 or 4.
                    if (bossInReach && bossState != 2 && bossState != 3 && bossState != 4) {
                        damageBoss(8);
                    }

                    // Set when an in-range target was triggered, so the weapon actions below do
                    // not also fire.
                    int hit = 0;
                    // Each press toggles lightsOn and always fires action 97.
                    if (isNearSwitch) {
                        if (!lightsOn) {
                            lightsOn = true;
                        } else {
                            lightsOn = false;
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
                                performAction(pickAttackAction(attackTargetIdx));
                            }
                        }

                        if (weapon != 0 && hit == 0) {
                            if (weapon == 1 && playerMode == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)) {
                                    aimOrFire();
                                    if (closeTargetIdx > -1 && playerMode == 0) {
                                        setEntityAction(closeTargetIdx, 40);
                                    }
                                }
                            } else if (weapon == 2 && playerMode == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {
                                    performAction(56);
                                    sound.playSound(8);
                                }
                                if (closeTargetIdx > -1 && playerMode == 0) {
                                    setEntityAction(closeTargetIdx, 40);
                                }
                            } else if (weapon == 1 && playerMode == 1) {
                                performAction(weaponAction());
                            } else if (weapon == 2 && playerMode == 1) {
                                performAction(weaponAction());
                            } else if (weapon == 5 && playerMode == 1) {
                                // The effect index is 4 + weapon + playerMode. That is 10 here,
                                // and 8, 9 or 11 for weapon 3, 4 or 6 below.
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && spendAmmo(4 + weapon + playerMode)) {
                                    performAction(69);
                                }
                            } else if (playerMode == 1 && (weapon == 3 || weapon == 4 || weapon == 6)) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && spendAmmo(4 + weapon + playerMode)) {
                                    performAction(57);
                                }
                            }
                        } else {
                            // Three probes at 8, 16 and 24 pixels ahead, each 8 pixels above the
                            // feet, must all be clear.
                            if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {

                                if (closeTargetIdx > -1) {
                                    if (playerMode == 0 && (!tipDismissed || alternate == 0) && !level0TargetHit) {
                                        setEntityAction(closeTargetIdx, 40);
                                        sound.playSound(7);
                                    }
                                } else {
                                    performAction(pickAttackAction(attackTargetIdx));
                                    if (attackTargetIdx != -1) {
                                        // Keep the target at the distance the current attack needs
                                        int tx = entities[attackTargetIdx][1], fixedPlayerX = playerX;
                                        if (currentAction == 18) {
                                            if (playerMode == 0) {
                                                if (bossInReach) damageBoss(5);
                                                if (Math.abs((fixedPlayerX >> 8) - tx) > 25)
                                                    tx -= dir * (Math.abs((fixedPlayerX >> 8) - tx) - 25);
                                            } else if (playerMode == 1) {
                                                if (entities[attackTargetIdx][0] == 0) {
                                                    if (Math.abs((fixedPlayerX >> 8) - tx) > 35)
                                                        tx -= dir * (Math.abs((fixedPlayerX >> 8) - tx) - 36);
                                                } else if (Math.abs((fixedPlayerX >> 8) - tx) < 36)
                                                    tx += dir * (36 - Math.abs((fixedPlayerX >> 8) - tx));
                                            }
                                        } else if (currentAction == 15) {
                                            if (bossInReach) damageBoss(5);
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < 34)
                                                tx += dir * (34 - Math.abs((fixedPlayerX >> 8) - tx));
                                        } else if (currentAction == 17) {
                                            if (bossInReach) damageBoss(8);
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((fixedPlayerX >> 8) - tx));
                                        } else if (currentAction == 16) {
                                            if (bossInReach) damageBoss(5);
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((fixedPlayerX >> 8) - tx));
                                        } else if (currentAction == 19) {
                                            if (bossInReach) damageBoss(5);
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < 36)
                                                tx -= dir * (36 - Math.abs((fixedPlayerX >> 8) - tx));
                                        } else if (currentAction == 20) {
                                            if (bossInReach) damageBoss(8);
                                            int minDistance = entities[attackTargetIdx][0] == 0 ? 36 : 35;
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < minDistance)
                                                tx += dir * (minDistance - Math.abs((fixedPlayerX >> 8) - tx));
                                        } else if (currentAction == 21) {
                                            if (bossInReach) damageBoss(5);
                                            if (Math.abs((fixedPlayerX >> 8) - tx) < 36)
                                                tx += dir * (36 - Math.abs((fixedPlayerX >> 8) - tx));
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
            // From state 95 a climb is tried only with playerMode 0, and boxPushed is cleared only
            // in that case.
            if (upHeld && playerMode == 0) {
                if (beamState != 0 && beamState != 2) {
                    cancelAiming();
                }
                int px = playerX >> 8, py = (playerY >> 8) - 64;
                if (!isBlocked(px, py)) {
                    if (findLedge(playerX >> 8, playerY >> 8)) {
                        if (currentAction != 12 && currentAction != 10) performAction(10);
                    } else {
                        px = (playerX >> 8) + (dir * 12);
                        py = (playerY >> 8) - 64 - 8;
                        if (!isBlocked(px, py) && currentAction != 11 && currentAction != 9 && currentAction != 10) {
                            performAction(9);
                            jumpSpeedX = 2048;
                        }
                    }
                }
                boxPushed = false;
            }
            if (leftHeld) {
                return;
            }
        } else if (currentAction == 94) {
            if (rightHeld) {
                // The gem is placed 8 pixels beside the box's entry in boxX: right of it for
                // rightHeld, left of it for leftHeld. If both flags are set, the leftHeld branch
                // runs last, so its gem position and facing win.
                boxX[0] = boxX[activeBox[1]] + 8;
                if (facing == 0) {
                    if (currentAction != 7) performAction(7);
                } else if (playerMode == 0) performAction(6);
                else facing = 0;
            }
            if (leftHeld) {
                boxX[0] = boxX[activeBox[1]] - 8;
                if (facing != 4) {
                    if (playerMode == 0) performAction(6);
                    else facing = 4;
                } else if (currentAction != 7) {
                    performAction(7);
                }
            }
        } else if (currentAction == 5) {
            if (upHeld) {
                performAction(8);
                setInputState(0);
            } else if (!downKeyPressed) {
                if (leftHeld) {
                    if (beamState != 0 && beamState != 2) {
                        cancelAiming();
                    }
                    if (facing == 4) {
                        if (currentAction != 7) performAction(7);
                    } else if (playerMode == 0) performAction(6);
                    else facing = 4;
                } else if (rightHeld) {
                    if (beamState != 0 && beamState != 2) {
                        cancelAiming();
                    }
                    if (facing == 0) {
                        if (currentAction != 7) performAction(7);
                    } else if (playerMode == 0) performAction(6);
                    else facing = 0;
                }
            }
            if (fireHeld) {
                // As in state 0, FIRE at rest aims and FIRE while aiming fires.
                if (weapon == 1 && playerMode == 0) {
                    aimOrFire();
                } else if (weapon == 2 && playerMode == 0) {
                    performAction(84);
                    sound.playSound(8);
                } else if (weapon == 0) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)
                            && currentAction != 23) {
                        performAction(23);
                    }
                } else if (weapon == 1 && playerMode == 1) {
                    performAction(weaponAction());
                } else if (playerMode == 1 && (weapon == 3 || weapon == 4 || weapon == 6)) {
                    if (spendAmmo(4 + weapon + playerMode)) {
                        performAction(58);
                    }
                } else if (weapon == 2 && playerMode == 1) {
                    performAction(weaponAction());
                } else if (weapon == 5 && playerMode == 1) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && spendAmmo(4 + weapon + playerMode)) {
                        performAction(91);
                    }
                }
                setInputState(0);
                return;
            }
        } else if (currentAction == 76) {
            if (playerMode == 1 && rightHeld) {
                return;
            }
        } else if (currentAction == 74) {
            if (playerMode == 1 && rightHeld) {
                return;
            }
        } else if (currentAction == 32) {
            // Only changes hangFacing when it differs. leftHeld tests hangData[5] against
            // hangData[0], and rightHeld tests hangData[5] + hangData[6] against hangData[0].
            if (leftHeld && hangData[5] < hangData[0] && hangFacing != 4) {
                hangFacing = 4;
            }
            if (rightHeld && hangData[5] + hangData[6] > hangData[0] && hangFacing != 0) {
                hangFacing = 0;
            }
            if (downKeyPressed) {
                // Dropping clears the hang flag both in hangData and on the actor being hung from,
                // so the two stay in step.
                performAction(14);
                moveY(35);
                hangData[3] = 0;
                entities[hangTriggerIndex][3] = 0;
                setInputState(0);
                return;
            }
        } else if (currentAction == 29) {
            if (upHeld) {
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
            if (upHeld) {
                // Climbs 64 up, and with playerMode 0 also moves forward by twice moveSpeed. For
                // example, moveSpeed 3 moves 6.
                moveY(-64);
                if (playerMode == 0) {
                    moveX(moveSpeed << 1);
                }
                performAction(28);
                setInputState(0);
            }
        }
    }

    /**
     * Returns the muzzle Y offset for the given player action, or 0 if it has none.
     *
     * @param k the player action
     * @return the Y offset
     */
    private static int shotOffsetY(final int k) {
        // The action pairs are disjoint, so at most one assignment applies, and any other action gives
        // 0. shotOffsetX must list the same pairs, or an action would get a value from one table but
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
     * Returns the muzzle X offset for the given player action, or 0 if it has none.
     *
     * @param k the player action
     * @return the X offset
     */
    private static int shotOffsetX(final int k) {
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
     * Gets the shot Y offset for an enemy action and type.
     *
     * @param enemyAction the enemy's action
     * @param enemyType the enemy's entity type
     * @return the Y offset, or 0 for unknown actions
     */
    private static int enemyShotOffsetY(final int enemyAction, final int enemyType) {
        int h = 0;
        // Types 1 and 16 always share an offset. Actions outside 8..13 give 0.
        switch (enemyAction) {
        case 8:
            h = enemyType == 1 || enemyType == 16 ? 55 : 34;
            break;
        case 9:
            h = enemyType == 1 || enemyType == 16 ? 45 : 39;
            break;
        case 10:
            h = enemyType == 1 || enemyType == 16 ? 15 : 25;
            break;
        case 11:
            // Both kinds of action 11 use the same Y offset.
            h = enemyType == 1 || enemyType == 16 ? 25 : 25;
            break;
        case 12:
            h = enemyType == 1 || enemyType == 16 ? 38 : 34;
            break;
        case 13:
            h = enemyType == 1 || enemyType == 16 ? 9 : 18;
            break;
        default:
            break;
        }
        return h;
    }

    /**
     * Gets the shot X offset for an enemy action and type.
     *
     * @param actorAction the enemy's action
     * @param actorType the enemy's entity type
     * @return the X offset, or 0 for unknown actions
     */
    private static int enemyShotOffsetX(final int actorAction, final int actorType) {
        int b = 0;
        switch (actorAction) {
        case 8:
            b = actorType == 1 || actorType == 16 ? 50 : 27;
            break;
        case 9:
            b = actorType == 1 || actorType == 16 ? 7 : 17;
            break;
        case 10:
            b = actorType == 1 || actorType == 16 ? 15 : 17;
            break;
        case 11:
            b = actorType == 1 || actorType == 16 ? 13 : 15;
            break;
        case 12:
            b = actorType == 1 || actorType == 16 ? 11 : 17;
            break;
        case 13:
            b = actorType == 1 || actorType == 16 ? 14 : 16;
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
        boolean conditionMet = false;
        // Only level 2 has a condition, and it needs action85Frame of 51 or more. Every other
        // level returns false.
        switch (levelIndex2) {
        case 2:
            if (action85Frame > 50) {
                conditionMet = true;
            }
            break;
        default:
            break;
        }
        return conditionMet;
    }


    /** Moves the player through a door when standing on one of its ends. */
    private void checkDoors() {
        // Each row is a door [x1, y1, x2, y2] in whole units, compared with the player position
        // after dropping the 8.8 fraction. Facing 0 enters at the first end and leaves at the
        // second; facing 4 goes the other way. Later rows are tested against the new position, so
        // one call can pass through several doors. A null doorLinks means no doors.
        if (doorLinks != null)
            for (int i = 0; i < doorLinks.length; i++) {
                // Runs once; j is always 0.
                for (int j = 0; j < 1; j++)
                    if (facing == 0) {
                        if (isWithinRange(doorLinks[i][j], doorLinks[i][j + 1],
                                playerX >> 8, playerY >> 8)) {
                            setPlayerX (doorLinks[i][j + 2]);
                            setPlayerY(doorLinks[i][j + 3]);
                            // A door taken during action 12 switches it to action 2.
                            if (currentAction == 12) {
                                currentAction = 2;
                            }
                            // fallStartY restarts at the exit height.
                            fallStartY = playerY >> 8;
                        }
                    } else {
                        if (isWithinRange(doorLinks[i][j + 2],
                                doorLinks[i][j + 3], playerX >> 8, playerY >> 8)) {
                            setPlayerX (doorLinks[i][j]);
                            setPlayerY(doorLinks[i][j + 1]);
                            if (currentAction == 12) {
                                currentAction = 2;
                            }
                            fallStartY = playerY >> 8;
                        }
                    }
            }
    }

    /**
     * Refills noiseLevel by 50 or 100 depending on the current action, capped at 100. Actions not
     * listed add nothing.
     */
    private void raiseNoise() {
        int noiseToAdd = 0;
        switch (currentAction) {
            default:
                break;

            case 3: // '\003'
            case 16: // '\020'
            case 2: // '\002'
            case 7: // '\007'
            case 15: // '\017'
            case 17: // '\021'
            case 33: // '!'
            case 56: // '8'
                noiseToAdd = 50;
                break;

            case 13: // '\r'
            case 39: // '''
            case 41: // ')'
            case 43: // '+'
            case 46: // '.'
            case 47: // '/'
            case 48: // '0'
            case 57: // '9'
            case 58: // ':'
            case 62: // '>'
            case 64: // '@'
            case 66: // 'B'
            case 68: // 'D'
                noiseToAdd = 100;
                break;
        }
        noiseLevel += noiseToAdd;
        if (noiseLevel >= 100)
            noiseLevel = 100;
    }

    /**
     * Called once per tick from updateState; never goes below 0.
     */
    private void decayNoise() {
        noiseLevel--;
        if (noiseLevel <= 0)
            noiseLevel = 0;
    }

    /**
     * Index 5 goes to addEnergy and sets powerGainTimer to 32, even for an amount of 0, and touches
     * ammoCounts only through addEnergy. For other indexes a zero amount changes nothing, and the index must be 0
     * to 11.
     */
    private void addItem(int index, int amount) {
        if (index == 5) {
            addEnergy(amount);
            powerGainTimer = 32;
        } else if (amount == 0) {
        } else {
            ammoCounts[index] += amount;
        }
    }

    /** Per-frame player update: timers, movement and sprite for the current action. */
    private void updateState() {
        currTime = System.currentTimeMillis();
        // Whole seconds since clockStartMs, because of the division by 1000. Past timeLimit,
        // energy is set to 0.
        elapsedMs = (currTime - clockStartMs) / 1000L;
        if (elapsedMs > timeLimit)
            energy = 0;
        // Only actions 0x6c and 0x0b clear canStayHidden; every other action
        // sets it.
        if (currentAction == 0x6c || currentAction == 0x0b) {
            canStayHidden = false;
        } else {
            canStayHidden = true;
        }
        // noiseLevel falls by 1 per tick, floored at 0. From the cap of 100 it empties in 100 ticks
        // unless raiseNoise refills it.
        decayNoise();
        if (paused)
            useEnergy(1);
        // Ground mode idle variant. While beamState is non-zero it is pinned to variant 2 with
        // idleVariant2Ticks at 60. Otherwise a new variant is picked every 32 ticks.
        if (playerMode == 0) {
            if (beamState != 0) {
                idleVariant2Ticks = 60;
                idleVariantTicks = 0;
                idleVariant = 2;
            } else {
                idleVariantTicks++;
                // The mask matches at 32 and the counter then resets to 0, so this test is the
                // same as idleVariantTicks reaching 32.
                if ((idleVariantTicks & 0x1f) == 0) {
                    idleVariant = randomBetween(0, 2);
                    idleVariantTicks = 0;
                }
            }
        }
        if (playerMode == 1) {
            idleVariant = 2;
        }
        // Clears input at one spot on level 2: X from 1472 to 1504 with Y exactly 800.
        if (levelIndex2 == 2 && getPlayerX() >= 1472 && getPlayerX() <= 1504
                && getPlayerY() == 800) {
            resetInputState();
        }
        // moveSpeed is the 7-unit look-ahead used by the collision probes. dir is the sign that
        // mirrors offsets with facing.
        moveSpeed = facing == 0 ? 7 : -7;
        int dir = facing == 0 ? 1 : -1;
        startX = 0;
        startY = 0;
        traceCrossedGap = false;
        if (84 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            // Each sprite frame is held for two ticks. The test reads actionFrame before the
            // increment. With a maxFrame of 3, the action ends on the tick whose count is 7, after
            // frames 0 to 3 have each shown twice.
            if (actionFrame++ > 2 * getMaxFrame(currentAction, playerMode)) {
                performAction(5);
            }
        } else if (0x5d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            if (actionFrame == 4) {
                // The shift binds after the addition, so the whole sum (x + dir * 22) becomes 8.8
                // fixed point. The event fires once, on the tick when actionFrame is 4.
                enqueueShortEvent(32, facing, getPlayerX() + dir * 22 << 8,
                        getPlayerY() - 30 << 8, 0, 0, 0);
            }
            if (actionFrame++ > 2 * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
        } else if (0x48 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            // Same pattern as above, with four ticks per frame.
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                performAction(73);
            }
        } else if (0x49 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                performAction(76);
            }
        } else if (0x4a == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame, playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // One tick per frame; the action ends once actionFrame has passed maxFrame.
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(74);
        } else if (0x4b == currentAction) {
            // Steps 4 units every fourth tick while actionFrame is under 36, so at most 9 steps
            // (36 units). A final 19-unit step follows on exit.
            if (actionFrame < 36 && actionFrame % 4 == 0) {
                moveX(dir * 4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                moveX(dir * 19);
                performAction(0);
                isTimerRunning = false;
            }
        } else if (0x4c == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame, playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(76);
            }
        } else if (0x4d == currentAction) {
            // Moves forward 4 units every fourth tick for the whole action.
            if (actionFrame % 4 == 0) {
                moveX(dir * 4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                performAction(74);
            }
        } else if (0x4e == currentAction) {
            if (actionFrame % 4 == 0) {
                // dir * -4 moves against the facing.
                moveX(dir * -4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                performAction(76);
            }
        } else if (0x4f == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 4,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 4, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 4 * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
                // isWalkLocked blocks stepping in the walk actions 2, 3 and 7.
                isWalkLocked = true;
            }
        } else if (0x46 == currentAction) {
            // After actions 5, 6, 7, 84 or 23, this state shows frame 0 of action 5 instead of its
            // own frames.
            if (actionBeforeCheckpoint != 5 && actionBeforeCheckpoint != 7 && actionBeforeCheckpoint != 6
                    && actionBeforeCheckpoint != 84 && actionBeforeCheckpoint != 23) {
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionFrame,
                        playerMode), getPlayerY(),
                        getSpriteIndex(currentAction, actionFrame, playerMode),
                        playerMode, facing);
            } else {
                renderer.addSprite(getPlayerX()
                        + dir * getRegionOffset(5, 0, playerMode),
                        getPlayerY(), getSpriteIndex(5, 0, playerMode),
                        playerMode, facing);
            }
            // Fixed length of 27 ticks (counts 0 to 26), whatever maxFrame is.
            if (actionFrame++ > 25) {
                sceneIndex++;
                setState(27);
                updateScore();
            }
        } else if (0x38 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame, playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                raiseNoise();
                performAction(0);
            }
        } else if (0x21 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            // Fires once, on the tick whose count is 2 * maxFrame - 1, before the exit test below.
            // levelStats has 5 rows, so levelIndex2 must be 0 to 4 here.
            if (actionFrame == 2 * getMaxFrame(currentAction, playerMode) - 1) {
                raiseNoise();
                levelStats[levelIndex2][3] += 100;
                enqueueEvent(30, 0, getPlayerX() << 8, getPlayerY() - 64 << 8,
                        0, 0, 0, trophyCount);
            }
            if (actionFrame++ > 2 * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
        } else if (0x22 == currentAction) {
            // Pause is cleared; on level 4 this state is replaced by action 86.
            paused = false;
            if (levelIndex2 == 4) {
                performAction(86);
            } else {
                // Frames are held frameTicks ticks: 5 in ground mode, 3 otherwise. The extra sprite
                // is queued after 2 ticks in ground mode and after 6 otherwise; until then the
                // doors are updated instead.
                int frameTicks = playerMode == 0 ? 5 : 3;
                if (actionFrame > (playerMode == 0 ? 2 : frameTicks * 2)) {
                    renderer.pushLineAlt(renderer.cameraX, renderer.cameraY,
                            screenWidth, screenHeight, -1);
                    // The X offset depends on both facing and mode: 12 or -3 facing right, -34 or
                    // -20 facing left.
                    renderer.queueEllipse(0x370a, 360,
                            getPlayerX()
                                    + (dir == 1 ? playerMode == 0 ? 12 : -3
                                    : playerMode == 0 ? -34 : -20),
                            getPlayerY() + 10, 6);
                } else {
                    updateDoors();
                }
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionFrame / frameTicks,
                        playerMode), getPlayerY(),
                        getSpriteIndex(currentAction, actionFrame / frameTicks,
                                playerMode), playerMode, facing);
                if (actionFrame++ > getMaxFrame(currentAction, playerMode)
                        * frameTicks)
                    setState(22);
            }
        } else if (0x56 == currentAction) {
            renderer.pushLineAlt(renderer.cameraX, renderer.cameraY,
                    screenWidth, screenHeight, -1);
            renderer.queueEllipse(0x370a, 360,
                    getPlayerX()
                            + (dir == 1 ? playerMode == 0 ? 12 : -3
                            : playerMode == 0 ? -34 : -20),
                    getPlayerY() + 10, 6);
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 5,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 5, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode) * 5) {
                setState(22);
            }
        } else if (0x57 == currentAction) {
            // Mirror sign for entity 14: a field 4 of 0 gives +1, anything else -1.
            int opponentDir = entities[14][4] == 0 ? 1 : -1;
            if (duelMode == 0) {
                renderer.addSprite(entities[14][1] + opponentDir
                                * getRegionOffset(92, 0, 1),
                        getPlayerY(), getSpriteIndex(92, 0, 1), 1,
                        entities[14][4]);
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionFrame,
                        playerMode), getPlayerY(),
                        getSpriteIndex(currentAction, actionFrame, playerMode),
                        playerMode, facing);
                // Sound 7 plays on the second tick.
                if (actionFrame == 1) {
                    sound.playSound(7);
                }
                // Once the animation has ended, duelEndStarted is set on every tick. State 25 starts
                // only when duelEndTimer exceeds 32.
                if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                    duelEndStarted = true;
                    if (duelEndTimer > 32) {
                        renderer.pushLineAlt(getCameraX(), getCameraY(),
                                screenWidth, screenHeight, -1);
                        setState(25);
                    }
                }
            } else {
                if (entities[19][0] == 26) {
                    animateBouncer(19);
                }
                // Turns the player around within 30 units of either screen edge.
                if (getPlayerX() - getCameraX() > screenWidth - 30) {
                    facing = 4;
                    dir = -1;
                }
                if (getPlayerX() - getCameraX() < 30) {
                    facing = 0;
                    dir = 1;
                }
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(34, actionFrame / 3, playerMode),
                        getPlayerY(), getSpriteIndex(34, actionFrame / 3,
                                playerMode), playerMode, facing);
                if (actionFrame++ > getMaxFrame(34, playerMode) * 3) {
                    duelEndStarted = true;
                    if (duelEndTimer > 32) {
                        renderer.pushLineAlt(getCameraX(), getCameraY(),
                                screenWidth, screenHeight, -1);
                        setState(25);
                    }
                }
            }
        } else if (1 == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(0);
            // Facing flips on the tick where actionFrame has just become 1. That tick's sprite was
            // already drawn with the old facing.
            if (actionFrame == 1) {
                facing = facing != 0 ? 0 : 4;
            }
        } else if (6 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(5);
                // dir was taken before the flip, so this 8-unit shift (8 << 8 in 8.8) follows the
                // old facing.
                playerX += dir << 3 << 8;
            }
            if (actionFrame == 1) {
                facing = facing != 0 ? 0 : 4;
            }
        } else if (4 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(5);
        } else if (0x5f == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(0, actionFrame, playerMode), getPlayerY(),
                    getSpriteIndex(0, actionFrame, playerMode), playerMode,
                    facing);
            // Looping action: it reuses action 0's frames and wraps instead of ending.
            if (actionFrame++ > getMaxFrame(0, playerMode))
                actionFrame = 0;
        } else if (0x5e == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(5, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(5, actionFrame, playerMode), playerMode,
                    facing);
            // Looping action: it reuses action 5's frames and wraps instead of ending.
            if (actionFrame++ > getMaxFrame(5, playerMode))
                actionFrame = 0;
        } else if (5 == currentAction) {
            // On level 4 with duelMode 1, action 5 draws nothing.
            if (levelIndex2 != 4 || duelMode != 1) {
                renderer
                        .addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction,
                                actionFrame, playerMode), getPlayerY(),
                                getSpriteIndex(currentAction, actionFrame,
                                        playerMode), playerMode, facing);
            }
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                actionFrame = 0;
        } else if (8 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            int i = 0;
            int j = playerY;
            // measure the free space above the player, then restore the position
            while (!isBlocked(getPlayerX(), getPlayerY() - 1)) {
                moveY(-1);
                // The probe gives up after 65 units.
                if (++i > 64)
                    break;
            }

            // Restores the exact 8.8 value, fraction included.
            playerY = j;
            // Less than 45 units of headroom switches to action 5.
            if (i < 45)
                performAction(5);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(0);
        } else if (0x6a == currentAction) {
            // These actions place the sprite with absolute offsets that do not flip with dir.
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 2) {
                actionFrame = 0;
                damagePlayer(8);
                bonusFlag = true;
                performAction(0);
            }
        } else if (0x69 == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            // Moves 8 units left every tick whatever the facing; the sprite is always drawn facing
            // 0.
            setPlayerX(getPlayerX() - 8);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
            if (actionFrame++ > 3) {
                actionFrame = 0;
                damagePlayer(8);
                bonusFlag = true;
                performAction(5);
            }
        } else if (0x68 == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            setPlayerX(getPlayerX() - 8);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
            if (actionFrame++ > 3) {
                actionFrame = 0;
                damagePlayer(8);
                bonusFlag = true;
                performAction(0);
            }
        } else if (0x67 == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            // isOnLivePlate and isJolting are cleared below on every tick. So the locked path
            // runs only on a tick where other code has set isOnLivePlate again.
            if (!isOnLivePlate) {
                setPlayerX(getPlayerX() - 8);
            } else if (actionFrame == 0 && !isJolting) {
                isJolting = true;
                if (facing == 0)
                    setPlayerX(getPlayerX() - 2);
                else
                    setPlayerX(getPlayerX() + 2);
                setPlayerY(getPlayerY() - 2);
                performAction(14);
                damagePlayer(8);
            }
            if (!isOnLivePlate) {
                renderer.addSprite(getPlayerX()
                                + getRegionOffset(currentAction, actionFrame,
                                playerMode),
                        getPlayerY()
                                + getRegionY(currentAction, actionFrame,
                                playerMode),
                        getSpriteIndex(currentAction, actionFrame,
                                playerMode), playerMode, facing);
            } else {
                renderer.addSprite(getPlayerX() + dir * -10, getPlayerY(), 1,
                        playerMode, facing);
            }
            isOnLivePlate = false;
            isJolting = false;
            if (actionFrame++ > 3) {
                actionFrame = 0;
                damagePlayer(12);
                bonusFlag = true;
                isOnLivePlate = false;
                isJolting = false;
                performAction(0);
            }
        } else if (0x66 == currentAction) {
            climbTicks++;
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
            // climbAnchorY tracks the current Y every tick. On exit the player is set 85 units
            // below it.
            climbAnchorY = getPlayerY();
            if (actionFrame++ > 7) {
                actionFrame = 0;
                setPlayerY(climbAnchorY + 85);
                climbAnchorY = 0;
                performAction(98);
            }
        } else if (0x64 == currentAction) {
            if (facing == 4) {
                renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionFrame,
                                playerMode) - 20,
                        getPlayerY()
                                + getRegionY(currentAction, actionFrame,
                                playerMode),
                        getSpriteIndex(currentAction, actionFrame,
                                playerMode), playerMode, 0);
            } else {
                renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionFrame,
                                playerMode),
                        getPlayerY()
                                + getRegionY(currentAction, actionFrame,
                                playerMode),
                        getSpriteIndex(currentAction, actionFrame,
                                playerMode), playerMode, 0);
            }
            if (actionFrame++ > 7) {
                actionFrame = 0;
                // Y comes from the value recorded by action 0x63, less 80.
                setPlayerY(climbAnchorY - 80);
                climbAnchorY = 0;
                performAction(14);
                climbTicks = 0;
            }
        } else if (0x65 == currentAction) {
            setPlayerY(getPlayerY() + 2);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
            if (actionFrame++ > 7) {
                performAction(98);
                actionFrame = 0;
            }
            // Solid 8 units below ends the descent, resets climbTicks and switches to action 14.
            if (isBlocked(getPlayerX(), getPlayerY() + 8)) {
                climbTicks = 0;
                performAction(14);
            }
        } else if (0x63 == currentAction) {
            setPlayerY(getPlayerY() - 2);
            climbTicks++;
            // Rising 2 units per tick. A ceiling 72 units above the feet records the Y and
            // switches to action 100 (0x64).
            if (isBlocked(getPlayerX(), getPlayerY() - 64 - 8)) {
                climbAnchorY = getPlayerY();
                performAction(100);
            }
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
            if (actionFrame++ > 7) {
                performAction(98);
                actionFrame = 0;
            }
        } else if (0x62 == currentAction) {
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, 0);
        } else if (0x60 == currentAction) {
            playerX = getPlayerX();
            playerY = getPlayerY();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            performAction(27);
        } else if (0x6b == currentAction) {
            // Frames advance every fourth tick. Frames 47 to 54 are drawn 2 across and 3 down. On
            // level 1 they are drawn 29 down left of X 720 and 17 down from there on.
            animTick++;
            int i = 0;
            int j = 0;
            if (levelIndex2 == 1) {
                switch (spriteFrame) {
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        if (getPlayerX() < 720) {
                            i = 2;
                            j = 29;
                        } else {
                            i = 2;
                            j = 17;
                        }
                        break;
                }
            } else {
                switch (spriteFrame) {
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        i = 2;
                        j = 3;
                        break;
                }
            }
            renderer.addSprite(getPlayerX() + i, getPlayerY() + j,
                    spriteFrame, playerMode, facing);
            if (animTick > 3) {
                spriteFrame++;
                animTick = 0;
            }
            // After frame 54 the player is placed 30 units along dir from climbStartX. Y is set 90
            // above climbStartY, or 80 above on level 1, and both counters restart.
            if (spriteFrame > 54) {
                setPlayerX(climbStartX + dir * 30);
                if (levelIndex2 == 1) {
                    setPlayerY(climbStartY - 90 + 10);
                } else {
                    setPlayerY(climbStartY - 90);
                }
                performAction(14);
                animTick = 0;
                spriteFrame = 0;
            }
        } else if (12 == currentAction) {
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // jumpStepX and jumpStepY act as the per-tick 8.8 velocity here.
            playerX += jumpStepX;
            playerY += jumpStepY;
            resetInputState();
            // jumpStepY * 3 is negative exactly when jumpStepY is, for any value within a third of
            // the int range. Moving upward, the player waits two ticks, steps back and switches to
            // 26, or to 27 when the cell ahead at head height is free.
            if (jumpStepY * 3 < 0) {
                if (actionFrame++ > 1) {
                    moveX(-moveSpeed);
                    performAction(26);
                    if (!isBlocked(getPlayerX() + 2 * moveSpeed,
                            getPlayerY() - 64 + 16))
                        performAction(27);
                }
            } else {
                // Otherwise the velocity is applied three times in all this tick. The player then
                // steps forward, rises 64 and starts action 28.
                playerX += 2 * jumpStepX;
                playerY += 2 * jumpStepY;
                moveX(moveSpeed);
                moveY(-64);
                setAction(28, 3);
            }
        } else if (30 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // Continues only while the tile 8 above the feet matches one of the three entries for
            // this level, so each attackPatterns row needs at least three. Otherwise the player
            // pops up 40 units and returns to action 0.
            if (attackPatterns[levelIndex2][0] == tileAt(getPlayerX(),
                    getPlayerY() - 8)
                    || attackPatterns[levelIndex2][1] == tileAt(
                    getPlayerX(), getPlayerY() - 8)
                    || attackPatterns[levelIndex2][2] == tileAt(
                    getPlayerX(), getPlayerY() - 8)) {
                moveY(-8);
                performAction(29);
            } else {
                setPlayerY(getPlayerY() - 40);
                performAction(0);
            }
        } else if (31 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                moveY(1);
                performAction(29);
            }
            int j = 0;
            // Sinks 7 units per tick until solid is under the feet.
            if (!isBlocked(getPlayerX(), getPlayerY()))
                moveY(7);
            else
                performAction(0);
        } else if (32 == currentAction) {
            int i = 0;
            int j = getSpriteIndex(currentAction, actionFrame >> 1, playerMode);
            int k = getMaxFrame(currentAction, playerMode) << 1;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame >> 1,
                            playerMode), getPlayerY() + 64, j, playerMode,
                    hangFacing);
            // actionFrame parks at 15. It leaves 15 by one step only when hangData[0] differs from
            // the last value kept in wallTimer. It then counts up to 2 * maxFrame and snaps back
            // to 15. Each frame is held two ticks and drawn 64 units below the feet.
            if (wallTimer != hangData[0] && actionFrame == 15) {
                wallTimer = hangData[0];
                actionFrame++;
            } else if (actionFrame != 15 && actionFrame < k) {
                actionFrame++;
            } else {
                actionFrame = 15;
            }
        } else if (29 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // The attack key goes to action 30 and the down key to action 31, and each clears the
            // input state.
            if (upHeld) {
                performAction(30);
                setInputState(0);
            }
            if (downKeyPressed) {
                performAction(31);
                setInputState(0);
            }
        } else if (0x1c == currentAction) {
            // Sinks one unit per tick while nothing is under the feet. At the end the player moves
            // 4 forward and enters action 8.
            if (!isBlocked(getPlayerX(), getPlayerY()))
                moveY(1);
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY()
                    + getActionOffsetY(currentAction, actionFrame)
                    + getRegionY(currentAction, actionFrame, playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                moveX(dir * 4);
                performAction(8);
            }
        } else if (0x1a == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(25);
        } else if (0x1b == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX() + dir * 12
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(25);
            }
        } else if (0x19 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY()
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // Recentres the camera when the head (64 above the feet) lies above the top of the
            // screen-height band the feet are in. Example: with screenHeight 200 and Y 230 the
            // band starts at 200 and the head is at 166, so the camera moves.
            if (getPlayerY() - 64 < (getPlayerY() / screenHeight)
                    * screenHeight) {
                viewX = getPlayerX() - screenWidth / 2;
                viewY = getPlayerY() - screenHeight / 2;
                renderer.setCamera(viewX, viewY);
            }
        } else if (0x0a == currentAction) {
            int l = facing;
            // 4 - facing swaps 0 and 4, so this mode draws the sprite mirrored.
            if (playerMode == 1) {
                l = 4 - facing;
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY()
                    + getActionOffsetY(currentAction, actionFrame)
                    + getRegionY(currentAction, actionFrame, playerMode),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, l);
            // Pre-increment: this action ends one tick earlier than those that test actionFrame++.
            if (++actionFrame > getMaxFrame(currentAction, playerMode))
                if (playerMode == 0) {
                    performAction(12);
                } else {
                    performAction(11);
                    moveX(dir * 5);
                }
        } else if (9 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(11);
        } else if (13 == currentAction) {
            if (actionFrame == 1) {
                raiseNoise();
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(0);
        } else if (0x17 == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            // Frames are held 3 ticks in ground mode and 1 tick otherwise.
            int i = playerMode == 0 ? 3 : 1;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame / i,
                            playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / i, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode) * i)
                performAction(5);
        } else if (0x37 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(5);
        } else if (0x0b == currentAction) {
            behindTooLong = false;
            behindBossTicks = 0;
            int i = playerMode;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // Horizontal distance for this jump tick, in 8.8 units. With the default jumpSpeedX of
            // 1280 (5 whole units), ticks 0 to 9 move 5 units each. Tick 10 moves 1280/10/10 = 12,
            // under a twentieth of a unit, and tick 11 moves 1280/11/11 = 10. Once a wall sets
            // jumpSpeedX to 0, every later tick of the jump moves nothing sideways.
            int tickDistanceX = actionFrame < 10 ? jumpSpeedX : jumpSpeedX
                    / actionFrame / actionFrame;
            // A jumpSpeedX of 2048 (8 whole units) uses a gentler falloff: full distance on ticks
            // 0 to 7, then 2048/(tick - 7). So tick 8 still gives 2048, tick 9 gives 1024 and tick
            // 10 gives 682.
            if (jumpSpeedX == 2048) {
                tickDistanceX = actionFrame < 8 ? jumpSpeedX : jumpSpeedX
                        / (actionFrame - 7);
            }
            int jumpTargetX = playerX + tickDistanceX * dir;
            // Target feet height relative to the current Y, in 8.8 units. Tick 0 aims 1250 higher
            // (under 5 whole units) and each tick aims 250 less high. Tick 2 aims 750 higher, tick
            // 5 stays level and from tick 6 the target is lower, which makes the arc.
            int jumpTargetY = playerY - 1250 + actionFrame * 250;
            // Steps one whole unit at a time toward the target column. No step is taken while an
            // object holds the player (attackTargetIdx set and not paused) or while bossInReach is set.
            for (; getPlayerX() != jumpTargetX >> 8
                    && (attackTargetIdx == -1 || paused)
                    && !bossInReach; ) {
                if (!isBlocked(getPlayerX() + dir + moveSpeed,
                        getPlayerY() - 1)) {
                    moveX(dir);
                } else {
                    // Wall ahead: the target becomes the current position so the walk ends here.
                    // jumpSpeedX drops to 0, so the remaining ticks of this jump add no sideways
                    // distance.
                    jumpTargetX = playerX;
                    jumpSpeedX = 0;
                }
                int k;
                // The walk also ends at the screen edge: the screen column must stay between 1 and
                // screenWidth - 1.
                if ((k = toScreenX(getPlayerX())) < 1
                        || k > screenWidth - 1)
                    jumpTargetX = playerX;
            }

            boolean endJump = false;
            int dropSteps = 0;
            if (playerMode == 0) {
                // Ground mode only. While the cell 72 units above the target is solid and the
                // target itself is free, the target moves down one unit at a time. More than 7
                // such moves set endJump, which ends the jump at the bottom of this branch.
                for (; isBlocked(getPlayerX(), (jumpTargetY >> 8) - 64 - 8)
                        && !isBlocked(getPlayerX(), jumpTargetY >> 8); ) {
                    jumpTargetY += 256;
                    if (++dropSteps > 7)
                        endJump = true;
                }

                // One camera position on level 2 has its own early end. An overhang 16 to 64 units
                // above the target, one step ahead, with free space 8 units below the target
                // there, also sets endJump.
                if (levelIndex2 == 2 && getCameraX() == 1056 && getCameraY() == 0
                        && !isBlocked(getPlayerX() + (dir << 3), getPlayerY())) {
                    for (int i1 = 16; i1 <= 64; i1 += 8) {
                        if (isBlocked(getPlayerX() + (dir << 3),
                                (jumpTargetY >> 8) - i1)
                                && !isBlocked(getPlayerX() + (dir << 3),
                                (jumpTargetY >> 8) + 8)) {
                            endJump = true;
                            break;
                        }
                    }

                }
            }
            // A target inside solid means a landing, so the early-end flag is dropped.
            if (isBlocked(getPlayerX(), jumpTargetY >> 8))
                endJump = false;
            // Raises the target out of solid one whole unit (256) at a time. Afterwards it is the
            // lowest free cell.
            for (; isBlocked(getPlayerX(), jumpTargetY >> 8); jumpTargetY -= 256) {
            }
            // The feet go one unit below that free cell. If the target had been inside solid, the
            // feet now rest on the surface and the next check reports the landing.
            playerY = jumpTargetY + 256;
            // Solid under the feet ends the jump with action 13.
            if (isBlocked(getPlayerX(), getPlayerY())) {
                performAction(13);
            } else if (actionFrame > 0) {
                int riseCount = 0;
                int j2 = jumpTargetY;
                // Free-form mode ledge handling. ledgeBase counts 8-unit cells up from the feet, one step
                // ahead, to the first solid cell. It is 0 to 6 when one is found and 7 when none
                // is. It is 8 when the cell 64 above the feet is already solid, and that case also
                // ends the jump.
                if (playerMode == 1) {
                    int ledgeBase = 0;
                    if (isBlocked(getPlayerX(), (playerY >> 8) - 64)) {
                        endJump = true;
                        ledgeBase = 8;
                    } else {
                        while (!isBlocked(getPlayerX() + dir + moveSpeed,
                                (playerY >> 8) - (ledgeBase << 3))
                                && ++ledgeBase <= 6)
                            ;
                    }
                    // ledgeTop measures how far the obstacle reaches upward from ledgeBase. Its span is ledgeTop - ledgeBase
                    // cells, capped at 7.
                    if (ledgeBase < 7) {
                        int ledgeTop = ledgeBase + 1;
                        while (isBlocked(getPlayerX() + dir + moveSpeed,
                                (playerY >> 8) - (ledgeTop << 3))) {
                            ledgeTop++;
                            if (ledgeTop > ledgeBase + 6)
                                break;
                        }
                        // Too tall or too high to climb: a span over 5 cells when it starts at the
                        // feet, over 4 when it starts higher, or a base more than 3 cells (24
                        // units) up. Example: ledgeBase = 1 and ledgeTop = 7 gives a span of 6, so the player
                        // is pushed back instead of climbing.
                        if (ledgeTop - ledgeBase > 5 && ledgeBase == 0 || ledgeTop - ledgeBase > 4 && ledgeBase != 0
                                || ledgeBase > 3) {
                            int i4 = 0;
                            // When the obstacle starts at the feet, the player sinks up to 8 units
                            // while the face height (45 up) ahead and the cell under the feet both
                            // stay free.
                            if (ledgeBase == 0 && ledgeTop - ledgeBase > 5) {
                                i4 = 0;
                                for (; !isBlocked(getPlayerX() + dir + moveSpeed,
                                        getPlayerY() - 45)
                                        && !isBlocked(getPlayerX(), getPlayerY())
                                        && ++i4 <= 8; )
                                    moveY(1);
                            }
                            // Backs away from the wall while the cell 64 or 32 units up is solid.
                            // This allows at most 15 single-unit moves, counting the sinking moves
                            // above.
                            for (; (isBlocked(getPlayerX() - dir + moveSpeed,
                                    getPlayerY() - 64) || isBlocked(getPlayerX()
                                    - dir + moveSpeed, getPlayerY() - 32))
                                    && i4 <= 14; i4++) {
                                moveX(-dir);
                            }
                        } else {
                            // Climbable: the position is saved so a failed climb can be undone.
                            int savedX = getPlayerX();
                            int savedY = getPlayerY();
                            int walkSteps = 0;
                            // Walks forward up to 10 units while the cell 10 above the feet is
                            // free.
                            while (!isBlocked(getPlayerX(), getPlayerY() - 10)) {
                                moveX(dir);
                                walkSteps++;
                                if (walkSteps == 10)
                                    break;
                            }

                            riseCount = 0;
                            // Lifts by the obstacle's base height (ledgeBase cells of 8 units), then
                            // rises through solid by up to 65 more units.
                            moveY(-ledgeBase << 3);
                            while (isBlocked(getPlayerX(), getPlayerY() - 1)) {
                                moveY(-1);
                                riseCount++;
                                if (riseCount > 64)
                                    break;
                            }

                            // The climb starts only with 8 units of free space above the new feet.
                            // Otherwise the saved position is restored.
                            if (!isBlocked(getPlayerX(), getPlayerY() - 8)) {
                                performAction(28);
                            } else {
                                setPlayerX(savedX);
                                setPlayerY(savedY);
                            }
                        }
                    } else if (isSpecialTile(getPlayerX(), (jumpTargetY >> 8) - 64)) {
                        // No obstacle within reach ahead. The feet go 64 whole units (16384 in
                        // 8.8) above the target plus one unit, and action 32 starts.
                        playerY = (jumpTargetY - 16384) + 256;
                        performAction(32);
                    } else {
                        // Otherwise the feet stay at the target itself, not one unit below it.
                        playerY = j2;
                    }
                }
                // Ground mode step-up. riseCount counts how many whole units the head-height probe, two
                // steps ahead, had to rise before it met free space.
                if (playerMode == 0 && currentAction != 29 && currentAction != 32) {
                    for (j2 = jumpTargetY; isBlocked(
                            getPlayerX() + dir + dir + moveSpeed, (j2 >> 8) - 64)
                            && riseCount++ <= 20; j2 -= 256)
                        ;
                    // A rise of 1 to 19 units is stepped onto; 0 means nothing is ahead and 20 or
                    // more is treated as a wall. The step also needs free cells 7 units below the
                    // raised probe and 72 units above it one step ahead.
                    if (riseCount < 20 && riseCount > 0 && !isBlocked(getPlayerX(), (j2 >> 8) + 7)
                            && !isBlocked(getPlayerX() + dir, (j2 >> 8) - 64 - 8))
                        playerY = j2 + 256;
                }
            }
            // A jump lasts at most 15 ticks; endJump ends it sooner. Either way it hands over to
            // action 14.
            if (++actionFrame > 14 || endJump)
                performAction(14);
        } else if (isAttackState(currentAction)) {
            // Generic attack: i is the frame and j the total tick count. raiseNoise runs once, on
            // the first tick of frame 1.
            int i = actionFrame / getAnimSpeed();
            int j = getAnimSpeed() * getMaxFrame(currentAction, playerMode);
            if (actionFrame / getAnimSpeed() == 1
                    && actionFrame % getAnimSpeed() == 0) {
                raiseNoise();
            }
            renderer.addSprite(getPlayerX() + dir
                            * getRegionOffset(currentAction, i, playerMode),
                    getPlayerY(),
                    getSpriteIndex(currentAction, i, playerMode), playerMode,
                    facing);
            if (playerMode == 0) {
                // The frame test alone holds for getAnimSpeed() ticks. So these events are queued
                // on every tick of frame 2 (frame 6 for 0x14).
                if (currentAction == 0x11) {
                    if (actionFrame / getAnimSpeed() == 2)
                        enqueueShortEvent(21, facing, getPlayerX() + dir * 20 << 8,
                                getPlayerY() - 23 << 8, 0, 0, 0);
                } else if (currentAction == 0x10) {
                    if (actionFrame / getAnimSpeed() == 2) {
                        enqueueShortEvent(24, facing, getPlayerX() + dir * 17 << 8,
                                getPlayerY() - 39 << 8, 0, 0, 0);
                        sound.playSound(14);
                    }
                } else if (currentAction == 0x0f) {
                    if (actionFrame / getAnimSpeed() == 2) {
                        enqueueShortEvent(25, facing, getPlayerX() + dir * 12 << 8,
                                getPlayerY() - 34 << 8, 0, 0, 0);
                        sound.playSound(14);
                    }
                } else if (currentAction == 0x14) {
                    if (actionFrame / getAnimSpeed() == 6)
                        enqueueShortEvent(21, facing, getPlayerX() + dir * 20 << 8,
                                getPlayerY() - 23 << 8, 0, 0, 0);
                }
            } else if (playerMode == 1
                    && (currentAction == 15 || currentAction == 17)) {
                // In the other mode, actions 15 and 17 queue an event on every tick of frame 0
                // while an object is active.
                if (attackTargetIdx != -1 && actionFrame / getAnimSpeed() == 0) {
                    enqueueShortEvent(32, facing, getPlayerX() + dir * 26 << 8,
                            getPlayerY() - 32 << 8, 0, 0, 0);
                }
            }
            if (actionFrame++ > j) {
                performAction(0);
            }
        } else if (0x25 == currentAction) {
            int k = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(38);
            }
        } else if (0x26 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // Fire wins over attack, attack over down, and movement comes last. Fire is gated by
            // spendAmmo(6). The target is read only when hasTarget is set; activeSlot must index
            // activeIndexes and that entry must index entities.
            if (fireHeld) {
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(39);
                    }
                    if (hasTarget
                            && !isSpecialType(activeIndexes[activeSlot])) {
                        // Field 0 picks the reaction. Types 0, 1 and 16 get action 17 when field 5
                        // is an item type and 22 otherwise; type 7 runs applyTrigger.
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
            } else if (upHeld) {
                performAction(40);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(42);
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x27 == currentAction) {
            if (actionFrame == 2) {
                raiseNoise();
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(38);
            }
            // Runs on the first tick, when actionFrame has just become 1. The event is placed at
            // this action's shotOffsetX/shotOffsetY offsets, converted to 8.8.
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing,
                        (getPlayerX()) +
                                dir * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x28 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(40);
            if (fireHeld) {
                // Same target reaction as action 0x26.
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(41);
                    }
                    if (hasTarget
                            && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (upHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(38);
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x29 == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(40);
            }
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x2a == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode))
                performAction(42);
            if (fireHeld) {
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(43);
                    }
                    if (hasTarget
                            && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (upHeld) {
                performAction(38);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(42);
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x2b == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(42);
            }
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x3d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            // Here attack and down are checked before fire. Fire is gated by spendAmmo(7) and
            // plays sound 13.
            if (upHeld) {
                performAction(63);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(65);
                resetInputState();
            } else if (fireHeld) {
                if (spendAmmo(7)) {
                    if (weapon == 2) {
                        performAction(62);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x3f == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (upHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(61);
                resetInputState();
            } else if (fireHeld) {
                if (spendAmmo(7)) {
                    if (weapon == 2) {
                        performAction(64);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x41 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (upHeld) {
                performAction(61);
                resetInputState();
            } else if (!downKeyPressed) {
                if (fireHeld) {
                    if (spendAmmo(7)) {
                        if (weapon == 2) {
                            performAction(66);
                        }
                        sound.playSound(13);
                        if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                            if (entities[activeIndexes[activeSlot]][0] == 1
                                    || entities[activeIndexes[activeSlot]][0] == 0
                                    || entities[activeIndexes[activeSlot]][0] == 16) {
                                if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                    setEntityAction(activeIndexes[activeSlot], 17);
                                } else {
                                    setEntityAction(activeIndexes[activeSlot], 22);
                                }
                            } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                                applyTrigger(entities[activeIndexes[activeSlot]][0],
                                        activeIndexes[activeSlot]);
                            }
                        }
                    }
                    resetInputState();
                } else if (leftHeld || rightHeld) {
                    performAction(44);
                    resetInputState();
                }
            }
        } else if (0x3e == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(61);
            }
        } else if (0x40 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(63);
            }
        } else if (0x42 == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(65);
            }
        } else if (0x43 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (fireHeld) {
                if (spendAmmo(7)) {
                    if (weapon == 2) {
                        performAction(68);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
            } else if (rightHeld || leftHeld) {
                performAction(5);
            } else if (upHeld) {
                performAction(11);
                resetInputState();
            }
        } else if (0x44 == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(67);
            }
        } else if (0x2d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(45);
            }
            if (upHeld) {
                performAction(51);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(52);
                resetInputState();
            } else if (fireHeld) {
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(46);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (rightHeld || leftHeld) {
                performAction(5);
                resetInputState();
            }
        } else if (0x2e == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(45);
            }
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x33 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(51);
            }
            if (upHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(45);
                resetInputState();
            } else if (fireHeld) {
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(47);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(5);
                resetInputState();
            }
        } else if (0x34 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(52);
            }
            if (upHeld) {
                performAction(45);
                resetInputState();
            } else if (downKeyPressed) {
                // The down key only clears the input in this state.
                resetInputState();
            } else if (fireHeld) {
                if (spendAmmo(6)) {
                    if (weapon == 1) {
                        performAction(48);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setEntityAction(activeIndexes[activeSlot], 17);
                            } else {
                                setEntityAction(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (leftHeld || rightHeld) {
                performAction(5);
                resetInputState();
            }
        } else if (0x2f == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(51);
            }
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x30 == currentAction) {
            if (actionFrame == 2)
                raiseNoise();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                hasTarget = false;
                performAction(52);
            }
            if (actionFrame == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * shotOffsetX(currentAction) << 8,
                        getPlayerY() - shotOffsetY(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x2c == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame, playerMode),
                    playerMode, facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
        } else if (0x31 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2, playerMode),
                    getPlayerY() + getActionOffsetY(currentAction, actionFrame),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode), playerMode,
                    facing);
            if (actionFrame++ > 2 * getMaxFrame(currentAction, playerMode)) {
                performAction(53);
            }
        } else if (0x35 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2, playerMode),
                    getPlayerY() + getActionOffsetY(currentAction, actionFrame),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode), playerMode,
                    facing);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(53);
            }
        } else if (0x32 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 5,
                    playerMode), getPlayerY()
                    + getActionOffsetY(currentAction, actionFrame),
                    getSpriteIndex(currentAction, actionFrame / 5, playerMode),
                    playerMode, facing);
            moveX(dir);
            if (actionFrame++ > getMaxFrame(currentAction, playerMode)) {
                performAction(53);
            }
        } else if (0x36 == currentAction) {
            int k = playerMode == 0 ? 2 : 3;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY()
                    + getActionOffsetY(currentAction, actionFrame),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            if (actionFrame++ > k * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
        } else if (0x39 == currentAction) {
            // Only fastThrow 3 advances actionFrame in this branch.
            if (fastThrow == 3)
                actionFrame++;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            // Fires when actionFrame is exactly (maxFrame - 3) * 2, the first tick of frame
            // maxFrame - 3. The sinScaled and cosScaled results are scaled by 64 (<< 6).
            if (actionFrame == (getMaxFrame(currentAction, playerMode) - 3) << 1) {
                throwDx = sinScaled(25, 30) << 6;
                throwDy = cosScaled(25, 30) << 6;

                // The offset is added to playerX in 8.8 form, so 24 << 8 is 24 whole units.
                enqueueShortEvent(17, facing, playerX +
                        ((facing == 0 ? 24 : -24) << 8), playerY
                        - (30 << 8), 0, 0, 0);
            }
            if (actionFrame > 2 * getMaxFrame(currentAction, playerMode))
                performAction(0);
        } else if (0x3a == currentAction) {
            if (fastThrow == 3)
                actionFrame++;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            if (actionFrame == (getMaxFrame(currentAction, playerMode) - 3) << 1) {
                throwDx = sinScaled(25, 30) << 6;
                throwDy = cosScaled(25, 30) << 6;

                enqueueShortEvent(17, facing, playerX +
                        ((facing == 0 ? 28 : -28) << 8), playerY
                        - (30 << 8), 0, 0, 0);
            }
            if (actionFrame > 2 * getMaxFrame(currentAction, playerMode))
                performAction(5);
        } else if (0x5b == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 2,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 2, playerMode),
                    playerMode, facing);
            if (actionFrame == (getMaxFrame(currentAction, playerMode) - 3) << 1) {
                enqueueShortEvent(9, facing, getPlayerX() + 17 << 8, getPlayerY()
                        - 30 << 8, 1280, 1280, 0);
            }
            if (actionFrame++ > 2 * getMaxFrame(currentAction, playerMode)) {
                performAction(5);
            }
        } else if (0x45 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 3,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 3, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 3 * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
            // Fires when the count reaches 12, the first tick of frame 4.
            if (actionFrame == 12) {
                enqueueShortEvent(9, facing, getPlayerX() + 17 << 8, getPlayerY()
                        - 30 << 8, 1280, 1280, 0);
            }
        } else if (0x52 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionFrame / 3,
                    playerMode), getPlayerY(),
                    getSpriteIndex(currentAction, actionFrame / 3, playerMode),
                    playerMode, facing);
            if (actionFrame++ > 3 * getMaxFrame(currentAction, playerMode)) {
                performAction(0);
            }
            // Fires on the tick whose count becomes 3 * maxFrame, two ticks before the exit test
            // passes.
            if (actionFrame == 3 * getMaxFrame(currentAction, playerMode)) {
                enqueueShortEvent(13, facing, getPlayerX() + moveSpeed
                        + dir * 14 << 8, getPlayerY() - 64
                        - 20 << 8, dir << 8, -256, 0);
            }
        } else if (!isBlocked(getPlayerX(), getPlayerY())) {
            // in the air
            if (levelIndex2 != 4 || duelMode != 1) {
                // Airborne in any other action: the player falls (action 14), or enters 83 when
                // solid lies 12 units behind and 8 below.
                if (currentAction != 0x0e && currentAction != 0x53
                        && currentAction != 0x18) {
                    if (!isBlocked(getPlayerX() - dir * 12, getPlayerY() + 8)) {
                        performAction(14);
                    } else {
                        performAction(83);
                    }
                }
                // previousAction under 8 switches to action 24; free-form mode also turns around.
                if (previousAction < 8) {
                    performAction(24);
                    if (playerMode == 1)
                        facing = facing == 0 ? 4 : 0;
                }
                if (24 == currentAction) {
                    if (playerMode == 0)
                        moveX(dir);
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 8))
                        setPlayerX(getPlayerX() - (dir << 3));
                    renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode), getPlayerY()
                            + getActionOffsetY(currentAction, actionFrame)
                            + getRegionY(currentAction, actionFrame,
                            playerMode),
                            getSpriteIndex(currentAction, actionFrame,
                                    playerMode), playerMode, facing);
                    boolean groundBehind = false;
                    // In free-form mode the action ends early when ground lies 1 to 40 units below
                    // a point two steps behind.
                    if (playerMode == 1 && actionFrame > 0) {
                        int i3 = 0;
                        for (i3 = getPlayerY(); !isBlocked(getPlayerX() - 2
                                * moveSpeed, i3); i3++)
                            ;
                        if (abs(i3 - getPlayerY()) <= 40
                                && abs(i3 - getPlayerY()) > 0)
                            groundBehind = true;
                    }
                    if (actionFrame > getMaxFrame(currentAction, playerMode)
                            || groundBehind == true) {
                        if (!isBlocked(getPlayerX() + dir * 12, getPlayerY()))
                            performAction(14);
                        else
                            performAction(83);
                        if (playerMode == 0)
                            moveX(moveSpeed);
                        if (playerMode == 1)
                            moveX(-moveSpeed);
                        // Drops 35 units, then rises out of any solid.
                        moveY(35);
                        for (; isBlocked(getPlayerX(), getPlayerY()); moveY(-1))
                            ;
                    }
                    actionFrame++;
                } else if (currentAction != 24) {
                    // Fall speed grows with time: on tick n the player drops up to 2n units, so
                    // tick 5 drops up to 10. Tick 0 drops nothing.
                    int fallDistance = 0;
                    int k2 = actionFrame << 1;
                    for (; !isBlocked(getPlayerX(), getPlayerY())
                            && fallDistance++ <= k2 - 1; )
                        moveY(1);
                    // fallDistance below k2 means the ground was hit before the full drop. Standing inside
                    // solid after the drop also counts as landing.
                    if (fallDistance < k2 || isBlocked(getPlayerX(), getPlayerY())) {
                        // On level 4, while entity 7's field 4 is 1, a landing player turns toward
                        // entity 14's X and input is cleared.
                        if (levelIndex2 == 4 && entities[7][4] == 1) {
                            if (getPlayerX() < entities[14][1]) {
                                facing = 0;
                            } else if (getPlayerX() > entities[14][1]) {
                                facing = 4;
                            }
                            resetInputState();
                        }

                        performAction(13);
                    }
                    // A hazard under the feet kills: energy drops to 0 and queued events are
                    // discarded.
                    if (isWater(getPlayerX(), getPlayerY())) {
                        performAction(34);
                        sound.playSound(2);
                        energy = 0;
                        resetEventQueue();
                    }
                    if (playerMode == 1 && currentAction == 83)
                        moveX(-dir);
                    renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionFrame,
                            playerMode), getPlayerY()
                            + getActionOffsetY(currentAction, actionFrame),
                            getSpriteIndex(currentAction, actionFrame,
                                    playerMode), playerMode, facing);
                    actionFrame++;
                }
            }
        } else if (isBlocked(getPlayerX(), getPlayerY())) {
            // on the ground
            if (0x6c == currentAction) {
                // Solid 8 units above the feet, anywhere 0 to 24 units ahead, stops the move.
                for (int k1 = 0; k1 < 32; k1 += 8) {
                    if (isBlocked(getPlayerX() + dir * k1, getPlayerY() - 8)) {
                        setPlayerX(getPlayerX());
                        setPlayerY(getPlayerY());
                        performAction(0);
                        System.out
                                .println(" -------------------------------t ");
                    }
                }
                behindTooLong = false;
                behindBossTicks = 0;
                // Solid 32 units ahead at that height steps the player back 16 and stops the move.
                if (isBlocked(getPlayerX() + (dir << 5), getPlayerY() - 8)) {
                    setPlayerX(getPlayerX() - (dir << 4));
                    setPlayerY(getPlayerY());
                    performAction(0);
                }
                if ((attackTargetIdx != -1 || bossInReach)) {
                    performAction(0);
                    sprinting = false;
                } else if (leftHeld) {
                    // Both branches step along dir. leftHeld probes 23 units behind the look-ahead
                    // point and rightHeld 23 ahead, each at 45 and 20 above the feet.
                    if (!isBlocked(getPlayerX() + moveSpeed - 23,
                            getPlayerY() - 45)
                            && !isBlocked(getPlayerX() + moveSpeed - 23,
                            getPlayerY() - 20))
                        moveX(dir);
                } else if (rightHeld) {
                    if (!isBlocked(getPlayerX() + moveSpeed + 23,
                            getPlayerY() - 45)
                            && !isBlocked(getPlayerX() + moveSpeed + 23,
                            getPlayerY() - 20))
                        moveX(dir);
                } else {
                    performAction(0);
                    sprinting = false;
                }
                renderer.addSprite(getPlayerX() - (dir << 3), getPlayerY(),
                        spriteFrame, playerMode, facing);
                animTick++;
                // animTick is always 1 here, so the frame advances every tick, cycling 10 to 15.
                if (animTick > 0) {
                    spriteFrame++;
                    animTick = 0;
                }
                if (spriteFrame > 15) {
                    spriteFrame = 10;
                }
            } else if (0x6d == currentAction) {
                switch (spriteFrame) {
                    case 43:
                        renderer.addSprite(getPlayerX() + dir * -6, getPlayerY(),
                                spriteFrame, playerMode, facing);
                        break;

                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        renderer.addSprite(getPlayerX() + dir * -6, getPlayerY()
                                + 60, spriteFrame, playerMode, facing);
                        break;
                }
                animTick++;
                if (animTick > 3) {
                    spriteFrame++;
                    // Only frame 43 and frames 51 to 54 draw a sprite, each held 4 ticks; 44 to 50
                    // are skipped.
                    if (spriteFrame == 44) {
                        spriteFrame = 51;
                    }
                    animTick = 0;
                }
                // After frame 54 the player is placed 30 along dir from climbStartX and 34 above
                // climbStartY.
                if (spriteFrame > 54) {
                    setPlayerX(climbStartX + dir * 30);
                    setPlayerY(climbStartY - 34);
                    performAction(14);
                    animTick = 0;
                    spriteFrame = 0;
                }
            } else if (3 == currentAction) {
                behindTooLong = false;
                behindBossTicks = 0;
                int stepsTaken = 0;
                int distance = 0;
                // Walk. Each frame lasts walkFrameTicks ticks, 2 in ground mode and 3 otherwise, and
                // raiseNoise runs every 6 ticks. On the first tick of each frame the player steps
                // up to that frame's region offset in units.
                int walkFrameTicks = playerMode == 0 ? 2 : 3;
                if (actionFrame % 6 == 0)
                    raiseNoise();
                if (actionFrame % walkFrameTicks == 0
                        && actionFrame / walkFrameTicks <= getMaxFrame(currentAction,
                        playerMode)) {
                    while (distance++ < getRegionOffset(currentAction, actionFrame
                            / walkFrameTicks, playerMode) && (attackTargetIdx == -1 || paused)
                            && !isWalkLocked && !bossInReach) {
                        if (leftHeld) {
                            if (!isBlocked(getPlayerX() + moveSpeed - 23,
                                    getPlayerY() - 45)
                                    && !isBlocked(getPlayerX() + moveSpeed - 23,
                                    getPlayerY() - 20)) {
                                moveX(dir);
                                stepsTaken++;
                            }
                        } else {
                            if (!isBlocked(getPlayerX() + moveSpeed + 23,
                                    getPlayerY() - 45)
                                    && !isBlocked(getPlayerX() + moveSpeed + 23,
                                    getPlayerY() - 20)) {
                                moveX(dir);
                                stepsTaken++;
                            }
                        }
                    }

                }
                renderer.addSprite(
                        getPlayerX(),
                        getPlayerY(),
                        getSpriteIndex(currentAction, actionFrame / walkFrameTicks,
                                playerMode), playerMode, facing);
                if (leftHeld || rightHeld) {
                    // Stops when a step was attempted but none succeeded, or no direction is held.
                    // At the end of a cycle, setAction(3, walkFrameTicks) restarts it.
                    if ((stepsTaken != 0 || distance <= 1)
                            && (attackTargetIdx == -1 || paused)) {
                        if (actionFrame++ > walkFrameTicks
                                * getMaxFrame(currentAction, playerMode)) {
                            actionFrame = 0;
                            setAction(3, walkFrameTicks);
                        }
                    } else {
                        performAction(0);
                        sprinting = false;
                    }
                } else {
                    performAction(0);
                    sprinting = false;
                }
            } else if (2 == currentAction || 7 == currentAction) {
                // l is the head probe height: 45 for action 2 and 30 for action 7. i5 is the steps
                // per tick: 2 for action 2, half the frame's region offset for action 7, and never
                // 0.
                int l = 2 == currentAction ? 45 : 30;
                int stepTries = 0;
                int i5 = 2;
                if (actionFrame == 2) {
                    raiseNoise();
                }
                if (7 == currentAction) {
                    i5 = getRegionOffset(currentAction, actionFrame >> 1,
                            playerMode) >> 1;
                }
                if (i5 == 0) {
                    i5 = 2;
                }
                int steps = 0;
                while (stepTries++ < i5 && (attackTargetIdx == -1 || paused)
                        && !isWalkLocked && !bossInReach) {
                    // Each step needs free cells 14 units ahead (at l and 20 up) and 7 units ahead
                    // at 20 up.
                    if (!isBlocked(getPlayerX() + 2 * moveSpeed, getPlayerY()
                            - l)
                            && !isBlocked(getPlayerX() + 2 * moveSpeed,
                            getPlayerY() - 20)
                            && !isBlocked(getPlayerX() + moveSpeed, getPlayerY()
                            - 20)) {
                        moveX(dir);
                        steps++;
                    }
                }

                if (7 == currentAction) {
                    // behindBossTicks above half of behindBossLimit sets boss state 8. The counter resets
                    // every tick.
                    if (behindBossTicks > behindBossLimit / 2)
                        setBossState(8);
                    behindTooLong = false;
                    behindBossTicks = 0;
                    if (steps == 0)
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(5, 1,
                                playerMode), getPlayerY(),
                                getSpriteIndex(5, 1, playerMode), playerMode,
                                facing);
                    else
                        renderer.addSprite(getPlayerX(), getPlayerY(),
                                getSpriteIndex(currentAction, actionFrame >> 1,
                                        playerMode), playerMode, facing);
                } else {
                    if (steps == 0) {
                        idleVariant2Ticks = 60;
                        idleVariantTicks = 0;
                        idleVariant = 2;
                        renderer.addSprite(getPlayerX()
                                        + dir
                                        * getRegionOffset(0, 1, playerMode),
                                getPlayerY(), getSpriteIndex(0, 1, playerMode),
                                playerMode, facing);
                    } else
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionFrame,
                                playerMode), getPlayerY(),
                                getSpriteIndex(currentAction, actionFrame,
                                        playerMode), playerMode, facing);
                }
                actionFrame++;
                if (2 == currentAction) {
                    if (behindBossTicks > behindBossLimit / 2)
                        setBossState(8);
                    behindTooLong = false;
                    behindBossTicks = 0;
                    // Stops when steps were attempted but none succeeded, or when an active object
                    // coincides with bossInReach outside pause.
                    if ((steps == 0 && stepTries > 1)
                            || (attackTargetIdx != -1 && !paused && bossInReach)) {
                        performAction(0);
                    } else if (actionFrame == getMaxFrame(currentAction,
                            playerMode) / 2) {
                        if (!leftHeld && !rightHeld) {
                            repeatDelay = 1;
                            setAction(0, actionFrame);
                        }
                    } else if (actionFrame > getMaxFrame(currentAction,
                            playerMode)) {
                        if (levelIndex2 == 4 && entities[7][4] == 1) {
                            if (attackTargetIdx != -1) {
                                performAction(2);
                                resetInputState();
                            } else {
                                performAction(0);
                                resetInputState();
                            }
                        } else if (repeatDelay > 0) {
                            performAction(0);
                        } else {
                            sprinting = true;
                            performAction(108);
                            spriteFrame = 10;
                            repeatDelay = 1;
                        }
                    }
                }
                if (7 == currentAction) {
                    behindTooLong = false;
                    behindBossTicks = 0;
                    if (actionFrame == 5) {
                        raiseNoise();
                    }
                    if ((steps == 0 && stepTries > 1)
                            || (attackTargetIdx != -1 && bossInReach)) {
                        performAction(5);
                    } else if (actionFrame > (getMaxFrame(currentAction,
                            playerMode) << 1)) {
                        performAction(5);
                    }
                }
            } else if (97 == currentAction) {
                // Held for 11 ticks (switchTicks 0 to 10) and drawn 85 units behind the player.
                renderer.addSprite(getPlayerX() + dir * -85, getPlayerY(), 28,
                        playerMode, facing);
                switchTicks++;
                if (switchTicks > 10) {
                    performAction(0);
                    switchTicks = 0;
                }
            } else if (0 != currentAction && 70 != currentAction) {
                if (85 == currentAction) {
                    // X is 12 plus the offset, not relative to the player. Frames come from
                    // action85Frame until canAdvance allows the return to action 0.
                    renderer.addSprite(
                            12
                                    + 1
                                    * getRegionOffset(85,
                                    action85Frame, playerMode), getPlayerY(),
                            getSpriteIndex(85, action85Frame,
                                    playerMode), playerMode, facing);
                    action85Frame++;
                    if (canAdvance()) {
                        performAction(0);
                    }
                } else {
                    // Any other ground action returns to action 0 unless sprinting is set.
                    if (!sprinting)
                        performAction(0);
                }
            } else {
                if (0 == currentAction) {
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 8))
                        setPlayerX(getPlayerX() - (dir << 3));
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 64))
                        performAction(5);
                }
                if (levelIndex2 == 4 && entities[7][4] == 1 && attackTargetIdx != -1) {
                    performAction(17);
                    resetInputState();
                }
                // push the player out of walls on both sides and out of the ceiling
                while (isBlocked(getPlayerX() + abs(moveSpeed), getPlayerY()
                        - 20))
                    moveX(-1);
                while (isBlocked(getPlayerX() - abs(moveSpeed), getPlayerY()
                        - 20))
                    moveX(1);
                while (isBlocked(getPlayerX(), getPlayerY() - 1))
                    moveY(-1);
                // While actionFrame is above 0, the idle sprite uses action 2's offsets.
                if (actionFrame > 0 && currentAction != 70) {
                    renderer.addSprite(getPlayerX()
                                    + dir
                                    * getRegionOffset(2, actionFrame,
                                    playerMode), getPlayerY(),
                            getSpriteIndex(0, 0, playerMode), playerMode, facing);
                } else {
                    // idleVariant is the idle variant chosen at the top. Variant 2 uses frame
                    // idleVariant2Ticks / 20, which is 3 when idleVariant2Ticks is 60.
                    if (idleVariant == 2) {
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, idleVariant2Ticks / 20,
                                playerMode), getPlayerY(), getSpriteIndex(0, 0,
                                playerMode), playerMode, facing);
                    } else if (idleVariant == 1) {
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(0, 0, playerMode),
                                getPlayerY(), getSpriteIndex(0, 0, playerMode),
                                playerMode, facing);
                    } else if (idleVariant == 0) {
                        renderer.addSprite(getPlayerX() - dir
                                        * getRegionOffset(0, 0, playerMode),
                                getPlayerY(), getSpriteIndex(0, 0, playerMode),
                                playerMode, facing);
                    }
                }
            }
        }
        // elapsedMs holds whole seconds. Within the first two seconds after clockStartMs,
        // standing inside the 59-unit square around the checkpoint forces action 0; the bounds are
        // exclusive, so each axis covers -29 to +29.
        if (elapsedMs < 2L && getPlayerX() > checkpointX - 30
                && getPlayerX() < checkpointX + 30 && getPlayerY() > checkpointY - 30
                && getPlayerY() < checkpointY + 30) {
            performAction(0);
        }
    }


    // Advances and draws the 32 event slots; positions are fixed-point with 8 fractional bits.
    private void updateSprites() {
        new Random();

        for (int slot = 0; slot < 32; slot++) {
            int[] event = this.eventSlots[slot];
            // Type 0 marks a free slot.
            if (0 != event[0]) {
                switch (event[0]) {
                    case 1: {
                        try {
                            // Speed is kept unsigned between frames. It is negated here for
                            // leftward travel (event[1] != 0) and made positive again by abs()
                            // after the stepping loop. That line also runs after the collision
                            // break, because the break only leaves the for loop.
                            event[4] = event[1] == 0 ? event[4] : -event[4];
                            int trailOffset = (event[1] == 0 ? 10 : -10) << 8;
                            if (event[6] > 1) {
                                // The whole difference is shifted because >> binds looser than -.
                                // The trail sprite appears only once event[6] has reached 2.
                                this.renderer.addSprite(event[2] - (event[4] - trailOffset) >> 8, event[3] >> 8, 72, 6, 0);
                            }

                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 71, 6, 0);
                            event[6]++;

                            // The shot moves in |speed in px|/8 + 1 sub-steps of speed/8 each, and
                            // tests for collision before every one. A speed of 4096 (16 px) gives
                            // 3 sub-steps of 512 (2 px).
                            for (int step = 0; step <= abs(event[4] >> 8) / 8; step++) {
                                if (this.shotTargetIdx > -1) {
                                    int dx = this.entities[this.shotTargetIdx][1] - this.renderer.getLastX();
                                    int dy = this.entities[this.shotTargetIdx][2] - this.renderer.getLastY();
                                    // dy / |dx| in 8.8, whose sign says whether the target stands lower (12)
                                    // or higher (13) on either side; with dx 0 the reaction is unused.
                                    int slope = dx == 0 ? 0 : (dy << 8) / abs(dx);
                                    int reaction = abs(slope) < 4 ? 11 : (slope > 1 ? 12 : 13);
                                    if (this.entities[this.shotTargetIdx][0] != 1 && this.entities[this.shotTargetIdx][0] != 16 && this.entities[this.shotTargetIdx][0] != 0) {
                                        // On level 4 in phase 0, only two cases trigger: entity 18
                                        // hit while facing is 0 in action 5, or entity 17 hit
                                        // while facing is 4 in action 0. Either one also clears
                                        // this slot's bossShots entry.
                                        if (4 == this.levelIndex2 && 0 == this.duelMode) {
                                            if (6 == this.entities[this.shotTargetIdx][0] && this.entities[this.shotTargetIdx][10] == 1 && 0 == this.facing && 5 == this.currentAction && 18 == this.shotTargetIdx) {
                                                this.applyTrigger(this.entities[this.shotTargetIdx][0], this.shotTargetIdx);
                                                this.bossShots[slot] = 0;
                                            } else if (6 == this.entities[this.shotTargetIdx][0] && this.entities[this.shotTargetIdx][10] == 1 && 4 == this.facing && 0 == this.currentAction && 17 == this.shotTargetIdx) {
                                                this.applyTrigger(this.entities[this.shotTargetIdx][0], this.shotTargetIdx);
                                                this.bossShots[slot] = 0;
                                            }
                                        } else {
                                            this.applyTrigger(this.entities[this.shotTargetIdx][0], this.shotTargetIdx);
                                        }
                                    } else if ((0 == this.facing && 4 == this.entities[this.shotTargetIdx][9] && dx > 0 || 4 == this.facing && 0 == this.entities[this.shotTargetIdx][9] && dx < 0) && this.entities[this.shotTargetIdx][12] == 0 && 84 != this.currentAction && 5 != this.currentAction) {
                                        this.setEntityAction(this.shotTargetIdx, reaction);
                                    } else if (this.isItemType(this.entities[this.shotTargetIdx][5])) {
                                        if (this.isActiveAt(this.shotTargetIdx)) {
                                            this.setEntityAction(this.shotTargetIdx, 17);
                                        }
                                    } else if (this.isActiveAt(this.shotTargetIdx) && (4 == this.facing && dx < 0 || 0 == this.facing && dx > 0)) {
                                        this.setEntityAction(this.shotTargetIdx, 22);
                                    }
                                }

                                // The next sub-step is tested before moving, so the shot stays out
                                // of blocked tiles. On contact it spawns a type 7 impact at the
                                // last free position and frees the slot.
                                if (this.isBlocked(event[2] + event[4] / 8 >> 8, event[3] >> 8)) {
                                    this.alive = false;
                                    this.enqueueShortEvent(7, this.facing, event[2], event[3], 0, 0, 0);
                                    this.releaseEvent(slot);
                                    break;
                                }

                                event[2] += event[4] / 8;
                            }

                            event[4] = abs(event[4]);
                            int worldX = event[2] >> 8;
                            int worldY = event[3] >> 8;
                            if (this.toScreenX(worldX) < 0 || this.toScreenX(worldX) > this.screenWidth) {
                                this.alive = false;
                                this.releaseEvent(slot);
                            }

                            if (this.toScreenY(worldY) < 0 || this.toScreenY(worldY) > this.screenHeight) {
                                this.alive = false;
                                this.releaseEvent(slot);
                            }
                        } catch (Exception e) {
                            // Any exception clears alive and frees the slot.
                            this.alive = false;
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 2:
                    case 15:
                    case 17: {
                        int type = event[0];
                        // event[7] stays 0 while in flight and becomes 1 on landing, after which
                        // only the counter advances.
                        if (0 == event[7]) {
                            int startX = event[2];
                            int startY = event[3];
                            // Only events left or right of the view, or below its bottom, are
                            // dropped; one above the top keeps flying.
                            if (startX >> 8 < this.viewX || startX >> 8 > this.viewX + this.screenWidth || startY >> 8 > this.viewY + this.screenHeight) {
                                this.releaseEvent(slot);
                                break;
                            }
                            int direction = event[1] == 0 ? 1 : -1;
                            this.moveSpeed = direction * 5;
                            event[4] = direction;
                            // throwDx and throwDy are fields shared by every thrown event, so all
                            // throws advanced in the same frame use and decay the same values.
                            int targetX = event[2] + this.throwDx * direction;
                            int targetY = event[3] + this.throwDy;
                            // Horizontal speed loses 1/256 of itself each frame, with a floor of
                            // 256 (1 px). For example, 2560 becomes 2550.
                            this.throwDx = this.throwDx > 256 ? this.throwDx - (this.throwDx >> 8) : 256;
                            // Gravity is stronger while rising (negative throwDy): +512 per frame,
                            // against +256 while falling.
                            this.throwDy += this.throwDy < 0 ? 512 : 256;

                            // Walks one pixel at a time toward the target pixel. A wall 5 px
                            // ahead, or reaching the screen edge, sets targetX to the current
                            // position, which ends the loop.
                            while (event[2] >> 8 != targetX >> 8) {
                                if (!this.isBlocked((event[2] >> 8) + this.moveSpeed, (event[3] >> 8) - 1)) {
                                    event[2] += event[4] << 8;
                                } else {
                                    targetX = event[2];
                                }

                                int onScreenX = this.toScreenX(event[2] >> 8);
                                if (onScreenX < 1 || onScreenX > this.screenWidth - 1) {
                                    targetX = event[2];
                                }
                            }

                            // Vertical travel is counted in 8-pixel units (2048 fixed-point), and
                            // the subtraction binds before the shift. A drop of 4096 (16 px) gives
                            // 2 steps of 8 px, each taken only while the current spot is free.
                            int fallSteps = targetY - event[3] >> 11;
                            if (abs(fallSteps) > 0) {
                                int stepY = fallSteps > 0 ? 8 : -8;

                                for (int n = 0; n < abs(fallSteps); n++) {
                                    if (!this.isBlocked(event[2] >> 8, event[3] >> 8)) {
                                        event[3] += stepY << 8;
                                    }
                                }
                            } else {
                                while (this.isBlocked(event[2] >> 8, targetY >> 8)) {
                                    targetY -= 256;
                                }

                                event[3] = targetY;
                            }

                            // After the walk, event[2] already matches targetX in whole pixels;
                            // this also takes over targetX's fraction.
                            event[2] = targetX;
                            // A blocked resting spot counts as landing. noiseLevel gains 40 up to 100,
                            // the event is marked landed and it hands off to its follow-up: type 2
                            // to a type 4 burst with value 3, 15 to type 16 plus revealGuards, 17
                            // to type 18.
                            if (this.isBlocked(event[2] >> 8, event[3] >> 8)) {
                                this.noiseLevel += 40;
                                if (this.noiseLevel >= 100) {
                                    this.noiseLevel = 100;
                                }

                                event[7] = 1;
                                event[6] = 0;
                                if (type == 2) {
                                    this.enqueueEvent(4, 0, event[2], event[3], 0, 0, 0, 3);
                                } else if (type == 15) {
                                    this.enqueueShortEvent(16, 0, event[2], event[3], 0, 0, 0);
                                    this.revealGuards(event[2] >> 8, event[3] >> 8);
                                } else {
                                    this.enqueueShortEvent(18, 0, event[2], event[3], 0, 0, 0);
                                }

                                this.releaseEvent(slot);
                            } else {
                                int spriteId = 149;
                                if (type == 2) {
                                    spriteId = 147;
                                } else if (type == 17) {
                                    spriteId = 148;
                                }

                                this.renderer.addSprite(event[2] >> 8, event[3] >> 8, spriteId, 6, 0);
                            }
                        }

                        event[6]++;
                        break;
                    }

                    case 3: {
                        this.renderer.pushLine(event[2] >> 8, event[3] >> 8, (event[2] >> 8) + (event[4] >> 9), (event[3] >> 8) + (event[5] >> 9), 0);
                        event[2] += event[4];
                        event[3] += event[5];
                        event[6]++;
                        if (event[6] >= 4) {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 4: {
                        if (event[6] < 6) {
                            this.renderer.addSprite(event[2] >> 8, (event[3] >> 8) - (event[6] << 1) - 16, 9 + event[6], 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }

                        // event[6] has already been incremented, so the damage check runs once, on
                        // the update that draws sprite 11.
                        if (event[6] == 3) {
                            if (this.isNear(event[2] >> 8, event[3] >> 8, 40, 20)) {
                                this.damagePlayer(30);
                            }

                            this.hitObjectsAt(event[2] >> 8, event[3] >> 8, 40, 20, event[7]);
                        }
                        break;
                    }

                    case 5: {
                        if (event[6] < 1) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 46, 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 6: {
                        if (event[6] <= 2) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 2 + event[6], 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 7: {
                        if (event[6] <= 1) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 48 + event[6], 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 8: {
                        // Here event[1] is +1 or -1. +1 travels toward smaller x and hits once it
                        // reaches 33 px right of the player's x; -1 is the mirror case.
                        event[4] = event[1] == -1 ? event[4] : -event[4];
                        this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 97, 6, event[1] == 1 ? 0 : 4);
                        int shotX = event[2] >> 8;
                        int direction = event[1];
                        boolean hit = false;
                        if (shotX - ((this.playerX >> 8) + 33) > 0 || direction != 1) {
                            if ((this.playerX >> 8) - 33 - shotX <= 0 && direction == -1) {
                                hit = true;
                            }
                        } else {
                            hit = true;
                        }

                        if (hit) {
                            this.releaseEvent(slot);
                            this.damagePlayer(3);
                            this.bonusFlag = true;
                        }

                        // The position is still advanced after a hit has released the slot.
                        event[2] += event[4];
                        event[4] = abs(event[4]);
                        event[6]++;
                        if (this.isBlocked((event[2] >> 8) - (event[4] >> 8), event[3] >> 8)) {
                            this.renderer.addSprite((event[2] >> 8) - (event[4] >> 8), event[3] >> 8, 48, 6, 0);
                            event[6] = 0;
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 9: {
                        if (event[6] < 16) {
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }

                        event[4] = event[1] == 0 ? event[4] : -event[4];
                        // Counter values 1 to 10 climb by event[5] while moving sideways, 11 to 16
                        // drop straight down, and the slot is freed on the update that finds 16.
                        if (event[6] <= 10) {
                            event[2] += event[4];
                            event[3] -= event[5];
                        }

                        if (event[6] > 10) {
                            event[3] += event[5];
                        }

                        event[4] = abs(event[4]);
                        event[5] = abs(event[5]);
                        if (event[6] <= 10) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 81 + event[6] / 3, 6, 0);
                        } else {
                            // Counter 11 shows sprite 86 and counter 16 shows sprite 81.
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 97 - event[6], 6, 0);
                        }
                        break;
                    }

                    case 10: {
                        if (event[6] <= 10) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 3 + event[6] / 2, 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 11: {
                        if (event[6] < 1) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 46, 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 12: {
                        // The step comes from field 6 of the entity whose index is in event[7],
                        // and it is read anew every frame.
                        event[2] += this.cosScaled(3840, this.entities[event[7]][6]);
                        event[3] += this.sinScaled(3840, this.entities[event[7]][6]);
                        int shotX = event[2] >> 8;
                        int shotY = event[3] >> 8;
                        boolean hit = false;
                        // The player box spans 33 px either side of playerX and 64 px up from
                        // playerY.
                        if (shotX <= (this.playerX >> 8) + 33 && shotX >= (this.playerX >> 8) - 33 && shotY >= (this.playerY >> 8) - 64 && shotY <= this.playerY >> 8) {
                            // In level 4 phase 1 the shot hurts only while the player is in action
                            // 0. It then drains 1 instead of 3 and sets bonusFlag.
                            if (4 == this.levelIndex2 && 1 == this.duelMode) {
                                if (0 == this.currentAction) {
                                    hit = true;
                                    this.damagePlayer(1);
                                }
                            } else {
                                hit = true;
                                this.damagePlayer(3);
                            }
                        }

                        if (hit) {
                            this.releaseEvent(slot);
                            if (4 == this.levelIndex2 && 1 == this.duelMode && 0 == this.currentAction) {
                                this.bonusFlag = true;
                            }
                        } else {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 46, 6, 0);
                        }

                        if (!this.isBlocked(event[2] + event[4] / 8 >> 8, event[3] >> 8)) {
                            event[2] += event[4] / 8;
                        } else {
                            // The impact effect is placed 2 px (512) above the shot.
                            this.enqueueShortEvent(7, this.facing, event[2], event[3] - 512, 0, 0, 0);
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    // Type 13 and any unlisted type draw nothing and keep their slot.
                    case 13:
                    default:
                        break;
                    case 14: {
                        if (event[6] <= 8) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 142 + event[6] / 2, 6, 0);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 16: {
                        event[6]++;
                        if (event[6] < 64) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 149, 6, 0);
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 18: {
                        int posX = event[2];
                        int posY = event[3];
                        if (posX >> 8 >= this.viewX && posX >> 8 <= this.viewX + this.screenWidth && posY >> 8 <= this.viewY + this.screenHeight) {
                            this.noiseLevel += 100;
                            if (this.noiseLevel >= 100) {
                                this.noiseLevel = 100;
                            }

                            this.releaseEvent(slot);
                            this.enqueueEvent(4, 0, event[2], event[3], 0, 0, 0, 4);
                            this.sound.playSound(11);
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 19: {
                        // Nothing in this case advances event[6], so the slot is freed only once
                        // something else has pushed its counter past 1.
                        if (event[6] > 1) {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 20: {
                        if (event[6] <= 12) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 159 + event[6] / 4, 6, event[1] == 1 ? 0 : 4);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 21: {
                        if (event[6] <= 2) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 173, 6, event[1]);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 22: {
                        if (event[6] <= 6) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 174 + event[6] / 3, 6, event[1] == 1 ? 0 : 4);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 24:
                    case 25: {
                        if (event[6] <= 2) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 172, 6, event[1]);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 26: {
                        if (event[6] <= 6) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 177 + event[6] / 3, 6, event[1] == 1 ? 0 : 4);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 27:
                    case 29: {
                        // Type 27 runs its counter from 0 to 15, showing one frame per 3 updates.
                        // Type 29 runs from 0 to 5, one frame per update. Both show sprites 15 to
                        // 20.
                        if (event[6] <= (event[0] == 27 ? 3 : 1) * 5) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 15 + event[6] / (event[0] == 27 ? 3 : 1), 6, event[1] == 1 ? 0 : 4);
                            event[6]++;
                        } else {
                            this.releaseEvent(slot);
                        }
                        break;
                    }

                    case 28: {
                        if (event[6] > 15) {
                            this.releaseEvent(slot);
                        } else {
                            if (event[6] < 10) {
                                this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 208 + event[6] / 5, 6, 0);
                            } else {
                                this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 210, 6, 0);
                            }

                            event[6]++;
                            if (event[6] % 5 == 0 && event[6] <= 10) {
                                // The event drops 30 px (7680) at counters 5 and 10.
                                event[3] += 7680;
                            }
                        }

                        int dropX = event[2] >> 8;
                        int dropY = (event[3] >> 8) + 25;
                        boolean inTarget = false;
                        // The target box is checked at a point 25 px below the event.
                        if (dropX >= 240 && dropX <= 272 && dropY >= 120 && dropY <= 144) {
                            inTarget = true;
                        }

                        // Counter 15 is seen only once. A landing in the box at that moment raises
                        // entities[7][3] by one, up to 5; once it is already 5, it sets
                        // entities[7][4] instead.
                        if (inTarget && event[6] == 15) {
                            if (this.entities[7][3] < 5) {
                                this.entities[7][3]++;
                                this.entities[7][4] = 0;
                            } else {
                                this.entities[7][4] = 1;
                            }
                        }
                        break;
                    }

                    case 30: {
                        if (event[6] == 0) {
                            // Velocity is fixed on the first frame as a tenth of the distance to a
                            // HUD slot at camera x + 78 + 10 per trophyCount and camera y + 192,
                            // so the event arrives after 10 frames. A distance of 100 px gives
                            // 2560 per frame.
                            event[4] = ((this.renderer.cameraX + 12 + 66 + this.trophyCount * 10 << 8) - event[2]) / 10;
                            event[5] = ((this.renderer.cameraY + 12 + 180 << 8) - event[3]) / 10;
                        }

                        event[2] += event[4];
                        event[3] += event[5];
                        this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 243, 6, 0);
                        ++event[6];
                        if (event[6] >= 10) {
                            this.releaseEvent(slot);
                            this.addItem(event[7], event[1]);
                            // Every third arrival resets the counter, adds 300 energy and sets
                            // powerGainTimer to 32.
                            ++this.trophyCount;
                            if (3 == this.trophyCount) {
                                this.trophyCount = 0;
                                this.addEnergy(300);
                                this.powerGainTimer = 32;
                            }
                        }
                        break;
                    }

                    case 31: {
                        int spriteId = 137;
                        // The sprite is chosen by event[7] - 5: 2 gives 130, 4 gives 112, 5 gives
                        // 122, and anything else 137.
                        if (event[7] - 5 == 1) {
                            spriteId = 137;
                        } else if (event[7] - 5 == 2) {
                            spriteId = 130;
                        } else if (event[7] - 5 == 4) {
                            spriteId = 112;
                        } else if (event[7] - 5 == 5) {
                            spriteId = 122;
                        }

                        // Rises 3 px (768) per frame and applies the action after 15 frames.
                        event[3] -= 768;
                        this.renderer.addSprite(event[2] >> 8, event[3] >> 8, spriteId, 6, 0);
                        ++event[6];
                        if (event[6] >= 15) {
                            this.releaseEvent(slot);
                            this.addItem(event[7], event[1]);
                        }
                        break;
                    }

                    case 32: {
                        if (event[6] <= 2) {
                            this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 257, 6, event[1] == 1 ? 0 : 4);
                            ++event[6];
                        } else {
                            this.releaseEvent(slot);
                        }
                    }
                }
            }
        }

    }

    /**
     * Sets field 4 and restarts the entity's frame counter in field 3.
     */
    private void setAnimState(int index, int animState) {
        this.entities[index][4] = (short) animState;
        this.entities[index][3] = 0;
    }

    /**
     * Stores the action in field 5 and resets field 3, so the new action starts from its first
     * frame.
     */
    private void setEntityAction(int index, int action) {
        this.entities[index][5] = (short) action;
        this.entities[index][3] = 0;
        // With playerMode at 0 or 1, action 27 applies entity field 13 at once when it is 5.
        // Otherwise it sends field 13 up as a type 31 event carrying field 14, which applies it
        // when the event expires. Nothing happens when field 14 is 0 or less.
        if ((1 == this.playerMode || 0 == this.playerMode) && 27 == action) {
            if (this.entities[index][13] == 5) {
                this.addItem(this.entities[index][13], this.entities[index][14]);
            } else if (this.entities[index][14] > 0) {
                this.enqueueEvent(31, this.entities[index][14], this.entities[index][1] << 8, this.entities[index][2] << 8, 0, 0, 0, this.entities[index][13]);
            }
        }
    }

    /**
     * Returns 30 while the player is in one of the listed actions, and 45 otherwise.
     */
    private int getHitboxHeight() {
        return 5 != this.currentAction && 6 != this.currentAction && 7 != this.currentAction && 23 != this.currentAction && 84 != this.currentAction && 45 != this.currentAction && 46 != this.currentAction && 47 != this.currentAction && 48 != this.currentAction
                && 51 != this.currentAction && 52 != this.currentAction && 67 != this.currentAction && 68 != this.currentAction ? 45 : 30;
    }

    /**
     * Returns the current action unchanged when a wall stands 8 px ahead and 8 px up. Otherwise it
     * picks the next animation from the target's y relative to the player's.
     */
    private int weaponAction() {
        int tileX = this.playerX >> 8;
        int tileY = this.playerY >> 8;
        if (this.isBlocked(tileX + (this.facing == 0 ? 8 : -8), tileY - 8)) {
            return this.currentAction;
        } else {
            // A lastCandidateSlot of 0 or more means a target is selected.
            if (this.lastCandidateSlot > -1) {
                this.hasTarget = true;
                int packed = this.packPosition(this.activeIndexes[this.activeSlot]);
                // Target y is taken from the high 16 bits of packPosition. Entity types 0, 1 and
                // 16 use field 2 instead, and type 7 uses field 4.
                int targetY = packed >> 16 & 65535;
                if (this.entities[this.activeIndexes[this.activeSlot]][0] != 1 && this.entities[this.activeIndexes[this.activeSlot]][0] != 16 && this.entities[this.activeIndexes[this.activeSlot]][0] != 0) {
                    if (this.entities[this.activeIndexes[this.activeSlot]][0] == 7) {
                        targetY = this.entities[this.activeIndexes[this.activeSlot]][4];
                    }
                } else {
                    targetY = this.entities[this.activeIndexes[this.activeSlot]][2];
                }

                int heightDiff = (this.playerY >> 8) - targetY;
                // Actions 0, 38, 40, 42, 61, 63, 65 and actions 5, 45, 51, 52, 67 form two groups.
                // Within each group, weapon 1 or 2 picks a set with one entry each for heightDiff
                // zero, positive and negative. If the current action is in neither group, or
                // weapon is neither 1 nor 2, nextAnim keeps its previous value.
                if (0 != this.currentAction && 38 != this.currentAction && 40 != this.currentAction && 42 != this.currentAction && 61 != this.currentAction && 63 != this.currentAction && 65 != this.currentAction) {
                    if (5 == this.currentAction || 45 == this.currentAction || 51 == this.currentAction || 52 == this.currentAction || 67 == this.currentAction) {
                        if (this.weapon == 1) {
                            this.nextAnim = heightDiff == 0 ? 45 : (heightDiff > 0 ? 51 : 52);
                        } else if (this.weapon == 2) {
                            this.nextAnim = 67;
                        }
                    }
                } else if (this.weapon == 1) {
                    this.nextAnim = heightDiff == 0 ? 38 : (heightDiff > 0 ? 40 : 42);
                } else if (this.weapon == 2) {
                    this.nextAnim = heightDiff == 0 ? 61 : (heightDiff > 0 ? 63 : 65);
                }
            } else {
                this.hasTarget = false;
                if (5 != this.currentAction && 45 != this.currentAction && 51 != this.currentAction && 52 != this.currentAction && 67 != this.currentAction) {
                    if (0 == this.currentAction || 38 == this.currentAction || 40 == this.currentAction || 42 == this.currentAction || 61 == this.currentAction || 63 == this.currentAction || 65 == this.currentAction) {
                        this.nextAnim = this.weapon == 1 ? 38 : 61;
                    }
                } else {
                    this.nextAnim = this.weapon == 1 ? 45 : 67;
                }
            }

            return this.nextAnim;
        }
    }

    // FIRE at rest starts aiming, on level 4's first duel at the cursor's target; FIRE while
    // aiming fires the beam, with sound 6.
    private void aimOrFire() {
        if (beamState == 0 && isAimIdle()) {
            if (levelIndex2 == 4 && duelMode == 0) {
                targetArm = activeIndexes[activeSlot];
            }
            startAiming();
        } else if ((beamState != 0 || !isAimIdle()) && beamState == 1) {
            beamState = 2;
            attackFrames = 5;
            sound.playSound(6);
        }
    }

    private void startAiming() {
        this.beamState = 1;
        this.attackFrames = 10;
    }

    private void cancelAiming() {
        this.beamState = 0;
        this.attackFrames = 0;
        if (4 == this.levelIndex2 && 0 == this.duelMode) {
            // This leaves lastCandidateSlot at 0, which weaponAction counts as having a target.
            this.lastCandidateSlot = 0;
            this.activeSlot = 0;
        }

    }

    /**
     * The aim is idle once attackFrames reaches 0; startAiming sets it to 10.
     */
    private boolean isAimIdle() {
        return 0 == this.attackFrames;
    }


    private void addEnergy(int amount) {
        // Capped at 300.
        ammoCounts[5] += amount;
        if (ammoCounts[5] > 300) {
            ammoCounts[5] = 300;
        }
    }

    private void useEnergy(int amount) {
        ammoCounts[5] -= amount;
        if (ammoCounts[5] < 0) {
            ammoCounts[5] = 0;
        }
        // Reaching 0 clears the shared static paused flag. weapon becomes 2 only when playerMode
        // is 0.
        if (ammoCounts[5] == 0) {
            paused = false;
        }
        if (ammoCounts[5] == 0 && playerMode == 0) {
            this.weapon = 2;
        }
    }

    private void damagePlayer(int amount) {
        energy -= amount;
        // Energy at or below 4 snaps to 0. For example, 7 minus 3 leaves 4, which becomes 0.
        if (energy <= 4) {
            energy = 0;
        }
        if (playerMode == 2 && currentAction != 12 && currentAction != 10
                && currentAction != 8 && currentAction != 9) {
            if (energy > 0) {
                if (currentAction != 11) {
                    performAction(11);
                }
            } else if (facing == 0 || facing == 4) {
                performAction(12);
            } else {
                performAction(10);
            }
        }
        // playerMode 2 only ever plays the reactions above. Otherwise the rest runs once energy
        // is 0 and not already in action 34 or 86, so it does not repeat.
        if (playerMode == 2
                || energy > 0
                || currentAction == 34
                || currentAction == 86) {
            return;
        }
        int action;
        byte kind = 0;
        // kind 3 covers actions 83 and 11 and triggers nothing below. kind 2 covers 49, 50 and
        // 25..32. kind 1 covers the listed actions. Everything else is kind 0.
        switch (action = currentAction) {
            case 83:
            case 11:
                kind = 3;
                break;
            case 49:
            case 50:
                kind = 2;
                break;
            default:
                if (action >= 25 && action <= 32) {
                    kind = 2;
                    break;
                }
                if (action != 5 && action != 7
                        && action != 23 && action != 36 && action != 45
                        && action != 46 && action != 47 && action != 48
                        && action != 58) {
                    break;
                }
                kind =1;
                break;
        }
        // Level 4 overrides the kind entirely.
        if (levelIndex2 == 4) {
            if (duelMode == 0) {
                performAction(86);
            } else {
                performAction(87);
            }
            return;
        }
        if (kind == 2) {
            performAction(14);
            return;
        }
        if (kind == 0) {
            performAction(34);
            sound.playSound(2);
            resetEventQueue();
            return;
        }
        if (kind == 1) {
            setAction(34, 3);
            resetEventQueue();
        }
    }

    private void triggerHit(int index) {
        int damage;
        // -99 means no entity. Otherwise type 16 doubles the damage to 6.
        if (index == -99) {
            hurtCooldown = 10;
            damage = 3;
        } else {
            hurtCooldown = 10;
            if (entities[index][0] == 16) {
                damage = 6;
            } else {
                damage = 3;
            }
        }
        damagePlayer(damage);
        bonusFlag = true;
    }

    private boolean canAct() {
        return hurtCooldown == 0 && energy > 0;
    }

    private boolean isNearTarget(int x, int y, int facing) {
        boolean result = false;
        // playerX and playerY are scaled by 256, and >> 8 yields whole units. Facing 1 needs the
        // target to the right and -1 to the left. Any other facing, or a differing y, gives false.
        if ((playerX >> 8 < x && facing == 1)
                || (playerX >> 8 > x && facing == -1)) {
            if (playerY >> 8 == y) {
                result = true;
            }
        }
        return result;
    }

    // Segment (ax, ay)-(bx, by) against segment (cx, cy)-(dx, dy).
    private boolean segmentsIntersect(int ax, int ay, int bx, int by, int cx,
            int cy, int dx, int dy) {
        // The line through A and B is a1*x + b1*y + c1 = 0, and r3 and r4 put C and D into it.
        // Both nonzero with equal sign means C and D lie on one side, so the segments cannot
        // cross. A zero means an endpoint lies on the line, so touching counts as crossing.
        int a1 = by - ay;
        int b1 = ax - bx;
        int c1 = bx * ay - ax * by;
        int r3 = ((a1 * cx) + (b1 * cy) + c1);
        int r4 = ((a1 * dx) + (b1 * dy) + c1);
        if (r3 != 0 && r4 != 0 && sameSign(r3, r4)) {
            return false;
        }
        // The same side test with the roles swapped: A and B against the line through C and D.
        int a2 = dy - cy;
        int b2 = cx - dx;
        int c2 = dx * cy - cx * dy;
        int r1 = a2 * ax + b2 * ay + c2;
        int r2 = a2 * bx + b2 * by + c2;
        if (r1 != 0 && r2 != 0 && sameSign(r1, r2)) {
            return false;
        }
        // Parallel or collinear segments (zero determinant) report no intersection, even when they
        // overlap.
        if (a1 * b2 - a2 * b1 == 0) {
            return false;
        }
        return true;
    }

    private boolean sameSign(int a, int b) {
        return signum(a) == signum(b);
    }

    private static int signum(int value) {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    private boolean crossesPlayerBox(int lineX1, int lineY1, int lineX2, int lineY2) {
        boolean result = false;
        // The player box is 66 wide around playerX and runs from the feet up by getHitboxHeight().
        // Its left and right sides are tested first, then its top edge.
        if (segmentsIntersect((playerX >> 8) - 33, playerY >> 8, (playerX >> 8) - 33,
                (playerY >> 8) - getHitboxHeight(), lineX1, lineY1, lineX2, lineY2)
                || segmentsIntersect((playerX >> 8) + 33, playerY >> 8,
                        (playerX >> 8) + 33, (playerY >> 8) - getHitboxHeight(),
                        lineX1, lineY1, lineX2, lineY2)) {
            result = true;
        } else if (segmentsIntersect((playerX >> 8) - 33,
                (playerY >> 8) - getHitboxHeight(), (playerX >> 8) + 33,
                (playerY >> 8) - getHitboxHeight(), lineX1, lineY1, lineX2, lineY2)) {
            result = true;
        } else if (segmentsIntersect((playerX >> 8) - 33, playerY >> 8,
                (playerX >> 8) - 33, (playerY >> 8) - getHitboxHeight(), lineX1,
                lineY1, lineX2, lineY2)
                || segmentsIntersect((playerX >> 8) + 33, playerY >> 8,
                        (playerX >> 8) + 33, (playerY >> 8) - getHitboxHeight(),
                        lineX1, lineY1, lineX2, lineY2)
                || segmentsIntersect((playerX >> 8) - 33,
                        (playerY >> 8) - getHitboxHeight(), (playerX >> 8) + 16,
                        (playerY >> 8) - getHitboxHeight(), lineX1, lineY1,
                        lineX2, lineY2)) {
            result = true;
        }
        return result;
    }

    private int cosScaled(int value, int angle) {
        // One wrap only, so inputs from -360 to 719 are handled. Anything still outside 0..360
        // falls through to 0.
        if (angle >= 360) {
            angle -= 360;
        }
        if (angle < 0) {
            angle+=360;
        }
        // The table is read as sine of 0..90 degrees times 10000, folded per quadrant. For angle
        // 120 this gives -value * sinTable[30] / 10000. Division truncates toward zero.
        if (angle <= 90) {
            return value * this.sinTable[90 - angle] / 10000;
        } else if (angle > 90 && angle <= 180) {
            return -value * this.sinTable[angle - 90] / 10000;
        } else if (angle > 180 && angle <= 270) {
            return -value * this.sinTable[270 - angle] / 10000;
        } else {
            return angle > 270 && angle <= 360 ? value * this.sinTable[angle - 270] / 10000 : 0;
        }
    }
    
    private int sinScaled(int value, int angle) {
        if (angle >= 360) {
            angle -= 360;
        }

        if (angle < 0) {
            angle += 360;
        }

        // Angles 0..180 give a negative result, matching screen y that grows downward.
        if (angle <= 90) {
            return -value * this.sinTable[angle] / 10000;
        } else if (angle > 90 && angle <= 180) {
            return -value * this.sinTable[180 - angle] / 10000;
        } else if (angle > 180 && angle <= 270) {
            return value * this.sinTable[angle - 180] / 10000;
        } else {
            return angle > 270 && angle <= 360 ? value * this.sinTable[360 - angle] / 10000 : 0;
        }
    }
    
    public final int nextPulseColor() {
        // pulseBlue moves 2 per call toward pulseBlueMax, then back toward pulseBlueMin. Direction flips once
        // a bound is reached or passed.
        if (this.pulseBlue < this.pulseBlueMax && this.pulseDirection == 0) {
            this.pulseBlue += 2;
        } else if (this.pulseBlue > this.pulseBlueMin && this.pulseDirection == 1) {
            this.pulseBlue -= 2;
        }

        if (this.pulseBlue >= this.pulseBlueMax) {
            this.pulseDirection = 1;
        } else if (this.pulseBlue <= this.pulseBlueMin) {
            this.pulseDirection = 0;
        }

        // pulseBlue fills the low 8 bits, so it must stay within 0..255. pulseGreen 3 and pulseBlue 10
        // give 3 * 256 + 10 = 778.
        return 0 | this.pulseGreen << 8 | this.pulseBlue;
    }

    private boolean isTargetInSight(int index) {
        int position;
        short type = this.entities[index][0];
        int worldY = (position = this.packPosition(index)) >> 16 & '\uffff';
        int worldX = position & '\uffff';
        int offsetY = 0;

        switch (type) {
            case 0:
            case 1:
            case 16:
                offsetY = 35;
                break;
            case 5:
                offsetY = 44;
        }

        boolean inSight = !this.isLineBlocked(worldX, worldY - offsetY, playerX >> 8, (playerY >> 8) - 35);

        return inSight
                || !this.isLineBlocked(worldX, worldY - offsetY, playerX >> 8, (playerY >> 8) - 35);
    }


    private boolean isInRange(int unused, int entityX) {
        // Only the horizontal distance is tested, up to 128 inclusive. The first argument is not
        // read.
        return Math.abs((playerX >> 8) - entityX) <= 128;
    }

    private void hitObjectsAt(int x, int y, int ignored1, int ignored2, int mode) {
        for (int entityIndex = 0; entityIndex < this.entities.length; ++entityIndex) {
            short entityType = this.entities[entityIndex][0];
            if (entityType == 0 || entityType == 1 || entityType == 16 || entityType == 8 || entityType == 3) {
                // Types 0, 1 and 16 are skipped while field 8 is 10. Types 8 and 3 always pass.
                if (entityType != 0 && entityType != 1 && entityType != 16 || this.entities[entityIndex][8] != 10) {
                    int entityPos = this.packPosition(entityIndex);
                    int entityWorldY = entityPos >> 16 & '\uffff';
                    int entityWorldX = entityPos & '\uffff';

                    if (entityWorldX >= this.viewX && entityWorldX <= this.viewX + this.screenWidth) {
                        if (entityWorldY >= this.viewY && entityWorldY <= this.viewY + this.screenHeight) {
                            byte hitOffset = 64;
                            if (entityType == 8) {
                                hitOffset = 56;
                            }

                            // The entity column is probed every 8 units from hitOffset down to 0.
                            // It is 66 wide against a 40 by 20 box around (x, y). The break stops
                            // after the first overlap, so each entity is affected at most once per
                            // call.
                            for (int yOffset = hitOffset; yOffset >= 0; yOffset -= 8) {
                                if (entityWorldX + 33 >= x - 20 && entityWorldX - 33 <= x + 20
                                        && entityWorldY - yOffset >= y - 10 && entityWorldY - yOffset <= y + 10) {
                                    // Modes other than 4 and 3 do nothing on overlap.
                                    if (mode == 4) {
                                        if (!this.isSpecialType(entityIndex)) {
                                            applyTrigger(entityType, entityIndex);
                                        }
                                    } else if (mode == 3 && this.entities[entityIndex][5] != 31) {
                                        this.setEntityAction(entityIndex, 35);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    private boolean isNear(int x, int y, int ignored1, int ignored2) {
        boolean result = false;
        // Offsets probed are 35, 27, 19, 11 and 3. Offset 0 is never reached.
        for (int offsetY = 35; offsetY >= 0; offsetY -= 8) {
            if ((playerX >> 8) + 33 >= x - 20 && (playerX >> 8) - 33 <= x + 20
                    && (playerY >> 8) - offsetY >= y - 10 && (playerY >> 8) - offsetY <= y + 10) {
                result = true;
            }
        }
        return result;
    }
    private static boolean isActiveAction(int type) {
        // Unlike isValidActiveAction, negative values pass.
        return type < 19 && type != 17;
    }

    private boolean isActiveAt(int index) {
        return entities[index][5] < 19 && entities[index][5] != 17;
    }

    private static boolean isValidActiveAction(int type) {
        return type >= 0 && type < 19 && type != 17;
    }

    private boolean isActiveNonZeroAt(int index) {
        int value = entities[index][5];
        // Zero and negative values are excluded here, unlike isActiveAt.
        return value > 0 && value < 19 && value != 17;
    }

    private static boolean isEnemyAttackAction(int type) {
        return type >= 8 && type <= 11;
    }

    private boolean isEnemyAttackingAt(int index) {
        int type = entities[index][5];
        return type >= 8 && type <= 11;
    }
    
    private static boolean isItemType(int itemId) {
        return itemId >= 11 && itemId <= 17;
    }

    // Returns the entity's position packed as (y << 16) | x.
    private int packPosition(int index) {

        short type = entities[index][0];
        int x = 0;
        int y = 0;

        switch (type) {
            case 2:
                x = entities[index][4];
                y = entities[index][5];
                break;
            case 0:
            case 1:
            case 16:
            case 21:
            case 20:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 3:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 4:
                x = entities[index][2];
                y = entities[index][3];
                break;
            case 5:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 6:
            case 10:
                x = entities[index][4];
                y = entities[index][5];
                break;
            case 7:
                x = entities[index][3];
                y = entities[index][4];
                break;
            case 8:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 11:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 12:
                x = entities[index][2];
                y = entities[index][3];
                break;
            case 13:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 17:
                x = entities[index][3];
                y = entities[index][4];
                break;
            case 18:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 22:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 23:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 15:
                x = entities[index][2];
                y = entities[index][3];
                break;
            case 32:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 24:
                x = entities[index][2];
                y = entities[index][3];
                break;
            case 33:
            case 34:
            case 30:
            case 29:
            case 28:
            case 27:
            case 26:
            case 25:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 14:
                x = entities[index][1];
                y = entities[index][2];
                break;
            case 9:
                x = entities[index][2];
                y = entities[index][3];
                break;
            // This reads the first box entry whatever the index is.
            case 31:
                x = this.boxX[0];
                y = this.boxY[0];
        }

        // x must be 0..65535, because a negative x sign-extends and fills the y half. Unknown
        // types give 0. For x = 100, y = 50 the result is 50 * 65536 + 100 = 3276900.
        return (y << 16) | x;
    }

    /**
     * Must match the conditions in applyTrigger. Types 0, 1 and 16 change the entity's action here
     * and still return false.
     */
    private boolean checkTrigger(int type, int index) {
        boolean result = false;
        switch (type) {
            case 0:
            case 1:
            case 16:
                setEntityAction(index, 31);
                break;
            case 2:
                if (type2Triggered[index] != 1) {
                    result = true;
                }
                break;
            case 4:
                if (detectorDestroyed[index] != 1) {
                    result = true;
                }
                break;
            case 5:
                if (entities[index][4] != 4) {
                    result = true;
                }
                break;
            case 10:
                if (laserDestroyed[index] != 1) {
                    result = true;
                }
                break;
            case 22:
                if (armTriggered[index] == 0) {
                    result = true;
                }
                break;
            case 25:
                // Row 14 is checked whatever the index is.
                if (entities[14][3] != 34) {
                    result = true;
                }
                break;
            default:
                break;
        }
        return result;
    }

    private void applyTrigger(int type, int index) {
        switch (type) {
            case 0:
            case 1:
            case 16:
                setEntityAction(index, 17);
                return;
            case 2:
                // Each flag is set once, so repeated triggers on the same entity do nothing.
                if (type2Triggered[index] != 1) {
                    type2Triggered[index] = 1;
                    entities[index][9] = 0;
                    return;
                }
                break;
            case 3:
            case 6:
            case 7:
            case 8:
            case 9:
                return;
            case 4:
                if (detectorDestroyed[index] != 1) {
                    detectorDestroyed[index] = 1;
                    return;
                }
                break;
            case 5:
                // A value above 25 loses 25 and moves to state 2, unless the state is already 2.
                // For example, 60 becomes 35. Otherwise state 4 is set and the value cleared.
                if (entities[index][9] > 25) {
                    if (entities[index][4] != 2) {
                        entities[index][9] -= 25;
                        setAnimState(index, 2);
                        return;
                    }
                    break;
                }
                if (entities[index][4] != 4) {
                    setAnimState(index, 4);
                    entities[index][9] = 0;
                    return;
                }
                break;
            case 10:
                if (entities[index][3] == 1 && laserDestroyed[index] != 1 || laserDestroyed[index] != 1) {
                    laserDestroyed[index] = 1;
                    return;
                }
                break;
            case 22:
                if (armTriggered[index] == 0) {
                    armTriggered[index] = 1;
                    // Shifted left by 8 to match the scaled coordinates used by playerX.
                    enqueueShortEvent(29, facing, entities[index][1] << 8, entities[index][2] << 8, 0, 0, 0);
                    return;
                }
                break;
            case 25:
                if (entities[14][3] != 34) {
                    entities[14][3] = 34;
                }
                break;
            default:
                break;
        }
    }

    // Updates every type-29 entity that lies inside the visible area.
    private void updateDoors() {
        for (int index = 0; index < entities.length; index++) {
            if (entities[index][0] == 29) {
                int position = packPosition(index);
                int worldY = position >> 16 & 0xffff;
                int worldX = position & 0xffff;
                // Edges count as visible.
                if (worldX >= viewX && worldX <= viewX + screenWidth && worldY >= viewY && worldY <= viewY + screenHeight) {
                    drawStack(index);
                }
            }
        }
    }

    private boolean spendAmmo(int slot) {
        if (this.ammoCounts[slot] > 0) {
            if (slot == 5) {
                // Slot 5 drops by ammoRefills[5] >> 2 per call, 400 >> 2 = 100, so a full 300 lasts
                // three calls. Other slots drop by 1.
                this.ammoCounts[slot] -= this.ammoRefills[slot] >> 2;
            } else {
                this.ammoCounts[slot]--;
            }

            if (this.ammoCounts[slot] <= 0) {
                ammoCounts[slot] = 0;
                int keepSearching = 1;
                // The loop ends at once unless playerMode is 1. With 1 it keeps stepping weapon
                // down until it reaches 0 or ammoCounts[5 + weapon] is above zero.
                while (keepSearching != 0) {
                    this.weapon--;
                    if (this.playerMode != 1) {
                        keepSearching = 0;
                    } else {
                        if (this.weapon <= 0) {
                            keepSearching = 0;
                        } else if (this.ammoCounts[4 + this.weapon + this.playerMode] > 0) {
                            keepSearching = 0;
                        }
                    }
                }

                if (this.weapon == 1 && this.currentAction != 11) {
                    this.performAction(this.weaponAction());
                } else if (this.weapon == 2 && this.currentAction != 11) {
                    this.performAction(this.weaponAction());
                } else if (this.currentAction == 5
                        || this.currentAction == 45
                        || this.currentAction == 51
                        || this.currentAction == 52
                        || this.currentAction == 67) {
                    this.performAction(5);
                } else if (this.currentAction == 0 || this.currentAction == 38
                        || this.currentAction == 40 || this.currentAction == 42
                        || this.currentAction == 61 || this.currentAction == 63
                        || this.currentAction == 65) {
                    this.performAction(0);
                }
            }

            return true;
        } else {
            return false;
        }
    }


	/**
	 * Per-pass entity update. It clears every per-frame selection first, then updates, collides
	 * and queues drawing for each entity. Everything is skipped while action 86 runs or when no
	 * entities are loaded.
	 */
	private void updateEntities() {
		// These are reset each pass so that a target from the previous frame never survives once
		// its entity leaves range.
		this.closeTargetIdx = -1;
		this.attackTargetIdx = -1;
		this.shotTargetIdx = -1;
		this.lastCandidateSlot = -1;
		this.spotterCount = -1;
		this.alertedThisPass = false;

		if (86 == this.currentAction) {
			return;
		}
		if (this.entities == null) {
			return;
		}
		// both are set once a type 21 entity triggers during this pass
		int doorTriggeredThisPass = 0;
		int doorHandled = 0;
		// While the level-2 sleeper stays woken, entities 6 to 8 are forced to y 104 on every pass,
		// so that level needs at least nine entities.
		if (this.sleeperWoken && this.levelIndex2 == 2) {
			this.entities[6][2] = 104;
			this.entities[7][2] = 104;
			this.entities[8][2] = 104;
		}
		int i;
		for (i = 0; i < this.entities.length; ++i) {
			// position packed as (y << 16) | x
			final int packedPos = this.packPosition(i);
			final int type = this.entities[i][0];
			final int yp = packedPos >> 16 & 0xFFFF;
			final int xp = packedPos & 0xFFFF;
			// Types 22, 10 and 3, entities whose field 12 is 6, and everything in level 4's first
			// phase are always updated. Others are updated only within one screen before and two
			// screens past the view. For example, with viewX 352 and width 176, x from 176 to 704
			// qualifies.
			if ((type == 22 || (this.levelIndex2 == 4 && this.duelMode == 0) || this.entities[i][12] == 6
					|| type == 10
					|| type == 3)
					|| (xp >= this.viewX - this.screenWidth
					&& xp <= this.viewX + this.screenWidth + this.screenWidth
					&& yp >= this.viewY - this.screenHeight
					&& yp <= this.viewY + this.screenHeight + this.screenHeight)) {
				switch (type) {
					case 0: {
						if (this.playerMode == 2) {
							break;
						}
						this.updateSprite(i, type);
						break;
					}
					case 1: {
						if (this.playerMode == 2) {
							break;
						}
						this.updateSprite(i, type);
						break;
					}
					case 16: {
						if (this.playerMode == 2) {
							break;
						}
						this.updateSprite(i, type);
						break;
					}
					case 5: {
						// Field 4 is the animation state indexing frameDx and frameDy, field 3 is
						// the tick counter, and field 6 is ticks per frame. States 4 and 8 count
						// as not alive.
						final boolean alive = this.entities[i][4] != 4 && this.entities[i][4] != 8;
						final int moveDir = (this.entities[i][5] == 0) ? 1 : -1;
						if (this.shotSlot > -1) {
							final int targetX = this.eventSlots[this.shotSlot][2] >> 8;
							final int targetY = this.eventSlots[this.shotSlot][3] >> 8;
							// The shot's event slot counts as a target when it is above this
							// enemy by less than 35 px and within 24 px horizontally.
							if (this.entities[i][2] > targetY && abs(targetY - this.entities[i][2]) < 35
									&& abs(targetX - this.entities[i][1]) < 24 && alive) {
								this.shotTargetIdx = i;
							}
						}
						if (this.isTargetInSight(i) && alive) {
							final int offset = this.getPlayerX() - this.entities[i][1];
							if (((this.facing == 0 && offset < 0) || (this.facing == 4 && offset > 0))
									&& this.lastCandidateSlot < 5
									&& this.checkTrigger(this.entities[i][0], i)) {
								this.activeIndexes[++this.lastCandidateSlot] = i;
							}
						}
						final int dx = this.getPlayerX() - this.entities[i][1];
						// When several enemies match, the last one in array order becomes the
						// active object.
						if (alive
								&& (((this.facing == 4 && dx < this.attackRange && dx > 0)
								|| (this.facing == 0 && dx > -this.attackRange && dx < 0))
								&& this.getPlayerY() == this.entities[i][2])
								&& alive && !GameScreen.paused) {
							this.attackTargetIdx = i;
						}
						// A state ends after ticksPerFrame times frameCount ticks. For example, 3
						// ticks per frame with 4 frames gives 12.
						final int length = this.entities[i][6] * this.frameDx[this.entities[i][4]].length;
						switch (this.entities[i][4]) {
							case 0: {
								if (this.entities[i][3] >= length) {
									this.setAnimState(i, 7);
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 1: {
								if (this.entities[i][3] == 1) {

									// The shot is queued in 8.8 fixed point: shift binds looser
									// than minus, so this is (x - 32*dir) << 8, and 2048 is a
									// speed of 8.
									this.enqueueShortEvent(8, moveDir,
											this.entities[i][1] - (moveDir << 5) << 8,
											this.entities[i][2] - 35 << 8, 2048, 0, 0);

								}
								if (this.entities[i][3] >= length) {
									if (this.isInRange(128, this.entities[i][1])
											&& this.isNearTarget(this.entities[i][1], this.entities[i][2],
											moveDir) && !GameScreen.paused) {
										this.setAnimState(i, 9);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setAnimState(i, 5);
									break;
								}
								break;
							}
							case 2: {
								if (this.entities[i][3] >= length) {
									if ((this.getPlayerX() < this.entities[i][1]
											&& this.entities[i][5] == 4)
											|| (this.getPlayerX() > this.entities[i][1]
											&& this.entities[i][5] == 0)) {
										this.setAnimState(i, 6);
									} else {
										this.setAnimState(i, 0);
									}
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 3: {
								if (this.entities[i][3] >= length) {
									this.setAnimState(i, 0);
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 4: {
								if (this.entities[i][3] >= length) {
									this.entities[i][3] = 0;
									this.setAnimState(i, 8);
									break;
								}
								break;
							}
							case 5: {
								if (this.entities[i][3] >= length) {
									if (this.isInRange(128, this.entities[i][1])
											&& this.isNearTarget(this.entities[i][1], this.entities[i][2],
											moveDir) && !GameScreen.paused) {
										this.setAnimState(i, 1);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setAnimState(i, 7);
									break;
								}
								break;
							}
							case 6: {
								if (this.entities[i][3] == 2) {
									if (this.entities[i][5] == 0) {
										this.entities[i][5] = 4;
									} else {
										this.entities[i][5] = 0;
									}
								}
								if (this.entities[i][3] >= length) {
									this.setAnimState(i, 7);
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 7: {
								// Fields 7 and 8 bound the walk. Reaching the bound on the side it
								// walks toward switches to the turn state 6, and state 6 flips
								// field 5 on its second tick.
								final boolean atMinBound = this.entities[i][1] <= this.entities[i][7]
										&& moveDir == 1;
								final boolean atMaxBound = this.entities[i][1] >= this.entities[i][8]
										&& moveDir == -1;
								if (atMinBound || atMaxBound) {
									this.entities[i][3] = 0;
									this.setAnimState(i, 6);
								} else {
									// The entity moves 2 px per tick, and its tick counter cycles
									// 0 to 15 while it walks.
									this.entities[i][1] -= moveDir << 1;
									if (this.entities[i][3] >= 15) {
										this.entities[i][3] = 0;
									} else {
										++this.entities[i][3];
									}
								}
								if (this.isInRange(128, this.entities[i][1])
										&& this.isNearTarget(this.entities[i][1], this.entities[i][2], moveDir)
										&& !GameScreen.paused) {
									this.setAnimState(i, 1);
									break;
								}
								break;
							}
							case 8: {
								if (this.entities[i][3] >= length) {
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 9: {
								if (this.entities[i][3] == 1) {

									this.enqueueShortEvent(8, moveDir,
											this.entities[i][1] - (moveDir << 5) << 8,
											this.entities[i][2] - 22 << 8, 2048, 0, 0);

								}
								if (this.entities[i][3] >= length) {
									if (this.isInRange(128, this.entities[i][1])
											&& this.isNearTarget(this.entities[i][1], this.entities[i][2],
											moveDir) && !GameScreen.paused) {
										this.setAnimState(i, 1);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setAnimState(i, 5);
									break;
								}
								break;
							}
						}
						// Displacement is applied once per frame, on the first tick of that frame,
						// using the index tick / ticksPerFrame. The walk state 7 is excluded
						// because it moves the entity itself.
						if (this.entities[i][3] % this.entities[i][6] == 0
								&& this.entities[i][4] != 7) {
							this.entities[i][1] += (short) (moveDir * this.frameDx[this.entities[i][4]][
									this.entities[i][3] / this.entities[i][6]]);
							this.entities[i][2] += (short) this.frameDy[this.entities[i][4]][this.entities[i][3]
									/ this.entities[i][6]];
						}
						++this.entities[i][3];
						this.renderer.addSprite(this.entities[i][1], this.entities[i][2] - 10,
								this.getSpriteIndex(this.entities[i][4], this.entities[i][3] / this.entities[i][6], 5),
								5,
								this.entities[i][5]);
						break;
					}
					case 26: {
						if (this.duelMode == 1 && this.currentAction != 87) {
							this.animateBouncer(i);
							break;
						}
						break;
					}
					case 14: {
						if (this.entities[i][3] == 1) {
							break;
						}
						final int packed = this.packPosition(i);
						final int triggerY = (packed >> 16) & 0xFFFF;
						final int triggerX = packed & 0xFFFF;
						// This fires once, sets field 3 to 1 and needs the player within 40 px
						// right of and 64 px above the trigger, both on screen. Actions 11, 82, 32
						// and 14 block it so it cannot re-enter itself.
						if (!(triggerX < this.viewX) && triggerX <= this.viewX + this.screenWidth && triggerY >= this.viewY
								&& triggerY <= this.viewY + this.screenHeight && triggerX <= this.getPlayerX()
								&& triggerX + 40 >= this.getPlayerX() && triggerY >= this.getPlayerY()
								&& triggerY - 64 <= this.getPlayerY() && this.currentAction != 11
								&& this.currentAction != 82 && this.currentAction != 32
								&& this.currentAction != 14) {
							this.performAction(82);
							this.entities[i][3] = 1;
							this.hangTriggerIndex = i;
							if (this.entities[i][4] == 1) {
								this.hangData[5] = triggerX + 40;
								this.hangData[6] = this.entities[i][5];
							}
						}
						break;
					}
					case 27: {
						if (this.entities[i][4] == 1) {
							this.renderer.addSprite(this.entities[i][1], this.entities[i][2],
									this.getSpriteIndex(0, 0, 1), 1, this.entities[i][3]);
							break;
						}
						break;
					}
					case 10: {
						final short[] laser = this.entities[i];
						int screenMarginX = 0;
						int screenMarginY = 0;
						if (this.levelIndex2 == 0 || this.levelIndex2 == 2) {
							screenMarginX = this.screenWidth;
							screenMarginY = this.screenHeight;
						}
						// On levels 0 and 2 lasers also sweep up to one screen off view. Elsewhere
						// they sweep only when their origin is on screen.
						if (laser[4] >= this.viewX - screenMarginX
								&& laser[4] <= this.viewX + this.screenWidth + screenMarginX
								&& laser[5] >= this.viewY - screenMarginY
								&& laser[5] <= this.viewY + this.screenHeight + screenMarginY) {
							if (this.isTargetInSight(i)) {
								final int offset = this.getPlayerX() - laser[4];
								if (((this.facing == 0 && offset < 0) || (this.facing == 4 && offset > 0))
										&& this.lastCandidateSlot < 5
										&& this.checkTrigger(this.entities[i][0], i) && laser[3] == 1) {
									this.activeIndexes[++this.lastCandidateSlot] = i;
								}
							}
							switch (this.laserDestroyed[i]) {
								case 0: {
									if (laser[1] == -1 || laser[12] == 1) {
										final short startAngle = this.loadedEntities[i][8];
										final short endAngle = this.loadedEntities[i][9];
										// The beam reaches 208 units along angle field 8 and is
										// clipped at the first blocking point traceLine reports.
										laser[6] = (short) (laser[4] + this.cosScaled(208, laser[8]));
										laser[7] = (short) (laser[5] + this.sinScaled(208, laser[8]));
										if (this.traceLine(laser[4], laser[5], laser[6], laser[7], true)) {
											laser[6] = (short) this.hitX;
											laser[7] = (short) this.hitY;
										}
										// The angle steps by one per pass and reverses only on an
										// exact match with an end angle, so field 8 must start
										// inside the sweep.
										if (laser[8] == endAngle) {
											laser[11] = 1;
										}
										if (laser[8] == startAngle) {
											laser[11] = 0;
										}
										if (laser[11] == 0) {
											if (laser[10] != -1) {
												--laser[8];
											} else {
												++laser[8];
											}
										} else if (laser[10] == -1) {
											--laser[8];
										} else {
											++laser[8];
										}
										final short beamStartX = laser[4];
										final short beamStartY = laser[5];
										final short beamEndX = laser[6];
										final short beamEndY = laser[7];
										// The usual box is 66 wide, with edges at x ± 33. When
										// playerMode is 2 it shrinks to 18 wide and is shaped by
										// facing. boxLiftY lifts the box by the action-28 animation
										// offset.
										int boxHeight = this.getHitboxHeight();
										int hitboxWidth = 66;
										int topLeftHeight = this.getHitboxHeight();
										int boxLiftY = 0;
										int boxDropY = 0;
										int boxShiftX = 0;
										final int playerX = this.getPlayerX();
										final int playerY = this.getPlayerY();
										if (this.currentAction == 28 && this.playerMode == 0) {
											boxLiftY = -this.getActionOffsetY(28, this.actionFrame);
										}
										if (this.playerMode == 2) {
											hitboxWidth = 18;
											topLeftHeight = 0;
											if (this.facing == 2 || this.facing == 6) {
												boxHeight = -18;
											} else if (this.facing == 0 || this.facing == 4) {
												boxHeight = 18;
											} else if (this.facing == 7 || this.facing == 1) {
												boxHeight = 9;
												boxShiftX = -9;
												boxDropY = 9;
											} else if (this.facing == 3 || this.facing == 5) {
												boxHeight = 9;
												boxShiftX = 9;
												boxDropY = 9;
											}
										}
										// the beam hits if it crosses any edge of the player's box
										boolean hit = false;
										if (this.segmentsIntersect(playerX - (hitboxWidth >> 1) - boxShiftX,
												playerY + boxDropY - boxLiftY,
												playerX - (hitboxWidth >> 1) - boxShiftX,
												playerY - boxHeight - boxLiftY,
												beamStartX, beamStartY, beamEndX, beamEndY)
												|| this.segmentsIntersect(
														playerX + (hitboxWidth >> 1) - boxShiftX,
														playerY + boxDropY - boxLiftY,
														playerX + (hitboxWidth >> 1) - boxShiftX,
														playerY - boxHeight - boxLiftY,
														beamStartX, beamStartY, beamEndX, beamEndY)
												|| this.segmentsIntersect(
														playerX - (hitboxWidth >> 1) - boxShiftX,
														playerY + boxDropY - topLeftHeight - boxLiftY,
														playerX + (hitboxWidth >> 1) - boxShiftX,
														playerY - boxHeight - boxLiftY,
														beamStartX, beamStartY, beamEndX, beamEndY)
												|| this.segmentsIntersect(
														playerX - (hitboxWidth >> 1) - boxShiftX,
														playerY + boxDropY,
														playerX + (hitboxWidth >> 1) - boxShiftX,
														playerY,
														beamStartX, beamStartY, beamEndX, beamEndY)) {
											hit = true;
										}
										// Damage and the hit flag apply only while the origin is
										// strictly on screen, draining 1 per pass.
										if (hit && laser[4] > this.viewX
												&& laser[4] < this.viewX + this.screenWidth
												&& laser[5] > this.viewY
												&& laser[5] < this.viewY + this.screenHeight) {
											this.damagePlayer(1);
											laser[2] = 1;
											this.sound.playSound(5);
										} else {
											laser[2] = 0;
										}
										if (laser[4] > this.viewX
												&& laser[4] < this.viewX + this.screenWidth
												&& laser[5] > this.viewY
												&& laser[5] < this.viewY + this.screenHeight) {
											final short originX = laser[4];
											final short originY = laser[5];
											if (this.levelIndex2 == 4 && this.duelMode == 0) {
												if (this.bossShots[i] > 75 || this.bossShots[i] == 0) {
													this.renderer.addSprite(originX, originY, 246, 6, 0);
												} else {
													this.renderer.addSprite(originX, originY,
															this.bossShots[i] % 5 == 0 ? 190 : 191, 6, 0);
												}
											} else {
												if (this.playerMode == 2
														&& Math.abs(originX - this.getPlayerX()) < 10
														&& Math.abs(originY - this.getPlayerY()) < 10) {
													this.damagePlayer(100);
												}
												this.renderer.addSprite(originX, originY,
														(this.entities[i][3] != 1) ? 247 : 246, 6,
														0);
											}
											final short lineStartX = laser[4];
											final short lineStartY = laser[5];
											final short lineEndX = laser[6];
											final short lineEndY = laser[7];
											if (this.entities[i][2] == 1) {
												this.laserColors[i] = ((this.laserBlinkTicks[i] % 2 == 0)
														? 0 : 1);
												++this.laserBlinkTicks[i];
												if (this.laserBlinkTicks[i] >= 50) {
													this.laserBlinkTicks[i] = 0;
												}
											} else {
												this.laserColors[i] = ((this.entities[i][0] == 7) ? 1 : 3);
												this.laserBlinkTicks[i] = 0;
											}
											final int lineColor = this.laserColors[i];
											this.renderer.pushLine(lineStartX, lineStartY, lineEndX, lineEndY, lineColor);
											this.renderer.pushLine(lineStartX - 1, lineStartY, lineEndX - 1, lineEndY, lineColor);
											this.renderer.pushLine(lineStartX + 1, lineStartY, lineEndX + 1, lineEndY, lineColor);
										}
									}
									// This scans for a detector (type 4, not destroyed) or a noise
									// gate (type 15) in the same group as this laser. The first
									// live detector in the group ends the scan.
									for (int k2 = 0; k2 < this.loadedEntities.length; ++k2) {
										if (this.loadedEntities[k2][0] == 4
												&& this.detectorDestroyed[k2] != 1) {
											final int detectorIdx = k2;
											if (this.loadedEntities[i][1] != this.loadedEntities[detectorIdx][1]) {
												continue;
											}
											final short midX = this.entities[detectorIdx][2];
											final short midY = this.entities[detectorIdx][3];
											final short startAngle = this.entities[detectorIdx][9];
											final int endAngle = this.entities[detectorIdx][9]
													+ this.entities[detectorIdx][11];
											final int playerXL = this.getPlayerX();
											final int playerYL = this.getPlayerY();
											boolean playerVisible = false;
											// integer square root of the squared distance
											long xDiff = Math.abs(midX - playerXL);
											long yDiff = Math.abs(playerYL - midY);
											long distSquared = xDiff * xDiff + yDiff * yDiff;
											long lowerBound = 0L;
											// This builds the integer square root bit by bit from
											// 2^17 down, so it is exact only for distances below
											// 2^18. For example, a squared distance of 25 gives 5.
											for (int rootBit = 131072; rootBit != 0; rootBit >>= 1) {
												final long candidate = lowerBound | rootBit;
												if (candidate * candidate <= distSquared) {
													lowerBound = candidate;
												}
											}
											// first angle whose cosine fits the horizontal distance, else 0
											int playerAngle = 0;
											// sinTable holds values scaled by 10000, and
											// sinTable[90 - deg] is used as the cosine. The first
											// angle whose projected length is within 2 units of
											// the horizontal gap wins. If none matches, the angle
											// stays 0.
											for (int deg = 0; deg <= 90; deg++) {
												final long horizontal = Math.abs(midX - playerXL);
												final long expected = lowerBound * this.sinTable[90 - deg] / 10000L;
												if (horizontal <= expected + 2L && horizontal >= expected - 2L) {
													playerAngle = deg;
													break;
												}
											}
											// This folds the first-quadrant angle into 0..359 by
											// the detector's side of the player. Axis-aligned
											// cases get fixed angles. The case of a detector left
											// of and below the player keeps the raw angle.
											if (midX < playerXL && midY < playerYL) {
												playerAngle = 180 * 2 - playerAngle;
											} else if (midX == playerXL && midY < playerYL) {
												playerAngle = 270;
											} else if (midX > playerXL && midY > playerYL) {
												playerAngle = 180 - playerAngle;
											} else if (midX > playerXL && midY < playerYL) {
												playerAngle += 180;
											} else if (midX == playerXL && midY > playerYL) {
												playerAngle = 90;
											} else if (midX < playerXL && midY == playerYL) {
												playerAngle = 0;
											} else if (midX > playerXL && midY == playerYL) {
												playerAngle = 180;
											}
											// The sweep runs from field 9 to field 9 plus field 11
											// with no wrap past 360, so a cone crossing 0 degrees
											// is never matched.
											if (playerAngle >= startAngle && playerAngle <= endAngle) {
												playerVisible = true;
											}
											// The && terms bind tighter than ||, so actions 0, 5,
											// 25 and 29, or the pause flag, always take this
											// branch whatever the angle and sightline tests give.
											// Taking it leaves laser[12] as it is and only puts a
											// mode-2 detector back to state 2. The other path sets
											// laser[12] to 1 and moves a detector in state 2 to
											// state 1.
											if (!playerVisible
													&& !this.crossesPlayerBox(this.entities[detectorIdx][2],
													this.entities[detectorIdx][3],
													this.entities[detectorIdx][4], this.entities[detectorIdx][5])
													&& !this.crossesPlayerBox(this.entities[detectorIdx][2],
													this.entities[detectorIdx][3],
													this.entities[detectorIdx][6], this.entities[detectorIdx][7])
													|| this.currentAction == 0 || this.currentAction == 5
													|| this.currentAction == 25
													|| this.currentAction == 29 || GameScreen.paused) {
												if (this.loadedEntities[detectorIdx][8] == 2) {
													this.entities[detectorIdx][8] = 2;
												}
												break;
											}
											laser[12] = 1;
											if (this.entities[detectorIdx][8] == 2) {
												this.entities[detectorIdx][8] = 1;
											}
											break;
										} else if (this.loadedEntities[k2][0] == 15) {
											final int gateIdx = k2;
											if (this.loadedEntities[i][1] != this.loadedEntities[gateIdx][1]) {
												continue;
											}
											// At or above the gate threshold the laser is active.
											// Below it, the laser is switched off only when noiseLevel
											// is at most 40. Otherwise it is left alone and the
											// scan goes on.
											if (this.noiseLevel >= this.loadedEntities[gateIdx][4]) {
												laser[12] = 1;
											} else {
												if (this.noiseLevel > 40) {
													continue;
												}
												laser[12] = 0;
											}
										}
									}
									break;
								}
								case 1: {
									// The destroyed laser plays frames 246 to 250 as field 11
									// climbs to 13, then holds the last frame.
									if (laser[11] <= 12) {
										++laser[11];
									}
									this.renderer.addSprite(laser[4], laser[5],
											246 + laser[11] / 3, 6, 0);
									break;
								}
							}
						}
						break; // Exit switch
					}
					case 15: {
						final short[] room = this.entities[i];
						// Integer division snaps to the screen cell. For example, x 400 with width
						// 176 gives 352. The flag is only ever set here, never cleared.
						final int roomX = room[2] / this.screenWidth * this.screenWidth;
						final int roomY = room[3] / this.screenHeight * this.screenHeight;
						if (this.getPlayerX() > roomX && this.getPlayerX() < roomX + this.screenWidth
								&& this.getPlayerY() > roomY && this.getPlayerY() < roomY + this.screenHeight) {
							this.isMeterShown = true;
							break;
						}
						break; // Exit switch
					}
					case 18: {
						final short[] checkpoint = this.entities[i];
						if (checkpoint[3] == 0) {
							this.renderer.addSprite(checkpoint[1] - 18, checkpoint[2] - 12, 39, 6, 0);
							break;
						}
						// The active checkpoint cycles field 4 from 0 to 7, switching between
						// sprites 37 and 38 every 4 ticks.
						if (++checkpoint[4] >= 8) {
							checkpoint[4] = 0;
						}
						this.renderer.addSprite(checkpoint[1] - 18, checkpoint[2] - 12, 37 + checkpoint[4] / 4, 6,
								0);
						int out = 11;
						if (this.playerMode == 2) {
							out = 64;
						}
						// Touch range runs from 96 px above the player to 11 px below it, or to 64
						// px below when playerMode is 2. It saves and then clears field 3, so it
						// triggers once.
						if (Math.abs(checkpoint[1] - this.getPlayerX()) <= 10
								&& checkpoint[2] <= this.getPlayerY() + out
								&& checkpoint[2] >= this.getPlayerY() - 64 - 32) {
							this.sound.playSound(4);
							checkpoint[3] = 0;

							this.clockStartMs = System.currentTimeMillis();
							this.persistLevel(1);
							this.persistGame(1, i);
							this.persistScore(1, 0, 0);
							break;
						}
						break; // Exit switch
					}
					case 29: {
						this.drawStack(i);
						break; // Exit switch
					}
					case 21: {
						// Only the first door triggered in a pass is processed. Its index is the
						// event slot, so eventFlags rows must cover every door index.
						if (doorHandled == 0) {
							final short doorIndex = (short) i;
							int doorTriggered = 0;
							final short[] doorArray = this.entities[i];
							this.dialogId = doorArray[3];
							if (this.eventFlags[this.levelIndex2][doorIndex] == 0) {
								if (this.playerMode == 0 || this.playerMode == 1) {
									if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10 && this.facing == 0
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]) {
										// Door code 82 never triggers. Only the facing-0 path
										// records currTime.
										if (this.dialogId != 82) {
											this.lastActivated = doorIndex;
											this.dialogId = doorArray[3];
											if (this.alternate == 0) {
												this.eventFlags[this.levelIndex2][this.lastActivated] = 1;
											}
											if (this.alternate == 1) {
												this.setState(24);
											}
											this.currTime = System.currentTimeMillis();
											doorTriggered = 1;
										}
									} else if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10 && this.facing == 4
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]
											&& this.dialogId != 82) {
										this.lastActivated = doorIndex;
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex2][this.lastActivated] = 1;
										}
										if (this.alternate == 1) {
											this.setState(24);
										}
										this.dialogId = doorArray[3];
										doorTriggered = 1;
									}
								}
								if (this.playerMode == 2 && this.dialogId != 82) {
									if (this.levelIndex2 == 1 && i == 2) {
										this.lastActivated = doorIndex;
										this.dialogId = doorArray[3];
										doorTriggered = 1;
									} else if (this.getPlayerX() < doorArray[1] + 10
											&& this.getPlayerX() > doorArray[1] - 10
											&& (this.facing == 0 || this.facing == 6)
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]) {
										this.lastActivated = doorIndex;
										this.dialogId = doorArray[3];
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex2][this.lastActivated] = 1;
										}
										if (this.alternate == 1 || this.dialogId == 74) {
											this.setState(24);
										}
										doorTriggered = 1;
									} else if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10
											&& (this.facing == 2 || this.facing == 4)
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]
											&& this.levelIndex2 == 3) {
										this.lastActivated = doorIndex;
										this.dialogId = doorArray[3];
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex2][this.lastActivated] = 1;
										}
										if (this.alternate == 1) {
											this.setState(24);
										}
										doorTriggered = 1;
									}
								}
							}
							if (doorTriggered != 0) {
								doorHandled = 1;
								doorTriggeredThisPass = 1;
							}
						}
						break; // Exit switch
					}
					case 23: {
						if (this.levelIndex2 == 4 && this.duelMode == 0) {
							final short[] falling = this.entities[i];
							switch (falling[4]) {
								case 0: {
									this.renderer.addSprite(falling[1], falling[2], 211 + falling[3], 6, 0);
									break;
								}
								case 1: {
									++falling[3];
									if (falling[3] == 6) {
										for (int k2 = 0; k2 <= 1; ++k2) {
											this.fillTiles(4,
													(falling[1] / 8 << 3) - 16,
													(falling[2] / 8 << 3) + (k2 << 3) - 8,
													(short) this.levelTileLists[this.levelIndex2][0],
													-1);
										}
									}
									if (falling[3] <= 7) {
										falling[2] += 24;
										this.renderer.addSprite(falling[1], falling[2], 211 + falling[3], 6,
												0);
										break;
									}
									break; // Exit switch
								}
							}
							break; // Exit switch
						}
						break; // Exit switch
					}
					case 24: {
						if (this.levelIndex2 == 4 && this.duelMode == 0) {
							final short[] marker = this.entities[i];
							this.renderer.addSprite(marker[2], marker[3], 219, 6, 0);
							break;
						}
						break; // Exit switch
					}
					case 34: {
						this.updateShock(i);
						break;
					}
					case 33: {
						this.updateLightSwitch(i);
						break;
					}
					case 13: {
						if (this.entities[i][3] == 0) {
							// While event flag 2 of level 1 stays 0, this restarts state 24 on
							// every pass.
							if (this.eventFlags[this.levelIndex2][2] == 0 && this.levelIndex2 == 1) {
								this.lastActivated = 2;
								this.dialogId = 77;
								this.setState(24);
							}
							this.renderer.addSprite(this.entities[i][1], this.entities[i][2], 139, 6, 0);
						} else {
							this.renderer.addSprite(this.entities[i][1], this.entities[i][2],
									139 + this.entities[i][4] / 10, 6, 0);
						}
						// Field 4 cycles 0 to 29, giving sprites 139 to 141.
						if (this.entities[i][4] >= 29) {
							this.entities[i][4] = 0;
						} else {
							++this.entities[i][4];
						}
						if (this.entities[i][3] != 0 && Math.abs(this.entities[i][1] - this.getPlayerX()) <= 10
								&& this.entities[i][2] <= this.getPlayerY()
								&& this.entities[i][2] >= this.getPlayerY() - 20) {
							this.boxTable = new int[5][3];
							for (int k3 = 0; k3 < 5; ++k3) {
								this.boxTable[k3][0] = 5;
								this.boxTable[k3][2] = 0;
							}
							this.boxTable[0][1] = 342;
							this.boxTable[1][1] = 348;
							this.boxTable[2][1] = 352;
							this.boxTable[3][1] = 353;
							this.boxTable[4][1] = 355;
							this.boxTable[this.pageCount = 4][2] = 1;
							this.setState(28);
							this.isTerminalArmed = true;
							this.entities[i][3] = 0;
							break;
						}
						break; // Exit switch
					}
					case 31: {
						this.activeBox = new short[this.boxCount];
						this.activeBox = this.entities[i];
						final short minX = this.activeBox[4];
						final short maxX = this.activeBox[5];
						if (this.isPlayerNear(this.boxX[this.activeBox[1]], this.boxY[this.activeBox[1]])) {
							this.isNearBox = true;
							if (this.currentAction == 0) {
								this.performAction(94);
							}
						} else {
							this.isNearBox = false;
						}
						// Each push moves the box 8 px within fields 4 and 5. Resetting input
						// makes each push take exactly one step.
						if (this.rightHeld && this.isNearBox
								&& this.boxX[this.activeBox[1]] < maxX && this.facing == 0) {
							this.boxX[this.activeBox[1]] = this.boxX[this.activeBox[1]] + 8;
							this.resetInputState();
						}
						if (this.leftHeld && this.isNearBox
								&& this.boxX[this.activeBox[1]] > minX && this.facing == 4) {
							this.boxX[this.activeBox[1]] = this.boxX[this.activeBox[1]] - 8;
							this.resetInputState();
						}
						if (this.isNearBox && this.upHeld) {
							this.setPlayerX(this.boxX[this.activeBox[1]] + 10);
							this.setPlayerY(this.boxY[this.activeBox[1]] - 25);
							this.setAction(95, 0);
							this.boxPushed = true;
							this.resetInputState();
						}
						try {
							this.renderer.addSprite(this.boxX[this.activeBox[1]], this.boxY[this.activeBox[1]],
									this.activeBox[3], 6, 0);
						} catch (Exception ex) {
							System.out.println("Exception in update BOX" + ex.toString());
						}
						break; // Exit switch
					}
					case 32: { // Sleeping
						try {
							final short[] sleeper = this.entities[i];
							// This advances once per type 32 entity per pass and wraps after 5.
							++this.menuCursorY;
							if (this.menuCursorY > 5) {
								this.menuCursorY = 0;
							}
							if (this.getPlayerX() > 144 && this.getPlayerX() < 410 && this.getPlayerY() < 200
									&& this.levelIndex2 == 2) {
								if (this.currentAction == 108) {
									this.sleeperWoken = true;
								}
								if (this.alerted) {
									this.sleeperWoken = true;
								}
							}
							// On level 2, going above y 112 wakes the sleeper anywhere. sleeperWoken is
							// never cleared in this method.
							if (this.getPlayerY() < 112 && this.levelIndex2 == 2) {
								this.sleeperWoken = true;
							}
							if (!this.sleeperWoken) {
								this.renderer.addSprite(sleeper[1], sleeper[2], 35, 3, 0);
							}
						} catch (Exception ex2) {
							System.out.println("ERROR IN updateSleepingEnemy");
						}
						break;
					}
					case 11: {
						// This only runs after a type 21 entity triggered earlier in this same
						// pass, so only pickups stored at a higher index than that entity are
						// updated, collected or drawn.
						if (doorTriggeredThisPass != 1) {
							break;
						}
						final short[] ammoArray = this.entities[i];
						// The counter cycles 0 to animSpeed*field4 - 1, and animSpeed must not be
						// 0. For example, 3 and 4 give 0 to 11, drawn as sprites 40 to 43.
						if (ammoArray[5] >= this.animSpeed * ammoArray[4] - 1) {
							ammoArray[5] = 0;
						} else {
							++ammoArray[5];
						}
						if (this.isPlayerNear(ammoArray[1], ammoArray[2]) && ammoArray[6] == 0) {
							ammoArray[6] = 1;
							this.sound.playSound(3);
							this.levelStats[this.levelIndex2][1] += 20;
							switch (ammoArray[3]) {
								case 4: {
									// Energy is capped at 100.
									this.energy += 50;
									if (this.energy >= 100) {
										this.energy = 100;
										break;
									}
									break; // Exit switch
								}
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11: {
									// Ammo types 6 to 11 refill to the ammoRefills value, for
									// example type 6 to 15 and type 11 to 1.
									this.ammoCounts[ammoArray[3]] = this.ammoRefills[ammoArray[3]];
									break; // Exit switch
								}
							}
						}
						if (ammoArray[6] != 0) {
							break;
						}
						this.renderer.addSprite(ammoArray[1], ammoArray[2], 40 + ammoArray[5] / this.animSpeed, 6,
								0);
						break;
					}
					case 28: {
						final short[] crate = this.entities[i];
						int offsetX = 0;
						int offsetY = 0;
						// Bit 0 of field 3 picks the shake axis. The counter cycles 0 to 8, and
						// its bit 2 gives a 2 px offset on counts 4 to 7.
						if ((crate[3] & 0x1) == 0x0) {
							offsetX = (crate[4] >> 2 & 0x1) << 1;
						} else {
							offsetY = (crate[4] >> 2 & 0x1) << 1;
						}
						this.renderer.addSprite(crate[1] + offsetX, crate[2] + offsetY, 96, 6,
								crate[3]);
						if (++crate[4] > 8) {
							crate[4] = 0;
						}
						break; // Exit switch
					}
					case 22: {
						if (this.levelIndex2 == 4 && this.duelMode == 0) {
							final short[] arm = this.entities[i];
							if (i == this.targetArm && this.checkTrigger(this.entities[i][0], i)
									&& this.entities[7][4] != 1) {
								// Targeting the current arm resets the candidate list so that it
								// holds only that arm. It can also turn the player toward the arm
								// unless the aim is idle.
								this.lastCandidateSlot = 0;
								this.activeIndexes[this.lastCandidateSlot] = i;
								// Face the player
								int armDx = this.getPlayerX() - arm[1];
								if (this.facing == 0 && armDx > 0 && !this.isAimIdle()) {
									this.facing = 4;
								} else if (this.facing == 4 && armDx < 0 && !this.isAimIdle()) {
									this.facing = 0;
								}
							} else if (this.isTargetInSight(i) && ((this.facing == 0 && this.getPlayerX() < arm[1])
									|| (this.facing == 4 && this.getPlayerX() > arm[1]))
									&& this.lastCandidateSlot < 5
									&& this.checkTrigger(this.entities[i][0], i)) {
								this.activeIndexes[++this.lastCandidateSlot] = i;
							}
							switch (this.armTriggered[i]) {
								case 0: {
									arm[3] = 0;
									this.renderer.addSprite(arm[1], arm[2], 206, 6, 0);
									break;
								}
								case 1: {
									this.renderer.addSprite(arm[1], arm[2], 207, 6, 0);
									// Field 3 latches so that the arm fires only once per visit to
									// state 1.
									if (arm[3] == 0) {
										arm[3]++;
										this.enqueueShortEvent(28, this.facing, arm[1] << 8,
												(arm[2] + 20) << 8, 0, 0, 0);
									}
									break;
								}
							}
							arm[1] += 2;
							// recycleArm names the one arm checked for recycling on each pass. Once
							// it is 19 px past the right edge of the player's screen cell, it is
							// reset to (133, 24) and recycleArm steps down, wrapping from 1 to 6.
							// For example, with width 176 and player x 200, the edge is 352, so
							// recycling happens past x 371.
							if (this.entities[this.recycleArm][1] - 19 > (this.getPlayerX() / this.screenWidth
									* this.screenWidth + this.screenWidth)) {
								this.entities[this.recycleArm][1] = 133;
								this.entities[this.recycleArm][2] = 24;
								this.armTriggered[this.recycleArm] = 0;
								if (this.recycleArm == this.targetArm) {
									this.targetArm = -1;
								}
								this.recycleArm--;
								if (this.recycleArm < 2) {
									this.recycleArm = 6;
								}
							}
							if (this.targetArm == -1) {
								this.cancelAiming();
							}
						}
						break; // Exit switch
					}
					case 25: {
						if (this.levelIndex2 == 4 && this.duelMode == 0) {
							// Ammo slot 5 is held at 300 throughout this phase.
							this.ammoCounts[5] = 300;
							final short[] enemy = this.entities[i];
							final int enemyDir = (enemy[4] == 0) ? 1 : -1;
							final int offsetX = this.getPlayerX() - enemy[1];
							final int state = enemy[3];
							if (this.isTargetInSight(i) && ((this.facing == 0 && offsetX < 0)
									|| (this.facing == 4 && offsetX > 0))
									&& this.lastCandidateSlot < 5
									&& this.checkTrigger(this.entities[i][0], i)) {
								this.activeIndexes[++this.lastCandidateSlot] = i;
							}
							if (state != 34 && ((this.facing == 4 && offsetX < this.attackRange && offsetX > 0)
									|| (this.facing == 0 && offsetX > -this.attackRange && offsetX < 0))
									&& this.getPlayerY() == enemy[2] && this.attackTargetIdx == -1
									&& this.entities[14][3] != 34) {
								this.attackTargetIdx = i;
								if (this.currentAction != 17) {
									this.performAction(0);
								}
							}
							// Fields 7/4 and 14/3 act as fight flags. Once 14/3 holds 34,
							// targeting and grabbing stop.
							if (this.entities[7][4] == 1 && this.isBlocked(this.getPlayerX(), this.getPlayerY())
									&& this.attackTargetIdx == -1 && this.entities[14][3] != 34) {
								enemy[3] = 0;
								if (this.currentAction != 2) {
									if (this.getPlayerY() != enemy[2]) {
										if (this.getPlayerX() < this.entities[7][1]) {
											this.facing = 0;
										} else {
											this.facing = 4;
										}
									}
									this.performAction(2);
								}
							}
							if (this.currentAction == 17 && this.actionFrame == 8
									&& this.entities[14][3] != 34 && this.entities[7][4] == 1
									&& this.attackTargetIdx != -1) {
								this.entities[14][3] = 34;
							}
							switch (enemy[3]) {
								case 0: {
									this.weapon = 1;
									if (this.entities[7][4] == 1) {
										if (enemy[1] <= this.entities[7][1]) {
											enemy[4] = 0;
										} else {
											enemy[4] = 4;
										}
										break;
									}
									if (this.playerMode == 0) {
										this.bossTargetSpot = this.randomRange(0, 3);
										// A repeated pick is bumped by one and wrapped past 3, so
										// the boss never heads for the same spot twice in a row.
										if (this.bossTargetSpot == this.lastBossTargetSpot) {
											this.bossTargetSpot++;
											if (this.bossTargetSpot > 3) {
												this.bossTargetSpot = 0;
											}
										}
										this.lastBossTargetSpot = this.bossTargetSpot;
										// The OR with a shifted field cannot reach the low 16
										// bits, so this is field 2 of entity 10 + direction, read
										// as unsigned 16-bit. Entities 10 to 13 must exist.
										this.bossTargetX = (this.entities[this.bossTargetSpot + 10][2]
												| (this.entities[this.bossTargetSpot + 10][3] << 16))
												& 0xFFFF;
									}
									if (enemy[5]++ > this.getMaxFrame(enemy[3], 1)) {
										enemy[5] = 0;
										enemy[3] = 2;
									}
									break;
								}
								case 34: {
									// The counter also goes up at the end of this block, so in
									// states 0, 34, 2 and 88 it advances twice per pass and these
									// thresholds pass in about half as many passes.
									if (enemy[5]++ > 15 * this.getMaxFrame(enemy[3], 1) + 15) {
										this.performAction(87);
									}
									break;
								}
								case 2: {
									int steps = 0;
									// The boss takes up to two 1-px steps per pass, and only while
									// both wall probes, 64 and 20 px up, are clear. Approaching
									// from the right, it stops 14 px short of the target. Arrival
									// resets the counter and enters state 88.
									while (steps++ < 2) {
										if (!this.isBlocked(enemy[1] + this.moveSpeed, enemy[2] - 64)
												&& !this.isBlocked(enemy[1] + this.moveSpeed, enemy[2] - 20)) {
											if (this.bossTargetX - 14 < enemy[1]) {
												enemy[4] = 4;
												enemy[1]--;
												if (enemy[1] <= this.bossTargetX - 14) {
													enemy[4] = 0;
													enemy[5] = 0;
													enemy[3] = 88;
												}
												continue;
											}
											if (this.bossTargetX > enemy[1]) {
												enemy[1]++;
												if (enemy[1] >= this.bossTargetX) {
													enemy[5] = 0;
													enemy[3] = 88;
												}
											}
										}
									}
									if (enemy[5]++ > 2 * this.getMaxFrame(enemy[3], 1)) {
										enemy[5] = 0;
										enemy[3] = 2;
									}
									break;
								}
								case 88: {
									if (this.bossTargetSpot == 0) {
										this.weapon = 2;
									} else {
										this.weapon = 1;
									}
									if (enemy[5]++ > 15 * this.getMaxFrame(enemy[3], 1) + 15) {
										// This marks the chosen spot's info entry, and state 89
										// has no case here, so the boss rests there.
										this.loadedEntities[this.bossTargetSpot + 10][4] = 1;
										enemy[3] = 89;
									}
									break;
								}
							}
							this.renderer.addSprite(
									enemy[1] + enemyDir
											* this.getRegionOffset(enemy[3], enemy[5] / 15, 1),
									enemy[2],
									this.getSpriteIndex(enemy[3],
											enemy[5] / ((enemy[3] == 2) ? 2 : 15), 1),
									1, enemy[4]);
							enemy[5]++;
						}
						break; // Exit switch
					}
				}
			}
		}
	}


    private void drawStack(int i) {
        for (int segment = 0; segment < this.entities[i][3]; segment++) {
            // Stack segments are laid out 8 px apart horizontally.
            int x = this.entities[i][1] + (segment << 3);
            this.renderer.addSprite(x, this.entities[i][2], 250, 6, 0);
        }
    }

    private void animateBouncer(int i) {
        short[] bouncer = this.entities[i];
        // The segments share 64 px of height, so 4 segments are 16 px apart; a zero segment count
        // would throw here.
        short step = (short) (64 / bouncer[3]);
        this.chargeLevel = bouncer[3];
        for (int segment = 0; segment < bouncer[3]; segment++) {
            this.renderer.addSprite(bouncer[1], bouncer[2] - segment * step - bouncer[4] + 23, 224, 6, 0);
        }

        int frame = 0;
        // Zones are 1 up-left, 2 up-right, 3 down-left and 4 down-right, matching the pressed
        // flags below; the left zones also pass flag 4.
        if (this.pressedZone == 1 || this.pressedZone == 2) {
            frame = 2;
        }
        if (this.pressedZone == 3 || this.pressedZone == 4) {
            frame = 4;
        }
        int flags = 0;
        if (this.pressedZone == 1 || this.pressedZone == 3) {
            flags = 4;
        }
        this.renderer.addSprite(bouncer[1], bouncer[2] + 23, this.getSpriteIndex(90, frame, 1), 1, flags);

        for (int segment = 0; segment < bouncer[3]; segment++) {
            // Upper zones mark the top segment and lower zones the bottom one, so zoneY is where
            // the player should land.
            if (segment == 0 && (this.targetZone == 3 || this.targetZone == 4)
                    || segment == bouncer[3] - 1 && (this.targetZone == 1 || this.targetZone == 2)) {
                this.zoneY = bouncer[2] - segment * step - bouncer[4] + 25;
            }
            this.renderer.addSprite(bouncer[1], bouncer[2] - segment * step - bouncer[4] + 25, 225, 6, 0);
        }

        // Zones are read only after the first 30 ticks, and a hit counts only before tick 124 and
        // while no cooldown runs.
        if (this.duelTimer > 30) {
            this.pressedZone = 0;
            if (this.key1Pressed) {
                this.pressedZone = 1;
            }
            if (this.key3Pressed) {
                this.pressedZone = 2;
            }
            if (this.key7Pressed) {
                this.pressedZone = 3;
            }
            if (this.key9Pressed) {
                this.pressedZone = 4;
            }
            if (this.pressedZone == this.targetZone && this.currentAction != 11 && this.currentAction != 9
                    && this.currentAction != 13 && this.zoneHitCooldown == 0 && this.duelTimer < 124) {
                // The knock-back fires when the cooldown counts down to 1, nine frames after the
                // hit.
                this.zoneHitCooldown = 10;
            }
        }

        if (this.zoneHitCooldown == 1) {
            // facing only holds 0 or 4 here, so this flips the player to the other side.
            this.facing = 4 - this.facing;
            this.applyAction(i, -11);
        }
        if (--this.zoneHitCooldown < 0) {
            this.zoneHitCooldown = 0;
        }
        // The timer stalls while a hit cooldown runs or during action 87, but always leaves 0.
        if (this.zoneHitCooldown == 0 && this.currentAction != 87 || this.duelTimer == 0) {
            this.duelTimer++;
        }

        // Timer 120 knocks the player back, 125 to 145 plays action 5, and 146 starts a new round
        // and restarts the timer at 31; while action 87 stalls the timer, neither of the first two
        // replaces it.
        if (this.duelTimer == 120 && this.currentAction != 87) {
            this.facing = 4 - this.facing;
            this.applyAction(i, -11);
        } else if (this.duelTimer > 124 && this.duelTimer < 146 && this.currentAction != 87) {
            this.performAction(5);
        } else if (this.duelTimer != 146 && (this.duelTimer != 6 || this.pressedZone != this.targetZone)) {
            if (this.currentAction == 0) {
                this.applyAction(i, 0);
            }
        } else {
            this.facing = 4 - this.facing;
            this.applyAction(i, 11);
            if (this.duelTimer == 146) {
                this.duelTimer = 31;
            }
        }

        // bounce the segments up and down between 0 and one step
        bouncer[4] += bouncer[5] * (7 - bouncer[3]);
        if (bouncer[4] > step) {
            bouncer[5] = -1;
            bouncer[4] = step;
            return;
        }
        if (bouncer[4] < 1) {
            bouncer[5] = 1;
            bouncer[4] = 0;
        }
    }

    private void applyAction(int i, int duelEvent) {
        switch (duelEvent) {
            case -11:
                this.cancelAiming();
                this.activeSlot = 0;
                this.jumpSpeedX = 1280;
                this.performAction(9);
                return;
            case 0:
                if (this.isTargetInSight(i)) {
                    if (this.lastCandidateSlot < 5) {
                        // The pre-increment leaves slot 0 unused and fills slots 1 to 5, so the
                        // array needs at least six entries.
                        this.activeIndexes[++this.lastCandidateSlot] = i;
                    }

                    // The first segment is lost after 300 blocked frames and each later one after
                    // 299, since the counter restarts at 1.
                    if (++this.chargeMeter == 300) {
                        this.chargeMeter = 1;
                        this.entities[i][3]--;
                        if (this.entities[i][3] > 0) {
                            this.sound.playSound(5);
                        }
                    }

                    // Losing the last segment ends the round through state 22, which also stores
                    // the level result.
                    if (this.entities[i][3] < 1) {
                        this.activeSlot = 0;
                        this.setState(22);
                    }
                }
                break;
            case 11: {
                this.cancelAiming();
                this.activeSlot = 0;
                // pick a new zone other than the current and the pressed one, giving up after a few tries
                int tries = 5;
                int zone;
                do {
                    if (--tries == 0) {
                        // Reached after four random draws; the fallback always differs from the
                        // current zone, e.g. zone 2 gives 1 + 3 % 4 = 4 and zone 4 gives 2.
                        zone = 1 + (this.targetZone + 1) % 4;
                        break;
                    }
                } while ((zone = abs(this.random.nextInt() % 4) + 1) == this.targetZone || zone == this.pressedZone);

                this.targetZone = zone;
                this.jumpSpeedX = 1080;
                this.facing = 4;
                // Subtraction binds before the shift, so this is (screenWidth - 8) in 8.8 fixed
                // point; a 128 px screen gives 120 << 8 = 30720.
                this.playerX = this.screenWidth - 8 << 8;
                if (this.targetZone == 1 || this.targetZone == 3) {
                    this.facing = 0;
                    // 2560 is 10 px in the same 8.8 fixed point used by playerX and playerY.
                    this.playerX = 2560;
                }

                int lower = 0;
                if (this.targetZone == 3 || this.targetZone == 4) {
                    lower = 1;
                }

                // The shift binds last, so the whole sum becomes fixed point; the entity at i +
                // targetZone supplies the height for that zone, and lower zones sit 6 px further
                // down.
                this.playerY = this.entities[i + this.targetZone][3] + 64 + 6 + lower * 6 << 8;
                if (this.targetZone == 1) {
                    this.playerY = this.entities[i + this.targetZone][3] + 64 + 6 + 1 << 8;
                }

                this.setAction(11, 3 + lower * 3);
                return;
            }
            default:
                break;
        }
    }

    private void updateShock(int i) {
        try {
            short[] element = this.entities[i];
            // A count of exactly 5 turns the element off completely, including its timers.
            if (element[3] != 5) {
                int plate = 0;

                while (true) {
                    if (plate >= element[3]) {
                        ++this.plateFrameTicks;
                        // The icon moves every second frame and bounces between indexes 0 and 4,
                        // so plateSprites needs five entries.
                        if (this.plateFrameTicks > 1) {
                            if (this.isPlateFrameRising) {
                                ++this.plateFrame;
                            } else {
                                --this.plateFrame;
                            }

                            this.plateFrameTicks = 0;
                        }

                        if (this.plateFrame > 4) {
                            this.isPlateFrameRising = false;
                            --this.plateFrame;
                        } else if (this.plateFrame < 0) {
                            this.isPlateFrameRising = true;
                            this.plateFrame = 0;
                            this.plateFrameTicks = 0;
                        }

                        ++this.patternTicks;
                        // The pattern advances every 501 frames and wraps to the first row.
                        if (this.patternTicks > 500) {
                            ++this.patternIndex;
                            this.patternTicks = 0;
                        }

                        if (this.patternIndex > this.platePatterns.length - 1) {
                            this.patternIndex = 0;
                        }
                        break;
                    }

                    if (this.platePatterns[this.patternIndex][plate] == 1) {
                        // Plates are plateSpacing px apart, and the current platePatterns row decides
                        // which ones are live this cycle.
                        this.renderer.addSprite(element[1] + this.plateSpacing * plate, element[2], this.plateSprites[this.plateFrame], 6, 0);
                        // The shock area is 35 px wide from the plate's left edge and spans 60 px
                        // below its y.
                        if (this.playerX >> 8 >= element[1] + this.plateSpacing * plate
                                && this.playerX >> 8 < element[1] + this.plateSpacing * plate + 35
                                && this.playerY >> 8 > element[2]
                                && this.playerY >> 8 < element[2] + 60) {
                            this.isOnLivePlate = true;
                            this.actionFrame = 0;
                            this.isJolting = false;
                            this.performAction(103);
                        }
                    }

                    ++plate;
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so one element cannot stop the frame.
            System.out.println("ERROR AT updateShockElement " + e.toString());
        }
    }

    private void updateLightSwitch(int i) {
        try {
            short[] element = this.entities[i];
            // The player counts as near when x is just inside the switch's 20 px and y lies
            // between 50 px above it and 36 px below it.
            if (this.playerX >> 8 > element[1]
                    && this.playerX >> 8 < element[1] + 20
                    && this.playerY >> 8 > element[2] - 50
                    && (this.playerY >> 8) + 64 < element[2] + 100) {
                this.isNearSwitch = true;
            } else {
                this.isNearSwitch = false;
            }

            if (this.lightsOn) {
                this.renderer.addSprite(element[1] - 16, element[2] - 40, 29, 6, 0);
            } else {
                this.renderer.addSprite(element[1] - 16, element[2] - 40, 30, 6, 0);
            }
        } catch (Exception e) {
            System.out.println(" error in updateLightSwitch " + e.toString());
        }
    }

    private boolean isPlayerNear(int spotX, int spotY) {
        boolean near = false;
        int offset = 0;

        // Any offset from 0 to 64 may match, so overall the player must be within 42 px
        // horizontally and below spotY by less than 69 px.
        while (offset <= 64) {
            if ((this.playerX >> 8) + 33 > spotX - 10
                    && (this.playerX >> 8) - 33 < spotX + 10
                    && (this.playerY >> 8) - offset < spotY + 5
                    && this.playerY >> 8 > spotY) {
                near = true;
                break;
            }

            offset += 8;
        }

        return near;
    }

    private void setState(int newState) {
        this.state = newState;

        if (this.state == 14) {
            this.levelLoadProgress = 0;
            this.bonusTimer = 0;
            this.comboHits = 0;
        }

        if (this.state == 22) {
            // levelIndex2 must be 0 to 4 to fit the 5 by 6 stats table; column 5 counts these
            // deaths.
            this.levelStats[this.levelIndex2][5]++;
            this.persistScore(1, 1, this.levelStats[this.levelIndex2][5]);
        }

        // Input flags are cleared on every state change, so a held key does not carry into the new
        // state.
        this.clearInputFlags();
    }

    private void fillTiles(int count, int x, int y, short replacement, int orientation) {
        // A zero replacement copies neighbours instead: a vertical run above y takes its
        // right-hand neighbour, a horizontal run takes the row above.
        if (replacement == 0) {
            if (orientation == 3) {
                for (int i = 1; i <= count; i++) {
                    // Tiles are 8 px cells in row-major order; x = 40, y = 80 with 32 columns
                    // gives cell 5 + 10 * 32 = 325.
                    int cell = x / 8 + (y - (i << 3)) / 8 * this.renderer.mapWidth;
                    this.renderer.tileIndex[cell] = this.renderer.tileIndex[cell + 1];
                }
                this.renderer.drawMapRegion(x, y - (count << 3), 8, count << 3);
                return;
            }

            for (int i = 0; i <= count - 1; i++) {
                int cell = x / 8 + i + y / 8 * this.renderer.mapWidth;
                int above = x / 8 + i + (y - 8) / 8 * this.renderer.mapWidth;
                this.renderer.tileIndex[cell] = this.renderer.tileIndex[above];
            }
            this.renderer.drawMapRegion(x, y, count << 3, 8);
            return;
        }

        if (orientation == 3) {
            for (int i = 1; i <= count; i++) {
                int cell = x / 8 + (y - (i << 3)) / 8 * this.renderer.mapWidth;
                this.renderer.tileIndex[cell] = replacement;
            }
            this.renderer.drawMapRegion(x, y, 8, count << 3);
            return;
        }

        for (int i = 0; i <= count - 1; i++) {
            int cell = x / 8 + i + y / 8 * this.renderer.mapWidth;
            this.renderer.tileIndex[cell] = replacement;
        }
        this.renderer.drawMapRegion(x, y, count << 3, 8);
    }

    private void revealGuards(int pointX, int pointY) {
        for (int i = 0; i < this.entities.length; ++i) {
            short type = this.entities[i][0];
            if (type == 0 || type == 1 || type == 16) {
                // position is packed as (y << 16) | x
                int position = this.packPosition(i);
                int y = position >> 16 & 0xffff;
                int x = position & 0xffff;

                // Only items inside the current view are tested.
                if (x >= this.viewX && x <= this.viewX + this.screenWidth
                    && y >= this.viewY && y <= this.viewY + this.screenHeight) {
                    boolean inSight = this.hasLineOfSight(i, 0, pointX, pointY);

                    // Marker 10 is switched to 1 after the first sight check, so the action
                    // starts only once per item.
                    if (this.entities[i][8] == 10 && inSight) {
                        setEntityAction(i, 3);
                        this.entities[i][8] = 1;
                    }
                }
            }
        }
    }

    private int pickRandomAction(int spriteType) {
        int nextAction = 0;
        randomChoice = randomRange(0, 4);
        // Only one reroll, so the same choice can still repeat.
        if (this.randomChoice == this.lastRandom) {
            this.randomChoice = randomRange(0, 4);
        }

        this.lastRandom = this.randomChoice;
        switch (this.lastRandom) {
        case 0:
            nextAction = 2;
            break;
        case 1:
            // With spriteType 0, choices 1, 3 and 4 all map to 18.
            if (spriteType == 0) {
                nextAction = 18;
            } else {
                nextAction = 2;
            }
            break;
        case 2:
            nextAction = 1;
            break;
        case 3:
        case 4:
            if (spriteType == 0) {
                nextAction = 18;
            } else {
                nextAction = 1;
            }
            break;
        }

        return nextAction;
    }

    private static boolean isMovingToward(int dir, int delta) {
        boolean shouldAdvance = false;
        // True only when the direction and the delta have opposite signs, -1 with a positive delta
        // or 1 with a negative one.
        if (dir != -1 || delta <= 0) {
            if (dir == 1 && delta < 0) {
                shouldAdvance = true;
            }
        } else {
            shouldAdvance = true;
        }

        return shouldAdvance;
    }

    private int pickEnemyAttack(int aimSlope) {
        int attackAction = 0;

        // Speeds under 25 in magnitude give frame 8, faster ones give 9 or 10; the action checks
        // below and paused override it, in that order.
        if (abs(aimSlope) < 25) {
            attackAction = 8;
        } else if (aimSlope > 1) {
            attackAction = 9;
        } else {
            attackAction = 10;
        }

        if (aimSlope < 0 && (this.currentAction == 5 || this.currentAction == 7
                        || this.currentAction == 6 || this.currentAction == 23 || this.currentAction == 84)) {
            attackAction = 10;
        }

        if (aimSlope == 0 && (this.currentAction == 5 || this.currentAction == 7
                         || this.currentAction == 6 || this.currentAction == 84 || this.currentAction == 23 || this.currentAction == 84)) {
            attackAction = 11;
        }

        if (paused) {
            attackAction = 3;
        }

        return attackAction;
    }

    private int getAnimSpeed() {
        byte animSpeed = 0;

        // Actions not listed here have speed 0.
        switch (this.currentAction) {
        case 15:
            animSpeed = (byte) (this.playerMode == 1 ? 3 : 2);
            break;
        case 16:
            animSpeed = 2;
            break;
        case 17:
            animSpeed = 2;
            break;
        case 18:
            animSpeed = 4;
            break;
        case 19:
            animSpeed = 4;
            break;
        case 20:
            animSpeed = 4;
            break;
        case 21:
            animSpeed = 3;
            break;
        case 22:
            animSpeed = 2;
        }

        return animSpeed;
    }

    private static int getFrameStep(int action) {
        byte frameTicks = 0;

        // Actions not listed here have no frames.
        switch (action) {
        case 17:
            frameTicks = 3;
            break;
        case 19:
            frameTicks = 4;
            break;
        case 20:
            frameTicks = 4;
            break;
        case 21:
            frameTicks = 4;
            break;
        case 22:
            frameTicks = 2;
            break;
        case 23:
        case 25:
            frameTicks = 2;
            break;
        case 24:
            frameTicks = 3;
            break;
        case 33:
        case 34:
            frameTicks = 2;
        }

        return frameTicks;
    }

    private boolean isSpecialType(int index) {
        boolean isSpecial = false;
        if (this.entities[index][5] == 22 || this.entities[index][5] == 31
            || this.entities[index][5] == 27 || this.entities[index][5] == 29
            || this.entities[index][5] == 28 || this.entities[index][5] == 32
            || this.entities[index][5] == 28) {
            isSpecial = true;
        }

        return isSpecial;
    }

    private boolean isTriggerNear(int i) {
        boolean near = false;
        short[][] n = this.entities;
        if (n[i][0] == 16) {
            // Needs an exact y match and at most 30 px in x; soundOn makes every type 16
            // entity count as near.
            if (Math.abs(n[i][1] - (this.playerX >> 8)) <= 30
                && n[i][2] == this.playerY >> 8
                || soundOn) {
                near = true;
            }
        }
        return near;
    }


	/**
	 * Updates and draws sprite i for one tick. In a sprite row, [1] and [2] are x and y, [3]
	 * counts ticks in the current action, [5] is the action, [9] is facing (0 or 4) and [12] is
	 * the kind, with -1 meaning removed. Drawing happens only while [4] is 1, except in action 6
	 * of the general branch.
	 */
	private void updateSprite(int i, int type) {
		// frameSet picks the frame set for drawing and frame lookups and is also the reach passed to
		// hasLineOfSight: 3 by default, 4 for type 1, 7 for type 16.
		int frameSet = 3;
		if (type == 1) {
			frameSet = 4;
		} else if (type == 16) {
			frameSet = 7;
		}

		// A field, so it is reset on every call; without the reset a 28 left by the previous
		// sprite would carry over.
		attackRange = 48;

		// shorter reach when the player stands behind the sprite
		if (this.entities[i][0] == 0 && this.entities[i][9] == 0
				&& getPlayerX() < this.entities[i][1]) {
			attackRange = 28;
		}
		if (this.entities[i][0] == 0 && this.entities[i][9] == 4
				&& getPlayerX() > this.entities[i][1] + 20) {
			attackRange = 28;
		}
		if (this.entities[i][0] == 1 && this.entities[i][9] == 0
				&& getPlayerX() < this.entities[i][1]) {
			attackRange = 28;
		}
		if (this.entities[i][0] == 1 && this.entities[i][9] == 4
				&& getPlayerX() > this.entities[i][1] + 20) {
			attackRange = 28;
		}
		// Sprites marked removed (kind -1, set when actions 28 and 31 finish) stop here, after the
		// reach has already been recomputed.
		if (this.entities[i][12] == -1)
			return;

		// Facing 0 gives +1 and facing 4 gives -1; this sign scales every region offset and every
		// step below.
		int dir = 1;
		if (this.entities[i][9] == 4) {
			dir = -1;
		}

		// xDiff is positive when the sprite is to the right of the player; yDiff is positive when
		// it is lower on screen.
		int xDiff = this.entities[i][1] - getPlayerX();
		int yDiff = this.entities[i][2] - getPlayerY();

		// Keeps the division on the next line away from zero.
		if (xDiff == 0)
			xDiff = 1;
		int slope = yDiff << 8 / xDiff;

		boolean canMove = this.hasLineOfSight(i, frameSet, 0, 0);
		boolean playerAttacking = isAttackState(currentAction);
		boolean enemyAttacking = this.isEnemyAttackAction(this.entities[i][5]);
		boolean hostile = this.isActiveAction(this.entities[i][5]);
		boolean movable = this.isValidActiveAction(this.entities[i][5]);
		boolean canReach = this.hasLineOfSight(i, -5, 0, 0);

		// Kind 44 runs its own action set. Its animation counters (alertFrame, idleFrame,
		// attackFrame, deathFrame and the rest) are fields rather than per-sprite, so two kind-44
		// sprites share and advance the same counters.
		if (this.entities[i][12] == 44) {
			// A player behind the sprite cannot trigger its movement.
			if (getPlayerX() < this.entities[i][1] && this.entities[i][9] == 0) {
				canMove = false;
			}
			if (getPlayerX() > this.entities[i][1] && this.entities[i][9] == 4) {
				canMove = false;
			}

			// alertedThisPass only latches to true here and is never cleared in this method.
			if (alerted == true) {
				alertedThisPass = true;
			}
			// [8] at 0 marks a first update: the sprite goes idle (action 3) once and [8] becomes
			// 1, so this runs a single time.
			if (this.entities[i][8] == 0) {
				this.setEntityAction(i, 3);
				this.entities[i][8] = 1;
				if (inLampLight == false && onAlarmTile == false) {
					alerted = false;
				}
			}

			// Records the last sprite, in call order, lying within 32 px vertically and in front
			// of the player within attackRange. Facing 0 with xDiff 30 qualifies at range 48 but
			// not at 28.
			if (abs(yDiff) < 32
					&& enemyAttacking
					&& (facing == 0 && xDiff < attackRange && xDiff > 0 || facing == 4
							&& xDiff > -attackRange && xDiff < 0)
					&& !this.isSpecialType(i)) {
				attackTargetIdx = i;
			}
			// A hit counts only once a target has been recorded. Action 23 counts only with
			// actionFrame 0x15 and playerMode 0, or 0x9 and playerMode 1; every other attacking
			// action counts without that check.
			if (playerAttacking && enemyAttacking
					&& yDiff < 2
					&& (facing == 0 && xDiff < attackRange && xDiff > 0 || facing == 4
							&& xDiff > -attackRange && xDiff < 0)
					&& attackTargetIdx != -1
					&& (currentAction != 23 || actionFrame == 0x15 && playerMode == 0
							|| actionFrame == 0x9 && playerMode == 1)) {
				this.setEntityAction(i, 25);
				levelStats[levelIndex2][2] += 50;
				sound.playSound(10);
			}
			// The player must be 25..64 px above the sprite (25..54 for playerMode 1), within 30
			// px sideways, and in action 13, 14 or 83.
			if ((getPlayerY() >= this.entities[i][2] - 64 && playerMode == 0 || getPlayerY() >= this.entities[i][2] - 54
					&& playerMode == 1)
					&& getPlayerY() <= this.entities[i][2] - 25
					&& getPlayerX() >= this.entities[i][1] - 30
					&& getPlayerX() <= this.entities[i][1] + 30
					&& (currentAction == 13 || currentAction == 14 || currentAction == 83) && !this.isSpecialType(i)) {
				this.setEntityAction(i, 0x11);
				sound.playSound(10);
			}

			// Action 17 has no case in the switch below, so it becomes 25 before dispatch; the
			// stomp above reaches case 25 on the same tick.
			if (this.entities[i][5] == 17) {
				this.entities[i][5] = 25;
			}

			switch (this.entities[i][5]) {
			case 0:
				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5], actionFrame, 5),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								alertFrame, 5), 5, this.entities[i][9]);
				// The frame advances once every 11 ticks and wraps after 4, cycling frames 0..4.
				if (alertTicks > 0xa) {
					this.alertFrame++;
					alertTicks = 0;
				}
				if (this.alertFrame > 4)
					this.alertFrame = 0;
				alertTicks++;

				if (canMove && getPlayerX() > this.entities[i][1] - 50
						&& getPlayerX() < this.entities[i][1] + 50
						&& getPlayerY() > this.entities[i][2] - 10
						&& getPlayerY() < this.entities[i][2] + 40) {
					// roll > 0 && roll < 2 holds only for roll == 1, and roll > 24 && roll < 26 only for roll == 25;
					// every other value keeps action 0.
					int roll = randomBetween(1, 200);

					if (roll > 0 && roll < 2) {
						this.setEntityAction(i, 2);
						this.alertFrame = 0;
						alertTicks = 0;
					} else if (roll > 24 && roll < 26) {
						this.setEntityAction(i, 0x12);
						this.alertFrame = 0;
						alertTicks = 0;
					} else {
						this.setEntityAction(i, 0);
					}
				}
				if (canMove == false) {
					this.setEntityAction(i, 3);
					this.alertFrame = 0;
					alertTicks = 0;
				}
				break;
			case 2:
				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5], actionFrame, 5),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								attackStep, 5), 5, this.entities[i][9]);
				// attackStepTicks is cleared only when the attack ends, so after the first two ticks
				// the frame advances every tick.
				if (attackStepTicks > 0x1) {
					this.attackStep++;
				}

				// Fires on one tick only, because frame 6 lasts a single tick.
				if (attackStep == 6
						&& currentAction != 11) {
					performAction(0x6a);
				}

				// Frames 0..8 play, and the sprite then returns to idle (3).
				if (attackStep > 8) {
					this.setEntityAction(i, 3);
					this.attackStep = 0;
					attackStepTicks = 0;
				}
				attackStepTicks++;
				if (this.canAct()) {
					this.triggerHit(-99);
				}
				break;
			case 3:
				if (alerted == true && canMove == true) {
					this.setEntityAction(i, 0);
					this.idleFrame = 0;
					this.idleTicks = 0;
					break;
				}

				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5], actionFrame, 5),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								idleFrame, 5), 5, this.entities[i][9]);

				// Frames 0..2 cycle, with a step every 11 ticks.
				if (idleTicks > 10) {
					this.idleFrame++;
					idleTicks = 0;
				}
				if (idleFrame > 2)
					this.idleFrame = 0;
				idleTicks++;

				// True when the counter has just reached 11, the tick before the frame would step,
				// so a walker ([11] == 1) leaves idle after about 11 ticks.
				if (idleTicks > 10 && this.entities[i][11] == 1) {
					this.setEntityAction(i, 6);
					this.idleFrame = 0;
					this.idleTicks = 0;
				}
				break;
			case 6:
				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5], actionFrame, 5),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								walkFrame, 5), 5, this.entities[i][9]);

				// Moves 4 px every 6 ticks in the facing direction.
				if (walkTicks > 5) {
					this.walkFrame++;
					this.entities[i][1] += (dir << 2);
					walkTicks = 0;
				}
				if (walkFrame > 5) {
					this.walkFrame = 0;
				}

				walkTicks++;

				// [7] is the right turning point and [6] the left one; reaching either reverses
				// facing and restarts the walk.
				if (this.entities[i][1] >= this.entities[i][7]
						&& this.entities[i][9] == 0) {
					this.entities[i][9] = 4;
					this.setEntityAction(i, 6);
					this.walkFrame = 0;
					this.walkTicks = 0;
					this.entities[i][3] = 0;
				} else if (this.entities[i][1] <= this.entities[i][6]
						&& this.entities[i][9] == 4) {
					this.entities[i][9] = 0;
					this.setEntityAction(i, 6);
					this.walkFrame = 0;
					this.walkTicks = 0;
					this.entities[i][3] = 0;
				}

				this.entities[i][3]++;

				if (canMove == true) {
					this.setEntityAction(i, 0);
					this.walkFrame = 0;
					this.walkTicks = 0;
					break;
				}
				break;
			case 7:
				break;
			case 18:
				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5], actionFrame, 5),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								attackFrame, 5), 5, this.entities[i][9]);
				// The stab frame advances every second tick; after frame 5 the sprite goes idle.
				if (attackFrameTicks > 1) {
					attackFrame++;
					attackFrameTicks = 0;
				}
				if (attackFrame == 3 && currentAction != 11) {
					performAction(0x6a);
				}
				if (attackFrame > 5) {
					this.setEntityAction(i, 3);
					attackFrame = 0;
					attackFrameTicks = 0;
				}
				attackFrameTicks++;
				if (this.canAct()) {
					this.triggerHit(-99);
				}
				break;
			case 25:
				// turn to face the player before drawing when the player has passed the sprite
				if (getPlayerX() < this.entities[i][1] - 20 && this.entities[i][9] == 0) {
					this.entities[i][9] = 4;
					// dir was taken before [9] was flipped, so -dir is the sign of the new facing.
					this.renderer.addSprite(this.entities[i][1] - dir
							* getRegionOffset(this.entities[i][5], actionFrame, 5),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									deathFrame, 5), 5, this.entities[i][9]);
				} else if (getPlayerX() > this.entities[i][1] + 20 && this.entities[i][9] == 4) {
					this.entities[i][9] = 0;
					this.renderer.addSprite(this.entities[i][1] - dir
							* getRegionOffset(this.entities[i][5], actionFrame, 5),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									deathFrame, 5), 5, this.entities[i][9]);
				} else {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5], actionFrame, 5),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									deathFrame, 5), 5, this.entities[i][9]);
				}
				// Frames 0..9 play at one step per two ticks, then [5] is set to 31 directly, not
				// through setEntityAction.
				if (deathTicks > 1) {
					deathFrame++;
					deathTicks = 0;
				}
				if (deathFrame > 9) {
					this.entities[i][5] = 31;
					deathFrame = 0;
					deathTicks = 0;
				}
				deathTicks++;
				break;
			default:
				break;
			}

		} else {
			if (alerted == true) {
				alertedThisPass = true;
			}

			// A player inside a 50 x 50 px box centred on the sprite sets alerted.
			if (getPlayerX() > this.entities[i][1] - 25
					&& getPlayerX() < this.entities[i][1] + 25
					&& getPlayerY() > this.entities[i][2] - 25
					&& getPlayerY() < this.entities[i][2] + 25) {
				alerted = true;

				// On level 2, the same contact inside x 145..407 and y below 160 also sets
				// isMeterShown.
				if (levelIndex2 == 2)
					if (getPlayerX() < 408 && getPlayerX() > 144
							&& getPlayerY() < 160) {
						isMeterShown = true;
					}
			}

			// The pre-increment means index 0 is never written here; entries land in 1..5, so
			// activeIndexes needs at least 6 slots.
			if (canReach == true && movable
					&& (facing == 0 && xDiff > 0 || facing == 4 && xDiff < 0)
					&& lastCandidateSlot < 5
					&& this.entities[i][4] == 1) {
				activeIndexes[++lastCandidateSlot] = i;
			}
			// Same layout as activeIndexes: at most five entries, stored at indices 1..5.
			if (canMove == true && spotterCount < 5) {
				spotterIndexes[++spotterCount] = i;
			}

			// An exception in this propagation is logged, and the rest of this sprite's update
			// still runs.
			try {
				if (canMove == true) {
					int sourceCount = 0;
					// Level 3 walks only entries 0..spotterCount; other levels walk the whole
					// array, including slots not filled this pass.
					if (levelIndex2 == 3) {
						sourceCount = spotterCount + 1;
					} else {
						sourceCount = spotterIndexes.length;
					}

					for (int e = 0; e < sourceCount; e++) {
						int source = spotterIndexes[e];
						// The spread runs only from a source in action 8..13, 17..20 or 22..24, or
						// from any source while beamState is 2.
						if (this.entities[source][5] == 8
								|| this.entities[source][5] == 9
								|| this.entities[source][5] == 10
								|| this.entities[source][5] == 11
								|| this.entities[source][5] == 12
								|| this.entities[source][5] == 13
								|| beamState == 2
								|| this.entities[source][5] == 23
								|| this.entities[source][5] == 22
								|| this.entities[source][5] == 19
								|| this.entities[source][5] == 20
								|| this.entities[source][5] == 24
								|| this.entities[source][5] == 17
								|| this.entities[source][5] == 18) {
							for (int d = 0; d < spotterIndexes.length; d++) {
								if (d == e) {
									continue;
								}
								// diff always ends as 8, so actionGap is 8 minus the target's action.
								// The test passes for target actions below 8 or above 13: action 3
								// gives 5 and passes, action 10 gives -2 and is skipped.
								int diff = 8 - this.entities[source][5];
								diff = diff + this.entities[source][5];
								int actionGap = diff - this.entities[spotterIndexes[d]][5];

								if ((actionGap < -5 || actionGap > 0)
										&& isActiveNonZeroAt(spotterIndexes[d])
										&& i != spotterIndexes[d]) {
									boolean targetInRange = this.hasLineOfSight(
											spotterIndexes[d], frameSet, 0, 0);

									if (isEnemyAttackingAt(spotterIndexes[d])
											&& targetInRange
											&& this.canAct() == true
											&& alerted == true) {
										triggerHit(spotterIndexes[d]);
									}

									if (targetInRange) {
										int targetXDiff = this.entities[spotterIndexes[d]][1]
												- getPlayerX();
										int targetYDiff = this.entities[spotterIndexes[d]][2]
												- getPlayerX();
										if (targetXDiff == 0) {
											targetXDiff = 1;
										}
										int targetSlope = targetYDiff << 8 / targetXDiff;

										// Turns the target toward the player before its new action
										// is picked.
										if (getPlayerX() < this.entities[spotterIndexes[d]][1]) {
											this.entities[spotterIndexes[d]][9] = 4;
										} else {
											this.entities[spotterIndexes[d]][9] = 0;
										}

										this.setEntityAction(spotterIndexes[d], pickEnemyAttack(targetSlope));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				log("Exceptin in fhdjifhsjkf " + e);
			}

			// [4] is the draw gate; once set here it stays 1, since nothing in this method clears
			// it.
			if (isTriggerNear(i)) {
				this.entities[i][4] = 1;
			}

			if (hostile && canMove == true
					&& this.canAct() == true && alerted == true) {
				this.triggerHit(i);
			}
			if (shotSlot > -1) {
				// eventSlots positions are 8.8 fixed point: 0x1400 >> 8 is 20 px.
				int displayX = this.eventSlots[shotSlot][2] >> 8;
				int displayY = this.eventSlots[shotSlot][3] >> 8;
				// The sprite must lie below the player's shot, less than 66 px down and within 24 px
				// sideways.
				if (this.entities[i][2] > displayY
						&& abs(displayY - this.entities[i][2]) < 66
						&& abs(displayX - this.entities[i][1]) < 24
						&& !this.isSpecialType(i) && this.entities[i][4] == 1) {
					shotTargetIdx = i;
				}
			}

			// A sprite with [8] at 10 that cannot move returns before any drawing, so it is
			// invisible for that tick.
			if (this.entities[i][8] == 10) {
				if (canMove == false) {
					return;
				}
				this.setEntityAction(i, 3);
				this.entities[i][8] = 1;
				if (inLampLight == false && onAlarmTile == false) {
					alerted = false;
				}
			}

			if (abs(yDiff) < 32
					&& enemyAttacking
					&& (facing == 0 && xDiff < attackRange && xDiff > 0 || facing == 4
							&& xDiff > -attackRange && xDiff < 0)
					&& !this.isSpecialType(i)) {
				attackTargetIdx = i;
			}
			if (playerAttacking && enemyAttacking
					&& yDiff < 2
					&& (facing == 0 && xDiff < attackRange && xDiff > 0 || facing == 4
							&& xDiff > -attackRange && xDiff < 0)
					&& attackTargetIdx != -1
					&& (currentAction != 23 || actionFrame == 0x15 && playerMode == 0
							|| actionFrame == 0x9 && playerMode == 1)) {
				this.setEntityAction(i, 25);
				levelStats[levelIndex2][2] += 50;
				sound.playSound(10);
			}
			if ((getPlayerY() >= this.entities[i][2] - 64 && playerMode == 0 || getPlayerY() >= this.entities[i][2] - 54
					&& playerMode == 1)
					&& getPlayerY() <= this.entities[i][2] - 25
					&& getPlayerX() >= this.entities[i][1] - 30
					&& getPlayerX() <= this.entities[i][1] + 30
					&& (currentAction == 13 || currentAction == 14 || currentAction == 83) && !this.isSpecialType(i)) {
				this.setEntityAction(i, 0x11);
				sound.playSound(10);
			}

			// On level 0, sprites 21 and 26 take action 20 when hit from their left within 18 px.
			if (levelIndex2 == 0
					&& (i == 21 || i == 26)
					&& playerAttacking
					&& enemyAttacking
					&& facing == 0
					&& getPlayerX() >= this.entities[i][1] - 18
					&& getPlayerX() <= this.entities[i][1] + 18) {
				this.setEntityAction(i, 20);
			}
			// These run for every sprite. A flag raised while sprite 21 or 26 is in action 20 is
			// cleared by a later call for a sprite above 26 on level 0, or by any call while
			// alternate is 0.
			if (alternate == 0) {
				tipDismissed = false;
				level0TargetHit = false;
			}

			if (i > 26 && levelIndex2 == 0) {
				tipDismissed = false;
				level0TargetHit = false;
			}

			// Attack actions 8..11 fall back to idle walk (1) once no enemy is found.
			if (alerted == false) {
				if (this.entities[i][5] == 8 || this.entities[i][5] == 9
						|| this.entities[i][5] == 10 || this.entities[i][5] == 11) {
					this.entities[i][5] = 1;
				}
			}

			// Action -1 is treated as 1, so the switch never sees -1.
			if (this.entities[i][5] == -1) {
				this.entities[i][5] = 1;
			}
			// In most cases [3] counts ticks, [3] / N is the frame shown, and the action ends once
			// the counter passes N * getMaxFrame. Each comparison uses the value before the
			// increment; with N = 30 and a max frame of 3, action 1 ends on the tick the counter
			// goes from 91 to 92.
			switch (this.entities[i][5]) {
			case 0:
				// Kind 6 on level 2 starts the fall (36) once canAdvance() and the fall has not
				// played yet; otherwise kind 6 stays in action 0 without drawing.
				if (this.entities[i][12] == 6 && canAdvance()
						&& !fallFinished && levelIndex2 == 2) {
					this.setEntityAction(i, 36);
				} else if (this.entities[i][12] != 6) {
					// Drawn only while bit 1 of the counter is clear (counts 0,1 shown, 2,3
					// hidden, 4,5 shown), which gives a blink.
					if ((this.entities[i][3] & 2) == 0
							&& this.entities[i][4] == 1) {
						this.renderer.addSprite(this.entities[i][1] + dir
								* getRegionOffset(this.entities[i][5],
										this.entities[i][3] / 3, frameSet),
								this.entities[i][2], getSpriteIndex(this.entities[i][5],
										this.entities[i][3] / 3, frameSet), frameSet,
								this.entities[i][9]);
					}
					if (this.entities[i][3]++ > 3 * getMaxFrame(this.entities[i][5], frameSet)
							&& this.entities[i][12] != 6) {
						this.setEntityAction(i, 3);
					}
				}
				break;
			case 1:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 30, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 30, frameSet), frameSet,
							this.entities[i][9]);
				}
				if (this.entities[i][3]++ > 30 * getMaxFrame(this.entities[i][5], frameSet)) {
					if (this.entities[i][12] == 2) {
						this.setEntityAction(i, pickRandomAction(type));
					} else if (this.entities[i][12] == 1 || this.entities[i][12] == 0) {
						// [11] of 1 sends the sprite walking; -1 flips its facing and restarts
						// idle, so it turns in place.
						if (this.entities[i][11] == 1) {
							this.setEntityAction(i, 6);
						} else if (this.entities[i][11] == -1) {
							this.entities[i][9] = this.entities[i][9] == 4 ? (short) 0
									: (short) 4;
							this.setEntityAction(i, 1);
						} else {
							this.setEntityAction(i, pickRandomAction(type));
						}
					}
				}
				// Chases the player only while the sprite faces toward them, no trace crossed a gap and
				// the game is not paused.
				if (canMove == true && this.isMovingToward(dir, xDiff)
						&& traceCrossedGap == false && paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				break;
			case 2:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 3, frameSet),
							this.entities[i][2],
							getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 3, frameSet), frameSet,
							this.entities[i][9]);
				}
				if (this.entities[i][3]++ > 3 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, pickRandomAction(type));
				}
				if (canMove == true && this.isMovingToward(dir, xDiff)
						&& traceCrossedGap == false && paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				break;
			case 3:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3], frameSet),
							this.entities[i][2],
							getSpriteIndex(this.entities[i][5], this.entities[i][3], frameSet),
							frameSet, this.entities[i][9]);
				}
				if (this.entities[i][3]++ > getMaxFrame(this.entities[i][5], frameSet)) {
					if (this.entities[i][12] == 1 || this.entities[i][12] == 0) {
						if (this.entities[i][11] == 1) {
							this.setEntityAction(i, 6);
						} else if (this.entities[i][11] == -1) {
							this.setEntityAction(i, 1);
						}
					} else if (this.entities[i][12] == 2) {
						this.setEntityAction(i, pickRandomAction(type));
					}
				}
				break;
			case 4:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 15, frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5], this.entities[i][3] / 15, frameSet), frameSet,
											this.entities[i][9]);
				}
				if (this.entities[i][3]++ > 15 * getMaxFrame(this.entities[i][5], frameSet)) {
					if (this.entities[i][12] == 1 || this.entities[i][12] == 0) {
						if (this.entities[i][11] == 1) {
							this.setEntityAction(i, 6);
						} else if (this.entities[i][11] == -1) {
							this.setEntityAction(i, 1);
						} else {
							this.setEntityAction(i, pickRandomAction(type));
						}
					} else if (this.entities[i][12] == 2) {
						this.setEntityAction(i, pickRandomAction(type));
					}
				}
				break;
			case 5:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 15, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 15, frameSet), frameSet,
							this.entities[i][9]);
				}
				if (this.entities[i][3]++ > 15 * getMaxFrame(this.entities[i][5], frameSet)) {
					if (this.entities[i][12] == 1 || this.entities[i][12] == 0) {
						if (this.entities[i][11] == 1) {
							this.setEntityAction(i, 6);
						} else if (this.entities[i][11] == -1) {
							this.setEntityAction(i, 1);
						} else {
							this.setEntityAction(i, pickRandomAction(type));
						}
					} else if (this.entities[i][12] == 2) {
						this.setEntityAction(i, pickRandomAction(type));
					}
				}
				break;
			case 6:
				// Moves 4 px every fourth tick.
				if (this.entities[i][3] % 4 == 0) {
					this.entities[i][1] += (dir << 2);
				}

				this.renderer.addSprite(this.entities[i][1] + dir
						* getRegionOffset(this.entities[i][5],
								this.entities[i][3] / 15, frameSet),
						this.entities[i][2], getSpriteIndex(this.entities[i][5],
								this.entities[i][3] / 4, frameSet), frameSet,
						this.entities[i][9]);

				if (canMove == true && paused == false
						&& (this.entities[i][9] == 4 && facing == 0 && this.entities[i][1] - getPlayerX() > 0 || this.entities[i][9] == 0 && facing == 4 && this.entities[i][1] - getPlayerX() < 0)
						&& alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}

				if (this.entities[i][1] >= this.entities[i][7]
						&& this.entities[i][9] == 0) {
					this.entities[i][9] = 4;
					this.setEntityAction(i, 6);
					this.entities[i][3] = 0;
				} else if (this.entities[i][1] <= this.entities[i][6]
						&& this.entities[i][9] == 4) {
					this.entities[i][9] = 0;
					this.setEntityAction(i, 6);
					this.entities[i][3] = 0;
				}

				if (this.entities[i][3]++ > 4 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 6);
					this.entities[i][3] = 0;

					// Type 0 gets a further 4 px step each time the walk cycle restarts.
					if (type == 0) {
						this.entities[i][1] += (dir << 2);
					}
				}
				break;
			case 7:
				break;
			case 8:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 8, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 8, frameSet), frameSet,
							this.entities[i][9]);
				}

				// face the player while the attack runs
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}

				if (this.entities[i][3]++ > 8 * getMaxFrame(this.entities[i][5], frameSet)
						&& canMove == true && paused == false) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				if (paused == true) {
					this.setEntityAction(i, 1);
				}

				if (canMove == false) {
					this.setEntityAction(i, 1);
				}
				if (canMove == true && paused == false
						&& this.entities[i][3] == 0) {
					// Spawns event 19 in 8.8 fixed point (x 100 becomes 25600), offset forward by
					// the shot X offset and up by the shot Y offset. It fires only on the tick the
					// counter is 0.
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 9:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 8, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 8, frameSet), frameSet,
							this.entities[i][9]);
				}
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}

				if (this.entities[i][3]++ > 8 * getMaxFrame(this.entities[i][5], frameSet)
						&& canMove == true && paused == false) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				if (paused == true) {
					this.setEntityAction(i, 4);
				}

				if (canMove == false && (this.entities[i][12] == 1 || this.entities[i][12] == 0)) {
					this.setEntityAction(i, 4);
				} else if (canMove == false && this.entities[i][12] == 2) {
					this.setEntityAction(i, 4);
				}
				if (canMove == true && paused == false
						&& this.entities[i][3] == 0) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 10:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 8, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 8, frameSet), frameSet,
							this.entities[i][9]);
				}
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}

				if (this.entities[i][3]++ > 8 * getMaxFrame(this.entities[i][5], frameSet)
						&& canMove == true && paused == false) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				if (paused == true) {
					this.setEntityAction(i, 5);
				}
				if (canMove == false && (this.entities[i][12] == 1 || this.entities[i][12] == 0)) {
					this.setEntityAction(i, 5);
				} else if (canMove == false && this.entities[i][12] == 2) {
					this.setEntityAction(i, 5);
				}
				if (canMove == true && paused == false
						&& this.entities[i][3] == 0) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 11:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 6, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 6, frameSet), frameSet,
							this.entities[i][9]);
				}
				// Counters 0, 12 and 24 each fire a shot, so one cycle can produce up to three.
				if (canMove == true
						&& paused == false
						&& (this.entities[i][3] == 0 || this.entities[i][3] == 12 || this.entities[i][3] == 24)) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}
				if (this.entities[i][3]++ > 6 * getMaxFrame(this.entities[i][5], frameSet)) {
					// Actions 11, 12 and 13 hand over to 14, 15 and 16 respectively.
					this.setEntityAction(i, 14);
				}
				break;
			case 12:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 6, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 6, frameSet), frameSet,
							this.entities[i][9]);
				}
				if ((this.entities[i][3] == 0 || this.entities[i][3] == 12
						|| this.entities[i][3] == 24) && canMove) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}

				if (this.entities[i][3]++ > 6 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 15);
				}
				break;
			case 13:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 6, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 6, frameSet), frameSet,
							this.entities[i][9]);
				}
				if ((this.entities[i][3] == 0 || this.entities[i][3] == 12
						|| this.entities[i][3] == 24) && canMove) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.entities[i][1] + (dir * enemyShotOffsetX(
									this.entities[i][5], type))) << 8,
							(this.entities[i][2] - enemyShotOffsetY(
									this.entities[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.entities[i][1]) {
					this.entities[i][9] = 4;
				} else {
					this.entities[i][9] = 0;
				}

				if (this.entities[i][3]++ > 6 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 16);
				}
				break;
			case 14:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 5, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 5, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 5 * getMaxFrame(this.entities[i][5], frameSet)
						&& paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				break;
			case 15:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 5, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 5, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 5 * getMaxFrame(this.entities[i][5], frameSet)
						&& paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				break;
			case 16:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 5, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 5, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 5 * getMaxFrame(this.entities[i][5], frameSet)
						&& paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				break;

			case 17:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}
				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {

					// On finishing, types 1 and 16 are pushed back 10 px against their facing;
					// 0x1b is action 27.
					if (type == 1 || type == 16)
						this.entities[i][1] -= dir * 10;

					this.setEntityAction(i, 0x1b);
				}
				break;
			case 18:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 4, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 4, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 4 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, pickRandomAction(frameSet));
				}

				if (canMove == true && isMovingToward(dir, xDiff) && !traceCrossedGap
						&& paused == false && alerted == true) {
					this.setEntityAction(i, pickEnemyAttack(slope));
				}
				// Event 20 leaves 5 px forward and 34 px up at counters 12 and 24.
				if (this.entities[i][3] == 12 || this.entities[i][3] == 24) {
					this.enqueueShortEvent(
							20,
							dir,
							(this.entities[i][1] + (dir * 5)) << 8,
							(this.entities[i][2] - 34) << 8, 0, 0, 0);
				}
				break;
			case 19:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}
				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					if (type == 0) {
						this.entities[i][1] += (dir * 6);
					} else {
						this.entities[i][1] -= (dir << 3);
					}
					this.setEntityAction(i, 0x1b);
				}

				if (type == 1 && type == 16) {
					if (this.entities[i][5] == 0x13
							&& this.entities[i][3] == getFrameStep(this.entities[i][5]) << 1
							&& this.entities[i][3] % getFrameStep(this.entities[i][5]) == 0) {
						this.entities[i][9] = this.entities[i][9] == 4 ? (short) 0
								: (short) 4;
					}
				}
				break;

			case 20:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}

				// level0TargetHit stays raised only while sprite 21 or 26 on level 0 runs action 20 in
				// boss phase 1; it is lowered when the action ends.
				if ((i == 21 || i == 26) && alternate == 1 && levelIndex2 == 0) {
					level0TargetHit = true;
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					this.entities[i][1] -= (dir * 12);
					this.setEntityAction(i, 0x1b);
					level0TargetHit = false;
					tipDismissed = false;
				}
				break;
			case 21:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					if (type == 1 || type == 16) {
						this.entities[i][1] -= (dir * 5);
					}
					this.setEntityAction(i, 0x1b);
				}
				break;
			case 22:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 0x1b);
				}
				break;
			case 23:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 0x19);
				}
				break;

			case 24:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet),
							this.entities[i][2], getSpriteIndex(
									this.entities[i][5], this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
							this.entities[i][9]);
				}
				// Fires once, on the first tick of frame 5.
				if (this.entities[i][3] == 5 * getFrameStep(this.entities[i][5])) {
					this.enqueueShortEvent(
							22,
							dir,
							(this.entities[i][1]) << 8,
							(this.entities[i][2] - 33) << 8, 0, 0, 0);
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5]) * getMaxFrame(
						this.entities[i][5], frameSet)) {
					if (type == 0) {
						this.entities[i][1] -= (dir * 3);
					} else {
						this.entities[i][1] -= (dir * 24);
					}

					this.setEntityAction(i, 0x1b);
				}
				break;

			case 25:
				// Holds a probe distance in pixels.
				int probeDistance = 0;

				if (this.entities[i][4] == 1) {
					this.renderer
							.addSprite(
									this.entities[i][1] + dir
											* getRegionOffset(
													this.entities[i][5],
													this.entities[i][3]
															/ getFrameStep(this.entities[i][5]), frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5],
											this.entities[i][3] / getFrameStep(this.entities[i][5]), frameSet), frameSet,
									this.entities[i][9]);
				}

				if (this.entities[i][3]++ > getFrameStep(this.entities[i][5])
						* getMaxFrame(this.entities[i][5], frameSet)) {

					// search up to 60 pixels behind the sprite for a blocked tile
					while (this.isBlocked(this.entities[i][1] - (probeDistance * dir),
							this.entities[i][2] - 1) == false) {
						probeDistance++;
						if (probeDistance > 60) {
							break;
						}
					}
					// With no blocked tile within 61 probes the sprite goes to 0x1c (28), the
					// blink-and-remove action; any blocked tile sends it to 0x1b (27).
					if (probeDistance > 60) {
						this.setEntityAction(i, 0x1c);
						break;
					}
					this.setEntityAction(i, 0x1b);
				}
				break;

			case 26:
				break;
			case 27:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 10, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 10, frameSet), frameSet,
							this.entities[i][9]);
				}

				// Level 0 boss setup: the player is forced to face 0, and dialog 58 is shown
				// for sprite 21 or 60 otherwise.
				if (levelIndex2 == 0 && (i == 21 || i == 26) && !tipDismissed && alternate == 1) {
					facing = 0;
					if (i == 21) {
						dialogId = 58;
					} else {
						dialogId = 60;
					}
					state = 24;
				}

				// Marks the sprite as the close target when level with the player and inside a 20
				// px window in front of them; the window depends on both facings.
				if (abs(yDiff) < 2
						&& (facing == 0 && dir == -1 && xDiff <= 30 && xDiff >= 10
								|| facing == 4 && dir == -1 && xDiff >= -10 && xDiff <= 10
								|| facing == 0 && dir == 1 && xDiff <= 10 && xDiff >= -10
								|| facing == 4 && dir == 1 && xDiff >= -30 && xDiff <= -10)) {
					closeTargetIdx = i;
				}
				// playerMode 0 spends 10 ticks per frame and playerMode 1 only 1.
				if (this.entities[i][3]++ > (playerMode == 0 ? 10 : 1)
						* getMaxFrame(this.entities[i][5], frameSet)) {
					// While the boss setup condition holds, the sprite stays in 27 and its counter
					// keeps rising.
					if (levelIndex2 == 0 && (i == 21 || i == 26) && !tipDismissed && alternate == 1) {
						break;
					} else {
						this.setEntityAction(i, 0x1c);
					}
				}
				break;
			case 28:
				// The counter advances before drawing. Every eighth tick is skipped for a blink,
				// and nothing is drawn past 48.
				this.entities[i][3]++;
				if (this.entities[i][3] % 8 != 0 && this.entities[i][3] <= 48
						&& this.entities[i][4] == 1) {
					this.renderer
							.addSprite(
									this.entities[i][1] + dir
											* getRegionOffset(
													this.entities[i][5],
													this.entities[i][3] / 8, frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5],
											this.entities[i][3] / 8, frameSet), frameSet,
									this.entities[i][9]);
				}
				// After 48 ticks the sprite is marked removed and both target indices are reset to
				// -1, even if they pointed at another sprite.
				if (this.entities[i][3] >= 48) {
					this.entities[i][12] = -1;
					closeTargetIdx = -1;
					attackTargetIdx = -1;
				}

				if (abs(yDiff) < 2 && this.entities[i][3] < 48
						&& (facing == 0 && dir == -1 && xDiff <= 30 && xDiff >= 10
								|| facing == 4 && dir == -1 && xDiff >= -10 && xDiff <= 10
								|| facing == 0 && dir == 1 && xDiff <= 10 && xDiff >= -10
								|| facing == 4 && dir == 1 && xDiff >= -30 && xDiff <= -10)) {
					closeTargetIdx = i;
				}
				break;
			case 29:
				// The step is 3 px in the facing direction.
				int stepX = 0;
				if (this.entities[i][9] == 4) {
					stepX -= 3;
				} else {
					stepX += 3;
				}

				// Keeps walking only while the probe 9 px ahead at foot level reports blocked;
				// otherwise it switches to 27.
				if (isBlocked((this.entities[i][1] + stepX) + (dir * 9),
						this.entities[i][2]) == true) {
					if (this.entities[i][3] % 3 == 0) {
						// only move while staying on the screen the sprite was placed on
						if (this.entities[i][1] >= ((this.loadedEntities[i][1] / this.screenWidth) * this.screenWidth)
								&& this.entities[i][1] <= ((this.loadedEntities[i][1] / this.screenWidth)
										* this.screenWidth + this.screenWidth)
										- (dir * 30)) {
							this.entities[i][1] += stepX;
						} else {
							this.setEntityAction(i, 0x1b);
						}
					}
				} else {
					this.setEntityAction(i, 0x1b);
				}
				// A blocked probe 16 px up stops the walk with 0x1e (30); types 1 and 16 also turn
				// round.
				if (isBlocked((this.entities[i][1] + stepX) + (dir * 9),
						(this.entities[i][2]) - 16) == true) {
					this.setEntityAction(i, 0x1e);
					if (type == 1 || type == 16) {
						this.entities[i][9] = (this.entities[i][9] == 4 ? (short) 0
								: (short) 4);
					}
				}

				if (this.entities[i][4] == 1) {
					this.renderer
							.addSprite(
									this.entities[i][1] + dir
											* getRegionOffset(
													this.entities[i][5],
													this.entities[i][3] / 7, frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5],
											this.entities[i][3] / 7, frameSet), frameSet,
									this.entities[i][9]);
				}

				// Loops the walk animation rather than ending the action.
				if (this.entities[i][3]++ > 7 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.entities[i][3] = 0;
				}
				break;
			case 30:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 8, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 8, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 8 * getMaxFrame(this.entities[i][5], frameSet)) {
					// 0x20 is 32, the next action after 30.
					this.setEntityAction(i, 0x20);
				}
				break;
			case 31:
				// Drawn only on odd counts up to 10, so it blinks for 10 ticks and is then
				// removed.
				this.entities[i][3]++;
				if (this.entities[i][3] % 2 != 0 && this.entities[i][3] <= 10
						&& this.entities[i][4] == 1) {
					this.renderer
							.addSprite(
									this.entities[i][1] + dir
											* getRegionOffset(
													this.entities[i][5],
													this.entities[i][3] / 2, frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5],
											this.entities[i][3] / 2, frameSet), frameSet,
									this.entities[i][9]);
				}
				if (this.entities[i][3] >= 10) {
					this.entities[i][12] = -1;
					closeTargetIdx = -1;
					attackTargetIdx = -1;
				}
				break;

			case 32:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3], frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3], frameSet), frameSet,
							this.entities[i][9]);
				}
				// 0x20 is this action itself, so action 32 restarts every time it finishes.
				if (this.entities[i][3]++ > getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 0x20);
					return;
				}
				break;

			case 33:
				if (this.entities[i][4] == 1) {
					this.renderer
							.addSprite(
									this.entities[i][1] + dir
											* getRegionOffset(
													this.entities[i][5],
													this.entities[i][3] / 5, frameSet),
									this.entities[i][2], getSpriteIndex(
											this.entities[i][5],
											this.entities[i][3] / 5, frameSet), frameSet,
									this.entities[i][9]);
				}
				if (this.entities[i][3]++ > 5 * getMaxFrame(this.entities[i][5], frameSet)) {
					// 0x1f is 31, the short blink-and-remove action.
					this.setEntityAction(i, 0x1f);
					return;
				}
				break;
			case 34:
				break;
			case 35:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5], 0, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									0, frameSet), frameSet, this.entities[i][9]);
				}
				// Holds frame 0 for 41 ticks, then goes idle (3).
				if (this.entities[i][3]++ > 40) {
					this.setEntityAction(i, 0x3);
					return;
				}
				break;
			case 36:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1],
							this.entities[i][2],
							getSpriteIndex(this.entities[i][5], this.entities[i][3], frameSet),
							frameSet, this.entities[i][9]);
				}
				this.entities[i][3]++;
				// fall until the sprite lands at y = 384
				if (this.entities[i][2] < 384) {
					// Falls 12 px per tick and is clamped at 384. The switch to 0x25 (37) and kind
					// 0 happens on the following tick.
					this.entities[i][2] += 0xc;
					if (this.entities[i][2] > 384) {
						this.entities[i][2] = 384;
						break;
					}
				} else {
					this.setEntityAction(i, 0x25);
					this.entities[i][12] = 0;
					break;
				}
				break;
			case 37:
				if (this.entities[i][4] == 1) {
					this.renderer
							.addSprite(this.entities[i][1], this.entities[i][2],
									getSpriteIndex(this.entities[i][5],
											this.entities[i][3] / 3, frameSet), frameSet,
											this.entities[i][9]);
				}
				this.entities[i][3]++;
				if (this.entities[i][3]++ > 3 * getMaxFrame(this.entities[i][5], frameSet)) {
					this.setEntityAction(i, 0x8);
					// Reaching the end of this action marks the level-2 fall as played and restarts the
					// level-end countdown from 0.
					fallFinished = true;
					action85Frame = 0;
					return;
				}
				break;
			case 38:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1],
							this.entities[i][2],
							getSpriteIndex(this.entities[i][5], this.entities[i][3], frameSet),
							frameSet, this.entities[i][9]);
					break;
				}
				break;
			case 39:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1],
							this.entities[i][2],
							getSpriteIndex(this.entities[i][5], this.entities[i][3], frameSet),
							frameSet, this.entities[i][9]);
				}
				// After 36 ticks the score is updated and the game state changes; the return skips
				// the rest of the update.
				if (this.entities[i][3]++ > 35) {
					updateScore();
					setState(0x1b);
					return;
				}
				break;
			case 40:
				if (this.entities[i][4] == 1) {
					this.renderer.addSprite(this.entities[i][1] + dir
							* getRegionOffset(this.entities[i][5],
									this.entities[i][3] / 3, frameSet),
							this.entities[i][2], getSpriteIndex(this.entities[i][5],
									this.entities[i][3] / 3, frameSet), frameSet,
							this.entities[i][9]);
				}

				if (this.entities[i][3]++ > 3 * getMaxFrame(this.entities[i][5], frameSet)) {
					// Ends in 0x1f (31), the short blink-and-remove action.
					this.setEntityAction(i, 0x1f);
				}
				break;
			default:
				break;
			}
		}

	}


    // random value in [min, max]
    private int randomBetween(int min, int max) {
        // The range counts both ends, so min 3 and max 5 give a range of 3 and results 3, 4 or 5.
        // When max is min - 1 the range is 0, and the result is min without touching the
        // generator.
        int range = 1 + (max - min);
        // The remainder is taken before Math.abs, so it lies within (-range, range) and its
        // absolute value stays below range.
        return (range == 0 ? 0 : Math.abs(random2.nextInt() % range)) + min;
    }

    // mode 0 loads, mode 1 saves the level progress
    private void persistLevel(int mode) {
        RecordStore levelStore = null;
        try {
            levelStore = RecordStore.openRecordStore("level", true);
            byte[] bytes;
            switch (mode) {
                case 0:
                    if (levelStore.getNumRecords() > 0) {
                        // The read order must match the write order below: an int level, a byte
                        // progress, then five int records.
                        if ((bytes = levelStore.getRecord(1)) != null) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                            DataInputStream dataInput = new DataInputStream(bais);
                            levelIndex2 = dataInput.readInt();
                            currentStage = dataInput.readByte();
                            for (int j = 0; j <= 4; j++) {
                                bestScores[j] = dataInput.readInt();
                            }
                            dataInput.close();
                            bais.close();
                        }
                    } else {
                        // An empty store marks that no progress exists; the other fields keep
                        // their current values.
                        levelIndex2 = -1;
                    }
                    break;
                case 1:
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(bytesOut);
                    dataOutput.writeInt(levelIndex2);
                    dataOutput.writeByte(currentStage);
                    for (int j = 0; j <= 4; j++) {
                        dataOutput.writeInt(bestScores[j]);
                    }
                    byte[] levelRecord = bytesOut.toByteArray();
                    dataOutput.close();
                    bytesOut.close();
                    // A new store's first added record gets ID 1, so later saves overwrite that
                    // same record.
                    if (levelStore.getNumRecords() == 0) {
                        levelStore.addRecord(levelRecord, 0, levelRecord.length);
                    } else {
                        levelStore.setRecord(1, levelRecord, 0, levelRecord.length);
                    }
                    break;
            }
            levelStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    // t 0 loads the chapter state, t 1 saves it; t1 is the checkpoint entity or -1
    private void persistGame(int gameMode, int checkpointIndex) {
        RecordStore gameStore = null;
        ByteArrayOutputStream gameBytes = null;
        DataOutputStream gameOutput = null;
        try {
            gameStore = RecordStore.openRecordStore("data", true);
            byte[] bytes;
            switch (gameMode) {
                case 0:
                    if (gameStore.getNumRecords() > 0 && (bytes = gameStore.getRecord(1)) != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        DataInputStream dataInput = new DataInputStream(bais);
                        // The saved chapter belongs to a different level, so that level is loaded
                        // fresh instead. This returns before the boss and HP defaults below are
                        // applied.
                        if (dataInput.readInt() != levelIndex2) {
                            startLevel(levelIndex2);
                            return;
                        }
                        // The field order must mirror the save branch. Flag and entity counts come
                        // from the current arrays, so their sizes must equal those at save time.
                        duelMode = dataInput.readInt();
                        energy2 = dataInput.readInt();
                        for (int ammoSlot = 0; ammoSlot < ammoCounts.length; ammoSlot++) {
                            ammoCounts[ammoSlot] = dataInput.readInt();
                        }
                        // Positions are stored unshifted, as the save branch writes them with >>
                        // 8.
                        setPlayerX(dataInput.readInt());
                        setPlayerY(dataInput.readInt());
                        playerMode = dataInput.readInt();
                        facing = dataInput.readInt();
                        trophyCount = dataInput.readInt();
                        energy = dataInput.readInt();
                        weapon = dataInput.readInt();
                        for (int j = 0; j < eventSlotCount; j++) {
                            eventFlags[levelIndex2][j] = dataInput.readByte();
                        }

                        for (int j = 0; j < entities.length; j++) {
                            for (int k = 0; k < entities[j].length; k++) {
                                entities[j][k] = dataInput.readShort();
                            }
                            if (levelIndex2 == 4 && duelMode == 0 && entities[j][0] == 23) {
                                for (int l = 0; l <= 1; l++) {
                                    // Snaps the entity position to an 8-pixel grid and fills two
                                    // rows. For example, x 37 and y 50 give x 16 with rows at y 40
                                    // and 48.
                                    fillTiles(4, (entities[j][1] / 8 << 3) - 16, (entities[j][2] / 8 << 3) + (l << 3) - 8, (short) 24, -1);
                                }
                            }
                        }
                        for (int j = 0; j < type2Triggered.length; j++) {
                            type2Triggered[j] = dataInput.readInt();
                        }

                        for (int j = 0; j < laserDestroyed.length; j++) {
                            laserDestroyed[j] = dataInput.readInt();
                        }

                        for (int bulletSlot = 0; bulletSlot < detectorDestroyed.length; bulletSlot++) {
                            detectorDestroyed[bulletSlot] = dataInput.readInt();
                        }
                        for (int k = 0; k < armTriggered.length; k++) {
                            armTriggered[k] = dataInput.readInt();
                        }
                        dataInput.close();
                        bais.close();
                        updateView(true);
                        closeTargetIdx = -1;
                        attackTargetIdx = -1;
                        setAction(0, 0);
                    }
                    // Runs whether or not a record was read. A restored chapter therefore always
                    // starts at full health and the boss at its initial state, overriding the
                    // loaded HP.
                    energy = 100;
                    bossHealth = 100;
                    bossState = 0;
                    bossFrame = 0;
                    bossFrameTick = 0;
                    bossDir = 4;
                    bossFrameDelay = 5;
                    attackTimer = 0;
                    attackInterval = 30;
                    behindBossTicks = 30;
                    playerBehindBoss = false;
                    bossInReach = false;
                    behindTooLong = false;
                    bossAlive = true;
                    bossEnabled = true;
                    bossHealth = 100;
                    bossX = 720;
                    bossY = 760;
                    bossLeapY = 0;
                    behindBossLimit = 1500;
                    break;
                case 1:
                    gameBytes = new ByteArrayOutputStream();
                    gameOutput = new DataOutputStream(gameBytes);
                    gameOutput.writeInt(levelIndex2);
                    gameOutput.writeInt(duelMode);
                    gameOutput.writeInt(energy2);
                    for (int j = 0; j < ammoCounts.length; j++) {
                        gameOutput.writeInt(ammoCounts[j]);
                    }
                    // In playerMode 2, or with no checkpoint entity, the player's own position is
                    // stored. Otherwise the checkpoint entity's fields 1 and 2 are stored as the
                    // respawn point.
                    if (checkpointIndex != -1 && playerMode != 2) {
                        gameOutput.writeInt(entities[checkpointIndex][1]);
                        gameOutput.writeInt(entities[checkpointIndex][2]);
                    } else {
                        gameOutput.writeInt(playerX >> 8);
                        gameOutput.writeInt(playerY >> 8);
                    }
                    gameOutput.writeInt(playerMode);
                    gameOutput.writeInt(facing);
                    gameOutput.writeInt(trophyCount);
                    gameOutput.writeInt(energy);
                    gameOutput.writeInt(weapon);
                    for (int j = 0; j < eventSlotCount; j++) {
                        gameOutput.writeByte(eventFlags[levelIndex2][j]);
                    }
                    for (int j = 0; j < entities.length; j++) {
                        for (int k = 0; k < entities[j].length; k++) {
                            gameOutput.writeShort(entities[j][k]);
                        }
                    }
                    for (int j = 0; j < type2Triggered.length; j++) {
                        gameOutput.writeInt(type2Triggered[j]);
                    }
                    for (int j = 0; j < laserDestroyed.length; j++) {
                        gameOutput.writeInt(laserDestroyed[j]);
                    }
                    for (int j = 0; j < detectorDestroyed.length; j++) {
                        gameOutput.writeInt(detectorDestroyed[j]);
                    }
                    for (int j = 0; j < armTriggered.length; j++) {
                        gameOutput.writeInt(armTriggered[j]);
                    }
                    bytes = gameBytes.toByteArray();
                    gameOutput.close();
                    gameBytes.close();
                    // A new store's first added record gets ID 1, so later saves overwrite that
                    // same record.
                    if (gameStore.getNumRecords() == 0) {
                        gameStore.addRecord(bytes, 0, bytes.length);
                        break;
                    } else {
                        gameStore.setRecord(1, bytes, 0, bytes.length);
                        break;
                    }
            }
            gameStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    private void persistScore(int scoreMode, int setDeaths, int deathCount) {

        RecordStore scoreStore = null;
        ByteArrayOutputStream scoreBytes = null;
        DataOutputStream scoreOutput = null;
        try {
            byte[] bytes;
            ByteArrayInputStream bais;
            DataInputStream dataInput;
            byte[] scoreRecord;
            scoreStore = RecordStore.openRecordStore("rmsScore", true);
            // A save with setDeaths 1 reads first, so score slots 0 to 4 keep their stored values
            // when the record is rewritten.
            if ((scoreMode == 0 || setDeaths == 1) && scoreStore.getNumRecords() > 0 && (bytes = scoreStore.getRecord(1)) != null) {
                bais = new ByteArrayInputStream(bytes);
                dataInput = new DataInputStream(bais);
                // Scores stored for another level are discarded. Only the current level's six
                // slots are cleared. The method returns here without writing, even when scoreMode is
                // 1.
                if (dataInput.readInt() != levelIndex2) {
                    playTimeFrames = 0;
                    playMinutes = 0;
                    for (int k = 0; k <= 5; k++) {
                        levelStats[levelIndex2][k] = 0;
                    }
                    return;
                }
                playTimeFrames = dataInput.readInt();
                playMinutes = dataInput.readInt();
                // The record holds a single level's scores, so saving one level replaces what was
                // kept for any other.
                for (int k = 0; k <= 5; k++) {
                    levelStats[levelIndex2][k] = dataInput.readInt();
                }
                dataInput.close();
                bais.close();
            }
            if (scoreMode == 1) {
                scoreBytes = new ByteArrayOutputStream();
                scoreOutput = new DataOutputStream(scoreBytes);
                scoreOutput.writeInt(levelIndex2);
                scoreOutput.writeInt(playTimeFrames);
                scoreOutput.writeInt(playMinutes);
                // Only slot 5 takes the passed value. The other slots are written as they are in
                // memory.
                if (setDeaths != 0) {
                    levelStats[levelIndex2][5] = deathCount;
                }
                for (int k = 0; k <= 5; k++) {
                    scoreOutput.writeInt(levelStats[levelIndex2][k]);
                }
                scoreRecord = scoreBytes.toByteArray();
                scoreOutput.close();
                scoreBytes.close();
                // A new store's first added record gets ID 1, so later saves overwrite that same
                // record.
                if (scoreStore.getNumRecords() == 0) {
                    scoreStore.addRecord(scoreRecord, 0, scoreRecord.length);
                } else {
                    scoreStore.setRecord(1, scoreRecord, 0, scoreRecord.length);
                }
            }
            scoreStore.closeRecordStore();
        } catch (Exception _e) {
        }
    }

    private void persistFlag(int mode) {
        RecordStore flagStore = null;
        try {
            flagStore = RecordStore.openRecordStore("rmsFlag", true);
            byte[] bytes;
            switch (mode) {
                case 0:
                    if (flagStore.getNumRecords() > 0) {
                        // If record 1 exists but reads as null, alternate keeps its current
                        // value.
                        if ((bytes = flagStore.getRecord(1)) != null) {
                            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                            DataInputStream dataInput = new DataInputStream(bais);
                            alternate = dataInput.readInt();
                            dataInput.close();
                            bais.close();
                        }
                        break;
                    } else {
                        // With no saved record, the setting defaults to 1.
                        alternate = 1;
                        break;
                    }
                case 1:
                    ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                    DataOutputStream dataOutput = new DataOutputStream(bytesOut);
                    dataOutput.writeInt(alternate);
                    byte[] flagRecord = bytesOut.toByteArray();
                    dataOutput.close();
                    bytesOut.close();
                    if (flagStore.getNumRecords() == 0) {
                        flagStore.addRecord(flagRecord, 0, flagRecord.length);
                    } else {
                        flagStore.setRecord(1, flagRecord, 0, flagRecord.length);
                    }
                    break;
            }
            flagStore.closeRecordStore();
        } catch (Exception _e) {
            // Any storage failure also falls back to 1, even during a save.
            alternate = 1;
        }
    }
}
