import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

/**
 * Main game canvas. This part holds the per-frame player update: timers,
 * movement and the sprite drawn for the current action.
 */
public final class GameScreen extends FullCanvas implements Runnable {
    private Random random2;
    private int[] cameraXTable = {231, 1, 28, 227, 176, 154, 60};
    public static final short[] codes = {101, 30, 0, 76, 94, 94, 0};
    public static final short[] enemySpawnData = {185, 70, 0, 80, 80, 65, 0};
    private int[] scoreTable = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    private int animTick = 0;
    private int animFrame3 = 0;
    private int cameraX3 = 0;
    private int cameraY3 = 0;
    private long frameDelay = 35L;
    private int currentAnim = 0;
    private int actionCount = 0;
    private Midlet midlet;
    private MapRenderer renderer;
    private int comboCount2 = 0;
    private int hitDamage = 0;
    private int attackPhase = 0;
    static boolean paused;
    public boolean running = true;
    private boolean gameWon;
    private int hitCount = 0;
    private int difficulty = 0;
    private byte mode = 0;
    private byte stateHurt = 3;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int levelIndex = 0;
    /** Player X position in 8.8 fixed point. */
    private int playerX = 0;
    /** Player Y position in 8.8 fixed point. */
    private int playerY = 10;
    private int scoreBonus = 0;
    private int ammoCount = 0;
    private int actionParam = 0;
    private int energy = 100;
    private int ammoCounts[] = new int[12];
    private int moveSpeed = 0;
    private int aiState = 0;
    /** Player facing: 0 or 4. */
    private int facing = 0;
    private int currentAction = 0;
    private int dragX = 0;
    private int difficulty2 = 0;
    private int animPhase = 0;
    private int difficulty3 = 1;
    /**
     * 1280 is 5 whole units in 8.8. 2048 selects a different falloff in the jump, and hitting a
     * wall sets it to 0.
     */
    private int jumpHeight = 1280;
    private int cameraX2 = 0;
    private int cameraY2 = 0;
    private int targetCount = 0;
    private int viewX = 0;
    private int viewY = 0;
    private boolean isLoaded = false;
    private boolean downHeld = false;
    private boolean fireHeld = false;
    private boolean attackHeld = false;
    private boolean downKeyPressed = false;
    public short frameIndex = 0;
    public int activeFrame;
    /**
     * Indexed by levelIndex, so levelIndex must stay 0 to 4.
     */
    private int[][] levelStats = new int[5][6];
    protected byte pendingAction = -1;
    private SoundManager sound;
    private short[][] entities;
    private int activeObject;
    private int[] activeIndexes;
    private int activeSlot;
    private int actionTimer;
    private int bulletCount;
    private int bulletSpeed;
    private int ammo2;
    private int[] cueTable;
    private int hudAlpha;
    private boolean canShake;
    private int chargeTicks;
    private boolean exitOpen;
    private boolean bossDown;
    private int boxTimeout;
    private boolean isInvincible;
    private int checkpointX;
    private int checkpointY;
    private short[][] doorStates;
    private boolean blocked;
    private int hitPointX;
    private int hitPointY;
    private int fallStartY;
    private int[][] attackPatterns;
    private int comboCount;
    private int lastState;
    private long lastAttackMs;
    private long lastFrameMs;
    private long elapsedMillis;
    private int idleLimit;
    private boolean falling;
    private int jumpDx;
    private int jumpDy;
    private int mode2;
    private int wallTimer;
    private boolean hasTarget;
    private boolean bonusFlag;
    private boolean isColorFade;
    private boolean isColorLocked;
    private int menuCursorX;
    private boolean isTimerRunning;
    private boolean isTimerPaused;

    /** Moves the player through a door when standing on one of its ends. */
    private void checkTriggers() {
        // Each row is a door [x1, y1, x2, y2] in whole units, compared with the player position
        // after dropping the 8.8 fraction. Facing 0 enters at the first end and leaves at the
        // second; facing 4 goes the other way. Later rows are tested against the new position, so
        // one call can pass through several doors. A null doorStates means no doors.
        if (doorStates != null)
            for (int i = 0; i < doorStates.length; i++) {
                // Runs once; j is always 0.
                for (int j = 0; j < 1; j++)
                    if (facing == 0) {
                        if (isWithinRange(doorStates[i][j], doorStates[i][j + 1],
                                playerX >> 8, playerY >> 8)) {
                            setPlayerX (doorStates[i][j + 2]);
                            setPlayerY(doorStates[i][j + 3]);
                            // A door taken during action 12 switches it to action 2.
                            if (currentAction == 12) {
                                currentAction = 2;
                            }
                            // fallStartY restarts at the exit height.
                            fallStartY = playerY >> 8;
                        }
                    } else {
                        if (isWithinRange(doorStates[i][j + 2],
                                doorStates[i][j + 3], playerX >> 8, playerY >> 8)) {
                            setPlayerX (doorStates[i][j]);
                            setPlayerY(doorStates[i][j + 1]);
                            if (currentAction == 12) {
                                currentAction = 2;
                            }
                            fallStartY = playerY >> 8;
                        }
                    }
            }
    }

    /**
     * Refills ammo2 by 50 or 100 depending on the current action, capped at 100. Actions not
     * listed add nothing.
     */
    private void raiseEnergy() {
        int livesToAdd = 0;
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
                livesToAdd = 50;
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
                livesToAdd = 100;
                break;
        }
        ammo2 += livesToAdd;
        if (ammo2 >= 100)
            ammo2 = 100;
    }

    /**
     * Called once per tick from updateState; never goes below 0.
     */
    private void decayEnergy() {
        ammo2--;
        if (ammo2 <= 0)
            ammo2 = 0;
    }

    /**
     * Index 5 goes to addEnergy and sets bulletSpeed to 32, even for an amount of 0, and never
     * touches ammoCounts. For other indexes a zero amount changes nothing, and the index must be 0
     * to 11.
     */
    private void addCounter(int index, int amount) {
        if (index == 5) {
            addEnergy(amount);
            bulletSpeed = 32;
        } else if (amount == 0) {
        } else {
            ammoCounts[index] += amount;
        }
    }

    /** Per-frame player update: timers, movement and sprite for the current action. */
    private void updateState() {
        lastFrameMs = System.currentTimeMillis();
        // Whole seconds since lastAttackMs, because of the division by 1000. Past idleLimit,
        // energy is set to 0.
        elapsedMillis = (lastFrameMs - lastAttackMs) / 1000L;
        if (elapsedMillis > idleLimit)
            energy = 0;
        // Only actions 0x6c and 0x0b leave the player without invincibility; every other action
        // sets it.
        if (currentAction == 0x6c || currentAction == 0x0b) {
            isInvincible = false;
        } else {
            isInvincible = true;
        }
        // ammo2 falls by 1 per tick, floored at 0. From the cap of 100 it empties in 100 ticks
        // unless raiseEnergy refills it.
        decayEnergy();
        if (paused)
            useEnergy(1);
        // Ground mode idle variant. While actionTimer is non-zero it is pinned to variant 2 with
        // cameraX2 at 60. Otherwise a new variant is picked every 32 ticks.
        if (difficulty2 == 0) {
            if (actionTimer != 0) {
                cameraX2 = 60;
                targetCount = 0;
                cameraY2 = 2;
            } else {
                targetCount++;
                // The mask matches at 32 and the counter then resets to 0, so this test is the
                // same as targetCount reaching 32.
                if ((targetCount & 0x1f) == 0) {
                    cameraY2 = randomBetween(0, 2);
                    targetCount = 0;
                }
            }
        }
        if (difficulty2 == 1) {
            cameraY2 = 2;
        }
        // Clears input at one spot on level 2: X from 1472 to 1504 with Y exactly 800.
        if (levelIndex == 2 && getPlayerX() >= 1472 && getPlayerX() <= 1504
                && getPlayerY() == 800) {
            resetInputState();
        }
        // moveSpeed is the 7-unit look-ahead used by the collision probes. dir is the sign that
        // mirrors offsets with facing.
        moveSpeed = facing == 0 ? 7 : -7;
        int dir = facing == 0 ? 1 : -1;
        hitPointX = 0;
        hitPointY = 0;
        blocked = false;
        if (84 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            // Each sprite frame is held for two ticks. The test reads actionParam before the
            // increment. With a maxFrame of 3, the action ends on the tick whose count is 7, after
            // frames 0 to 3 have each shown twice.
            if (actionParam++ > 2 * getMaxFrame(currentAction, difficulty2)) {
                performAction(5);
            }
        } else if (0x5d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            if (actionParam == 4) {
                // The shift binds after the addition, so the whole sum (x + dir * 22) becomes 8.8
                // fixed point. The event fires once, on the tick when actionParam is 4.
                enqueueShortEvent(32, facing, getPlayerX() + dir * 22 << 8,
                        getPlayerY() - 30 << 8, 0, 0, 0);
            }
            if (actionParam++ > 2 * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
        } else if (0x48 == currentAction) {
            int extra = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            // Same pattern as above, with four ticks per frame.
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                performAction(73);
            }
        } else if (0x49 == currentAction) {
            int extra = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                performAction(76);
            }
        } else if (0x4a == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam, difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // One tick per frame; the action ends once actionParam has passed maxFrame.
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(74);
        } else if (0x4b == currentAction) {
            int extra = 0;
            // Steps 4 units every fourth tick while actionParam is under 36, so at most 9 steps
            // (36 units). A final 19-unit step follows on exit.
            if (actionParam < 36 && actionParam % 4 == 0) {
                moveX(dir * 4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                moveX(dir * 19);
                performAction(0);
                isTimerRunning = false;
            }
        } else if (0x4c == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam, difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(76);
            }
        } else if (0x4d == currentAction) {
            int extra = 0;
            // Moves forward 4 units every fourth tick for the whole action.
            if (actionParam % 4 == 0) {
                moveX(dir * 4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                performAction(74);
            }
        } else if (0x4e == currentAction) {
            int extra = 0;
            if (actionParam % 4 == 0) {
                // dir * -4 moves against the facing.
                moveX(dir * -4);
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                performAction(76);
            }
        } else if (0x4f == currentAction) {
            int extra = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 4,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 4, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 4 * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
                // isTimerPaused blocks stepping in the walk actions 2, 3 and 7.
                isTimerPaused = true;
            }
        } else if (0x46 == currentAction) {
            // After actions 5, 6, 7, 84 or 23, this state shows frame 0 of action 5 instead of its
            // own frames.
            if (lastState != 5 && lastState != 7 && lastState != 6
                    && lastState != 84 && lastState != 23) {
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionParam,
                        difficulty2), getPlayerY(),
                        getTileValue(currentAction, actionParam, difficulty2),
                        difficulty2, facing);
            } else {
                renderer.addSprite(getPlayerX()
                        + dir * getRegionOffset(5, 0, difficulty2),
                        getPlayerY(), getTileValue(5, 0, difficulty2),
                        difficulty2, facing);
            }
            // Fixed length of 27 ticks (counts 0 to 26), whatever maxFrame is.
            if (actionParam++ > 25) {
                difficulty++;
                setState(27);
                updateScore();
            }
        } else if (0x38 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam, difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                raiseEnergy();
                performAction(0);
            }
        } else if (0x21 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            // Fires once, on the tick whose count is 2 * maxFrame - 1, before the exit test below.
            // levelStats has 5 rows, so levelIndex must be 0 to 4 here.
            if (actionParam == 2 * getMaxFrame(currentAction, difficulty2) - 1) {
                raiseEnergy();
                levelStats[levelIndex][3] += 100;
                enqueueEvent(30, 0, getPlayerX() << 8, getPlayerY() - 64 << 8,
                        0, 0, 0, bulletCount);
            }
            if (actionParam++ > 2 * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
        } else if (0x22 == currentAction) {
            // Pause is cleared; on level 4 this state is replaced by action 86.
            paused = false;
            if (levelIndex == 4) {
                performAction(86);
            } else {
                // Frames are held idleMax ticks: 5 in ground mode, 3 otherwise. The extra sprite
                // is queued after 2 ticks in ground mode and after 6 otherwise; until then the
                // doors are updated instead.
                int idleMax = difficulty2 == 0 ? 5 : 3;
                if (actionParam > (difficulty2 == 0 ? 2 : idleMax * 2)) {
                    renderer.pushLineAlt(renderer.cameraX, renderer.cameraY,
                            screenWidth, screenHeight, -1);
                    // The X offset depends on both facing and mode: 12 or -3 facing right, -34 or
                    // -20 facing left.
                    renderer.queueFlatSprite(0x370a, 360,
                            getPlayerX()
                                    + (dir == 1 ? difficulty2 == 0 ? 12 : -3
                                    : difficulty2 == 0 ? -34 : -20),
                            getPlayerY() + 10, 6);
                } else {
                    updateDoors();
                }
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionParam / idleMax,
                        difficulty2), getPlayerY(),
                        getTileValue(currentAction, actionParam / idleMax,
                                difficulty2), difficulty2, facing);
                if (actionParam++ > getMaxFrame(currentAction, difficulty2)
                        * idleMax)
                    setState(22);
            }
        } else if (0x56 == currentAction) {
            renderer.pushLineAlt(renderer.cameraX, renderer.cameraY,
                    screenWidth, screenHeight, -1);
            renderer.queueFlatSprite(0x370a, 360,
                    getPlayerX()
                            + (dir == 1 ? difficulty2 == 0 ? 12 : -3
                            : difficulty2 == 0 ? -34 : -20),
                    getPlayerY() + 10, 6);
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 5,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 5, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2) * 5) {
                setState(22);
            }
        } else if (0x57 == currentAction) {
            // Mirror sign for entity 14: a field 4 of 0 gives +1, anything else -1.
            int over_tile_16 = entities[14][4] == 0 ? 1 : -1;
            if (animPhase == 0) {
                renderer.addSprite(entities[14][1] + over_tile_16
                                * getRegionOffset(92, 0, 1),
                        getPlayerY(), getTileValue(92, 0, 1), 1,
                        entities[14][4]);
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(currentAction, actionParam,
                        difficulty2), getPlayerY(),
                        getTileValue(currentAction, actionParam, difficulty2),
                        difficulty2, facing);
                // Sound 7 plays on the second tick.
                if (actionParam == 1) {
                    sound.playSound(7);
                }
                // Once the animation has ended, canShake is set on every tick. State 25 starts
                // only when hudAlpha exceeds 32.
                if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                    canShake = true;
                    if (hudAlpha > 32) {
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
                    dir = 0;
                }
                renderer.addSprite(getPlayerX()
                        + dir
                        * getRegionOffset(34, actionParam / 3, difficulty2),
                        getPlayerY(), getTileValue(34, actionParam / 3,
                                difficulty2), difficulty2, facing);
                if (actionParam++ > getMaxFrame(34, difficulty2) * 3) {
                    canShake = true;
                    if (hudAlpha > 32) {
                        renderer.pushLineAlt(getCameraX(), getCameraY(),
                                screenWidth, screenHeight, -1);
                        setState(25);
                    }
                }
            }
        } else if (1 == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(0);
            // Facing flips on the tick where actionParam has just become 1. That tick's sprite was
            // already drawn with the old facing.
            if (actionParam == 1) {
                facing = facing != 0 ? 0 : 4;
            }
        } else if (6 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(5);
                // dir was taken before the flip, so this 8-unit shift (8 << 8 in 8.8) follows the
                // old facing.
                playerX += dir << 3 << 8;
            }
            if (actionParam == 1) {
                facing = facing != 0 ? 0 : 4;
            }
        } else if (4 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(5);
        } else if (0x5f == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(0, actionParam, difficulty2), getPlayerY(),
                    getTileValue(0, actionParam, difficulty2), difficulty2,
                    facing);
            // Looping action: it reuses action 0's frames and wraps instead of ending.
            if (actionParam++ > getMaxFrame(0, difficulty2))
                actionParam = 0;
        } else if (0x5e == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(5, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(5, actionParam, difficulty2), difficulty2,
                    facing);
            // Looping action: it reuses action 5's frames and wraps instead of ending.
            if (actionParam++ > getMaxFrame(5, difficulty2))
                actionParam = 0;
        } else if (5 == currentAction) {
            // On level 4 with animPhase 1, action 5 draws nothing.
            if (levelIndex != 4 || animPhase != 1) {
                renderer
                        .addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction,
                                actionParam, difficulty2), getPlayerY(),
                                getTileValue(currentAction, actionParam,
                                        difficulty2), difficulty2, facing);
            }
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                actionParam = 0;
        } else if (8 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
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
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(0);
        } else if (0x6a == currentAction) {
            // These actions place the sprite with absolute offsets that do not flip with dir.
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 2) {
                actionParam = 0;
                drainFood(8);
                bonusFlag = true;
                performAction(0);
            }
        } else if (0x69 == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            // Moves 8 units left every tick whatever the facing; the sprite is always drawn facing
            // 0.
            setPlayerX(getPlayerX() - 8);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
            if (actionParam++ > 3) {
                actionParam = 0;
                drainFood(8);
                bonusFlag = true;
                performAction(5);
            }
        } else if (0x68 == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            setPlayerX(getPlayerX() - 8);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
            if (actionParam++ > 3) {
                actionParam = 0;
                drainFood(8);
                bonusFlag = true;
                performAction(0);
            }
        } else if (0x67 == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            // isColorLocked and isColorFade are cleared below on every tick. So the locked path
            // runs only on a tick where other code has set isColorLocked again.
            if (!isColorLocked) {
                setPlayerX(getPlayerX() - 8);
            } else if (actionParam == 0 && !isColorFade) {
                isColorFade = true;
                if (facing == 0)
                    setPlayerX(getPlayerX() - 2);
                else
                    setPlayerX(getPlayerX() + 2);
                setPlayerY(getPlayerY() - 2);
                performAction(14);
                drainFood(8);
            }
            if (!isColorLocked) {
                renderer.addSprite(getPlayerX()
                                + getRegionOffset(currentAction, actionParam,
                                difficulty2),
                        getPlayerY()
                                + getRegionY(currentAction, actionParam,
                                difficulty2),
                        getTileValue(currentAction, actionParam,
                                difficulty2), difficulty2, facing);
            } else {
                renderer.addSprite(getPlayerX() + dir * -10, getPlayerY(), 1,
                        difficulty2, facing);
            }
            isColorLocked = false;
            isColorFade = false;
            if (actionParam++ > 3) {
                actionParam = 0;
                drainFood(12);
                bonusFlag = true;
                isColorLocked = false;
                isColorFade = false;
                performAction(0);
            }
        } else if (0x66 == currentAction) {
            hitDamage++;
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
            // comboCount2 tracks the current Y every tick. On exit the player is set 85 units
            // below it.
            comboCount2 = getPlayerY();
            if (actionParam++ > 7) {
                actionParam = 0;
                setPlayerY(comboCount2 + 85);
                comboCount2 = 0;
                performAction(98);
            }
        } else if (0x64 == currentAction) {
            if (facing == 4) {
                renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionParam,
                                difficulty2) - 20,
                        getPlayerY()
                                + getRegionY(currentAction, actionParam,
                                difficulty2),
                        getTileValue(currentAction, actionParam,
                                difficulty2), difficulty2, 0);
            } else {
                renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionParam,
                                difficulty2),
                        getPlayerY()
                                + getRegionY(currentAction, actionParam,
                                difficulty2),
                        getTileValue(currentAction, actionParam,
                                difficulty2), difficulty2, 0);
            }
            if (actionParam++ > 7) {
                actionParam = 0;
                // Y comes from the value recorded by action 0x63, less 80.
                setPlayerY(comboCount2 - 80);
                comboCount2 = 0;
                performAction(14);
                hitDamage = 0;
            }
        } else if (0x65 == currentAction) {
            setPlayerY(getPlayerY() + 2);
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
            if (actionParam++ > 7) {
                performAction(98);
                actionParam = 0;
            }
            // Solid 8 units below ends the descent, resets hitDamage and switches to action 14.
            if (isBlocked(getPlayerX(), getPlayerY() + 8)) {
                hitDamage = 0;
                performAction(14);
            }
        } else if (0x63 == currentAction) {
            setPlayerY(getPlayerY() - 2);
            hitDamage++;
            // Rising 2 units per tick. A ceiling 72 units above the feet records the Y and
            // switches to action 100 (0x64).
            if (isBlocked(getPlayerX(), getPlayerY() - 64 - 8)) {
                comboCount2 = getPlayerY();
                performAction(100);
            }
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
            if (actionParam++ > 7) {
                performAction(98);
                actionParam = 0;
            }
        } else if (0x62 == currentAction) {
            renderer.addSprite(getPlayerX()
                            + getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, 0);
        } else if (0x60 == currentAction) {
            playerX = getPlayerX();
            playerY = getPlayerY();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            performAction(27);
        } else if (0x6b == currentAction) {
            // Frames advance every fourth tick. Frames 47 to 54 are drawn 2 across and 3 down. On
            // level 1 they are drawn 29 down left of X 720 and 17 down from there on.
            animTick++;
            int i = 0;
            int j = 0;
            if (levelIndex == 1) {
                switch (animFrame3) {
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
                switch (animFrame3) {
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
                    animFrame3, difficulty2, facing);
            if (animTick > 3) {
                animFrame3++;
                animTick = 0;
            }
            // After frame 54 the player is placed 30 units along dir from cameraX3. Y is set 90
            // above cameraY3, or 80 above on level 1, and both counters restart.
            if (animFrame3 > 54) {
                setPlayerX(cameraX3 + dir * 30);
                if (levelIndex == 1) {
                    setPlayerY(cameraY3 - 90 + 10);
                } else {
                    setPlayerY(cameraY3 - 90);
                }
                performAction(14);
                animTick = 0;
                animFrame3 = 0;
            }
        } else if (12 == currentAction) {
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // scoreBonus and ammoCount act as the per-tick 8.8 velocity here.
            playerX += scoreBonus;
            playerY += ammoCount;
            resetInputState();
            // ammoCount * 3 is negative exactly when ammoCount is, for any value within a third of
            // the int range. Moving upward, the player waits two ticks, steps back and switches to
            // 26, or to 27 when the cell ahead at head height is free.
            if (ammoCount * 3 < 0) {
                if (actionParam++ > 1) {
                    moveX(-moveSpeed);
                    performAction(26);
                    if (!isBlocked(getPlayerX() + 2 * moveSpeed,
                            getPlayerY() - 64 + 16))
                        performAction(27);
                }
            } else {
                // Otherwise the velocity is applied three times in all this tick. The player then
                // steps forward, rises 64 and starts action 28.
                playerX += 2 * scoreBonus;
                playerY += 2 * ammoCount;
                moveX(moveSpeed);
                moveY(-64);
                setAction(28, 3);
            }
        } else if (30 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // Continues only while the tile 8 above the feet matches one of the three entries for
            // this level, so each attackPatterns row needs at least three. Otherwise the player
            // pops up 40 units and returns to action 0.
            if (attackPatterns[levelIndex][0] == getTileAt(getPlayerX(),
                    getPlayerY() - 8)
                    || attackPatterns[levelIndex][1] == getTileAt(
                    getPlayerX(), getPlayerY() - 8)
                    || attackPatterns[levelIndex][2] == getTileAt(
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
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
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
            int j = getTileValue(currentAction, actionParam >> 1, difficulty2);
            int k = getMaxFrame(currentAction, difficulty2) << 1;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam >> 1,
                            difficulty2), getPlayerY() + 64, j, difficulty2,
                    mode2);
            // actionParam parks at 15. It leaves 15 by one step only when cueTable[0] differs from
            // the last value kept in wallTimer. It then counts up to 2 * maxFrame and snaps back
            // to 15. Each frame is held two ticks and drawn 64 units below the feet.
            if (wallTimer != cueTable[0] && actionParam == 15) {
                wallTimer = cueTable[0];
                actionParam++;
            } else if (actionParam != 15 && actionParam < k) {
                actionParam++;
            } else {
                actionParam = 15;
            }
        } else if (29 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // The attack key goes to action 30 and the down key to action 31, and each clears the
            // input state.
            if (attackHeld) {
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
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY()
                    + getAnimFrame(currentAction, actionParam)
                    + getRegionY(currentAction, actionParam, difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                moveX(dir * 4);
                performAction(8);
            }
        } else if (0x1a == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(25);
        } else if (0x1b == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX() + dir * 12
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(25);
            }
        } else if (0x19 == currentAction) {
            int i = 0;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY()
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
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
            if (difficulty2 == 1) {
                l = 4 - facing;
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY()
                    + getAnimFrame(currentAction, actionParam)
                    + getRegionY(currentAction, actionParam, difficulty2),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, l);
            // Pre-increment: this action ends one tick earlier than those that test actionParam++.
            if (++actionParam > getMaxFrame(currentAction, difficulty2))
                if (difficulty2 == 0) {
                    performAction(12);
                } else {
                    performAction(11);
                    moveX(dir * 5);
                }
        } else if (9 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(11);
        } else if (13 == currentAction) {
            if (actionParam == 1) {
                raiseEnergy();
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(0);
        } else if (0x17 == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            // Frames are held 3 ticks in ground mode and 1 tick otherwise.
            int i = difficulty2 == 0 ? 3 : 1;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam / i,
                            difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, actionParam / i, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2) * i)
                performAction(5);
        } else if (0x37 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(5);
        } else if (0x0b == currentAction) {
            bossDown = false;
            chargeTicks = 0;
            int i = difficulty2;
            renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // Horizontal distance for this jump tick, in 8.8 units. With the default jumpHeight of
            // 1280 (5 whole units), ticks 0 to 9 move 5 units each. Tick 10 moves 1280/10/10 = 12,
            // under a twentieth of a unit, and tick 11 moves 1280/11/11 = 10. Once a wall sets
            // jumpHeight to 0, every later tick of the jump moves nothing sideways.
            int max_jump_x_height = actionParam < 10 ? jumpHeight : jumpHeight
                    / actionParam / actionParam;
            // A jumpHeight of 2048 (8 whole units) uses a gentler falloff: full distance on ticks
            // 0 to 7, then 2048/(tick - 7). So tick 8 still gives 2048, tick 9 gives 1024 and tick
            // 10 gives 682.
            if (jumpHeight == 2048) {
                max_jump_x_height = actionParam < 8 ? jumpHeight : jumpHeight
                        / (actionParam - 7);
            }
            int dest_jmp_x = playerX + max_jump_x_height * dir;
            // Target feet height relative to the current Y, in 8.8 units. Tick 0 aims 1250 higher
            // (under 5 whole units) and each tick aims 250 less high. Tick 2 aims 750 higher, tick
            // 5 stays level and from tick 6 the target is lower, which makes the arc.
            int max_jump_y_height = playerY - 1250 + actionParam * 250;
            // Steps one whole unit at a time toward the target column. No step is taken while an
            // object holds the player (activeObject set and not paused) or while exitOpen is set.
            for (; getPlayerX() != dest_jmp_x >> 8
                    && (activeObject == -1 || paused)
                    && !exitOpen; ) {
                if (!isBlocked(getPlayerX() + dir + moveSpeed,
                        getPlayerY() - 1)) {
                    moveX(dir);
                } else {
                    // Wall ahead: the target becomes the current position so the walk ends here.
                    // jumpHeight drops to 0, so the remaining ticks of this jump add no sideways
                    // distance.
                    dest_jmp_x = playerX;
                    jumpHeight = 0;
                }
                int k;
                // The walk also ends at the screen edge: the screen column must stay between 1 and
                // screenWidth - 1.
                if ((k = toScreenX(getPlayerX())) < 1
                        || k > screenWidth - 1)
                    dest_jmp_x = playerX;
            }

            boolean flag = false;
            int temp_player_y_iterator = 0;
            if (difficulty2 == 0) {
                // Ground mode only. While the cell 72 units above the target is solid and the
                // target itself is free, the target moves down one unit at a time. More than 7
                // such moves set flag, which ends the jump at the bottom of this branch.
                for (; isBlocked(getPlayerX(), (max_jump_y_height >> 8) - 64 - 8)
                        && !isBlocked(getPlayerX(), max_jump_y_height >> 8); ) {
                    max_jump_y_height += 256;
                    if (++temp_player_y_iterator > 7)
                        flag = true;
                }

                // One camera position on level 2 has its own early end. An overhang 16 to 64 units
                // above the target, one step ahead, with free space 8 units below the target
                // there, also sets flag.
                if (levelIndex == 2 && getCameraX() == 1056 && getCameraY() == 0
                        && !isBlocked(getPlayerX() + (dir << 3), getPlayerY())) {
                    for (int i1 = 16; i1 <= 64; i1 += 8) {
                        if (isBlocked(getPlayerX() + (dir << 3),
                                (max_jump_y_height >> 8) - i1)
                                && !isBlocked(getPlayerX() + (dir << 3),
                                (max_jump_y_height >> 8) + 8)) {
                            flag = true;
                            break;
                        }
                    }

                }
            }
            // A target inside solid means a landing, so the early-end flag is dropped.
            if (isBlocked(getPlayerX(), max_jump_y_height >> 8))
                flag = false;
            // Raises the target out of solid one whole unit (256) at a time. Afterwards it is the
            // lowest free cell.
            for (; isBlocked(getPlayerX(), max_jump_y_height >> 8); max_jump_y_height -= 256) {
            }
            // The feet go one unit below that free cell. If the target had been inside solid, the
            // feet now rest on the surface and the next check reports the landing.
            playerY = max_jump_y_height + 256;
            // Solid under the feet ends the jump with action 13.
            if (isBlocked(getPlayerX(), getPlayerY())) {
                performAction(13);
            } else if (actionParam > 0) {
                int v = 0;
                int j2 = max_jump_y_height;
                // Free-form mode ledge handling. l2 counts 8-unit cells up from the feet, one step
                // ahead, to the first solid cell. It is 0 to 6 when one is found and 7 when none
                // is. It is 8 when the cell 64 above the feet is already solid, and that case also
                // ends the jump.
                if (difficulty2 == 1) {
                    int l2 = 0;
                    if (isBlocked(getPlayerX(), (playerY >> 8) - 64)) {
                        flag = true;
                        l2 = 8;
                    } else {
                        while (!isBlocked(getPlayerX() + dir + moveSpeed,
                                (playerY >> 8) - (l2 << 3))
                                && ++l2 <= 6)
                            ;
                    }
                    // l3 measures how far the obstacle reaches upward from l2. Its span is l3 - l2
                    // cells, capped at 7.
                    if (l2 < 7) {
                        int l3 = l2 + 1;
                        while (isBlocked(getPlayerX() + dir + moveSpeed,
                                (playerY >> 8) - (l3 << 3))) {
                            l3++;
                            if (l3 > l2 + 6)
                                break;
                        }
                        // Too tall or too high to climb: a span over 5 cells when it starts at the
                        // feet, over 4 when it starts higher, or a base more than 3 cells (24
                        // units) up. Example: l2 = 1 and l3 = 7 gives a span of 6, so the player
                        // is pushed back instead of climbing.
                        if (l3 - l2 > 5 && l2 == 0 || l3 - l2 > 4 && l2 != 0
                                || l2 > 3) {
                            int i4 = 0;
                            // When the obstacle starts at the feet, the player sinks up to 8 units
                            // while the face height (45 up) ahead and the cell under the feet both
                            // stay free.
                            if (l2 == 0 && l3 - l2 > 5) {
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

                            int i5 = 0;
                        } else {
                            // Climbable: the position is saved so a failed climb can be undone.
                            int j4 = getPlayerX();
                            int j5 = getPlayerY();
                            int j1 = 0;
                            // Walks forward up to 10 units while the cell 10 above the feet is
                            // free.
                            while (!isBlocked(getPlayerX(), getPlayerY() - 10)) {
                                moveX(dir);
                                j1++;
                                if (j1 == 10)
                                    break;
                            }

                            v = 0;
                            // Lifts by the obstacle's base height (l2 cells of 8 units), then
                            // rises through solid by up to 65 more units.
                            moveY(-l2 << 3);
                            while (isBlocked(getPlayerX(), getPlayerY() - 1)) {
                                moveY(-1);
                                v++;
                                if (v > 64)
                                    break;
                            }

                            // The climb starts only with 8 units of free space above the new feet.
                            // Otherwise the saved position is restored.
                            if (!isBlocked(getPlayerX(), getPlayerY() - 8)) {
                                performAction(28);
                            } else {
                                setPlayerX(j4);
                                setPlayerY(j5);
                            }
                        }
                    } else if (canPassAt(getPlayerX(), (max_jump_y_height >> 8) - 64)) {
                        // No obstacle within reach ahead. The feet go 64 whole units (16384 in
                        // 8.8) above the target plus one unit, and action 32 starts.
                        playerY = (max_jump_y_height - 16384) + 256;
                        performAction(32);
                    } else {
                        // Otherwise the feet stay at the target itself, not one unit below it.
                        playerY = j2;
                    }
                }
                // Ground mode step-up. v counts how many whole units the head-height probe, two
                // steps ahead, had to rise before it met free space.
                if (difficulty2 == 0 && currentAction != 29 && currentAction != 32) {
                    for (j2 = max_jump_y_height; isBlocked(
                            getPlayerX() + dir + dir + moveSpeed, (j2 >> 8) - 64)
                            && v++ <= 20; j2 -= 256)
                        ;
                    // A rise of 1 to 19 units is stepped onto; 0 means nothing is ahead and 20 or
                    // more is treated as a wall. The step also needs free cells 7 units below the
                    // raised probe and 72 units above it one step ahead.
                    if (v < 20 && v > 0 && !isBlocked(getPlayerX(), (j2 >> 8) + 7)
                            && !isBlocked(getPlayerX() + dir, (j2 >> 8) - 64 - 8))
                        playerY = j2 + 256;
                }
            }
            // A jump lasts at most 15 ticks; flag ends it sooner. Either way it hands over to
            // action 14.
            if (++actionParam > 14 || flag)
                performAction(14);
        } else if (isAttackState(currentAction)) {
            // Generic attack: i is the frame and j the total tick count. raiseEnergy runs once, on
            // the first tick of frame 1.
            int i = actionParam / getAnimSpeed();
            int j = getAnimSpeed() * getMaxFrame(currentAction, difficulty2);
            if (actionParam / getAnimSpeed() == 1
                    && actionParam % getAnimSpeed() == 0) {
                raiseEnergy();
            }
            renderer.addSprite(getPlayerX() + dir
                            * getRegionOffset(currentAction, i, difficulty2),
                    getPlayerY(),
                    getTileValue(currentAction, i, difficulty2), difficulty2,
                    facing);
            if (difficulty2 == 0) {
                // The frame test alone holds for getAnimSpeed() ticks. So these events are queued
                // on every tick of frame 2 (frame 6 for 0x14).
                if (currentAction == 0x11) {
                    if (actionParam / getAnimSpeed() == 2)
                        enqueueShortEvent(21, facing, getPlayerX() + dir * 20 << 8,
                                getPlayerY() - 23 << 8, 0, 0, 0);
                } else if (currentAction == 0x10) {
                    if (actionParam / getAnimSpeed() == 2) {
                        enqueueShortEvent(24, facing, getPlayerX() + dir * 17 << 8,
                                getPlayerY() - 39 << 8, 0, 0, 0);
                        sound.playSound(14);
                    }
                } else if (currentAction == 0x0f) {
                    if (actionParam / getAnimSpeed() == 2) {
                        enqueueShortEvent(25, facing, getPlayerX() + dir * 12 << 8,
                                getPlayerY() - 34 << 8, 0, 0, 0);
                        sound.playSound(14);
                    }
                } else if (currentAction == 0x14) {
                    if (actionParam / getAnimSpeed() == 6)
                        enqueueShortEvent(21, facing, getPlayerX() + dir * 20 << 8,
                                getPlayerY() - 23 << 8, 0, 0, 0);
                }
            } else if (difficulty2 == 1
                    && (currentAction == 15 || currentAction == 17)) {
                // In the other mode, actions 15 and 17 queue an event on every tick of frame 0
                // while an object is active.
                if (activeObject != -1 && actionParam / getAnimSpeed() == 0) {
                    enqueueShortEvent(32, facing, getPlayerX() + dir * 26 << 8,
                            getPlayerY() - 32 << 8, 0, 0, 0);
                }
            }
            if (actionParam++ > j) {
                performAction(0);
            }
        } else if (0x25 == currentAction) {
            int k = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(38);
            }
        } else if (0x26 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // Fire wins over attack, attack over down, and movement comes last. Fire is gated by
            // tickEffect(6). The target is read only when hasTarget is set; activeSlot must index
            // activeIndexes and that entry must index entities.
            if (fireHeld) {
                if (tickEffect(6)) {
                    if (aiState == 1) {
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
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
            } else if (attackHeld) {
                performAction(40);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(42);
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x27 == currentAction) {
            if (actionParam == 2) {
                raiseEnergy();
            }
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(38);
            }
            // Runs on the first tick, when actionParam has just become 1. The event is placed at
            // this action's keyToColumn/keyToRow offsets, converted to 8.8.
            if (actionParam == 1) {
                enqueueShortEvent(11, facing,
                        (getPlayerX()) +
                                dir * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x28 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(40);
            if (fireHeld) {
                // Same target reaction as action 0x26.
                if (tickEffect(6)) {
                    if (aiState == 1) {
                        performAction(41);
                    }
                    if (hasTarget
                            && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (attackHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(38);
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x29 == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(40);
            }
            if (actionParam == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x2a == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2))
                performAction(42);
            if (fireHeld) {
                if (tickEffect(6)) {
                    if (aiState == 1) {
                        performAction(43);
                    }
                    if (hasTarget
                            && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (attackHeld) {
                performAction(38);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(42);
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x2b == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(42);
            }
            if (actionParam == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x3d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            // Here attack and down are checked before fire. Fire is gated by tickEffect(7) and
            // plays sound 13.
            if (attackHeld) {
                performAction(63);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(65);
                resetInputState();
            } else if (fireHeld) {
                if (tickEffect(7)) {
                    if (aiState == 2) {
                        performAction(62);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x3f == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (attackHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(61);
                resetInputState();
            } else if (fireHeld) {
                if (tickEffect(7)) {
                    if (aiState == 2) {
                        performAction(64);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(44);
                resetInputState();
            }
        } else if (0x41 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (attackHeld) {
                performAction(61);
                resetInputState();
            } else if (!downKeyPressed) {
                if (fireHeld) {
                    if (tickEffect(7)) {
                        if (aiState == 2) {
                            performAction(66);
                        }
                        sound.playSound(13);
                        if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                            if (entities[activeIndexes[activeSlot]][0] == 1
                                    || entities[activeIndexes[activeSlot]][0] == 0
                                    || entities[activeIndexes[activeSlot]][0] == 16) {
                                if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                    setAction2(activeIndexes[activeSlot], 17);
                                } else {
                                    setAction2(activeIndexes[activeSlot], 22);
                                }
                            } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                                applyTrigger(entities[activeIndexes[activeSlot]][0],
                                        activeIndexes[activeSlot]);
                            }
                        }
                    }
                    resetInputState();
                } else if (isLoaded || downHeld) {
                    performAction(44);
                    resetInputState();
                }
            }
        } else if (0x3e == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(61);
            }
        } else if (0x40 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(63);
            }
        } else if (0x42 == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(65);
            }
        } else if (0x43 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (fireHeld) {
                if (tickEffect(7)) {
                    if (aiState == 2) {
                        performAction(68);
                    }
                    sound.playSound(13);
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
            } else if (downHeld || isLoaded) {
                performAction(5);
            } else if (attackHeld) {
                performAction(11);
                resetInputState();
            }
        } else if (0x44 == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(67);
            }
        } else if (0x2d == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(45);
            }
            if (attackHeld) {
                performAction(51);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(52);
                resetInputState();
            } else if (fireHeld) {
                if (tickEffect(6)) {
                    if (aiState == 1) {
                        performAction(46);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (downHeld || isLoaded) {
                performAction(5);
                resetInputState();
            }
        } else if (0x2e == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(45);
            }
            if (actionParam == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x33 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(51);
            }
            if (attackHeld) {
                performAction(11);
                resetInputState();
            } else if (downKeyPressed) {
                performAction(45);
                resetInputState();
            } else if (fireHeld) {
                if (tickEffect(6)) {
                    if (aiState == 1) {
                        performAction(47);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(5);
                resetInputState();
            }
        } else if (0x34 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(52);
            }
            if (attackHeld) {
                performAction(45);
                resetInputState();
            } else if (downKeyPressed) {
                // The down key only clears the input in this state.
                resetInputState();
            } else if (fireHeld) {
                if (tickEffect(6)) {
                    if (aiState == 1) {
                        performAction(48);
                    }
                    if (hasTarget && !isSpecialType(activeIndexes[activeSlot])) {
                        if (entities[activeIndexes[activeSlot]][0] == 1
                                || entities[activeIndexes[activeSlot]][0] == 0
                                || entities[activeIndexes[activeSlot]][0] == 16) {
                            if (isItemType(entities[activeIndexes[activeSlot]][5])) {
                                setAction2(activeIndexes[activeSlot], 17);
                            } else {
                                setAction2(activeIndexes[activeSlot], 22);
                            }
                        } else if (entities[activeIndexes[activeSlot]][0] == 7) {
                            applyTrigger(entities[activeIndexes[activeSlot]][0],
                                    activeIndexes[activeSlot]);
                        }
                    }
                }
                resetInputState();
            } else if (isLoaded || downHeld) {
                performAction(5);
                resetInputState();
            }
        } else if (0x2f == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(51);
            }
            if (actionParam == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x30 == currentAction) {
            if (actionParam == 2)
                raiseEnergy();
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                hasTarget = false;
                performAction(52);
            }
            if (actionParam == 1) {
                enqueueShortEvent(11, facing, getPlayerX() + dir
                                * keyToColumn(currentAction) << 8,
                        getPlayerY() - keyToRow(currentAction) << 8, 0, 0, 0);
                sound.playSound(12);
            }
        } else if (0x2c == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
        } else if (0x31 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2, difficulty2),
                    getPlayerY() + getAnimFrame(currentAction, actionParam),
                    getTileValue(currentAction, actionParam / 2, difficulty2), difficulty2,
                    facing);
            if (actionParam++ > 2 * getMaxFrame(currentAction, difficulty2)) {
                performAction(53);
            }
        } else if (0x35 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2, difficulty2),
                    getPlayerY() + getAnimFrame(currentAction, actionParam),
                    getTileValue(currentAction, actionParam / 2, difficulty2), difficulty2,
                    facing);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(53);
            }
        } else if (0x32 == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 5,
                    difficulty2), getPlayerY()
                    + getAnimFrame(currentAction, actionParam),
                    getTileValue(currentAction, actionParam / 5, difficulty2),
                    difficulty2, facing);
            moveX(dir);
            if (actionParam++ > getMaxFrame(currentAction, difficulty2)) {
                performAction(53);
            }
        } else if (0x36 == currentAction) {
            int k = difficulty2 == 0 ? 2 : 3;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY()
                    + getAnimFrame(currentAction, actionParam),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > k * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
        } else if (0x39 == currentAction) {
            // Only attackPhase 3 advances actionParam in this branch.
            if (attackPhase == 3)
                actionParam++;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            // Fires when actionParam is exactly (maxFrame - 3) * 2, the first tick of frame
            // maxFrame - 3. The sinScaled and cosScaled results are scaled by 64 (<< 6).
            if (actionParam == (getMaxFrame(currentAction, difficulty2) - 3) << 1) {
                jumpDx = sinScaled(25, 30) << 6;
                jumpDy = cosScaled(25, 30) << 6;

                int l = 0;
                // The offset is added to playerX in 8.8 form, so 24 << 8 is 24 whole units.
                enqueueShortEvent(17, facing, playerX +
                        ((facing == 0 ? 24 : -24) << 8), playerY
                        - (30 << 8), 0, 0, 0);
            }
            if (actionParam > 2 * getMaxFrame(currentAction, difficulty2))
                performAction(0);
        } else if (0x3a == currentAction) {
            if (attackPhase == 3)
                actionParam++;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            if (actionParam == (getMaxFrame(currentAction, difficulty2) - 3) << 1) {
                jumpDx = sinScaled(25, 30) << 6;
                jumpDy = cosScaled(25, 30) << 6;

                int i1 = 0;
                enqueueShortEvent(17, facing, playerX +
                        ((facing == 0 ? 28 : -28) << 8), playerY
                        - (30 << 8), 0, 0, 0);
            }
            if (actionParam > 2 * getMaxFrame(currentAction, difficulty2))
                performAction(5);
        } else if (0x5b == currentAction) {
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 2,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 2, difficulty2),
                    difficulty2, facing);
            if (actionParam == (getMaxFrame(currentAction, difficulty2) - 3) << 1) {
                enqueueShortEvent(9, facing, getPlayerX() + 17 << 8, getPlayerY()
                        - 30 << 8, 1280, 1280, 0);
            }
            if (actionParam++ > 2 * getMaxFrame(currentAction, difficulty2)) {
                performAction(5);
            }
        } else if (0x45 == currentAction) {
            int i2 = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 3,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 3, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 3 * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
            // Fires when the count reaches 12, the first tick of frame 4.
            if (actionParam == 12) {
                enqueueShortEvent(9, facing, getPlayerX() + 17 << 8, getPlayerY()
                        - 30 << 8, 1280, 1280, 0);
            }
        } else if (0x52 == currentAction) {
            int j2 = 0;
            renderer.addSprite(getPlayerX()
                    + dir
                    * getRegionOffset(currentAction, actionParam / 3,
                    difficulty2), getPlayerY(),
                    getTileValue(currentAction, actionParam / 3, difficulty2),
                    difficulty2, facing);
            if (actionParam++ > 3 * getMaxFrame(currentAction, difficulty2)) {
                performAction(0);
            }
            // Fires on the tick whose count becomes 3 * maxFrame, two ticks before the exit test
            // passes.
            if (actionParam == 3 * getMaxFrame(currentAction, difficulty2)) {
                enqueueShortEvent(13, facing, getPlayerX() + moveSpeed
                        + dir * 14 << 8, getPlayerY() - 64
                        - 20 << 8, dir << 8, -256, 0);
            }
        } else if (!isBlocked(getPlayerX(), getPlayerY())) {
            // in the air
            if (levelIndex != 4 || animPhase != 1) {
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
                // dragX under 8 switches to action 24; free-form mode also turns around.
                if (dragX < 8) {
                    performAction(24);
                    if (difficulty2 == 1)
                        facing = facing == 0 ? 4 : 0;
                }
                if (24 == currentAction) {
                    if (difficulty2 == 0)
                        moveX(dir);
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 8))
                        setPlayerX(getPlayerX() - (dir << 3));
                    renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2), getPlayerY()
                            + getAnimFrame(currentAction, actionParam)
                            + getRegionY(currentAction, actionParam,
                            difficulty2),
                            getTileValue(currentAction, actionParam,
                                    difficulty2), difficulty2, facing);
                    boolean flag1 = false;
                    // In free-form mode the action ends early when ground lies 1 to 40 units below
                    // a point two steps behind.
                    if (difficulty2 == 1 && actionParam > 0) {
                        int i3 = 0;
                        for (i3 = getPlayerY(); !isBlocked(getPlayerX() - 2
                                * moveSpeed, i3); i3++)
                            ;
                        if (abs(i3 - getPlayerY()) <= 40
                                && abs(i3 - getPlayerY()) > 0)
                            flag1 = true;
                    }
                    if (actionParam > getMaxFrame(currentAction, difficulty2)
                            || flag1 == true) {
                        if (!isBlocked(getPlayerX() + dir * 12, getPlayerY()))
                            performAction(14);
                        else
                            performAction(83);
                        if (difficulty2 == 0)
                            moveX(moveSpeed);
                        if (difficulty2 == 1)
                            moveX(-moveSpeed);
                        // Drops 35 units, then rises out of any solid.
                        moveY(35);
                        for (; isBlocked(getPlayerX(), getPlayerY()); moveY(-1))
                            ;
                    }
                    actionParam++;
                } else if (currentAction != 24) {
                    // Fall speed grows with time: on tick n the player drops up to 2n units, so
                    // tick 5 drops up to 10. Tick 0 drops nothing.
                    int l1 = 0;
                    int k2 = actionParam << 1;
                    for (; !isBlocked(getPlayerX(), getPlayerY())
                            && l1++ <= k2 - 1; )
                        moveY(1);
                    // l1 below k2 means the ground was hit before the full drop. Standing inside
                    // solid after the drop also counts as landing.
                    if (l1 < k2 || isBlocked(getPlayerX(), getPlayerY())) {
                        // On level 4, while entity 7's field 4 is 1, a landing player turns toward
                        // entity 14's X and input is cleared.
                        if (levelIndex == 4 && entities[7][4] == 1) {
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
                    if (isHazard(getPlayerX(), getPlayerY())) {
                        performAction(34);
                        sound.playSound(2);
                        energy = 0;
                        resetEventQueue();
                    }
                    if (difficulty2 == 1 && currentAction == 83)
                        moveX(-dir);
                    renderer.addSprite(getPlayerX()
                            + dir
                            * getRegionOffset(currentAction, actionParam,
                            difficulty2), getPlayerY()
                            + getAnimFrame(currentAction, actionParam),
                            getTileValue(currentAction, actionParam,
                                    difficulty2), difficulty2, facing);
                    actionParam++;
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
                bossDown = false;
                chargeTicks = 0;
                // Solid 32 units ahead at that height steps the player back 16 and stops the move.
                if (isBlocked(getPlayerX() + (dir << 5), getPlayerY() - 8)) {
                    setPlayerX(getPlayerX() - (dir << 4));
                    setPlayerY(getPlayerY());
                    performAction(0);
                }
                if ((activeObject != -1 || exitOpen)) {
                    performAction(0);
                    falling = false;
                } else if (isLoaded) {
                    // Both branches step along dir. isLoaded probes 23 units behind the look-ahead
                    // point and downHeld 23 ahead, each at 45 and 20 above the feet.
                    if (!isBlocked(getPlayerX() + moveSpeed - 23,
                            getPlayerY() - 45)
                            && !isBlocked(getPlayerX() + moveSpeed - 23,
                            getPlayerY() - 20))
                        moveX(dir);
                } else if (downHeld) {
                    if (!isBlocked(getPlayerX() + moveSpeed + 23,
                            getPlayerY() - 45)
                            && !isBlocked(getPlayerX() + moveSpeed + 23,
                            getPlayerY() - 20))
                        moveX(dir);
                } else {
                    performAction(0);
                    falling = false;
                }
                renderer.addSprite(getPlayerX() - (dir << 3), getPlayerY(),
                        animFrame3, difficulty2, facing);
                animTick++;
                // animTick is always 1 here, so the frame advances every tick, cycling 10 to 15.
                if (animTick > 0) {
                    animFrame3++;
                    animTick = 0;
                }
                if (animFrame3 > 15) {
                    animFrame3 = 10;
                }
            } else if (0x6d == currentAction) {
                int k2 = 0;
                int i3 = 0;
                switch (animFrame3) {
                    case 43:
                        renderer.addSprite(getPlayerX() + dir * -6, getPlayerY(),
                                animFrame3, difficulty2, facing);
                        break;

                    case 51:
                    case 52:
                    case 53:
                    case 54:
                        renderer.addSprite(getPlayerX() + dir * -6, getPlayerY()
                                + 60, animFrame3, difficulty2, facing);
                        break;
                }
                animTick++;
                if (animTick > 3) {
                    animFrame3++;
                    // Only frame 43 and frames 51 to 54 draw a sprite, each held 4 ticks; 44 to 50
                    // are skipped.
                    if (animFrame3 == 44) {
                        animFrame3 = 51;
                    }
                    animTick = 0;
                }
                // After frame 54 the player is placed 30 along dir from cameraX3 and 34 above
                // cameraY3.
                if (animFrame3 > 54) {
                    setPlayerX(cameraX3 + dir * 30);
                    setPlayerY(cameraY3 - 34);
                    performAction(14);
                    animTick = 0;
                    animFrame3 = 0;
                }
            } else if (3 == currentAction) {
                bossDown = false;
                chargeTicks = 0;
                int step_number = 0;
                int distance = 0;
                // Walk. Each frame lasts i4 ticks, 2 in ground mode and 3 otherwise, and
                // raiseEnergy runs every 6 ticks. On the first tick of each frame the player steps
                // up to that frame's region offset in units.
                int i4 = difficulty2 == 0 ? 2 : 3;
                if (actionParam % 6 == 0)
                    raiseEnergy();
                if (actionParam % i4 == 0
                        && actionParam / i4 <= getMaxFrame(currentAction,
                        difficulty2)) {
                    while (distance++ < getRegionOffset(currentAction, actionParam
                            / i4, difficulty2) && (activeObject == -1 || paused)
                            && !isTimerPaused && !exitOpen) {
                        if (isLoaded) {
                            if (!isBlocked(getPlayerX() + moveSpeed - 23,
                                    getPlayerY() - 45)
                                    && !isBlocked(getPlayerX() + moveSpeed - 23,
                                    getPlayerY() - 20)) {
                                moveX(dir);
                                step_number++;
                            }
                        } else {
                            if (!isBlocked(getPlayerX() + moveSpeed + 23,
                                    getPlayerY() - 45)
                                    && !isBlocked(getPlayerX() + moveSpeed + 23,
                                    getPlayerY() - 20)) {
                                moveX(dir);
                                step_number++;
                            }
                        }
                    }

                }
                renderer.addSprite(
                        getPlayerX(),
                        getPlayerY(),
                        getTileValue(currentAction, actionParam / i4,
                                difficulty2), difficulty2, facing);
                if (isLoaded || downHeld) {
                    // Stops when a step was attempted but none succeeded, or no direction is held.
                    // At the end of a cycle, setAction(3, i4) restarts it.
                    if ((step_number != 0 || distance <= 1)
                            && (activeObject == -1 || paused)) {
                        if (actionParam++ > i4
                                * getMaxFrame(currentAction, difficulty2)) {
                            actionParam = 0;
                            setAction(3, i4);
                        }
                    } else {
                        performAction(0);
                        falling = false;
                    }
                } else {
                    performAction(0);
                    falling = false;
                }
            } else if (2 == currentAction || 7 == currentAction) {
                // l is the head probe height: 45 for action 2 and 30 for action 7. i5 is the steps
                // per tick: 2 for action 2, half the frame's region offset for action 7, and never
                // 0.
                int l = 2 == currentAction ? 45 : 30;
                int k3 = 0;
                int i5 = 2;
                if (actionParam == 2) {
                    raiseEnergy();
                }
                if (7 == currentAction) {
                    i5 = getRegionOffset(currentAction, actionParam >> 1,
                            difficulty2) >> 1;
                }
                if (i5 == 0) {
                    i5 = 2;
                }
                int steps = 0;
                while (k3++ < i5 && (activeObject == -1 || paused)
                        && !isTimerPaused && !exitOpen) {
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
                    // chargeTicks above half of boxTimeout sets boss state 8. The counter resets
                    // every tick.
                    if (chargeTicks > boxTimeout / 2)
                        setBossState(8);
                    bossDown = false;
                    chargeTicks = 0;
                    if (steps == 0)
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(5, 1,
                                difficulty2), getPlayerY(),
                                getTileValue(5, 1, difficulty2), difficulty2,
                                facing);
                    else
                        renderer.addSprite(getPlayerX(), getPlayerY(),
                                getTileValue(currentAction, actionParam >> 1,
                                        difficulty2), difficulty2, facing);
                } else {
                    if (steps == 0) {
                        cameraX2 = 60;
                        targetCount = 0;
                        cameraY2 = 2;
                        renderer.addSprite(getPlayerX()
                                        + dir
                                        * getRegionOffset(0, 1, difficulty2),
                                getPlayerY(), getTileValue(0, 1, difficulty2),
                                difficulty2, facing);
                    } else
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, actionParam,
                                difficulty2), getPlayerY(),
                                getTileValue(currentAction, actionParam,
                                        difficulty2), difficulty2, facing);
                }
                actionParam++;
                if (2 == currentAction) {
                    if (chargeTicks > boxTimeout / 2)
                        setBossState(8);
                    bossDown = false;
                    chargeTicks = 0;
                    // Stops when steps were attempted but none succeeded, or when an active object
                    // coincides with exitOpen outside pause.
                    if ((steps == 0 && k3 > 1)
                            || (activeObject != -1 && !paused && exitOpen)) {
                        performAction(0);
                    } else if (actionParam == getMaxFrame(currentAction,
                            difficulty2) / 2) {
                        if (!isLoaded && !downHeld) {
                            difficulty3 = 1;
                            setAction(0, actionParam);
                        }
                    } else if (actionParam > getMaxFrame(currentAction,
                            difficulty2)) {
                        if (levelIndex == 4 && entities[7][4] == 1) {
                            if (activeObject != -1) {
                                performAction(2);
                                resetInputState();
                            } else {
                                performAction(0);
                                resetInputState();
                            }
                        } else if (difficulty3 > 0) {
                            performAction(0);
                        } else {
                            falling = true;
                            performAction(108);
                            animFrame3 = 10;
                            difficulty3 = 1;
                        }
                    }
                }
                if (7 == currentAction) {
                    bossDown = false;
                    chargeTicks = 0;
                    if (actionParam == 5) {
                        raiseEnergy();
                    }
                    if ((steps == 0 && k3 > 1)
                            || (activeObject != -1 && exitOpen)) {
                        performAction(5);
                    } else if (actionParam > (getMaxFrame(currentAction,
                            difficulty2) << 1)) {
                        performAction(5);
                    }
                }
            } else if (97 == currentAction) {
                // Held for 11 ticks (menuCursorX 0 to 10) and drawn 85 units behind the player.
                renderer.addSprite(getPlayerX() + dir * -85, getPlayerY(), 28,
                        difficulty2, facing);
                menuCursorX++;
                if (menuCursorX > 10) {
                    performAction(0);
                    menuCursorX = 0;
                }
            } else if (0 != currentAction && 70 != currentAction) {
                if (85 == currentAction) {
                    // X is 12 plus the offset, not relative to the player. Frames come from
                    // comboCount until canAdvance allows the return to action 0.
                    renderer.addSprite(
                            12
                                    + 1
                                    * getRegionOffset(85,
                                    comboCount, difficulty2), getPlayerY(),
                            getTileValue(85, comboCount,
                                    difficulty2), difficulty2, facing);
                    comboCount++;
                    if (canAdvance()) {
                        performAction(0);
                    }
                } else {
                    // Any other ground action returns to action 0 unless falling is set.
                    if (!falling)
                        performAction(0);
                }
            } else {
                if (0 == currentAction) {
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 8))
                        setPlayerX(getPlayerX() - (dir << 3));
                    if (isBlocked(getPlayerX() + (dir << 3), getPlayerY() - 64))
                        performAction(5);
                }
                if (levelIndex == 4 && entities[7][4] == 1 && activeObject != -1) {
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
                // While actionParam is above 0, the idle sprite uses action 2's offsets.
                if (actionParam > 0 && currentAction != 70) {
                    renderer.addSprite(getPlayerX()
                                    + dir
                                    * getRegionOffset(2, actionParam,
                                    difficulty2), getPlayerY(),
                            getTileValue(0, 0, difficulty2), difficulty2, facing);
                } else {
                    // cameraY2 is the idle variant chosen at the top. Variant 2 uses frame
                    // cameraX2 / 20, which is 3 when cameraX2 is 60.
                    if (cameraY2 == 2) {
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(currentAction, cameraX2 / 20,
                                difficulty2), getPlayerY(), getTileValue(0, 0,
                                difficulty2), difficulty2, facing);
                    } else if (cameraY2 == 1) {
                        renderer.addSprite(getPlayerX()
                                + dir
                                * getRegionOffset(0, 0, difficulty2),
                                getPlayerY(), getTileValue(0, 0, difficulty2),
                                difficulty2, facing);
                    } else if (cameraY2 == 0) {
                        renderer.addSprite(getPlayerX() - dir
                                        * getRegionOffset(0, 0, difficulty2),
                                getPlayerY(), getTileValue(0, 0, difficulty2),
                                difficulty2, facing);
                    }
                }
            }
        }
        // elapsedMillis holds whole seconds. Within the first two seconds after lastAttackMs,
        // standing inside the 59-unit square around the checkpoint forces action 0; the bounds are
        // exclusive, so each axis covers -29 to +29.
        if (elapsedMillis < 2L && getPlayerX() > checkpointX - 30
                && getPlayerX() < checkpointX + 30 && getPlayerY() > checkpointY - 30
                && getPlayerY() < checkpointY + 30) {
            performAction(0);
        }
    }
}
