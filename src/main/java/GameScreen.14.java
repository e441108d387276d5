import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen Nokia canvas that also runs as a Runnable; updateSprite below handles one sprite per
 * call for a single tick.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	private int[] panelLayoutA = { 231, 1, 28, 227, 176, 154, 60 };
	private int[] panelLayoutB = { 124, 2, 0, 54, 66, 43, 60 };
	public static final short[] codes = { 0x65, 0x1e, 0x00, 0x4c, 0x5e, 0x5e,
			0x00 };
	public static final short[] enemySpawnData = {
			0xb9,
			0x46,
			0x00,
			0x50,
			0x50,
			0x41,
			0x00 };
	private int playerStartX = 0;
	private int playerStartY = 0;
	private int tickCount = 0;
	private SpriteRenderer renderer;
	private int attackInputX = 0;
	private int countDown = 0;
	private int maxGroundedTime = 0;

	/**
	 * Static, so every GameScreen instance shares one pause flag.
	 */
	static boolean paused;

	public boolean running = true;
	private int groundedTickCount = 0;
	private boolean bossActive;
	private int hitTimer = 0;
	private boolean isGrounded;
	private boolean gameWon;
	private int stateTimer = 0;
	private byte mode = 0;
	private byte stateMenu = 0;
	private byte stateInit = 1;
	private byte stateChase = 2;
	private byte stateHurt = 3;
	private byte stateDead = 4;
	/**
	 * Read once when the object is built, so a later change in canvas size is not picked up.
	 */
	private int screenWidth = getWidth();
	private int levelIndex = 0;
	private int actionParam = 0;
	private int facing = 0;
	private int playerAction = 0;
	private int attackType = 0;
	/**
	 * -1 means no held entity; updateSprite reads entityData only when this is 0 or more.
	 */
	private int heldEntity = -1;
	private int playirState = 2;
	private int bossPhase;
	/**
	 * Rows are indexed by levelIndex, so it must stay within 0..4; column 2 gains 50 on each
	 * registered hit in updateSprite.
	 */
	private int[][] levelState = new int[5][6];
	private SoundPlayer sound;
	private short[][] sprite;
	private int closeTargetIdx;
	private int attackTargetIdx;
	private int grabbedSprite;
	private int[] objTriggers;
	private int[] spriteTriggers;
	private int numSpriteTriggers;
	private int numObjTriggers;
	private int poisonTimer;
	private int[][] entityData;
	private short[][] nodes;
	private boolean enemyFound;
	private boolean distancing;
	private boolean hitting;
	private boolean enemiesFound;
	private boolean alreadySwiped;
	private boolean bossAttack;
	private int levelEndCountdown;
	private short bossHealth;
	private boolean activated;
	private boolean endOfGame;
	private int waitTick;
	private int waitFrame;
	private int animationIdxD;
	private int animationIdx;
	private int animationIdxDB;
	private int animationIdxB;
	private int spareG;
	private int frameIndexD;
	private int stabTick;
	private int stabFrame;
	private int attackIdxB;
	private int attackHitFrameIdx;
	private int attackRangeX;

	/**
	 * Updates and draws sprite i for one tick. In a sprite row, [1] and [2] are x and y, [3]
	 * counts ticks in the current action, [5] is the action, [9] is facing (0 or 4) and [12] is
	 * the kind, with -1 meaning removed. Drawing happens only while [4] is 1, except in action 6
	 * of the general branch.
	 */
	private void updateSprite(int i, int type) {
		// j picks the frame set for drawing and frame lookups and is also the reach passed to
		// isObjectBlocked: 3 by default, 4 for type 1, 7 for type 16.
		int j = 3;
		if (type == 1) {
			j = 4;
		} else if (type == 16) {
			j = 7;
		}

		// A field, so it is reset on every call; without the reset a 28 left by the previous
		// sprite would carry over.
		attackRangeX = 48;

		// shorter reach when the player stands behind the sprite
		if (this.sprite[i][0] == 0 && this.sprite[i][9] == 0
				&& getPlayerX() < this.sprite[i][1]) {
			attackRangeX = 28;
		}
		if (this.sprite[i][0] == 0 && this.sprite[i][9] == 4
				&& getPlayerX() > this.sprite[i][1] + 20) {
			attackRangeX = 28;
		}
		if (this.sprite[i][0] == 1 && this.sprite[i][9] == 0
				&& getPlayerX() < this.sprite[i][1]) {
			attackRangeX = 28;
		}
		if (this.sprite[i][0] == 1 && this.sprite[i][9] == 4
				&& getPlayerX() > this.sprite[i][1] + 20) {
			attackRangeX = 28;
		}
		// Sprites marked removed (kind -1, set when actions 28 and 31 finish) stop here, after the
		// reach has already been recomputed.
		if (this.sprite[i][12] == -1)
			return;

		// Facing 0 gives +1 and facing 4 gives -1; this sign scales every region offset and every
		// step below.
		int dir = 1;
		if (this.sprite[i][9] == 4) {
			dir = -1;
		}

		// xDiff is positive when the sprite is to the right of the player; yDiff is positive when
		// it is lower on screen.
		int xDiff = this.sprite[i][1] - getPlayerX();
		int yDiff = this.sprite[i][2] - getPlayerY();

		// Keeps the division on the next line away from zero.
		if (xDiff == 0)
			xDiff = 1;
		int slope = yDiff << 8 / xDiff;

		boolean canMove = this.isObjectBlocked(i, j, 0, 0);
		boolean playerAttacking = isAttackAction(playerAction);
		boolean isFood = this.isFoodType(this.sprite[i][5]);
		boolean hostile = this.isHostileType(this.sprite[i][5]);
		boolean movable = this.isMovableType(this.sprite[i][5]);
		boolean canReach = this.isObjectBlocked(i, -5, 0, 0);

		// Kind 44 runs its own action set. Its animation counters (frameIndexD, animationIdx,
		// stabFrame, waitFrame and the rest) are fields rather than per-sprite, so two kind-44
		// sprites share and advance the same counters.
		if (this.sprite[i][12] == 44) {
			// A player behind the sprite cannot trigger its movement.
			if (getPlayerX() < this.sprite[i][1] && this.sprite[i][9] == 0) {
				canMove = false;
			}
			if (getPlayerX() > this.sprite[i][1] && this.sprite[i][9] == 4) {
				canMove = false;
			}

			// enemiesFound only latches to true here and is never cleared in this method.
			if (enemyFound == true) {
				enemiesFound = true;
			}
			// [8] at 0 marks a first update: the sprite goes idle (action 3) once and [8] becomes
			// 1, so this runs a single time.
			if (this.sprite[i][8] == 0) {
				this.setAction2(i, 3);
				this.sprite[i][8] = 1;
				if (hitting == false && distancing == false) {
					enemyFound = false;
				}
			}

			// Records the last sprite, in call order, lying within 32 px vertically and in front
			// of the player within attackRangeX. Facing 0 with xDiff 30 qualifies at range 48 but
			// not at 28.
			if (abs(yDiff) < 32
					&& isFood
					&& (facing == 0 && xDiff < attackRangeX && xDiff > 0 || facing == 4
							&& xDiff > -attackRangeX && xDiff < 0)
					&& !this.isSpecialType(i)) {
				attackTargetIdx = i;
			}
			// A hit counts only once a target has been recorded. Action 23 counts only with
			// actionParam 0x15 and attackType 0, or 0x9 and attackType 1; every other attacking
			// action counts without that check.
			if (playerAttacking && isFood
					&& yDiff < 2
					&& (facing == 0 && xDiff < attackRangeX && xDiff > 0 || facing == 4
							&& xDiff > -attackRangeX && xDiff < 0)
					&& attackTargetIdx != -1
					&& (playerAction != 23 || actionParam == 0x15 && attackType == 0
							|| actionParam == 0x9 && attackType == 1)) {
				this.setAction2(i, 25);
				levelState[levelIndex][2] += 50;
				sound.playSound(10);
			}
			// The player must be 25..64 px above the sprite (25..54 for attackType 1), within 30
			// px sideways, and in action 13, 14 or 83.
			if ((getPlayerY() >= this.sprite[i][2] - 64 && attackType == 0 || getPlayerY() >= this.sprite[i][2] - 54
					&& attackType == 1)
					&& getPlayerY() <= this.sprite[i][2] - 25
					&& getPlayerX() >= this.sprite[i][1] - 30
					&& getPlayerX() <= this.sprite[i][1] + 30
					&& (playerAction == 13 || playerAction == 14 || playerAction == 83) && !this.isSpecialType(i)) {
				this.setAction2(i, 0x11);
				sound.playSound(10);
			}

			// Action 17 has no case in the switch below, so it becomes 25 before dispatch; the
			// stomp above reaches case 25 on the same tick.
			if (this.sprite[i][5] == 17) {
				this.sprite[i][5] = 25;
			}

			switch (this.sprite[i][5]) {
			case 0:
				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5], actionParam, 5),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								frameIndexD, 5), 5, this.sprite[i][9]);
				// The frame advances once every 11 ticks and wraps after 4, cycling frames 0..4.
				if (spareG > 0xa) {
					this.frameIndexD++;
					spareG = 0;
				}
				if (this.frameIndexD > 4)
					this.frameIndexD = 0;
				spareG++;

				if (canMove && getPlayerX() > this.sprite[i][1] - 50
						&& getPlayerX() < this.sprite[i][1] + 50
						&& getPlayerY() > this.sprite[i][2] - 10
						&& getPlayerY() < this.sprite[i][2] + 40) {
					// p > 0 && p < 2 holds only for p == 1, and p > 24 && p < 26 only for p == 25;
					// every other value keeps action 0.
					int p = randomInRange(1, 200);

					if (p > 0 && p < 2) {
						this.setAction2(i, 2);
						this.frameIndexD = 0;
						spareG = 0;
					} else if (p > 24 && p < 26) {
						this.setAction2(i, 0x12);
						this.frameIndexD = 0;
						spareG = 0;
					} else {
						this.setAction2(i, 0);
					}
				}
				if (canMove == false) {
					this.setAction2(i, 3);
					this.frameIndexD = 0;
					spareG = 0;
				}
				break;
			case 2:
				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5], actionParam, 5),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								attackHitFrameIdx, 5), 5, this.sprite[i][9]);
				// attackIdxB is cleared only when the attack ends, so after the first two ticks
				// the frame advances every tick.
				if (attackIdxB > 0x1) {
					this.attackHitFrameIdx++;
				}

				// Fires on one tick only, because frame 6 lasts a single tick.
				if (attackHitFrameIdx == 6
						&& playerAction != 11) {
					performAction(0x6a);
				}

				// Frames 0..8 play, and the sprite then returns to idle (3).
				if (attackHitFrameIdx > 8) {
					this.setAction2(i, 3);
					this.attackHitFrameIdx = 0;
					attackIdxB = 0;
				}
				attackIdxB++;
				if (this.canAct()) {
					this.triggerHit(-99);
				}
				break;
			case 3:
				if (enemyFound == true && canMove == true) {
					this.setAction2(i, 0);
					this.animationIdx = 0;
					this.animationIdxD = 0;
					break;
				}

				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5], actionParam, 5),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								animationIdx, 5), 5, this.sprite[i][9]);

				// Frames 0..2 cycle, with a step every 11 ticks.
				if (animationIdxD > 10) {
					this.animationIdx++;
					animationIdxD = 0;
				}
				if (animationIdx > 2)
					this.animationIdx = 0;
				animationIdxD++;

				// True when the counter has just reached 11, the tick before the frame would step,
				// so a walker ([11] == 1) leaves idle after about 11 ticks.
				if (animationIdxD > 10 && this.sprite[i][11] == 1) {
					this.setAction2(i, 6);
					this.animationIdx = 0;
					this.animationIdxD = 0;
				}
				break;
			case 6:
				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5], actionParam, 5),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								animationIdxB, 5), 5, this.sprite[i][9]);

				// Moves 4 px every 6 ticks in the facing direction.
				if (animationIdxDB > 5) {
					this.animationIdxB++;
					this.sprite[i][1] += (dir << 2);
					animationIdxDB = 0;
				}
				if (animationIdxB > 5) {
					this.animationIdxB = 0;
				}

				animationIdxDB++;

				// [7] is the right turning point and [6] the left one; reaching either reverses
				// facing and restarts the walk.
				if (this.sprite[i][1] >= this.sprite[i][7]
						&& this.sprite[i][9] == 0) {
					this.sprite[i][9] = 4;
					this.setAction2(i, 6);
					this.animationIdxB = 0;
					this.animationIdxDB = 0;
					this.sprite[i][3] = 0;
				} else if (this.sprite[i][1] <= this.sprite[i][6]
						&& this.sprite[i][9] == 4) {
					this.sprite[i][9] = 0;
					this.setAction2(i, 6);
					this.animationIdxB = 0;
					this.animationIdxDB = 0;
					this.sprite[i][3] = 0;
				}

				this.sprite[i][3]++;

				if (canMove == true) {
					this.setAction2(i, 0);
					this.animationIdxB = 0;
					this.animationIdxDB = 0;
					break;
				}
				break;
			case 7:
				break;
			case 18:
				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5], actionParam, 5),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								stabFrame, 5), 5, this.sprite[i][9]);
				// The stab frame advances every second tick; after frame 5 the sprite goes idle.
				if (stabTick > 1) {
					stabFrame++;
					stabTick = 0;
				}
				if (stabFrame == 3 && playerAction != 11) {
					performAction(0x6a);
				}
				if (stabFrame > 5) {
					this.setAction2(i, 3);
					stabFrame = 0;
					stabTick = 0;
				}
				stabTick++;
				if (this.canAct()) {
					this.triggerHit(-99);
				}
				break;
			case 25:
				// turn to face the player before drawing when the player has passed the sprite
				if (getPlayerX() < this.sprite[i][1] - 20 && this.sprite[i][9] == 0) {
					this.sprite[i][9] = 4;
					// dir was taken before [9] was flipped, so -dir is the sign of the new facing.
					this.renderer.addSprite(this.sprite[i][1] - dir
							* getRegionOffset(this.sprite[i][5], actionParam, 5),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									waitFrame, 5), 5, this.sprite[i][9]);
				} else if (getPlayerX() > this.sprite[i][1] + 20 && this.sprite[i][9] == 4) {
					this.sprite[i][9] = 0;
					this.renderer.addSprite(this.sprite[i][1] - dir
							* getRegionOffset(this.sprite[i][5], actionParam, 5),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									waitFrame, 5), 5, this.sprite[i][9]);
				} else {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5], actionParam, 5),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									waitFrame, 5), 5, this.sprite[i][9]);
				}
				// Frames 0..9 play at one step per two ticks, then [5] is set to 31 directly, not
				// through setAction2.
				if (waitTick > 1) {
					waitFrame++;
					waitTick = 0;
				}
				if (waitFrame > 9) {
					this.sprite[i][5] = 31;
					waitFrame = 0;
					waitTick = 0;
				}
				waitTick++;
				break;
			default:
				break;
			}

		} else {
			if (enemyFound == true) {
				enemiesFound = true;
			}

			// A player inside a 50 x 50 px box centred on the sprite sets enemyFound.
			if (getPlayerX() > this.sprite[i][1] - 25
					&& getPlayerX() < this.sprite[i][1] + 25
					&& getPlayerY() > this.sprite[i][2] - 25
					&& getPlayerY() < this.sprite[i][2] + 25) {
				enemyFound = true;

				// On level 2, the same contact inside x 145..407 and y below 160 also sets
				// activated.
				if (levelIndex == 2)
					if (getPlayerX() < 408 && getPlayerX() > 144
							&& getPlayerY() < 160) {
						activated = true;
					}
			}

			// The pre-increment means index 0 is never written here; entries land in 1..5, so
			// objTriggers needs at least 6 slots.
			if (canReach == true && movable
					&& (facing == 0 && xDiff > 0 || facing == 4 && xDiff < 0)
					&& numObjTriggers < 5
					&& this.sprite[i][4] == 1) {
				objTriggers[++numObjTriggers] = i;
			}
			// Same layout as objTriggers: at most five entries, stored at indices 1..5.
			if (canMove == true && numSpriteTriggers < 5) {
				spriteTriggers[++numSpriteTriggers] = i;
			}

			// An exception in this propagation is logged, and the rest of this sprite's update
			// still runs.
			try {
				if (canMove == true) {
					int jumpAmount = 0;
					// Level 3 walks only entries 0..numSpriteTriggers; other levels walk the whole
					// array, including slots not filled this pass.
					if (levelIndex == 3) {
						jumpAmount = numSpriteTriggers + 1;
					} else {
						jumpAmount = spriteTriggers.length;
					}

					for (int e = 0; e < jumpAmount; e++) {
						int source = spriteTriggers[e];
						// The spread runs only from a source in action 8..13, 17..20 or 22..24, or
						// from any source while poisonTimer is 2.
						if (this.sprite[source][5] == 8
								|| this.sprite[source][5] == 9
								|| this.sprite[source][5] == 10
								|| this.sprite[source][5] == 11
								|| this.sprite[source][5] == 12
								|| this.sprite[source][5] == 13
								|| poisonTimer == 2
								|| this.sprite[source][5] == 23
								|| this.sprite[source][5] == 22
								|| this.sprite[source][5] == 19
								|| this.sprite[source][5] == 20
								|| this.sprite[source][5] == 24
								|| this.sprite[source][5] == 17
								|| this.sprite[source][5] == 18) {
							for (int d = 0; d < spriteTriggers.length; d++) {
								if (d == e) {
									continue;
								}
								// diff always ends as 8, so _diff is 8 minus the target's action.
								// The test passes for target actions below 8 or above 13: action 3
								// gives 5 and passes, action 10 gives -2 and is skipped.
								int diff = 8 - this.sprite[source][5];
								diff = diff + this.sprite[source][5];
								int _diff = diff - this.sprite[spriteTriggers[d]][5];

								if ((_diff < -5 || _diff > 0)
										&& isPassableAt(spriteTriggers[d])
										&& i != spriteTriggers[d]) {
									boolean targetInRange = this.isObjectBlocked(
											spriteTriggers[d], j, 0, 0);

									if (isFoodAt(spriteTriggers[d])
											&& targetInRange
											&& this.canAct() == true
											&& enemyFound == true) {
										triggerHit(spriteTriggers[d]);
									}

									if (targetInRange) {
										int f = this.sprite[spriteTriggers[d]][1]
												- getPlayerX();
										int q = this.sprite[spriteTriggers[d]][2]
												- getPlayerX();
										if (f == 0) {
											f = 1;
										}
										int targetSlope = q << 8 / f;

										// Turns the target toward the player before its new action
										// is picked.
										if (getPlayerX() < this.sprite[spriteTriggers[d]][1]) {
											this.sprite[spriteTriggers[d]][9] = 4;
										} else {
											this.sprite[spriteTriggers[d]][9] = 0;
										}

										this.setAction2(spriteTriggers[d], pickFrame(targetSlope));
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
				this.sprite[i][4] = 1;
			}

			if (hostile && canMove == true
					&& this.canAct() == true && enemyFound == true) {
				this.triggerHit(i);
			}
			if (heldEntity > -1) {
				// entityData positions are 8.8 fixed point: 0x1400 >> 8 is 20 px.
				int displayX = this.entityData[heldEntity][2] >> 8;
				int displayY = this.entityData[heldEntity][3] >> 8;
				// The sprite must lie below the held entity, less than 66 px down and within 24 px
				// sideways.
				if (this.sprite[i][2] > displayY
						&& abs(displayY - this.sprite[i][2]) < 66
						&& abs(displayX - this.sprite[i][1]) < 24
						&& !this.isSpecialType(i) && this.sprite[i][4] == 1) {
					grabbedSprite = i;
				}
			}

			// A sprite with [8] at 10 that cannot move returns before any drawing, so it is
			// invisible for that tick.
			if (this.sprite[i][8] == 10) {
				if (canMove == false) {
					return;
				}
				this.setAction2(i, 3);
				this.sprite[i][8] = 1;
				if (hitting == false && distancing == false) {
					enemyFound = false;
				}
			}

			if (abs(yDiff) < 32
					&& isFood
					&& (facing == 0 && xDiff < attackRangeX && xDiff > 0 || facing == 4
							&& xDiff > -attackRangeX && xDiff < 0)
					&& !this.isSpecialType(i)) {
				attackTargetIdx = i;
			}
			if (playerAttacking && isFood
					&& yDiff < 2
					&& (facing == 0 && xDiff < attackRangeX && xDiff > 0 || facing == 4
							&& xDiff > -attackRangeX && xDiff < 0)
					&& attackTargetIdx != -1
					&& (playerAction != 23 || actionParam == 0x15 && attackType == 0
							|| actionParam == 0x9 && attackType == 1)) {
				this.setAction2(i, 25);
				levelState[levelIndex][2] += 50;
				sound.playSound(10);
			}
			if ((getPlayerY() >= this.sprite[i][2] - 64 && attackType == 0 || getPlayerY() >= this.sprite[i][2] - 54
					&& attackType == 1)
					&& getPlayerY() <= this.sprite[i][2] - 25
					&& getPlayerX() >= this.sprite[i][1] - 30
					&& getPlayerX() <= this.sprite[i][1] + 30
					&& (playerAction == 13 || playerAction == 14 || playerAction == 83) && !this.isSpecialType(i)) {
				this.setAction2(i, 0x11);
				sound.playSound(10);
			}

			// On level 0, sprites 21 and 26 take action 20 when hit from their left within 18 px.
			if (levelIndex == 0
					&& (i == 21 || i == 26)
					&& playerAttacking
					&& isFood
					&& facing == 0
					&& getPlayerX() >= this.sprite[i][1] - 18
					&& getPlayerX() <= this.sprite[i][1] + 18) {
				this.setAction2(i, 20);
			}
			// These run for every sprite. A flag raised while sprite 21 or 26 is in action 20 is
			// cleared by a later call for a sprite above 26 on level 0, or by any call while
			// bossPhase is 0.
			if (bossPhase == 0) {
				bossActive = false;
				bossAttack = false;
			}

			if (i > 26 && levelIndex == 0) {
				bossActive = false;
				bossAttack = false;
			}

			// Attack actions 8..11 fall back to idle walk (1) once no enemy is found.
			if (enemyFound == false) {
				if (this.sprite[i][5] == 8 || this.sprite[i][5] == 9
						|| this.sprite[i][5] == 10 || this.sprite[i][5] == 11) {
					this.sprite[i][5] = 1;
				}
			}

			// Action -1 is treated as 1, so the switch never sees -1.
			if (this.sprite[i][5] == -1) {
				this.sprite[i][5] = 1;
			}
			// In most cases [3] counts ticks, [3] / N is the frame shown, and the action ends once
			// the counter passes N * getMaxFrame. Each comparison uses the value before the
			// increment; with N = 30 and a max frame of 3, action 1 ends on the tick the counter
			// goes from 91 to 92.
			switch (this.sprite[i][5]) {
			case 0:
				// Kind 6 on level 2 starts the fall (36) once isEventReady and the game is not
				// over; otherwise kind 6 stays in action 0 without drawing.
				if (this.sprite[i][12] == 6 && isEventReady()
						&& !endOfGame && levelIndex == 2) {
					this.setAction2(i, 36);
				} else if (this.sprite[i][12] != 6) {
					// Drawn only while bit 1 of the counter is clear (counts 0,1 shown, 2,3
					// hidden, 4,5 shown), which gives a blink.
					if ((this.sprite[i][3] & 2) == 0
							&& this.sprite[i][4] == 1) {
						this.renderer.addSprite(this.sprite[i][1] + dir
								* getRegionOffset(this.sprite[i][5],
										this.sprite[i][3] / 3, j),
								this.sprite[i][2], getTileValue(this.sprite[i][5],
										this.sprite[i][3] / 3, j), j,
								this.sprite[i][9]);
					}
					if (this.sprite[i][3]++ > 3 * getMaxFrame(this.sprite[i][5], j)
							&& this.sprite[i][12] != 6) {
						this.setAction2(i, 3);
					}
				}
				break;
			case 1:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 30, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 30, j), j,
							this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > 30 * getMaxFrame(this.sprite[i][5], j)) {
					if (this.sprite[i][12] == 2) {
						this.setAction2(i, pickRandomDir(type));
					} else if (this.sprite[i][12] == 1 || this.sprite[i][12] == 0) {
						// [11] of 1 sends the sprite walking; -1 flips its facing and restarts
						// idle, so it turns in place.
						if (this.sprite[i][11] == 1) {
							this.setAction2(i, 6);
						} else if (this.sprite[i][11] == -1) {
							this.sprite[i][9] = this.sprite[i][9] == 4 ? (short) 0
									: (short) 4;
							this.setAction2(i, 1);
						} else {
							this.setAction2(i, pickRandomDir(type));
						}
					}
				}
				// Chases the player only while the sprite faces toward them, is not mid-swipe and
				// the game is not paused.
				if (canMove == true && this.isMovingToward(dir, xDiff)
						&& alreadySwiped == false && paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				break;
			case 2:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 3, j),
							this.sprite[i][2],
							getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 3, j), j,
							this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > 3 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, pickRandomDir(type));
				}
				if (canMove == true && this.isMovingToward(dir, xDiff)
						&& alreadySwiped == false && paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				break;
			case 3:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3], j),
							this.sprite[i][2],
							getTileValue(this.sprite[i][5], this.sprite[i][3], j),
							j, this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > getMaxFrame(this.sprite[i][5], j)) {
					if (this.sprite[i][12] == 1 || this.sprite[i][12] == 0) {
						if (this.sprite[i][11] == 1) {
							this.setAction2(i, 6);
						} else if (this.sprite[i][11] == -1) {
							this.setAction2(i, 1);
						}
					} else if (this.sprite[i][12] == 2) {
						this.setAction2(i, pickRandomDir(type));
					}
				}
				break;
			case 4:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 15, j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5], this.sprite[i][3] / 15, j), j,
											this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > 15 * getMaxFrame(this.sprite[i][5], j)) {
					if (this.sprite[i][12] == 1 || this.sprite[i][12] == 0) {
						if (this.sprite[i][11] == 1) {
							this.setAction2(i, 6);
						} else if (this.sprite[i][11] == -1) {
							this.setAction2(i, 1);
						} else {
							this.setAction2(i, pickRandomDir(type));
						}
					} else if (this.sprite[i][12] == 2) {
						this.setAction2(i, pickRandomDir(type));
					}
				}
				break;
			case 5:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 15, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 15, j), j,
							this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > 15 * getMaxFrame(this.sprite[i][5], j)) {
					if (this.sprite[i][12] == 1 || this.sprite[i][12] == 0) {
						if (this.sprite[i][11] == 1) {
							this.setAction2(i, 6);
						} else if (this.sprite[i][11] == -1) {
							this.setAction2(i, 1);
						} else {
							this.setAction2(i, pickRandomDir(type));
						}
					} else if (this.sprite[i][12] == 2) {
						this.setAction2(i, pickRandomDir(type));
					}
				}
				break;
			case 6:
				// Moves 4 px every fourth tick.
				if (this.sprite[i][3] % 4 == 0) {
					this.sprite[i][1] += (dir << 2);
				}

				this.renderer.addSprite(this.sprite[i][1] + dir
						* getRegionOffset(this.sprite[i][5],
								this.sprite[i][3] / 15, j),
						this.sprite[i][2], getTileValue(this.sprite[i][5],
								this.sprite[i][3] / 4, j), j,
						this.sprite[i][9]);

				if (canMove == true && paused == false
						&& (this.sprite[i][9] == 4 && facing == 0 && this.sprite[i][1] - getPlayerX() > 0 || this.sprite[i][9] == 0 && facing == 4 && this.sprite[i][1] - getPlayerX() < 0)
						&& enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}

				if (this.sprite[i][1] >= this.sprite[i][7]
						&& this.sprite[i][9] == 0) {
					this.sprite[i][9] = 4;
					this.setAction2(i, 6);
					this.sprite[i][3] = 0;
				} else if (this.sprite[i][1] <= this.sprite[i][6]
						&& this.sprite[i][9] == 4) {
					this.sprite[i][9] = 0;
					this.setAction2(i, 6);
					this.sprite[i][3] = 0;
				}

				if (this.sprite[i][3]++ > 4 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, 6);
					this.sprite[i][3] = 0;

					// Type 0 gets a further 4 px step each time the walk cycle restarts.
					if (type == 0) {
						this.sprite[i][1] += (dir << 2);
					}
				}
				break;
			case 7:
				break;
			case 8:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 8, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 8, j), j,
							this.sprite[i][9]);
				}

				// face the player while the attack runs
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}

				if (this.sprite[i][3]++ > 8 * getMaxFrame(this.sprite[i][5], j)
						&& canMove == true && paused == false) {
					this.setAction2(i, pickFrame(slope));
				}
				if (paused == true) {
					this.setAction2(i, 1);
				}

				if (canMove == false) {
					this.setAction2(i, 1);
				}
				if (canMove == true && paused == false
						&& this.sprite[i][3] == 0) {
					// Spawns event 19 in 8.8 fixed point (x 100 becomes 25600), offset forward by
					// the body frame and up by the head frame. It fires only on the tick the
					// counter is 0.
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 9:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 8, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 8, j), j,
							this.sprite[i][9]);
				}
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}

				if (this.sprite[i][3]++ > 8 * getMaxFrame(this.sprite[i][5], j)
						&& canMove == true && paused == false) {
					this.setAction2(i, pickFrame(slope));
				}
				if (paused == true) {
					this.setAction2(i, 4);
				}

				if (canMove == false && (this.sprite[i][12] == 1 || this.sprite[i][12] == 0)) {
					this.setAction2(i, 4);
				} else if (canMove == false && this.sprite[i][12] == 2) {
					this.setAction2(i, 4);
				}
				if (canMove == true && paused == false
						&& this.sprite[i][3] == 0) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 10:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 8, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 8, j), j,
							this.sprite[i][9]);
				}
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}

				if (this.sprite[i][3]++ > 8 * getMaxFrame(this.sprite[i][5], j)
						&& canMove == true && paused == false) {
					this.setAction2(i, pickFrame(slope));
				}
				if (paused == true) {
					this.setAction2(i, 5);
				}
				if (canMove == false && (this.sprite[i][12] == 1 || this.sprite[i][12] == 0)) {
					this.setAction2(i, 5);
				} else if (canMove == false && this.sprite[i][12] == 2) {
					this.setAction2(i, 5);
				}
				if (canMove == true && paused == false
						&& this.sprite[i][3] == 0) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				break;
			case 11:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 6, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 6, j), j,
							this.sprite[i][9]);
				}
				// Counters 0, 12 and 24 each fire a shot, so one cycle can produce up to three.
				if (canMove == true
						&& paused == false
						&& (this.sprite[i][3] == 0 || this.sprite[i][3] == 12 || this.sprite[i][3] == 24)) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}
				if (this.sprite[i][3]++ > 6 * getMaxFrame(this.sprite[i][5], j)) {
					// Actions 11, 12 and 13 hand over to 14, 15 and 16 respectively.
					this.setAction2(i, 14);
				}
				break;
			case 12:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 6, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 6, j), j,
							this.sprite[i][9]);
				}
				if ((this.sprite[i][3] == 0 || this.sprite[i][3] == 12
						|| this.sprite[i][3] == 24) && canMove) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}

				if (this.sprite[i][3]++ > 6 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, 15);
				}
				break;
			case 13:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 6, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 6, j), j,
							this.sprite[i][9]);
				}
				if ((this.sprite[i][3] == 0 || this.sprite[i][3] == 12
						|| this.sprite[i][3] == 24) && canMove) {
					this.enqueueShortEvent(
							19,
							dir,
							(this.sprite[i][1] + (dir * getBodyFrame(
									this.sprite[i][5], type))) << 8,
							(this.sprite[i][2] - getHeadFrame(
									this.sprite[i][5], type)) << 8, 0, 0, 0);
				}
				if (getPlayerX() < this.sprite[i][1]) {
					this.sprite[i][9] = 4;
				} else {
					this.sprite[i][9] = 0;
				}

				if (this.sprite[i][3]++ > 6 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, 16);
				}
				break;
			case 14:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 5, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 5, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 5 * getMaxFrame(this.sprite[i][5], j)
						&& paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				break;
			case 15:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 5, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 5, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 5 * getMaxFrame(this.sprite[i][5], j)
						&& paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				break;
			case 16:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 5, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 5, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 5 * getMaxFrame(this.sprite[i][5], j)
						&& paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				break;

			case 17:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {

					// On finishing, types 1 and 16 are pushed back 10 px against their facing;
					// 0x1b is action 27.
					if (type == 1 || type == 16)
						this.sprite[i][1] -= dir * 10;

					this.setAction2(i, 0x1b);
				}
				break;
			case 18:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 4, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 4, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 4 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, pickRandomDir(j));
				}

				if (canMove == true && isMovingToward(dir, xDiff) && !alreadySwiped
						&& paused == false && enemyFound == true) {
					this.setAction2(i, pickFrame(slope));
				}
				// Event 20 leaves 5 px forward and 34 px up at counters 12 and 24.
				if (this.sprite[i][3] == 12 || this.sprite[i][3] == 24) {
					this.enqueueShortEvent(
							20,
							dir,
							(this.sprite[i][1] + (dir * 5)) << 8,
							(this.sprite[i][2] - 34) << 8, 0, 0, 0);
				}
				break;
			case 19:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					if (type == 0) {
						this.sprite[i][1] += (dir * 6);
					} else {
						this.sprite[i][1] -= (dir << 3);
					}
					this.setAction2(i, 0x1b);
				}

				if (type == 1 && type == 16) {
					if (this.sprite[i][5] == 0x13
							&& this.sprite[i][3] == getFrameStep(this.sprite[i][5]) << 1
							&& this.sprite[i][3] % getFrameStep(this.sprite[i][5]) == 0) {
						this.sprite[i][9] = this.sprite[i][9] == 4 ? (short) 0
								: (short) 4;
					}
				}
				break;

			case 20:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}

				// bossAttack stays raised only while sprite 21 or 26 on level 0 runs action 20 in
				// boss phase 1; it is lowered when the action ends.
				if ((i == 21 || i == 26) && bossPhase == 1 && levelIndex == 0) {
					bossAttack = true;
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					this.sprite[i][1] -= (dir * 12);
					this.setAction2(i, 0x1b);
					bossAttack = false;
					bossActive = false;
				}
				break;
			case 21:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					if (type == 1 || type == 16) {
						this.sprite[i][1] -= (dir * 5);
					}
					this.setAction2(i, 0x1b);
				}
				break;
			case 22:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					this.setAction2(i, 0x1b);
				}
				break;
			case 23:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					this.setAction2(i, 0x19);
				}
				break;

			case 24:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j),
							this.sprite[i][2], getTileValue(
									this.sprite[i][5], this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
							this.sprite[i][9]);
				}
				// Fires once, on the first tick of frame 5.
				if (this.sprite[i][3] == 5 * getFrameStep(this.sprite[i][5])) {
					this.enqueueShortEvent(
							22,
							dir,
							(this.sprite[i][1]) << 8,
							(this.sprite[i][2] - 33) << 8, 0, 0, 0);
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5]) * getMaxFrame(
						this.sprite[i][5], j)) {
					if (type == 0) {
						this.sprite[i][1] -= (dir * 3);
					} else {
						this.sprite[i][1] -= (dir * 24);
					}

					this.setAction2(i, 0x1b);
				}
				break;

			case 25:
				// Holds a probe distance in pixels, not health.
				int health = 0;

				if (this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(
									this.sprite[i][1] + dir
											* getRegionOffset(
													this.sprite[i][5],
													this.sprite[i][3]
															/ getFrameStep(this.sprite[i][5]), j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5],
											this.sprite[i][3] / getFrameStep(this.sprite[i][5]), j), j,
									this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > getFrameStep(this.sprite[i][5])
						* getMaxFrame(this.sprite[i][5], j)) {

					// search up to 60 pixels behind the sprite for a blocked tile
					while (this.isBlocked(this.sprite[i][1] - (health * dir),
							this.sprite[i][2] - 1) == false) {
						health++;
						if (health > 60) {
							break;
						}
					}
					// With no blocked tile within 61 probes the sprite goes to 0x1c (28), the
					// blink-and-remove action; any blocked tile sends it to 0x1b (27).
					if (health > 60) {
						this.setAction2(i, 0x1c);
						break;
					}
					this.setAction2(i, 0x1b);
				}
				break;

			case 26:
				break;
			case 27:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 10, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 10, j), j,
							this.sprite[i][9]);
				}

				// Level 0 boss setup: the player is forced to face 0, and the boss gets 58 health
				// as sprite 21 or 60 otherwise.
				if (levelIndex == 0 && (i == 21 || i == 26) && !bossActive && bossPhase == 1) {
					facing = 0;
					if (i == 21) {
						bossHealth = 58;
					} else {
						bossHealth = 60;
					}
					playirState = 24;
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
				// attackType 0 spends 10 ticks per frame and attackType 1 only 1.
				if (this.sprite[i][3]++ > (attackType == 0 ? 10 : 1)
						* getMaxFrame(this.sprite[i][5], j)) {
					// While the boss setup condition holds, the sprite stays in 27 and its counter
					// keeps rising.
					if (levelIndex == 0 && (i == 21 || i == 26) && !bossActive && bossPhase == 1) {
						break;
					} else {
						this.setAction2(i, 0x1c);
					}
				}
				break;
			case 28:
				// The counter advances before drawing. Every eighth tick is skipped for a blink,
				// and nothing is drawn past 48.
				this.sprite[i][3]++;
				if (this.sprite[i][3] % 8 != 0 && this.sprite[i][3] <= 48
						&& this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(
									this.sprite[i][1] + dir
											* getRegionOffset(
													this.sprite[i][5],
													this.sprite[i][3] / 8, j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5],
											this.sprite[i][3] / 8, j), j,
									this.sprite[i][9]);
				}
				// After 48 ticks the sprite is marked removed and both target indices are reset to
				// -1, even if they pointed at another sprite.
				if (this.sprite[i][3] >= 48) {
					this.sprite[i][12] = -1;
					closeTargetIdx = -1;
					attackTargetIdx = -1;
				}

				if (abs(yDiff) < 2 && this.sprite[i][3] < 48
						&& (facing == 0 && dir == -1 && xDiff <= 30 && xDiff >= 10
								|| facing == 4 && dir == -1 && xDiff >= -10 && xDiff <= 10
								|| facing == 0 && dir == 1 && xDiff <= 10 && xDiff >= -10
								|| facing == 4 && dir == 1 && xDiff >= -30 && xDiff <= -10)) {
					closeTargetIdx = i;
				}
				break;
			case 29:
				// The step is 3 px in the facing direction.
				int p3 = 0;
				if (this.sprite[i][9] == 4) {
					p3 -= 3;
				} else {
					p3 += 3;
				}

				// Keeps walking only while the probe 9 px ahead at foot level reports blocked;
				// otherwise it switches to 27.
				if (isBlocked((this.sprite[i][1] + p3) + (dir * 9),
						this.sprite[i][2]) == true) {
					if (this.sprite[i][3] % 3 == 0) {
						// only move while staying on the screen the sprite was placed on
						if (this.sprite[i][1] >= ((this.nodes[i][1] / this.screenWidth) * this.screenWidth)
								&& this.sprite[i][1] <= ((this.nodes[i][1] / this.screenWidth)
										* this.screenWidth + this.screenWidth)
										- (dir * 30)) {
							this.sprite[i][1] += p3;
						} else {
							this.setAction2(i, 0x1b);
						}
					}
				} else {
					this.setAction2(i, 0x1b);
				}
				// A blocked probe 16 px up stops the walk with 0x1e (30); types 1 and 16 also turn
				// round.
				if (isBlocked((this.sprite[i][1] + p3) + (dir * 9),
						(this.sprite[i][2]) - 16) == true) {
					this.setAction2(i, 0x1e);
					if (type == 1 || type == 16) {
						this.sprite[i][9] = (this.sprite[i][9] == 4 ? (short) 0
								: (short) 4);
					}
				}

				if (this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(
									this.sprite[i][1] + dir
											* getRegionOffset(
													this.sprite[i][5],
													this.sprite[i][3] / 7, j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5],
											this.sprite[i][3] / 7, j), j,
									this.sprite[i][9]);
				}

				// Loops the walk animation rather than ending the action.
				if (this.sprite[i][3]++ > 7 * getMaxFrame(this.sprite[i][5], j)) {
					this.sprite[i][3] = 0;
				}
				break;
			case 30:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 8, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 8, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 8 * getMaxFrame(this.sprite[i][5], j)) {
					// 0x20 is 32, the next action after 30.
					this.setAction2(i, 0x20);
				}
				break;
			case 31:
				// Drawn only on odd counts up to 10, so it blinks for 10 ticks and is then
				// removed.
				this.sprite[i][3]++;
				if (this.sprite[i][3] % 2 != 0 && this.sprite[i][3] <= 10
						&& this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(
									this.sprite[i][1] + dir
											* getRegionOffset(
													this.sprite[i][5],
													this.sprite[i][3] / 2, j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5],
											this.sprite[i][3] / 2, j), j,
									this.sprite[i][9]);
				}
				if (this.sprite[i][3] >= 10) {
					this.sprite[i][12] = -1;
					closeTargetIdx = -1;
					attackTargetIdx = -1;
				}
				break;

			case 32:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3], j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3], j), j,
							this.sprite[i][9]);
				}
				// 0x20 is this action itself, so action 32 restarts every time it finishes.
				if (this.sprite[i][3]++ > getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, 0x20);
					return;
				}
				break;

			case 33:
				if (this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(
									this.sprite[i][1] + dir
											* getRegionOffset(
													this.sprite[i][5],
													this.sprite[i][3] / 5, j),
									this.sprite[i][2], getTileValue(
											this.sprite[i][5],
											this.sprite[i][3] / 5, j), j,
									this.sprite[i][9]);
				}
				if (this.sprite[i][3]++ > 5 * getMaxFrame(this.sprite[i][5], j)) {
					// 0x1f is 31, the short blink-and-remove action.
					this.setAction2(i, 0x1f);
					return;
				}
				break;
			case 34:
				break;
			case 35:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5], 0, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									0, j), j, this.sprite[i][9]);
				}
				// Holds frame 0 for 41 ticks, then goes idle (3).
				if (this.sprite[i][3]++ > 40) {
					this.setAction2(i, 0x3);
					return;
				}
				break;
			case 36:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1],
							this.sprite[i][2],
							getTileValue(this.sprite[i][5], this.sprite[i][3], j),
							j, this.sprite[i][9]);
				}
				this.sprite[i][3]++;
				// fall until the sprite lands at y = 384
				if (this.sprite[i][2] < 384) {
					// Falls 12 px per tick and is clamped at 384. The switch to 0x25 (37) and kind
					// 0 happens on the following tick.
					this.sprite[i][2] += 0xc;
					if (this.sprite[i][2] > 384) {
						this.sprite[i][2] = 384;
						break;
					}
				} else {
					this.setAction2(i, 0x25);
					this.sprite[i][12] = 0;
					break;
				}
				break;
			case 37:
				if (this.sprite[i][4] == 1) {
					this.renderer
							.addSprite(this.sprite[i][1], this.sprite[i][2],
									getTileValue(this.sprite[i][5],
											this.sprite[i][3] / 3, j), j,
											this.sprite[i][9]);
				}
				this.sprite[i][3]++;
				if (this.sprite[i][3]++ > 3 * getMaxFrame(this.sprite[i][5], j)) {
					this.setAction2(i, 0x8);
					// Reaching the end of this action ends the game and restarts the level-end
					// countdown from 0.
					endOfGame = true;
					levelEndCountdown = 0;
					return;
				}
				break;
			case 38:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1],
							this.sprite[i][2],
							getTileValue(this.sprite[i][5], this.sprite[i][3], j),
							j, this.sprite[i][9]);
					break;
				}
				break;
			case 39:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1],
							this.sprite[i][2],
							getTileValue(this.sprite[i][5], this.sprite[i][3], j),
							j, this.sprite[i][9]);
				}
				// After 36 ticks the score is updated and the game state changes; the return skips
				// the rest of the update.
				if (this.sprite[i][3]++ > 35) {
					updateScore();
					setState(0x1b);
					return;
				}
				break;
			case 40:
				if (this.sprite[i][4] == 1) {
					this.renderer.addSprite(this.sprite[i][1] + dir
							* getRegionOffset(this.sprite[i][5],
									this.sprite[i][3] / 3, j),
							this.sprite[i][2], getTileValue(this.sprite[i][5],
									this.sprite[i][3] / 3, j), j,
							this.sprite[i][9]);
				}

				if (this.sprite[i][3]++ > 3 * getMaxFrame(this.sprite[i][5], j)) {
					// Ends in 0x1f (31), the short blink-and-remove action.
					this.setAction2(i, 0x1f);
				}
				break;
			default:
				break;
			}
		}

	}

}
