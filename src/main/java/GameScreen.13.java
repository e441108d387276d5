import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public static final short[] BOX_STYLE_SMALL = {101, 30, 0, 76, 94, 94, 0};
    public static final short[] BOX_STYLE_LARGE = {185, 70, 0, 80, 80, 65, 0};
    private int[] valueTable = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    private int frameCounter = 0;
    private int subCounter = 0;
    private Midlet midlet;
    private MapRenderer renderer;
    private int selection = 0;
    static boolean frozen;
    private static boolean triggersForced;
    public boolean enabled = true;
    private boolean busy;
    private int delay = 0;
    private int waitTicks = 0;
    private boolean loaded = false;
    private int loadStep = 0;
    private Image image;
    private boolean imageReady = false;
    private byte modeIdle = 0;
    private byte modeMenu = 0;
    private byte modePlay = 1;
    private byte modePause = 2;
    private byte modeOver = 3;
    private byte modeWin = 4;
    private int animTimer;
    private int animStep;
    private int animPhase;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int currentLevel = 0;
    private int playerX = 0;
    private int playerY = 10;
    private int actionTimer = 0;
    private int facing = 0;
    private int currentAction = 0;
    private int difficulty2 = 0;
    private int cameraY = 1280;
    private int viewX = 0;
    private int viewY = 0;
    private boolean upLeftPressed = false;
    private boolean upRightPressed = false;
    private boolean downLeftPressed = false;
    private boolean downRightPressed = false;
    private Random random;
    private int state = 2;
    public int activeFrame;
    private int[][] levelStats = new int[5][6];
    protected byte pendingAction = -1;
    private SoundManager sound;
    private short[][] entities;
    private int[] touchedEntities;
    private int touchedCount;
    private int chainCount;
    private boolean lightOn;
    private int bouncerTimer;
    private int hitCounter;
    private int pressedZone;
    private int targetZone;
    private int markerY;
    private int segmentCount;
    private int hitCooldown;
    private int[][] colorTable;
    private int colorIndex;
    private int colorLimit;
    private int blinkTimer;
    private int patternTimer;
    private boolean controllable;
    private boolean shocked;
    private int[] menuIcons;
    private int icoIndex;
    private boolean iconAscending;
    private boolean nearLightSwitch;
    private int lastRandom;
    private int randomChoice;

    private void drawStack(int i) {
        for (int segment = 0; segment < this.entities[i][3]; segment++) {
            MapRenderer mapRenderer = this.renderer;
            // Stack segments are laid out 8 px apart horizontally.
            int x = this.entities[i][1] + (segment << 3);
            short s = this.entities[i][2];
            mapRenderer.addSprite(x, s, 250, 6, 0);
        }
    }

    private void animateBouncer(int i) {
        short[] bouncer = this.entities[i];
        // The segments share 64 px of height, so 4 segments are 16 px apart; a zero segment count
        // would throw here.
        short step = (short) (64 / bouncer[3]);
        this.segmentCount = bouncer[3];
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
        this.renderer.addSprite(bouncer[1], bouncer[2] + 23, this.spriteFrame(90, frame, 1), 1, flags);

        for (int segment = 0; segment < bouncer[3]; segment++) {
            // Upper zones mark the top segment and lower zones the bottom one, so markerY is where
            // the player should land.
            if (segment == 0 && (this.targetZone == 3 || this.targetZone == 4)
                    || segment == bouncer[3] - 1 && (this.targetZone == 1 || this.targetZone == 2)) {
                this.markerY = bouncer[2] - segment * step - bouncer[4] + 25;
            }
            this.renderer.addSprite(bouncer[1], bouncer[2] - segment * step - bouncer[4] + 25, 225, 6, 0);
        }

        // Zones are read only after the first 30 ticks, and a hit counts only before tick 124 and
        // while no cooldown runs.
        if (this.bouncerTimer > 30) {
            this.pressedZone = 0;
            if (this.upLeftPressed) {
                this.pressedZone = 1;
            }
            if (this.upRightPressed) {
                this.pressedZone = 2;
            }
            if (this.downLeftPressed) {
                this.pressedZone = 3;
            }
            if (this.downRightPressed) {
                this.pressedZone = 4;
            }
            if (this.pressedZone == this.targetZone && this.currentAction != 11 && this.currentAction != 9
                    && this.currentAction != 13 && this.hitCooldown == 0 && this.bouncerTimer < 124) {
                // The knock-back fires when the cooldown counts down to 1, nine frames after the
                // hit.
                this.hitCooldown = 10;
            }
        }

        if (this.hitCooldown == 1) {
            // facing only holds 0 or 4 here, so this flips the player to the other side.
            this.facing = 4 - this.facing;
            this.applyAction(i, -11);
        }
        if (--this.hitCooldown < 0) {
            this.hitCooldown = 0;
        }
        // The timer stalls while a hit cooldown runs or during action 87, but always leaves 0.
        if (this.hitCooldown == 0 && this.currentAction != 87 || this.bouncerTimer == 0) {
            this.bouncerTimer++;
        }

        // Timer 120 knocks the player back, 125 to 145 plays action 5, and 146 starts a new round
        // and restarts the timer at 31.
        if (this.bouncerTimer == 120) {
            this.facing = 4 - this.facing;
            this.applyAction(i, -11);
        } else if (this.bouncerTimer > 124 && this.bouncerTimer < 146) {
            this.performAction(5);
        } else if (this.bouncerTimer != 146 && (this.bouncerTimer != 6 || this.pressedZone != this.targetZone)) {
            if (this.currentAction == 0) {
                this.applyAction(i, 0);
            }
        } else {
            this.facing = 4 - this.facing;
            this.applyAction(i, 11);
            if (this.bouncerTimer == 146) {
                this.bouncerTimer = 31;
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

    private void applyAction(int i, int countDown) {
        switch (countDown) {
            case -11:
                this.stopMovement();
                this.chainCount = 0;
                this.cameraY = 1280;
                this.performAction(9);
                return;
            case 0:
                if (this.isTargetBlocked(i)) {
                    if (this.touchedCount < 5) {
                        // The pre-increment leaves slot 0 unused and fills slots 1 to 5, so the
                        // array needs at least six entries.
                        this.touchedEntities[++this.touchedCount] = i;
                    }

                    // The first segment is lost after 300 blocked frames and each later one after
                    // 299, since the counter restarts at 1.
                    if (++this.hitCounter == 300) {
                        this.hitCounter = 1;
                        this.entities[i][3]--;
                        if (this.entities[i][3] > 0) {
                            this.sound.play(5);
                        }
                    }

                    // Losing the last segment ends the round through state 22, which also stores
                    // the level result.
                    if (this.entities[i][3] < 1) {
                        this.chainCount = 0;
                        this.setState(22);
                    }
                }
                break;
            case 11: {
                this.stopMovement();
                this.chainCount = 0;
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
                this.cameraY = 1080;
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
                        ++this.blinkTimer;
                        // The icon moves every second frame and bounces between indexes 0 and 4,
                        // so menuIcons needs five entries.
                        if (this.blinkTimer > 1) {
                            if (this.iconAscending) {
                                ++this.icoIndex;
                            } else {
                                --this.icoIndex;
                            }

                            this.blinkTimer = 0;
                        }

                        if (this.icoIndex > 4) {
                            this.iconAscending = false;
                            --this.icoIndex;
                        } else if (this.icoIndex < 0) {
                            this.iconAscending = true;
                            this.icoIndex = 0;
                            this.blinkTimer = 0;
                        }

                        ++this.patternTimer;
                        // The pattern advances every 501 frames and wraps to the first row.
                        if (this.patternTimer > 500) {
                            ++this.colorIndex;
                            this.patternTimer = 0;
                        }

                        if (this.colorIndex > this.colorTable.length - 1) {
                            this.colorIndex = 0;
                        }
                        break;
                    }

                    if (this.colorTable[this.colorIndex][plate] == 1) {
                        // Plates are colorLimit px apart, and the current colorTable row decides
                        // which ones are live this cycle.
                        this.renderer.addSprite(element[1] + this.colorLimit * plate, element[2], this.menuIcons[this.icoIndex], 6, 0);
                        // The shock area is 35 px wide from the plate's left edge and spans 60 px
                        // below its y.
                        if (this.playerX >> 8 >= element[1] + this.colorLimit * plate
                                && this.playerX >> 8 < element[1] + this.colorLimit * plate + 35
                                && this.playerY >> 8 > element[2]
                                && this.playerY >> 8 < element[2] + 60) {
                            this.shocked = true;
                            this.actionTimer = 0;
                            this.controllable = false;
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
                this.nearLightSwitch = true;
            } else {
                this.nearLightSwitch = false;
            }

            if (this.lightOn) {
                this.renderer.addSprite(element[1] - 16, element[2] - 40, 29, 6, 0);
            } else {
                this.renderer.addSprite(element[1] - 16, element[2] - 40, 30, 6, 0);
            }
        } catch (Exception e) {
            System.out.println(" error in updateLightSwitch " + e.toString());
        }
    }

    private boolean isNearPlatform(int platformX, int platformY) {
        boolean near = false;
        int offset = 0;

        // Any offset from 0 to 64 may match, so overall the player must be within 42 px
        // horizontally and below platformY by less than 69 px.
        while (offset <= 64) {
            if ((this.playerX >> 8) + 33 > platformX - 10
                    && (this.playerX >> 8) - 33 < platformX + 10
                    && (this.playerY >> 8) - offset < platformY + 5
                    && this.playerY >> 8 > platformY) {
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
            this.animPhase = 0;
            this.animStep = 0;
            this.animTimer = 0;
        }

        if (this.state == 22) {
            // currentLevel must be 0 to 4 to fit the 5 by 6 stats table; column 5 counts these
            // finishes.
            this.levelStats[this.currentLevel][5]++;
            this.persistScore(1, 1, this.levelStats[this.currentLevel][5]);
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
                    int cell = x / 8 + (y - (i << 3)) / 8 * this.renderer.columns;
                    this.renderer.tiles[cell] = this.renderer.tiles[cell + 1];
                }
                this.renderer.invalidate(x, y - (count << 3), 8, count << 3);
                return;
            }

            for (int i = 0; i <= count - 1; i++) {
                int cell = x / 8 + i + y / 8 * this.renderer.columns;
                int above = x / 8 + i + (y - 8) / 8 * this.renderer.columns;
                this.renderer.tiles[cell] = this.renderer.tiles[above];
            }
            this.renderer.invalidate(x, y, count << 3, 8);
            return;
        }

        if (orientation == 3) {
            for (int i = 1; i <= count; i++) {
                int cell = x / 8 + (y - (i << 3)) / 8 * this.renderer.columns;
                this.renderer.tiles[cell] = replacement;
            }
            this.renderer.invalidate(x, y, 8, count << 3);
            return;
        }

        for (int i = 0; i <= count - 1; i++) {
            int cell = x / 8 + i + y / 8 * this.renderer.columns;
            this.renderer.tiles[cell] = replacement;
        }
        this.renderer.invalidate(x, y, count << 3, 8);
    }

    private void updateItems(int offsetX, int offsetY) {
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
                    boolean blocked = this.isObjectBlocked(i, 0, offsetX, offsetY);

                    // Marker 10 is switched to 1 after the first blocked check, so the action
                    // starts only once per item.
                    if (this.entities[i][8] == 10 && blocked) {
                        setAction2(i, 3);
                        this.entities[i][8] = 1;
                    }
                }
            }
        }
    }

    private int pickRandomDir(int randomRange) {
        int mappedDir = 0;
        randomChoice = randomRange(0, 4);
        // Only one reroll, so the same choice can still repeat.
        if (this.randomChoice == this.lastRandom) {
            this.randomChoice = randomRange(0, 4);
        }

        this.lastRandom = this.randomChoice;
        switch (this.lastRandom) {
        case 0:
            mappedDir = 2;
            break;
        case 1:
            // With randomRange 0, choices 1, 3 and 4 all map to 18.
            if (randomRange == 0) {
                mappedDir = 18;
            } else {
                mappedDir = 2;
            }
            break;
        case 2:
            mappedDir = 1;
            break;
        case 3:
        case 4:
            if (randomRange == 0) {
                mappedDir = 18;
            } else {
                mappedDir = 1;
            }
            break;
        }

        return mappedDir;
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

    private int pickFrame(int dir) {
        int mappedDir = 0;

        // Speeds under 25 in magnitude give frame 8, faster ones give 9 or 10; the action checks
        // below and frozen override it, in that order.
        if (abs(dir) < 25) {
            mappedDir = 8;
        } else if (dir > 1) {
            mappedDir = 9;
        } else {
            mappedDir = 10;
        }

        if (dir < 0 && (this.currentAction == 5 || this.currentAction == 7
                        || this.currentAction == 6 || this.currentAction == 23 || this.currentAction == 84)) {
            mappedDir = 10;
        }

        if (dir == 0 && (this.currentAction == 5 || this.currentAction == 7
                         || this.currentAction == 6 || this.currentAction == 84 || this.currentAction == 23 || this.currentAction == 84)) {
            mappedDir = 11;
        }

        if (frozen) {
            mappedDir = 3;
        }

        return mappedDir;
    }

    private int getAnimSpeed() {
        byte animSpeed = 0;

        // Actions not listed here have speed 0.
        switch (this.currentAction) {
        case 15:
            animSpeed = (byte) (this.difficulty2 == 1 ? 3 : 2);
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

    private static int getFrameCount(int action) {
        byte frameCount = 0;

        // Actions not listed here have no frames.
        switch (action) {
        case 17:
            frameCount = 3;
            break;
        case 19:
            frameCount = 4;
            break;
        case 20:
            frameCount = 4;
            break;
        case 21:
            frameCount = 4;
            break;
        case 22:
            frameCount = 2;
            break;
        case 23:
        case 25:
            frameCount = 2;
            break;
        case 24:
            frameCount = 3;
            break;
        case 33:
        case 34:
            frameCount = 2;
        }

        return frameCount;
    }

    private boolean isSpecialType(int index) {
        boolean b1 = false;
        if (this.entities[index][5] == 22 || this.entities[index][5] == 31
            || this.entities[index][5] == 27 || this.entities[index][5] == 29
            || this.entities[index][5] == 28 || this.entities[index][5] == 32
            || this.entities[index][5] == 28) {
            b1 = true;
        }

        return b1;
    }

    private boolean isTriggerNear(int i) {
        boolean near = false;
        short[][] n = this.entities;
        if (n[i][0] == 16) {
            // Needs an exact y match and at most 30 px in x; triggersForced makes every type 16
            // entity count as near.
            if (Math.abs(n[i][1] - (this.playerX >> 8)) <= 30
                && n[i][2] == this.playerY >> 8
                || triggersForced) {
                near = true;
            }
        }
        return near;
    }
}
