import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    private Random random;
    // Number of sprite frames in each sprite set
    private int[] cameraXTable = { 231, 1, 28, 227, 176, 154, 60};
    // Number of part records in each sprite set
    private int[] accelTable = {124, 2, 0, 54, 66, 43, 60};
    public static final short[] PANEL_BOUNDS = {101, 30, 0, 76, 94, 94, 0};
    public static final short[] DIALOG_BOUNDS = {185, 70, 0, 80, 80, 65, 0};
    private int[] scoreValues = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    private int tickCount = 0;
    private int frameCount = 0;
    private int stepCount = 0;
    private Renderer renderer;
    static boolean levelDone;
    private static boolean blocked;
    public boolean active = true;
    private boolean started;
    private int bonusCount = 0;
    private int hitCount = 0;
    private int killCount = 0;
    private byte mode = 0;
    private byte lives = 3;
    private boolean continuing = false;
    private int loadProgress;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int levelIndex = 0;
    private int savedCheckpoint = 0;
    private int health = 100;
    private int armor = 0;
    private int[] itemCounts = new int[12];
    private int levelMode = 0;
    private int facing = 0;
    private int actionState = 0;
    private int moveMode = 0;
    private int animPhase = 0;
    private int queueHead = 0;
    private int queueTail = 0;
    private int playerSlot = -1;
    private int viewX = 0;
    private int viewY = 0;
    private boolean keyLeft = false;
    private boolean keyRight = false;
    private boolean keyFire = false;
    private boolean keyUp = false;
    private boolean keyDown = false;
    private boolean softLeft = false;
    private boolean softRight = false;
    private boolean boundKey5 = false;
    private boolean boundKey6 = false;
    private boolean boundKey7 = false;
    private boolean boundKey8 = false;
    private Random levelRandom;
    private int gameState = 2;
    public short progress = 0;
    public int menuIndex;
    private int[][] levelStats = new int[5][6];
    private int bonusTimer;
    protected byte pendingCommand = -1;
    private byte[] freeSlots;
    private short[][] objects;
    private int markerX;
    private int markerY;
    private int[] keyBindings;
    private int bossCounter;
    private int bossStep;
    private int[][] effects;
    private int introStep;
    private int introTimer;
    private int drawCount;
    private int[] pathNodes;
    private boolean pathActive;
    private int pathDelay;
    private int eventX;
    private int eventY;
    private int eventStep;
    private int eventSpeed;
    private int eventMaxSpeed;
    private int eventFrame;
    private int eventDelay;
    private int eventDelayReset;
    private boolean eventStarted;
    private boolean eventTriggered;
    private boolean eventDone;
    private boolean eventVisible;
    private boolean eventEnabled;
    private int eventTop;
    private int eventLeft;
    private int eventRight;
    private int eventTime;
    private int eventDuration;
    private int[] hudRect;
    private int checkpointKey;
    private int tileHeight;
    private int checkpointX;
    private int checkpointY;
    private short[][] doorStates;
    private int spawnCount;
    private int paletteSet;
    private int tileSet;
    private int spriteSet;
    private int hitTimer;
    private long startTime;
    private boolean levelCleared;
    private boolean exitReached;
    private int bossTarget;
    private byte bossHits;
    private int bonusScore;
    private int arenaTop;
    private int arenaRounds;
    private int arenaRound;
    private int arenaPattern;
    private int arenaTimer;
    private int itemCount;
    private byte[][] itemsCollected;
    private short messageTimer;
    private boolean hasKey;
    private boolean probeBelow;
    private boolean probeEnabled;
    private boolean hurt;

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
                if(levelIndex == 4) {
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
        keyLeft = false;
        keyRight = false;
        keyFire = false;
        keyUp = false;
        keyDown = false;
        softLeft = false;
        softRight = false;
        boundKey5 = false;
        boundKey6 = false;
        boundKey7 = false;
        boundKey8 = false;
    }

    /**
     * Only the latest key is held, because every flag is cleared first. keyBindings needs at least
     * nine entries: 0 to 4 for up, down, left, right and fire, and 5 to 8 for the extra keys.
     */
    private void updateKeys(int keyCode) {
        clearKeys();
        // Soft keys are decoded before the filter below, so they still register when other keys
        // are blocked.
        softLeft = keyCode == -6;
        softRight = keyCode == -7;
        // In this mode only the four extra bound keys are accepted
        if (gameState == 16 && levelIndex == 4 && animPhase != 0 && keyCode != keyBindings[5] && keyCode != keyBindings[6]
                && keyCode != keyBindings[7] && keyCode != keyBindings[8]) {
            keyCode = 0;
        }
        keyLeft = keyCode == -3;
        keyRight = keyCode == -4;
        keyUp = keyCode == -1;
        keyDown = keyCode == -2;
        keyFire = keyCode == -5;
        // Bound movement keys count only in states 16, 28 and 24. The fixed codes and bindings 5
        // to 8 work in every state.
        if (gameState == 16 || gameState == 28 || gameState == 24) {
            keyLeft |= keyCode == keyBindings[2];
            keyRight |= keyCode == keyBindings[3];
            keyUp |= keyCode == keyBindings[0];
            keyDown |= keyCode == keyBindings[1];
            keyFire |= keyCode == keyBindings[4];
        }
        boundKey5 = keyCode == keyBindings[5];
        boundKey6 = keyCode == keyBindings[6];
        boundKey7 = keyCode == keyBindings[7];
        boundKey8 = keyCode == keyBindings[8];
    }

    private void releaseKeys() {
        // Code 0 matches none of the fixed key codes, so every flag clears unless a binding equals
        // 0.
        updateKeys(0);
    }

    private void initEffects() {
        // Rows start zeroed, and type 0 marks an empty slot, as removeEffect also sets.
        effects = new int[32][8];
        freeSlots = new byte[32];
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            freeSlots[i] = (byte) i;
        }
    }

    // Takes a slot from the ring of free slots and fills it; type 1 marks the player's slot
    private void addEffect(int type, int v1, int v2, int v3, int v4, int v5, int v6, int v7) {
        // queueHead counts slots taken and queueTail counts slots given back, so their difference
        // is the number in use. With 32 in use, the effect is dropped without notice. The & 0x1f
        // wraps both counters into the 32-entry ring.
        if (queueHead < queueTail + 32) {
            byte slot = freeSlots[queueHead++ & 0x1f];
            if (type == 1) {
                playerSlot = slot;
            }
            int[] effect = effects[slot];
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
        if (effects[slot][0] == 1) {
            playerSlot = -1;
        }
        effects[slot][0] = 0;
        // The slot must be in use. Freeing it twice puts it in the ring twice and lets two effects
        // share it.
        freeSlots[queueTail++ & 0x1f] = (byte) slot;
    }

    /**
     * Every slot becomes free again, but the effect rows keep their old contents, including their
     * type.
     */
    private void resetEffects() {
        queueHead = 0;
        queueTail = 0;
        for (int i = 0; i < 32; i++) {
            freeSlots[i] = (byte) i;
        }
        for (int i = 0; i < pathNodes.length; i++) {
            if (i == 0) {
                pathNodes[i] = -1;
            } else {
                pathNodes[i] = 0;
            }
        }
        pathActive = false;
        pathDelay = 10;
    }

    // Recentres the view on the player and marks visible objects; without force only when the player moved
    private void updateView(boolean force) {
        if (force) {
            viewX = getPlayerX();
            viewY = getPlayerY();
            renderer.scrollTo(getPlayerX(), getPlayerY());
            for (int i = 0; i < objects.length; i++) {
                short type = objects[i][0];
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
                        objects[i][12] = -1;
                    }
                }
            }
            drawCount = 0;
            return;
        }
        if (getPlayerX() != viewX || getPlayerY() != viewY) {
            viewX = getPlayerX();
            viewY = getPlayerY();
            renderer.scrollTo(getPlayerX(), getPlayerY());
            drawCount = 0;
            for (int i = 0; i < objects.length; i++) {
                short type = objects[i][0];
                if (type == 0 || type == 1 || type == 16) {
                    int packed = packedPosition(i);
                    int y = packed >> 16 & 0xffff;
                    int x = packed & 0xffff;
                    if (x >= viewX - screenWidth && x <= viewX + 2 * screenWidth && y >= viewY - screenHeight
                            && y <= viewY + 2 * screenHeight && canActivate(i)) {
                        objects[i][12] = -1;
                    }
                }
            }
        }
    }

    /**
     * Each row is kind, x, y and a flag of 1, and spawnPoints needs room for nine rows of four.
     * Other levels leave the previous spawn data and count unchanged.
     */
    private void loadSpawnPoints(int level) {
        switch (level) {
            case 0:
                {
                    spawnCount = 2;
                    short[][] points = {{1, 952, 8, 1}, {1, 952, 104, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            spawnPoints[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 1:
                {
                    spawnCount = 9;
                    short[][] points = {{1, 88, 280, 1}, {1, 168, 280, 1}, {0, 640, 192, 1}, {0, 1592, 296, 1},
                            {2, 1680, 288, 1}, {1, 1896, 496, 1}, {1, 1720, 480, 1}, {0, 1880, 704, 1},
                            {1, 1760, 704, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            spawnPoints[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 2:
                {
                    spawnCount = 7;
                    short[][] points = {{1, 152, 16, 1}, {0, 264, 16, 1}, {1, 184, 200, 1}, {1, 56, 304, 1},
                            {0, 560, 88, 1}, {0, 640, 88, 1}, {1, 592, 272, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            spawnPoints[i][j] = points[i][j];
                        }
                    }
                    return;
                }
            case 3:
                {
                    spawnCount = 8;
                    short[][] points = {{0, 304, 440, 1}, {0, 280, 152, 1}, {0, 344, 160, 1}, {0, 640, 384, 1},
                            {1, 216, 336, 1}, {1, 272, 352, 1}, {1, 320, 352, 1}, {1, 816, 376, 1}};
                    for (int i = 0; i < points.length; i++) {
                        for (int j = 0; j < 4; j++) {
                            spawnPoints[i][j] = points[i][j];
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
                    // hudRect may hold at most four entries, or the copy throws.
                    for (int i = 0; i < screen.hudRect.length; i++) {
                        screen.hudRect[i] = rect[i];
                    }
                    break;
                }
            case 1:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.hudRect.length; i++) {
                        screen.hudRect[i] = rect[i];
                    }
                    break;
                }
            case 2:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.hudRect.length; i++) {
                        screen.hudRect[i] = rect[i];
                    }
                    break;
                }
            case 3:
                {
                    int[] rect = {8, 4, 99, 38};
                    for (int i = 0; i < screen.hudRect.length; i++) {
                        screen.hudRect[i] = rect[i];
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
        bonusScore = 0;
        health = 100;
        armor = 0;
        levelDone = false;
        levelCleared = false;
        exitReached = false;
        hasKey = false;
        introStep = 0;
        introTimer = 0;
        actionState = 0;
        hitTimer = 0;
        hurt = false;
        facing = 0;
        pathActive = false;
        for (int i = 0; i < itemCount; i++) {
            itemsCollected[level][i] = 0;
        }
        eventX = 0;
        eventY = 0;
        eventStep = 0;
        eventSpeed = 4;
        eventMaxSpeed = 5;
        eventFrame = 0;
        eventDelay = 30;
        eventDelayReset = 30;
        eventStarted = false;
        eventTriggered = false;
        eventDone = false;
        eventVisible = true;
        eventEnabled = true;
        eventTop = 100;
        eventLeft = 720;
        eventRight = 760;
        eventTime = 0;
        eventDuration = 1500;
        bonusTimer = 0;
        hitCount = 0;
        bonusCount = 0;
        killCount = 0;
        // levelStats has five rows, so level must be 0 to 4.
        levelStats[level][0] = 0;
        levelStats[level][1] = 0;
        levelStats[level][2] = 0;
        levelStats[level][3] = 0;
        levelStats[level][4] = 0;
        levelStats[level][5] = 0;
        int[] counts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = counts[i];
        }
        loadTileImage();
        GameScreen loader = this;
        try {
            DataInputStream stream = new DataInputStream(loader.getClass()
                    .getResourceAsStream(new StringBuffer().append("/map").append(loader.levelIndex).toString()));
            // Map sizes are stored as powers of two in tiles. Bytes 6 and 5 give 64 by 32 tiles,
            // which with 8-pixel tiles is 512 by 256 pixels.
            loader.renderer.mapWidth = (short) (1 << stream.readUnsignedByte());
            loader.renderer.mapHeight = (short) (1 << stream.readUnsignedByte());
            loader.renderer.mapPixelWidth = loader.renderer.mapWidth << 3;
            loader.renderer.mapPixelHeight = loader.renderer.mapHeight << 3;
            loader.renderer.tileMap = readShortArray(stream, loader.renderer.mapWidth * loader.renderer.mapHeight);
            stream.close();
        } catch (Exception e) {}
        initEffects();
        initPlayer();
        // This must follow initPlayer so that its defaults do not overwrite the start position
        // read into checkpointKey and tileHeight.
        setPlayerX(checkpointKey);
        setPlayerY(tileHeight);
        if (level == 1 || level == 3 || level == 0 || level == 2) {
            moveMode = 0;
        }
        if (level == 0) {
            introStep = 1;
        }
        if (level == 4) {
            levelMode = 1;
            if (animPhase == 0) {
                bossTarget = -1;
                bossHits = 6;
                bossCounter = 0;
                bossStep = 0;
            } else {
                arenaRounds = 2;
                arenaRound = 0;
                arenaTimer = 0;
                arenaTop = 145;
                // A remainder of -3 to 3 gives a pattern from 1 to 4. Odd patterns face 0 and even
                // ones face 4.
                arenaPattern = abs(levelRandom.nextInt() % 4) + 1;
                if ((arenaPattern & 1) != 0) {
                    facing = 0;
                } else {
                    facing = 4;
                }
            }
        } else {
            levelMode = 0;
        }
        // This runs after the player is placed, so the view and object marking use the start
        // position.
        updateView(true);
        markerX = -1;
        markerY = -1;
        setAction(0, 0);
        if (continuing && level == 0) {
            GameScreen current = this;
            // The upper bits of the saved checkpoint are compared with the loaded one. On a match,
            // the jump to state 16 is skipped.
            if (savedCheckpoint >> 8 != checkpointKey) {
                if (objects[7][0] == 21) {
                    itemsCollected[level][7] = 1;
                }
                changeState(16);
                startTime = System.currentTimeMillis();
            }
        }
        messageTimer = 0;
        GameScreen current = this;
        // Clears the held keys, so a key pressed during loading does not act once play starts.
        updateKeys(0);
        blocked = false;
        levelDone = false;
        finishLoading();
    }

    private void loadSprite(int frame, int set) {
        renderer.prepareSprite(frame, set);
    }

    /**
     * Request 7 loads only sets 3 and 4. Any other request loads the sets the current level uses
     * and advances loadProgress.
     */
    private void loadLevelSprites(int request) {
        int step = 4;
        if (levelIndex == 0) {
            step = 3;
        } else if (levelIndex == 1) {
            step = 5;
        } else if (levelIndex == 2) {
            step = 4;
        } else if (levelIndex == 3) {
            step = 3;
        }
        byte[] enabled = new byte[8];
        if (request == 0) {
            for (int i = 0; i < 8; i++) {
                enabled[i] = 1;
            }
            if (tileSet == 2) {
                enabled[0] = 0;
                enabled[1] = 0;
            }
            if (spriteSet == 4) {
                enabled[3] = 0;
                enabled[4] = 0;
            }
            if (paletteSet != -1) {
                enabled[2] = 0;
                enabled[5] = 0;
                enabled[6] = 0;
            }
            paletteSet = 0;
            tileSet = 2;
            spriteSet = 4;
        }
        if (request == 7) {
            for (int set = 0; set < 8; set++) {
                if (set == 3 || set == 4) {
                    // Only sets 3 and 4 pass here, so the index stays inside cameraXTable. This
                    // path advances progress, not loadProgress.
                    for (int frame = 0; frame < cameraXTable[set]; frame++) {
                        loadSprite(frame, set);
                    }
                    progress++;
                    showProgress();
                }
            }
        } else {
            for (int set = 0; set < 8; set++) {
                // Each level skips the sprite sets it does not use
                if ((levelIndex != 0 && levelIndex != 1 && levelIndex != 3 || set != 1 && set != 2 && set != 4 && set != 7 && set != 3)
                        && (levelIndex != 2 || set != 1 && set != 2 && set != 3 && set != 4)
                        && (levelIndex != 4 || set == 0 || set == 1 || set == 6 || set != 3 && set != 4)) {
                    if (set == 7) {
                        // cameraXTable has seven entries, so set 7 takes its frame count from
                        // entry 4. Indexing entry 7 would throw.
                        for (int frame = 0; frame < cameraXTable[4]; frame++) {
                            loadSprite(frame, set);
                            // The bar moves once every step frames and stops at 260. With step 3,
                            // a 231-frame set adds 77 steps.
                            if (frame % step == 0 && loadProgress < 260) {
                                loadProgress++;
                                showProgress();
                            }
                        }
                    } else {
                        for (int frame = 0; frame < cameraXTable[set]; frame++) {
                            loadSprite(frame, set);
                            if (frame % step == 0 && loadProgress < 260) {
                                loadProgress++;
                                showProgress();
                            }
                        }
                    }
                }
            }
        }
        if (levelIndex == 0 || levelIndex == 2) {
            for (int frame = 0; frame < cameraXTable[0]; frame++) {
                renderer.prepareFrame(frame, 0);
                if (frame % step == 0 && loadProgress < 260) {
                    loadProgress++;
                    showProgress();
                }
            }
        }
        if (levelIndex == 1 || levelIndex == 3) {
            // No frames are prepared here. The loop only advances the bar, so levels 1 and 3 reach
            // the same total as levels 0 and 2.
            for (int frame = 0; frame < cameraXTable[0]; frame++) {
                if (frame % step == 0 && loadProgress < 260) {
                    loadProgress++;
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
            if (levelIndex == 0) {
                renderer.tileImage = null;
                if (renderer.tileImage == null) {
                    renderer.tileImage = Image.createImage("/til_0.png");
                }
            }
            if (levelIndex == 1) {
                renderer.tileImage = null;
                if (renderer.tileImage == null) {
                    renderer.tileImage = Image.createImage("/til_1.png");
                }
            }
            if (levelIndex != 2) {
                if (levelIndex == 3) {
                    renderer.tileImage = null;
                    if (renderer.tileImage == null) {
                        renderer.tileImage = Image.createImage("/til_3.png");
                        return;
                    }
                }
                return;
            }
            renderer.tileImage = null;
            if (renderer.tileImage != null) {
                return;
            }
            renderer.tileImage = Image.createImage("/til_2.png");
        } catch (Exception e) {}
    }

    private void loadResources() {
        try {
            if (levelIndex == 0 && renderer.tileImage == null) {
                renderer.tileImage = Image.createImage("/til_0.png");
            }
            // progress rises once for the tile image, once per sprite set, once per palette and
            // once per set with parts.
            this.progress++;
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
                this.progress++;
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
                this.progress++;
                showProgress();
            }
            stream.close();
        } catch (Exception e) {
            String s = new StringBuffer().append("Exception in readiong palettes ").append(e).toString();
            System.out.println(s);
        }
        try {
            for (int set = 0; set < cameraXTable.length; set++) {
                if (Renderer.hasParts(set)) {
                    renderer.partData[set] = new short[accelTable[set]][];
                    DataInputStream stream = new DataInputStream(this.getClass()
                            .getResourceAsStream(new StringBuffer().append("part/part").append(set).toString()));
                    for (int part = 0; part < accelTable[set]; part++) {
                        // A part record is a signed count byte followed by six shorts per entry,
                        // so a count above 127 reads as negative.
                        renderer.partData[set][part] = readShortArray(stream, stream.readByte() * 6);
                    }
                    stream.close();
                    this.progress++;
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
        if (probeEnabled && probeBelow) {
            short index;
            // The index is column x/8 plus row y/8 times mapWidth, sampled 16 pixels lower when
            // probing below. For example, x=20 and y=40 on a 64-wide map give 2 + 5*64 = 322. Only
            // the linear index is bounds-checked, so an x past the right edge reads the start of
            // the next row. The top bit of each tile is masked off.
            if ((index = (short) ((x >> 3) + (y + 16 >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileMap.length) {
                return (short) (renderer.tileMap[index] & 0x7fff);
            }
            return -1;
        }
        if (!probeBelow && probeEnabled) {
            short index;
            if ((index = (short) ((x >> 3) + (y >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileMap.length) {
                return (short) (renderer.tileMap[index] & 0x7fff);
            }
            return -1;
        }
        short index;
        if ((index = (short) ((x >> 3) + (y >> 3) * renderer.mapWidth)) > -1 && index < renderer.tileMap.length) {
            return (short) (renderer.tileMap[index] & 0x7fff);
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
        if (passableTiles[levelIndex][1] == tile) {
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
        // Tile 5, which isWater treats as water, is passable only in moveMode 2.
        if (screen.moveMode == 2 && tile == 5) {
            return true;
        }
        // Index 0 of each level's list is skipped.
        for (int i = 1; i < screen.passableTiles[screen.levelIndex].length; i++) {
            if (screen.passableTiles[screen.levelIndex][i] == tile) {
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
}
