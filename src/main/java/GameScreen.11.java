import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

public final class GameScreen extends FullCanvas implements Runnable {

    private int[] ammoCounts = new int[12];
    private Random random2;
    private int[] cameraXTable = {231, 1, 28, 227, 176, 154, 60};
    public static final short[] COMPARE_CODES = {101, 30, 0, 76, 94, 94, 0};
    public static final short[] ENEMY_SPAWN_DATA = {185, 70, 0, 80, 80, 65, 0};
    private int[] scoreTable = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    private int animTick = 0;
    private int animFrame3 = 0;
    private int cameraX3 = 0;
    private int cameraY3 = 0;
    private long frameDelay = 35L;
    private int currentAnim = 0;
    private int actionCount = 0;
    private Midlet midlet;
    private GameData gameData;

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
        // Reaching 0 clears the shared static paused flag. aiState becomes 2 only when difficulty2
        // is 0.
        if (ammoCounts[5] == 0) {
            paused = false;
        }
        if (ammoCounts[5] == 0 && difficulty2 == 0) {
            this.aiState = 2;
        }
    }

    private void drainFood(int amount) {
        energy -= amount;
        // Energy at or below 4 snaps to 0. For example, 7 minus 3 leaves 4, which becomes 0.
        if (energy <= 4) {
            energy = 0;
        }
        if (difficulty2 == 2 && currentAction != 12 && currentAction != 10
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
        // Difficulty2 2 only ever plays the reactions above. Otherwise the rest runs once energy
        // is 0 and not already in action 34 or 86, so it does not repeat.
        if (difficulty2 == 2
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
        if (levelIndex == 4) {
            if (animPhase == 0) {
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
            cooldown = 10;
            damage = 3;
        } else {
            cooldown = 10;
            if (entities[index][0] == 16) {
                damage = 6;
            } else {
                damage = 3;
            }
        }
        drainFood(damage);
        bonusFlag = true;
    }

    private boolean canAct() {
        return cooldown == 0 && energy > 0;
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
        int denom;
        // Parallel or collinear segments (zero determinant) report no intersection, even when they
        // overlap.
        if ((denom = a1 * b2 - a2 * b1) == 0) {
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

    private boolean isBlocked(int lineX1, int lineY1, int lineX2, int lineY2) {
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
    
    public final int nextBobOffset() {
        // The offset moves 2 per call toward bobMax, then back toward bobMin. Direction flips once
        // a bound is reached or passed.
        if (this.bobOffset < this.bobMax && this.bobDirection == 0) {
            this.bobOffset += 2;
        } else if (this.bobOffset > this.bobMin && this.bobDirection == 1) {
            this.bobOffset -= 2;
        }

        if (this.bobOffset >= this.bobMax) {
            this.bobDirection = 1;
        } else if (this.bobOffset <= this.bobMin) {
            this.bobDirection = 0;
        }

        // The offset fills the low 8 bits, so it must stay within 0..255. Phase 3 and offset 10
        // give 3 * 256 + 10 = 778.
        return 0 | this.bobPhase << 8 | this.bobOffset;
    }

    private boolean isTargetBlocked(int index) {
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

        boolean blocked = !this.isLineClear(worldX, worldY - offsetY, playerX >> 8, (playerY >> 8) - 35);

        return blocked
                || !this.isLineClear(worldX, worldY - offsetY, playerX >> 8, (playerY >> 8) - 35);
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
                                        this.setAction2(entityIndex, 35);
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
    private static boolean isSolidType(int type) {
        // Unlike isValidSolid, negative values pass.
        return type < 19 && type != 17;
    }

    private boolean isSolidAt(int index) {
        return entities[index][5] < 19 && entities[index][5] != 17;
    }

    private static boolean isValidSolid(int type) {
        return type >= 0 && type < 19 && type != 17;
    }

    private boolean isPassableAt(int index) {
        int value = entities[index][5];
        // Zero and negative values are excluded here, unlike isSolidAt.
        return value > 0 && value < 19 && value != 17;
    }

    private static boolean isFoodType(int type) {
        return type >= 8 && type <= 11;
    }

    private boolean isFoodAt(int index) {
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
    private boolean canTrigger(int type, int index) {
        boolean result = false;
        switch (type) {
            case 0:
            case 1:
            case 16:
                setAction2(index, 31);
                break;
            case 2:
                if (counterA[index] != 1) {
                    result = true;
                }
                break;
            case 4:
                if (activatedFlags[index] != 1) {
                    result = true;
                }
                break;
            case 5:
                if (entities[index][4] != 4) {
                    result = true;
                }
                break;
            case 10:
                if (counterB[index] != 1) {
                    result = true;
                }
                break;
            case 22:
                if (pickedUpFlags[index] == 0) {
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
                setAction2(index, 17);
                return;
            case 2:
                // Each flag is set once, so repeated triggers on the same entity do nothing.
                if (counterA[index] != 1) {
                    counterA[index] = 1;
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
                if (activatedFlags[index] != 1) {
                    activatedFlags[index] = 1;
                    return;
                }
                break;
            case 5:
                // A value above 25 loses 25 and moves to state 2, unless the state is already 2.
                // For example, 60 becomes 35. Otherwise state 4 is set and the value cleared.
                if (entities[index][9] > 25) {
                    if (entities[index][4] != 2) {
                        entities[index][9] -= 25;
                        setObjectState(index, 2);
                        return;
                    }
                    break;
                }
                if (entities[index][4] != 4) {
                    setObjectState(index, 4);
                    entities[index][9] = 0;
                    return;
                }
                break;
            case 10:
                if (entities[index][3] == 1 && counterB[index] != 1 || counterB[index] != 1) {
                    counterB[index] = 1;
                    return;
                }
                break;
            case 22:
                if (pickedUpFlags[index] == 0) {
                    pickedUpFlags[index] = 1;
                    // Shifted left by 8 to match the scaled coordinates used by playerX.
                    spawnObject(29, facing, entities[index][1] << 8, entities[index][2] << 8, 0, 0, 0);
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
    private void updateVisibleObjects() {
        for (int index = 0; index < entities.length; index++) {
            if (entities[index][0] == 29) {
                int position = packPosition(index);
                int worldY = position >> 16 & 0xffff;
                int worldX = position & 0xffff;
                // Edges count as visible.
                if (worldX >= viewX && worldX <= viewX + screenWidth && worldY >= viewY && worldY <= viewY + screenHeight) {
                    updateObject(index);
                }
            }
        }
    }

    private int comboCount = 0;

    private int comboCount2 = 0;
    private int hitDamage = 0;

    static boolean paused;
    private static boolean soundOn;
    public boolean running = true;

    private int cameraOffset = 0;

    private boolean bossActive;
    private int airTime = 0;
    private boolean isGrounded;
    private boolean gameWon;
    private int bestTime = 0;

    private int hitCount = 0;

    private int cameraX = 0;
    private boolean confirmed = false;
    private byte stateHurt = 3;
    /**
     * Taken from the canvas when the instance is built.
     */
    private int screenWidth = this.getWidth();
    private int screenHeight = this.getHeight();
    private int levelIndex = 0;
    private int playerX = 0;
    private int playerY = 10;
    private int cooldown = 0;
    private int energy = 100;

    private boolean tickEffect(int slot) {
        if (this.ammoCounts[slot] > 0) {
            if (slot == 5) {
                // Slot 5 drops by scoreTable[5] >> 2 per call, 400 >> 2 = 100, so a full 300 lasts
                // three calls. Other slots drop by 1.
                this.ammoCounts[slot] -= this.scoreTable[slot] >> 2;
            } else {
                this.ammoCounts[slot]--;
            }

            if (this.ammoCounts[slot] <= 0) {
                ammoCounts[slot] = 0;
                int keepSearching = 1;
                // The loop ends only for difficulty2 0 or 1. With 1 it keeps stepping aiState down
                // until it reaches 0 or ammoCounts[5 + aiState] is above zero.
                while (keepSearching != 0) {
                    this.aiState--;
                    if (this.difficulty2 == 0) {
                        keepSearching = 0;
                    } else if (this.difficulty2 == 1) {
                        if (this.aiState == 0) {
                            keepSearching = 0;
                        } else if (this.ammoCounts[4 + this.aiState + this.difficulty2] > 0) {
                            keepSearching = 0;
                        }
                    }
                }

                if (this.aiState == 1 && this.currentAction != 11) {
                    this.performAction(this.computeFrameIndex());
                } else if (this.aiState == 2 && this.currentAction != 11) {
                    this.performAction(this.computeFrameIndex());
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

    private int aiState = 0;
    private int facing = 0;
    private int currentAction = 0;
    private int difficulty2 = 0;
    private int animPhase = 0;
    private int viewX = 0;
    private int viewY = 0;
    private SoundManager sound;
    private short[][] entities;
    private short[] sinTable;
    private int[] counterA;
    private int[] counterB;
    private int[] activatedFlags;
    private int[] pickedUpFlags;
    private boolean bonusFlag;
    private int bobPhase;
    private int bobOffset;
    private int bobMin;
    private int bobMax;
    private byte bobDirection;
    private int[] boxX;
    private int[] boxY;
}
