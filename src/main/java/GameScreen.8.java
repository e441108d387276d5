import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen Nokia canvas with no soft-key command area. As a Runnable it can drive its own
 * update loop. All player coordinates below are 8.8 fixed point, and ">> 8" turns them into whole
 * pixels.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    private int[] key = new int[] { 231, 1, 28, 227, 176, 154, 60 };

    private int[] altKey = new int[] { 124, 2, 0, 54, 66, 43, 60 };

    public static final short[] keys = new short[] { 101, 30, 0, 76, 94, 94, 0 };

    private int[] valueTable = new int[] { 0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1 };

    private int fxCounter = 0;

    private int frame = 0;

    private int offX = 0;

    private int offY = 0;

    private long sleepMs = 35L;

    private int frm = 0;

    private int actionCount = 0;

    private int dmg = 0;

    static boolean paused;

    private static boolean audioOn;

    private int allyFrame = 0;

    private boolean bossFlag;

    private int jumpHeight = 0;

    private int level = 0;

    /** Player position in 8.8 fixed point. */
    private int playerX = 0;

    /**
     * Also 8.8 fixed point, since every use shifts it right by 8. For example, 0x1400 is pixel row
     * 20. The starting value of 10 is under one pixel, so it maps to row 0.
     */
    private int playerY = 10;

    private int aiFrame = 0;

    private int walkSpeed = 0;

    private int aiState = 0;

    /** 0 when facing right, 4 when facing left. */
    private int facing = 0;

    private int frameTimer = 0;

    private int phaseCount = 0;

    private int animFrame = 0;

    private int swipeY = 1280;

    private boolean running = false;

    private boolean scrollLock = false;

    private boolean auxFlag = false;

    private boolean heldKey = false;

    private boolean justPressed = false;

    public short loadingPercent = 0;

    public int scrollDelta;

    private int allyState;

    private SoundManager audio;

    private short[][] actors;

    private int status;

    private int tier;

    private int[] hints;

    private int candidateCount;

    private int cursor;

    private int chargeState;

    private int aimTimer;

    private int[] hangInfo;

    private int hangIndex;

    private int attackMode;

    private boolean charged;

    private boolean bossActive;

    private int[][] moveModes;

    private boolean eventActive;

    private int stageProgress;

    private int hangDirection;

    private int hintIndex;

    private boolean isBoss;

    private int[] gemX;

    private short[] box;

    private boolean boxMoved;

    private boolean hasGem;

    private int attackRange;

    /**
     * Update the player's state based on input and current mode.
     * Handles the selection cursor, climbing, turning, moving and attacking.
     */
    private void updatePlayer() {
        // Horizontal sign of the facing direction: +1 for facing right (0) and -1 for facing left
        // (4). It scales every forward probe and every target adjustment below.
        int dir = facing == 0 ? 1 : -1;

        // While this actor flag is 1 on level 4, no input is handled at all, not even the cursor.
        if (level == 4 && actors[7][4] == 1) {
            return;
        }

        // The cursor ranges over 0..candidateCount inclusive and wraps at both ends. That gives
        // candidateCount + 1 positions, so on level 4 hints needs at least that many entries.
        if (!isShakeOver()) {
            if (heldKey) {
                // Move cursor up if there are candidates, otherwise adjust the aim
                if (candidateCount <= 0) {
                    // Steps of 5 keep a value that starts at 0 inside -200..200. Returning here
                    // skips all movement handling for this frame.
                    if (aimTimer > -200) {
                        aimTimer -= 5;
                    }
                    return;
                }
                if (cursor > 0) {
                    cursor--;
                } else {
                    cursor = candidateCount;
                }
                if (level == 4 && animFrame == 0) {
                    hintIndex = hints[cursor];
                }
                stopShake();
                setInputState(0);
            }
            if (justPressed) {
                // Move cursor down if there are candidates, otherwise adjust the aim
                if (candidateCount <= 0) {
                    if (aimTimer < 200) {
                        aimTimer += 5;
                    }
                    return;
                }
                if (cursor < candidateCount) {
                    cursor++;
                } else {
                    cursor = 0;
                }
                // The order differs from the upward branch, where the hint is updated before
                // stopShake. Both still run before the input state is reset.
                stopShake();
                if (level == 4 && animFrame == 0) {
                    hintIndex = hints[cursor];
                }
                setInputState(0);
            }
        }

        // Only turning is handled in states 2 and 3, and every path returns. In state 2 or 3,
        // running turns toward facing 4 and scrollLock toward facing 0. With phaseCount 0 the turn
        // goes through state 1; otherwise facing flips at once.
        if (frameTimer == 2 || frameTimer == 3) {
            // Turning around
            if (running) {
                if (facing == 0) {
                    if (phaseCount == 0) {
                        frameTimer = 1;
                        return;
                    }
                    facing = 4;
                    return;
                }
            } else if (scrollLock && facing == 4) {
                if (phaseCount == 0) {
                    frameTimer = 1;
                    return;
                }
                facing = 0;
                return;
            }
            return;
        }

        // A held key and a fresh press can both act in the same frame. Only the press returns, and
        // only when dmg is positive.
        if (frameTimer == 98) {
            if (heldKey) {
                performAction(99);
            }
            if (justPressed && dmg > 0) {
                performAction(101);
                return;
            }
        } else if (frameTimer == 0) {
            if (heldKey) {
                if (level == 4) {
                    return;
                }
                if (level == 0 && eventActive && allyState == 1) {
                    return;
                }
                // Leaving this block with "break climb" skips the remaining climb checks but still
                // runs the tile check that follows it.
                climb: {
                    if (phaseCount == 0) {
                        if (chargeState != 0 && chargeState != 2) {
                            interruptAction();
                        }
                        // The probe is 64 pixels above the feet. The climb is tried only when that
                        // point is free.
                        int px = playerX >> 8, py = (playerY >> 8) - 64;
                        if (!isBlocked(px, py)) {
                            int fx = playerX >> 8, fy = playerY >> 8;
                            if (findSafeSpot(fx, fy)) {
                                // Chooses between two climb actions by the gap above the feet. For
                                // example, feet at pixel 80 with actionCount 20 gives 60 < 64, so
                                // action 109 is used. Only action 107 also shifts X back from frm
                                // by 20 pixels against the facing.
                                if ((playerY >> 8) - actionCount < 64) {
                                    frame = 43;
                                    performAction(109);
                                    offX = playerX >> 8;
                                    offY = playerY >> 8;
                                } else {
                                    frame = 43;
                                    performAction(107);
                                    offX = playerX >> 8;
                                    offY = playerY >> 8;
                                    setPlayerX(frm - dir * 20);
                                }
                            } else {
                                px = (playerX >> 8) + (dir * 12);
                                py = (playerY >> 8) - 64 - 8;
                                if (!isBlocked(px, py) && frameTimer != 11 && frameTimer != 9 && frameTimer != 10) {
                                    performAction(9);
                                    swipeY = 2048;
                                }
                            }
                        }
                    } else {
                        int px = playerX >> 8, py = (playerY >> 8) - 64;
                        if (!isBlocked(px, py) && frameTimer != 11 && frameTimer != 9 && frameTimer != 10) {
                            // Attempt ledge climb
                            int step = facing == 0 ? 1 : -1;
                            // A ledge means the point ahead at head height (64 up) is free while
                            // the point ahead 8 up is solid. walkSpeed is added so the probe
                            // allows for the current step.
                            if (!isBlocked((playerX >> 8) + step + walkSpeed, (playerY >> 8) - 64)
                                    && isBlocked((playerX >> 8) + step + walkSpeed, (playerY >> 8) - 8)) {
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
                            if (phaseCount == 1 && isBlocked((playerX >> 8) + step + walkSpeed, (playerY >> 8) - 64)) {
                                // Backs away against the facing until the head-height point ahead
                                // is free.
                                while (isBlocked((playerX >> 8) + step + walkSpeed, (playerY >> 8) - 64)) {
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
                // moveModes[level], so each row needs at least three entries. Every matching entry
                // fires action 98, so duplicates fire it more than once.
                for (int i = 0; i < 3; i++) {
                    int tile = moveModes[level][i];
                    if (tile == tileAt(playerX >> 8, (playerY >> 8) - 16)) {
                        performAction(98);
                    }
                }
                return;
            }
            // Carrying the gem blocks walking. Both direction checks then fail, and control falls
            // to the press and action handling in the last branch.
            if (running && !hasGem) {
                if (level == 0 && eventActive && allyState == 1) {
                    return;
                }
                // Any charge state other than 0 or 2 is interrupted before movement starts. The
                // same rule recurs below.
                if (chargeState != 0 && chargeState != 2) {
                    interruptAction();
                }
                // A press in the opposite direction only turns and consumes the input. Walking
                // starts on a later frame.
                if (facing != 4) {
                    if (phaseCount == 0) performAction(1);
                    else facing = 4;
                    setInputState(0);
                    return;
                }
                if (frameTimer != 2) {
                    setAction(2, aiFrame);
                    return;
                }
            } else if (scrollLock && !hasGem) {
                if (level == 0 && eventActive && allyState == 1) {
                    return;
                }
                if (chargeState != 0 && chargeState != 2) {
                    interruptAction();
                }
                if (facing != 0) {
                    if (phaseCount == 0) performAction(1);
                    else facing = 0;
                    setInputState(0);
                    return;
                }
                if (frameTimer != 2) {
                    setAction(2, aiFrame);
                    return;
                }
            } else {
                if (justPressed) {
                    if (chargeState != 0 && chargeState != 2) {
                        interruptAction();
                    }
                    performAction(4);

                    // Unlike the check above, this looks 8 pixels below the feet and fires action
                    // 102 at most once.
                    for (int i = 0; i < 3; i++) {
                        int tile = moveModes[level][i];
                        if (tile == tileAt(playerX >> 8, (playerY >> 8) + 8)) {
                            performAction(102);
                            break;
                        }
                    }

                    setInputState(0);
                    return;
                }
                if (auxFlag) {
                    // A charged hit deals 8 unless attackMode is 2, 3 or 4.
                    if (charged && attackMode != 2 && attackMode != 3 && attackMode != 4) {
                        damageBoss(8);
                    }

                    // Set when an in-range target was triggered, so the aiState actions below do
                    // not also fire.
                    int hit = 0;
                    // Each press toggles bossActive and always fires action 97.
                    if (isBoss) {
                        if (!bossActive) {
                            bossActive = true;
                        } else {
                            bossActive = false;
                        }
                        performAction(97);
                    } else {
                        // Object in range?
                        if (tier != -1) {
                            // actors[tier][1] is compared with the pixel X, so it is a pixel
                            // coordinate. A tier of -1 means there is no target. Only actor types
                            // 0, 1 and 16 can be hit, and the reach is attackRange pixels
                            // inclusive.
                            if (Math.abs((playerX >> 8) - actors[tier][1]) <= attackRange
                                    && (actors[tier][0] == 1 || actors[tier][0] == 0 || actors[tier][0] == 16)) {
                                hit = 1;
                                performAction(dispatchTrigger(tier));
                            }
                        }

                        if (aiState != 0 && hit == 0) {
                            if (aiState == 1 && phaseCount == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)) {
                                    // Taken together, this plays the sound only when chargeState
                                    // is 1.
                                    if ((chargeState != 0 || !isShakeOver()) && chargeState == 1) {
                                        audio.playSound(6);
                                    }
                                    if (status > -1 && phaseCount == 0) {
                                        startObjectAction(status, 40);
                                    }
                                }
                            } else if (aiState == 2 && phaseCount == 0) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                        && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {
                                    performAction(56);
                                    audio.playSound(8);
                                }
                                if (status > -1 && phaseCount == 0) {
                                    startObjectAction(status, 40);
                                }
                            } else if (aiState == 1 && phaseCount == 1) {
                                performAction(weaponAction());
                            } else if (aiState == 2 && phaseCount == 1) {
                                performAction(weaponAction());
                            } else if (aiState == 5 && phaseCount == 1) {
                                // The effect index is 4 + aiState + phaseCount. That is 10 here,
                                // and 8, 9 or 11 for aiState 3, 4 or 6 below.
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + phaseCount)) {
                                    performAction(69);
                                }
                            } else if (phaseCount == 1 && (aiState == 3 || aiState == 4 || aiState == 6)) {
                                if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + phaseCount)) {
                                    performAction(57);
                                }
                            }
                        } else {
                            // Three probes at 8, 16 and 24 pixels ahead, each 8 pixels above the
                            // feet, must all be clear.
                            if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                                    && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)) {

                                if (status > -1) {
                                    if (phaseCount == 0 && (!bossFlag || allyState == 0) && !eventActive) {
                                        startObjectAction(status, 40);
                                        audio.playSound(7);
                                    }
                                } else {
                                    performAction(dispatchTrigger(tier));
                                    if (tier != -1) {
                                        // Keep the target at the distance the current attack needs
                                        int tx = actors[tier][1], cx = playerX;
                                        if (frameTimer == 18) {
                                            if (phaseCount == 0) {
                                                if (charged) damageBoss(5);
                                                if (Math.abs((cx >> 8) - tx) > 25)
                                                    tx -= dir * (Math.abs((cx >> 8) - tx) - 25);
                                            } else if (phaseCount == 1) {
                                                if (actors[tier][0] == 0) {
                                                    if (Math.abs((cx >> 8) - tx) > 35)
                                                        tx -= dir * (Math.abs((cx >> 8) - tx) - 36);
                                                } else if (Math.abs((cx >> 8) - tx) < 36)
                                                    tx += dir * (36 - Math.abs((cx >> 8) - tx));
                                            }
                                        } else if (frameTimer == 15) {
                                            if (charged) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 34)
                                                tx += dir * (34 - Math.abs((cx >> 8) - tx));
                                        } else if (frameTimer == 17) {
                                            if (charged) damageBoss(8);
                                            if (Math.abs((cx >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((cx >> 8) - tx));
                                        } else if (frameTimer == 16) {
                                            if (charged) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 32)
                                                tx += dir * (32 - Math.abs((cx >> 8) - tx));
                                        } else if (frameTimer == 19) {
                                            if (charged) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 36)
                                                tx -= dir * (36 - Math.abs((cx >> 8) - tx));
                                        } else if (frameTimer == 20) {
                                            if (charged) damageBoss(8);
                                            int m = actors[tier][0] == 0 ? 36 : 35;
                                            if (Math.abs((cx >> 8) - tx) < m)
                                                tx += dir * (m - Math.abs((cx >> 8) - tx));
                                        } else if (frameTimer == 21) {
                                            if (charged) damageBoss(5);
                                            if (Math.abs((cx >> 8) - tx) < 36)
                                                tx += dir * (36 - Math.abs((cx >> 8) - tx));
                                        }
                                        // Written back as a short, so a value outside the short
                                        // range wraps.
                                        actors[tier][1] = (short) tx;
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
        } else if (frameTimer == 95) {
            // From state 95 a climb is tried only with phaseCount 0, and boxMoved is cleared only
            // in that case.
            if (heldKey && phaseCount == 0) {
                if (chargeState != 0 && chargeState != 2) {
                    interruptAction();
                }
                int px = playerX >> 8, py = (playerY >> 8) - 64;
                if (!isBlocked(px, py)) {
                    if (findSafeSpot(playerX >> 8, playerY >> 8)) {
                        if (frameTimer != 12 && frameTimer != 10) performAction(10);
                    } else {
                        px = (playerX >> 8) + (dir * 12);
                        py = (playerY >> 8) - 64 - 8;
                        if (!isBlocked(px, py) && frameTimer != 11 && frameTimer != 9 && frameTimer != 10) {
                            performAction(9);
                            swipeY = 2048;
                        }
                    }
                }
                boxMoved = false;
            }
            if (running) {
                return;
            }
        } else if (frameTimer == 94) {
            if (scrollLock) {
                // The gem is placed 8 pixels beside the box's entry in gemX: right of it for
                // scrollLock, left of it for running. If both flags are set, the running branch
                // runs last, so its gem position and facing win.
                gemX[0] = gemX[box[1]] + 8;
                if (facing == 0) {
                    if (frameTimer != 7) performAction(7);
                } else if (phaseCount == 0) performAction(6);
                else facing = 0;
            }
            if (running) {
                gemX[0] = gemX[box[1]] - 8;
                if (facing != 4) {
                    if (phaseCount == 0) performAction(6);
                    else facing = 4;
                } else if (frameTimer != 7) {
                    performAction(7);
                }
            }
        } else if (frameTimer == 5) {
            if (heldKey) {
                performAction(8);
                setInputState(0);
            } else if (!justPressed) {
                if (running) {
                    if (chargeState != 0 && chargeState != 2) {
                        interruptAction();
                    }
                    if (facing == 4) {
                        if (frameTimer != 7) performAction(7);
                    } else if (phaseCount == 0) performAction(6);
                    else facing = 4;
                } else if (scrollLock) {
                    if (chargeState != 0 && chargeState != 2) {
                        interruptAction();
                    }
                    if (facing == 0) {
                        if (frameTimer != 7) performAction(7);
                    } else if (phaseCount == 0) performAction(6);
                    else facing = 0;
                }
            }
            if (auxFlag) {
                // As in state 0, the sound plays only when chargeState is 1.
                if (aiState == 1 && phaseCount == 0) {
                    if ((chargeState != 0 || !isShakeOver()) && chargeState == 1) {
                        audio.playSound(6);
                    }
                } else if (aiState == 2 && phaseCount == 0) {
                    performAction(84);
                    audio.playSound(8);
                } else if (aiState == 0) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 16 : -16), (playerY >> 8) - 8)
                            && !isBlocked((playerX >> 8) + (facing == 0 ? 24 : -24), (playerY >> 8) - 8)
                            && frameTimer != 23) {
                        performAction(23);
                    }
                } else if (aiState == 1 && phaseCount == 1) {
                    performAction(weaponAction());
                } else if (phaseCount == 1 && (aiState == 3 || aiState == 4 || aiState == 6)) {
                    if (tickEffect(4 + aiState + phaseCount)) {
                        performAction(58);
                    }
                } else if (aiState == 2 && phaseCount == 1) {
                    performAction(weaponAction());
                } else if (aiState == 5 && phaseCount == 1) {
                    if (!isBlocked((playerX >> 8) + (facing == 0 ? 8 : -8), (playerY >> 8) - 8) && tickEffect(4 + aiState + phaseCount)) {
                        performAction(91);
                    }
                }
                setInputState(0);
                return;
            }
        } else if (frameTimer == 76) {
            if (phaseCount == 1 && scrollLock) {
                return;
            }
        } else if (frameTimer == 74) {
            if (phaseCount == 1 && scrollLock) {
                return;
            }
        } else if (frameTimer == 32) {
            // Only changes hangDirection when it differs. running tests hangInfo[5] against
            // hangInfo[0], and scrollLock tests hangInfo[5] + hangInfo[6] against hangInfo[0].
            if (running && hangInfo[5] < hangInfo[0] && hangDirection != 4) {
                hangDirection = 4;
            }
            if (scrollLock && hangInfo[5] + hangInfo[6] > hangInfo[0] && hangDirection != 0) {
                hangDirection = 0;
            }
            if (justPressed) {
                // Dropping clears the hang flag both in hangInfo and on the actor being hung from,
                // so the two stay in step.
                performAction(14);
                moveY(35);
                hangInfo[3] = 0;
                actors[hangIndex][3] = 0;
                setInputState(0);
                return;
            }
        } else if (frameTimer == 29) {
            if (heldKey) {
                performAction(30);
                setInputState(0);
            }
            if (justPressed) {
                performAction(31);
                setInputState(0);
                return;
            }
        } else if (frameTimer == 25) {
            if (justPressed) {
                performAction(83);
                setInputState(0);
            }
            if (heldKey) {
                // Climbs 64 up, and with phaseCount 0 also moves forward by twice walkSpeed. For
                // example, walkSpeed 3 moves 6.
                moveY(-64);
                if (phaseCount == 0) {
                    moveX(walkSpeed << 1);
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
        // Only level 2 has a condition, and it needs stageProgress of 51 or more. Every other
        // level returns false.
        switch (level) {
        case 2:
            if (stageProgress > 50) {
                k = true;
            }
            break;
        default:
            break;
        }
        return k;
    }
}
