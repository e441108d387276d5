import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameScreen extends FullCanvas implements Runnable {

    private SoundManager sound;
    public static final short[] codes = new short[] {
        101, 30, 0, 76, 94, 94, 0
    };
    public static final short[] enemySpawnData = new short[] {
        185, 70, 0, 80, 80, 65, 0
    };
    public boolean running = true;
    private Midlet midlet;
    private MapRenderer renderer;
    private boolean hasTarget;
    private int playerY = 10;
    private int playerX = 0;
    private int cameraX = 0;
    private int levelIndex = 0;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int currentAction = 0;
    private int viewX = 0;
    private int viewY = 0;
    private short[][] entities;
    private int[] activeIndexes;
    private int candidateCount;
    private int activeSlot;
    private int facing = 0;
    private int aiState = 0;
    private int moveSpeed = 0;
    private int cameraOffset = 0;
    private int hitCount = 0;
    private int ammo = 0;
    private int airTime = 0;
    private int currentAnim = 0;
    private boolean bonusFlag;
    private boolean bossActive;
    private int hitDamage = 0;
    private int nextAnim;
    private int[][] pathPoints;
    private int[] bossShots;
    private int actionTimer;
    private int attackFrames;
    protected byte pendingAction = -1;
    private int grabbedSprite;
    private static boolean soundOn;
    static boolean paused;
    private int bulletCount;
    private boolean alive;
    private int bulletSpeed;
    private int jumpDy;
    private int jumpDx;
    private int ammo2;
    private Random random2;
    private int[] scoreTable = new int[] {
        0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1
    };
    private int delayFactor = 0;
    private int difficulty2 = 0;
    private int animPhase = 0;
    private int comboCount2 = 0;
    private int attackPhase = 0;

    // Advances and draws the 32 event slots; positions are fixed-point with 8 fractional bits.
    private void updateSprites() {
        new Random();

        for (int slot = 0; slot < 32; slot++) {
            int[] event = this.pathPoints[slot];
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
                                if (this.grabbedSprite > -1) {
                                    int dx = this.entities[this.grabbedSprite][1] - this.renderer.getLastX();
                                    int dy = this.entities[this.grabbedSprite][2] - this.renderer.getLastY();
                                    int reaction = abs(dy << 8 / dx) < 4 ? 11 : ((dy << 8 / dx) > 1 ? 12 : 13);
                                    if (this.entities[this.grabbedSprite][0] != 1 && this.entities[this.grabbedSprite][0] != 16 && this.entities[this.grabbedSprite][0] != 0) {
                                        // On level 4 in phase 0, only two cases trigger: entity 18
                                        // hit while facing is 0 in action 5, or entity 17 hit
                                        // while facing is 4 in action 0. Either one also clears
                                        // this slot's bossShots entry.
                                        if (4 == this.levelIndex && 0 == this.animPhase) {
                                            if (6 == this.entities[this.grabbedSprite][0] && this.entities[this.grabbedSprite][10] == 1 && 0 == this.facing && 5 == this.currentAction && 18 == this.grabbedSprite) {
                                                this.applyTrigger(this.entities[this.grabbedSprite][0], this.grabbedSprite);
                                                this.bossShots[slot] = 0;
                                            } else if (6 == this.entities[this.grabbedSprite][0] && this.entities[this.grabbedSprite][10] == 1 && 4 == this.facing && 0 == this.currentAction && 17 == this.grabbedSprite) {
                                                this.applyTrigger(this.entities[this.grabbedSprite][0], this.grabbedSprite);
                                                this.bossShots[slot] = 0;
                                            }
                                        } else {
                                            this.applyTrigger(this.entities[this.grabbedSprite][0], this.grabbedSprite);
                                        }
                                    } else if ((0 == this.facing && 4 == this.entities[this.grabbedSprite][9] && dx > 0 || 4 == this.facing && 0 == this.entities[this.grabbedSprite][9] && dx < 0) && this.entities[this.grabbedSprite][12] == 0 && 84 != this.currentAction && 5 != this.currentAction) {
                                        this.setAction2(this.grabbedSprite, reaction);
                                    } else if (this.isItemType(this.entities[this.grabbedSprite][5])) {
                                        if (this.isSolidAt(this.grabbedSprite)) {
                                            this.setAction2(this.grabbedSprite, 17);
                                        }
                                    } else if (this.isSolidAt(this.grabbedSprite) && (4 == this.facing && dx < 0 || 0 == this.facing && dx > 0)) {
                                        this.setAction2(this.grabbedSprite, 22);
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
                            // Any exception just clears alive; the slot is not released here.
                            this.alive = false;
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
                            // jumpDx and jumpDy are fields shared by every thrown event, so all
                            // throws advanced in the same frame use and decay the same values.
                            int targetX = event[2] + this.jumpDx * direction;
                            int targetY = event[3] + this.jumpDy;
                            // Horizontal speed loses 1/256 of itself each frame, with a floor of
                            // 256 (1 px). For example, 2560 becomes 2550.
                            this.jumpDx = this.jumpDx > 256 ? this.jumpDx - (this.jumpDx >> 8) : 256;
                            // Gravity is stronger while rising (negative jumpDy): +512 per frame,
                            // against +256 while falling.
                            this.jumpDy += this.jumpDy < 0 ? 512 : 256;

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
                                while (this.isBlocked(event[2] >> 8, targetY)) {
                                    targetY -= 256;
                                }

                                event[3] = targetY;
                            }

                            // After the walk, event[2] already matches targetX in whole pixels;
                            // this also takes over targetX's fraction.
                            event[2] = targetX;
                            // A blocked resting spot counts as landing. ammo2 gains 40 up to 100,
                            // the event is marked landed and it hands off to its follow-up: type 2
                            // to a type 4 burst with value 3, 15 to type 16 plus updateItems, 17
                            // to type 18.
                            if (this.isBlocked(event[2] >> 8, event[3] >> 8)) {
                                this.ammo2 += 40;
                                if (this.ammo2 >= 100) {
                                    this.ammo2 = 100;
                                }

                                event[7] = 1;
                                event[6] = 0;
                                if (type == 2) {
                                    this.enqueueEvent(4, 0, event[2], event[3], 0, 0, 0, 3);
                                } else if (type == 15) {
                                    this.enqueueShortEvent(16, 0, event[2], event[3], 0, 0, 0);
                                    this.updateItems(event[2] >> 8, event[3] >> 8);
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
                                this.drainFood(30);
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
                            this.drainFood(3);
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
                            if (4 == this.levelIndex && 1 == this.animPhase) {
                                if (0 == this.currentAction) {
                                    hit = true;
                                    this.drainFood(1);
                                }
                            } else {
                                hit = true;
                                this.drainFood(3);
                            }
                        }

                        if (hit) {
                            this.releaseEvent(slot);
                            if (4 == this.levelIndex && 1 == this.animPhase && 0 == this.currentAction) {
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
                            this.ammo2 += 100;
                            if (this.ammo2 >= 100) {
                                this.ammo2 = 100;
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
                            // HUD slot at camera x + 78 + 10 per bulletCount and camera y + 192,
                            // so the event arrives after 10 frames. A distance of 100 px gives
                            // 2560 per frame.
                            event[4] = ((this.renderer.cameraX + 12 + 66 + this.bulletCount * 10 << 8) - event[2]) / 10;
                            event[5] = ((this.renderer.cameraY + 12 + 180 << 8) - event[3]) / 10;
                        }

                        event[2] += event[4];
                        event[3] += event[5];
                        this.renderer.addSprite(event[2] >> 8, event[3] >> 8, 243, 6, 0);
                        ++event[6];
                        if (event[6] >= 10) {
                            this.releaseEvent(slot);
                            this.performAction(event[7], event[1]);
                            // Every third arrival resets the counter, adds 300 energy and sets
                            // bulletSpeed to 32.
                            ++this.bulletCount;
                            if (3 == this.bulletCount) {
                                this.bulletCount = 0;
                                this.addEnergy(300);
                                this.bulletSpeed = 32;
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
                            this.performAction(event[7], event[1]);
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
    private void setDelay(int index, int delay) {
        this.entities[index][4] = (short) delay;
        this.entities[index][3] = 0;
    }

    /**
     * Stores the action in field 5 and resets field 3, so the new action starts from its first
     * frame.
     */
    private void setAction2(int index, int action) {
        this.entities[index][5] = (short) action;
        this.entities[index][3] = 0;
        // With difficulty2 at 0 or 1, action 27 applies entity field 13 at once when it is 5.
        // Otherwise it sends field 13 up as a type 31 event carrying field 14, which applies it
        // when the event expires. Nothing happens when field 14 is 0 or less.
        if ((1 == this.difficulty2 || 0 == this.difficulty2) && 27 == action) {
            if (this.entities[index][13] == 5) {
                this.performAction(this.entities[index][13], this.entities[index][14]);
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
    private int computeFrameIndex() {
        int tileX = this.playerX >> 8;
        int tileY = this.playerY >> 8;
        if (this.isBlocked(tileX + (this.facing == 0 ? 8 : -8), tileY - 8)) {
            return this.currentAction;
        } else {
            // A candidateCount of 0 or more means a target is selected.
            if (this.candidateCount > -1) {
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
                // Within each group, aiState 1 or 2 picks a set with one entry each for heightDiff
                // zero, positive and negative. If the current action is in neither group, or
                // aiState is neither 1 nor 2, nextAnim keeps its previous value.
                if (0 != this.currentAction && 38 != this.currentAction && 40 != this.currentAction && 42 != this.currentAction && 61 != this.currentAction && 63 != this.currentAction && 65 != this.currentAction) {
                    if (5 == this.currentAction || 45 == this.currentAction || 51 == this.currentAction || 52 == this.currentAction || 67 == this.currentAction) {
                        if (this.aiState == 1) {
                            this.nextAnim = heightDiff == 0 ? 45 : (heightDiff > 0 ? 51 : 52);
                        } else if (this.aiState == 2) {
                            this.nextAnim = 67;
                        }
                    }
                } else if (this.aiState == 1) {
                    this.nextAnim = heightDiff == 0 ? 38 : (heightDiff > 0 ? 40 : 42);
                } else if (this.aiState == 2) {
                    this.nextAnim = heightDiff == 0 ? 61 : (heightDiff > 0 ? 63 : 65);
                }
            } else {
                this.hasTarget = false;
                if (5 != this.currentAction && 45 != this.currentAction && 51 != this.currentAction && 52 != this.currentAction && 67 != this.currentAction) {
                    if (0 == this.currentAction || 38 == this.currentAction || 40 == this.currentAction || 42 == this.currentAction || 61 == this.currentAction || 63 == this.currentAction || 65 == this.currentAction) {
                        this.nextAnim = this.aiState == 1 ? 38 : 61;
                    }
                } else {
                    this.nextAnim = this.aiState == 1 ? 45 : 67;
                }
            }

            return this.nextAnim;
        }
    }

    private void startShake() {
        this.actionTimer = 1;
        this.attackFrames = 10;
    }

    private void stopShake() {
        this.actionTimer = 0;
        this.attackFrames = 0;
        if (4 == this.levelIndex && 0 == this.animPhase) {
            // This leaves candidateCount at 0, which computeFrameIndex counts as having a target.
            this.candidateCount = 0;
            this.activeSlot = 0;
        }

    }

    /**
     * The shake is over once attackFrames reaches 0; startShake sets it to 10.
     */
    private boolean isShakeOver() {
        return 0 == this.attackFrames;
    }
}
