import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	private Random random;
	private int[] accelTable = {124, 2, 0, 54, 66, 43, 60};
	public static final short codes[] = { 0x0065, 0x001e, 0x0000, 0x004c, 0x005e, 0x005e, 0x0000 };
	public static final short enemySpawnData[] = { 0x00b9, 0x0046, 0x0000, 0x0050, 0x0050, 0x0041, 0x0000 };
	private int[] scoreTable = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
	private int tickCount = 0;
	private int subState = 0;
	private int subTimer = 0;
	private long frameDelay = 35L;
	private Midlet midlet;
	private MapRenderer renderer;
	private int frameCount = 0;
	private int lastKey = 0;
	private int pressedKey = 0;
	static boolean paused;
	private static boolean initialized;
	public boolean running = true;
	private boolean suspended;
	private int stuckCounter = 0;
	private int airTime = 0;
	private int bestTime = 0;
	private boolean dead = false;
	private int cameraX = 0;
	private Image hudImage;
	private boolean dying = false;
	private byte attackSpeed = 0;
	private byte guardSprite = 5;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();
	private int levelIndex = 0;
	private int pageCount = 0;
	private int actionParam = 0;
	private int energy = 100;
	private int[] ammoCounts = new int[12];
	private int moveSpeed = 0;
	private int aiState = 0;
	private int facing = 0;
	private int currentAction = 0;
	private int difficulty2 = 0;
	private int animPhase = 0;
	private int focusedIndex = -1;
	private int viewX = 0;
	private int viewY = 0;
	private boolean configFlag = false;
	private boolean downHeld = false;
	private boolean attackHeld = false;
	private int alternate;
	private int[][] levelStats = new int[5][6];
	protected byte selectedSlot = -1;
	private SoundManager sound;
	private short[][] entities;
	private int selectedIndex;
	private int activeObject;
	private int attackTargetIdx;
	private int[] activeIndexes;
	private int ignoredIdx;
	private int candidateCount;
	private int hitX;
	private int hitY;
	private short[] sinTable;
	private int[][] pathPoints;
	private int[][] boxTable;
	private short[][] enemyInfo;
	private int[] activatedFlags;
	private int[] destroyedFlags;
	private int[] bulletY;
	private int ammo2;
	private int[] cueTable;
	private int cueTimer;
	private boolean alerted;
	private boolean targetLocked;
	private int lastDirection;
	private long lastAttackMs;
	private long elapsedMs;
	private int[][] frameDx;
	private int[][] frameDy;
	private int[] bossShots;
	private int[] animFrame2;
	private int[] animTicks;
	private int eventId;
	private byte armState;
	private int particleTimer;
	private int nextDirection;
	private short bossHealth2;
	private byte[][] eventFlags;
	private short lastActivated;
	private boolean dirtyFlag;
	private boolean bossSpawned;
	private int menuCursorY;
	private boolean foundGoal;
	private int[] boxX;
	private int[] boxY;
	private short[] activeBox;
	private int boxCount;
	private boolean isHudDirty;
	private boolean boxPushed;
	private int animSpeed;
	private int attackRange;

	/**
	 * Per-pass entity update. It clears every per-frame selection first, then updates, collides
	 * and queues drawing for each entity. Everything is skipped while action 86 runs or when no
	 * entities are loaded.
	 */
	private void updateEntities() {
		// These are reset each pass so that a target from the previous frame never survives once
		// its entity leaves range.
		this.selectedIndex = -1;
		this.activeObject = -1;
		this.attackTargetIdx = -1;
		this.candidateCount = -1;
		this.ignoredIdx = -1;
		this.targetLocked = false;

		if (86 == this.currentAction) {
			return;
		}
		if (this.entities == null) {
			return;
		}
		// both are set once a type 21 entity triggers during this pass
		int isEnemyStoredAsEntity = 0;
		int baseX = 0;
		// While the level-2 goal stays found, entities 6 to 8 are forced to y 104 on every pass,
		// so that level needs at least nine entities.
		if (this.foundGoal && this.levelIndex == 2) {
			this.entities[6][2] = 104;
			this.entities[7][2] = 104;
			this.entities[8][2] = 104;
		}
		int i;
		for (i = 0; i < this.entities.length; ++i) {
			// position packed as (y << 16) | x
			final int full = this.packPosition(i);
			final int type = this.entities[i][0];
			final int yp = full >> 16 & 0xFFFF;
			final int xp = full & 0xFFFF;
			// Types 22, 10 and 3, entities whose field 12 is 6, and everything in level 4's first
			// phase are always updated. Others are updated only within one screen before and two
			// screens past the view. For example, with viewX 352 and width 176, x from 176 to 704
			// qualifies.
			if ((type == 22 || (this.levelIndex == 4 && this.animPhase == 0) || this.entities[i][12] == 6
					|| type == 10
					|| type == 3)
					|| (xp >= this.viewX - this.screenWidth
					&& xp <= this.viewX + this.screenWidth + this.screenWidth
					&& yp >= this.viewY - this.screenHeight
					&& yp <= this.viewY + this.screenHeight + this.screenHeight)) {
				switch (type) {
					case 0: {
						if (this.difficulty2 == 2) {
							break;
						}
						this.updateSprite(i, type);
						break;
					}
					case 1: {
						if (this.difficulty2 == 2) {
							break;
						}
						this.updateSprite(i, type);
						break;
					}
					case 16: {
						if (this.difficulty2 == 2) {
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
						if (this.focusedIndex > -1) {
							final int targetX = this.pathPoints[this.focusedIndex][2] >> 8;
							final int targetY = this.pathPoints[this.focusedIndex][3] >> 8;
							// The focused path point counts as a target when it is above this
							// enemy by less than 35 px and within 24 px horizontally.
							if (this.entities[i][2] > targetY && abs(targetY - this.entities[i][2]) < 35
									&& abs(targetX - this.entities[i][1]) < 24 && alive) {
								this.attackTargetIdx = i;
							}
						}
						if (this.isTargetBlocked(i) && alive) {
							final int offset = this.getPlayerX() - this.entities[i][1];
							if (((this.facing == 0 && offset < 0) || (this.facing == 4 && offset > 0))
									&& this.candidateCount < 5
									&& this.checkTrigger(this.entities[i][0], i)) {
								this.activeIndexes[++this.candidateCount] = i;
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
							this.activeObject = i;
						}
						// A state ends after ticksPerFrame times frameCount ticks. For example, 3
						// ticks per frame with 4 frames gives 12.
						final int length = this.entities[i][6] * this.frameDx[this.entities[i][4]].length;
						switch (this.entities[i][4]) {
							case 0: {
								if (this.entities[i][3] >= length) {
									this.setDelay(i, 7);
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
										this.setDelay(i, 9);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setDelay(i, 5);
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
										this.setDelay(i, 6);
									} else {
										this.setDelay(i, 0);
									}
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 3: {
								if (this.entities[i][3] >= length) {
									this.setDelay(i, 0);
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 4: {
								if (this.entities[i][3] >= length) {
									this.entities[i][3] = 0;
									this.setDelay(i, 8);
									break;
								}
								break;
							}
							case 5: {
								if (this.entities[i][3] >= length) {
									if (this.isInRange(128, this.entities[i][1])
											&& this.isNearTarget(this.entities[i][1], this.entities[i][2],
											moveDir) && !GameScreen.paused) {
										this.setDelay(i, 1);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setDelay(i, 7);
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
									this.setDelay(i, 7);
									this.entities[i][3] = 0;
									break;
								}
								break;
							}
							case 7: {
								// Fields 7 and 8 bound the walk. Reaching the bound on the side it
								// walks toward switches to the turn state 6, and state 6 flips
								// field 5 on its second tick.
								final boolean c = this.entities[i][1] <= this.entities[i][7]
										&& moveDir == 1;
								final boolean d = this.entities[i][1] >= this.entities[i][8]
										&& moveDir == -1;
								if (c || d) {
									this.entities[i][3] = 0;
									this.setDelay(i, 6);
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
									this.setDelay(i, 1);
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
										this.setDelay(i, 1);
										this.entities[i][3] = 0;
										break;
									}
									this.entities[i][3] = 0;
									this.setDelay(i, 5);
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
								this.getTileValue(this.entities[i][4], this.entities[i][3] / this.entities[i][6], 5),
								5,
								this.entities[i][5]);
						break;
					}
					case 26: {
						if (this.animPhase == 1 && this.currentAction != 87) {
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
						final int j = (packed >> 16) & 0xFFFF;
						final int k = packed & 0xFFFF;
						// This fires once, sets field 3 to 1 and needs the player within 40 px
						// right of and 64 px above the trigger, both on screen. Actions 11, 82, 32
						// and 14 block it so it cannot re-enter itself.
						if (!(k < this.viewX) && k <= this.viewX + this.screenWidth && j >= this.viewY
								&& j <= this.viewY + this.screenHeight && k <= this.getPlayerX()
								&& k + 40 >= this.getPlayerX() && j >= this.getPlayerY()
								&& j - 64 <= this.getPlayerY() && this.currentAction != 11
								&& this.currentAction != 82 && this.currentAction != 32
								&& this.currentAction != 14) {
							this.performAction(82);
							this.entities[i][3] = 1;
							this.cueTimer = i;
							if (this.entities[i][4] == 1) {
								this.cueTable[5] = k + 40;
								this.cueTable[6] = this.entities[i][5];
							}
						}
						break;
					}
					case 27: {
						if (this.entities[i][4] == 1) {
							this.renderer.addSprite(this.entities[i][1], this.entities[i][2],
									this.getTileValue(0, 0, 1), 1, this.entities[i][3]);
							break;
						}
						break;
					}
					case 10: {
						final short[] laser = this.entities[i];
						int screenMarginX = 0;
						int screenMarginY = 0;
						if (this.levelIndex == 0 || this.levelIndex == 2) {
							screenMarginX = this.screenWidth;
							screenMarginY = this.screenHeight;
						}
						// On levels 0 and 2 lasers also sweep up to one screen off view. Elsewhere
						// they sweep only when their origin is on screen.
						if (laser[4] >= this.viewX - screenMarginX
								&& laser[4] <= this.viewX + this.screenWidth + screenMarginX
								&& laser[5] >= this.viewY - screenMarginY
								&& laser[5] <= this.viewY + this.screenHeight + screenMarginY) {
							if (this.isTargetBlocked(i)) {
								final int offset = this.getPlayerX() - laser[4];
								if (((this.facing == 0 && offset < 0) || (this.facing == 4 && offset > 0))
										&& this.candidateCount < 5
										&& this.checkTrigger(this.entities[i][0], i) && laser[3] == 1) {
									this.activeIndexes[++this.candidateCount] = i;
								}
							}
							switch (this.activatedFlags[i]) {
								case 0: {
									if (laser[1] == -1 || laser[12] == 1) {
										final short startAngle = this.enemyInfo[i][8];
										final short endAngle = this.enemyInfo[i][9];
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
										final short x3 = laser[4];
										final short y3 = laser[5];
										final short x4 = laser[6];
										final short y4 = laser[7];
										// The usual box is 66 wide, with edges at x ± 33. When
										// difficulty2 is 2 it shrinks to 18 wide and is shaped by
										// facing. YS lifts the box by the action-28 animation
										// offset.
										int playerMidY = this.getHitboxHeight();
										int hitboxWidth = 66;
										int GC_HEIGHT = this.getHitboxHeight();
										int YS = 0;
										int XD = 0;
										int XS = 0;
										final int playerX = this.getPlayerX();
										final int playerY = this.getPlayerY();
										if (this.currentAction == 28 && this.difficulty2 == 0) {
											YS = -this.getAnimFrame(28, this.actionParam);
										}
										if (this.difficulty2 == 2) {
											hitboxWidth = 18;
											GC_HEIGHT = 0;
											if (this.facing == 2 || this.facing == 6) {
												playerMidY = -18;
											} else if (this.facing == 0 || this.facing == 4) {
												playerMidY = 18;
											} else if (this.facing == 7 || this.facing == 1) {
												playerMidY = 9;
												XS = -9;
												XD = 9;
											} else if (this.facing == 3 || this.facing == 5) {
												playerMidY = 9;
												XS = 9;
												XD = 9;
											}
										}
										// the beam hits if it crosses any edge of the player's box
										boolean hit = false;
										if (this.segmentsIntersect(playerX - (hitboxWidth >> 1) - XS,
												playerY + XD - YS,
												playerX - (hitboxWidth >> 1) - XS,
												playerY - playerMidY - YS,
												x3, y3, x4, y4)
												|| this.segmentsIntersect(
														playerX + (hitboxWidth >> 1) - XS,
														playerY + XD - YS,
														playerX + (hitboxWidth >> 1) - XS,
														playerY - playerMidY - YS,
														x3, y3, x4, y4)
												|| this.segmentsIntersect(
														playerX - (hitboxWidth >> 1) - XS,
														playerY + XD - GC_HEIGHT - YS,
														playerX + (hitboxWidth >> 1) - XS,
														playerY - playerMidY - YS,
														x3, y3, x4, y4)
												|| this.segmentsIntersect(
														playerX - (hitboxWidth >> 1) - XS,
														playerY + XD,
														playerX + (hitboxWidth >> 1) - XS,
														playerY,
														x3, y3, x4, y4)) {
											hit = true;
										}
										// Damage and the hit flag apply only while the origin is
										// strictly on screen, draining 1 per pass.
										if (hit && laser[4] > this.viewX
												&& laser[4] < this.viewX + this.screenWidth
												&& laser[5] > this.viewY
												&& laser[5] < this.viewY + this.screenHeight) {
											this.drainFood(1);
											laser[2] = 1;
											this.sound.playSound(5);
										} else {
											laser[2] = 0;
										}
										if (laser[4] > this.viewX
												&& laser[4] < this.viewX + this.screenWidth
												&& laser[5] > this.viewY
												&& laser[5] < this.viewY + this.screenHeight) {
											final short v3x = laser[4];
											final short v4x = laser[5];
											if (this.levelIndex == 4 && this.animPhase == 0) {
												if (this.bossShots[i] > 75 || this.bossShots[i] == 0) {
													this.renderer.addSprite(v3x, v4x, 246, 6, 0);
												} else {
													this.renderer.addSprite(v3x, v4x,
															this.bossShots[i] % 5 == 0 ? 190 : 191, 6, 0);
												}
											} else {
												if (this.difficulty2 == 2
														&& Math.abs(v3x - this.getPlayerX()) < 10
														&& Math.abs(v4x - this.getPlayerY()) < 10) {
													this.drainFood(100);
												}
												this.renderer.addSprite(v3x, v4x,
														(this.entities[i][3] != 1) ? 247 : 246, 6,
														0);
											}
											final short x5 = laser[4];
											final short y5 = laser[5];
											final short w2 = laser[6];
											final short h2 = laser[7];
											if (this.entities[i][2] == 1) {
												this.animFrame2[i] = ((this.animTicks[i] % 2 == 0)
														? 0 : 1);
												++this.animTicks[i];
												if (this.animTicks[i] >= 50) {
													this.animTicks[i] = 0;
												}
											} else {
												this.animFrame2[i] = ((this.entities[i][0] == 7) ? 1 : 3);
												this.animTicks[i] = 0;
											}
											final int c2 = this.animFrame2[i];
											this.renderer.pushLine(x5, y5, w2, h2, c2);
											this.renderer.pushLine(x5 - 1, y5, w2 - 1, h2, c2);
											this.renderer.pushLine(x5 + 1, y5, w2 + 1, h2, c2);
										}
									}
									// This scans for a detector (type 4, not destroyed) or an ammo
									// gate (type 15) in the same group as this laser. The first
									// live detector in the group ends the scan.
									for (int k2 = 0; k2 < this.enemyInfo.length; ++k2) {
										if (this.enemyInfo[k2][0] == 4
												&& this.destroyedFlags[k2] != 1) {
											final int plDetPoint2 = k2;
											if (this.enemyInfo[i][1] != this.enemyInfo[plDetPoint2][1]) {
												continue;
											}
											final short midX = this.entities[plDetPoint2][2];
											final short midY = this.entities[plDetPoint2][3];
											final short startAngle = this.entities[plDetPoint2][9];
											final int endAngle = this.entities[plDetPoint2][9]
													+ this.entities[plDetPoint2][11];
											final int playerXL = this.getPlayerX();
											final int playerYL = this.getPlayerY();
											boolean playerVisible = false;
											// integer square root of the squared distance
											long xDiff = Math.abs(midX - playerXL);
											long yDiff = Math.abs(playerYL - midY);
											long SM = xDiff * xDiff + yDiff * yDiff;
											long lowerBound = 0L;
											// This builds the integer square root bit by bit from
											// 2^17 down, so it is exact only for distances below
											// 2^18. For example, a squared distance of 25 gives 5.
											for (int LM_SIZE = 131072; LM_SIZE != 0; LM_SIZE >>= 1) {
												final long candidate = lowerBound | LM_SIZE;
												if (candidate * candidate <= SM) {
													lowerBound = candidate;
												}
											}
											// first angle whose cosine fits the horizontal distance, else 0
											int ploadAngle = 0;
											// sinTable holds values scaled by 10000, and
											// sinTable[90 - deg] is used as the cosine. The first
											// angle whose projected length is within 2 units of
											// the horizontal gap wins. If none matches, the angle
											// stays 0.
											for (int deg = 0; deg <= 90; deg++) {
												final long horizontal = Math.abs(midX - playerXL);
												final long expected = lowerBound * this.sinTable[90 - deg] / 10000L;
												if (horizontal <= expected + 2L && horizontal >= expected - 2L) {
													ploadAngle = deg;
													break;
												}
											}
											// This folds the first-quadrant angle into 0..359 by
											// the detector's side of the player. Axis-aligned
											// cases get fixed angles. The case of a detector left
											// of and below the player keeps the raw angle.
											if (midX < playerXL && midY < playerYL) {
												ploadAngle = 180 * 2 - ploadAngle;
											} else if (midX == playerXL && midY < playerYL) {
												ploadAngle = 270;
											} else if (midX > playerXL && midY > playerYL) {
												ploadAngle = 180 - ploadAngle;
											} else if (midX > playerXL && midY < playerYL) {
												ploadAngle += 180;
											} else if (midX == playerXL && midY > playerYL) {
												ploadAngle = 90;
											} else if (midX < playerXL && midY == playerYL) {
												ploadAngle = 0;
											} else if (midX > playerXL && midY == playerYL) {
												ploadAngle = 180;
											}
											// The sweep runs from field 9 to field 9 plus field 11
											// with no wrap past 360, so a cone crossing 0 degrees
											// is never matched.
											if (ploadAngle >= startAngle && ploadAngle <= endAngle) {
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
													&& !this.isBlocked(this.entities[plDetPoint2][2],
													this.entities[plDetPoint2][3],
													this.entities[plDetPoint2][4], this.entities[plDetPoint2][5])
													&& !this.isBlocked(this.entities[plDetPoint2][2],
													this.entities[plDetPoint2][3],
													this.entities[plDetPoint2][6], this.entities[plDetPoint2][7])
													|| this.currentAction == 0 || this.currentAction == 5
													|| this.currentAction == 25
													|| this.currentAction == 29 || GameScreen.paused) {
												if (this.enemyInfo[plDetPoint2][8] == 2) {
													this.entities[plDetPoint2][8] = 2;
												}
												break;
											}
											laser[12] = 1;
											if (this.entities[plDetPoint2][8] == 2) {
												this.entities[plDetPoint2][8] = 1;
											}
											break;
										} else if (this.enemyInfo[k2][0] == 15) {
											final int plDetPoint3 = k2;
											if (this.enemyInfo[i][1] != this.enemyInfo[plDetPoint3][1]) {
												continue;
											}
											// At or above the gate threshold the laser is active.
											// Below it, the laser is switched off only when ammo2
											// is at most 40. Otherwise it is left alone and the
											// scan goes on.
											if (this.ammo2 >= this.enemyInfo[plDetPoint3][4]) {
												laser[12] = 1;
											} else {
												if (this.ammo2 > 40) {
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
							this.dirtyFlag = true;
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
						if (this.difficulty2 == 2) {
							out = 64;
						}
						// Touch range runs from 96 px above the player to 11 px below it, or to 64
						// px below when difficulty2 is 2. It saves and then clears field 3, so it
						// triggers once.
						if (Math.abs(checkpoint[1] - this.getPlayerX()) <= 10
								&& checkpoint[2] <= this.getPlayerY() + out
								&& checkpoint[2] >= this.getPlayerY() - 64 - 32) {
							this.sound.playSound(4);
							checkpoint[3] = 0;

							this.lastAttackMs = System.currentTimeMillis();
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
						if (baseX == 0) {
							final short X = (short) i;
							int doorTriggered = 0;
							final short[] doorArray = this.entities[i];
							this.bossHealth2 = doorArray[3];
							if (this.eventFlags[this.levelIndex][X] == 0) {
								if (this.difficulty2 == 0 || this.difficulty2 == 1) {
									if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10 && this.facing == 0
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]) {
										// Door code 82 never triggers. Only the facing-0 path
										// records elapsedMs.
										if (this.bossHealth2 != 82) {
											this.lastActivated = X;
											this.bossHealth2 = doorArray[3];
											if (this.alternate == 0) {
												this.eventFlags[this.levelIndex][this.lastActivated] = 1;
											}
											if (this.alternate == 1) {
												this.setState(24);
											}
											this.elapsedMs = System.currentTimeMillis();
											doorTriggered = 1;
										}
									} else if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10 && this.facing == 4
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]
											&& this.bossHealth2 != 82) {
										this.lastActivated = X;
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex][this.lastActivated] = 1;
										}
										if (this.alternate == 1) {
											this.setState(24);
										}
										this.bossHealth2 = doorArray[3];
										doorTriggered = 1;
									}
								}
								if (this.difficulty2 == 2 && this.bossHealth2 != 82) {
									if (this.levelIndex == 1 && i == 2) {
										this.lastActivated = X;
										this.bossHealth2 = doorArray[3];
										doorTriggered = 1;
									} else if (this.getPlayerX() < doorArray[1] + 10
											&& this.getPlayerX() > doorArray[1] - 10
											&& (this.facing == 0 || this.facing == 6)
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]) {
										this.lastActivated = X;
										this.bossHealth2 = doorArray[3];
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex][this.lastActivated] = 1;
										}
										if (this.alternate == 1 || this.bossHealth2 == 74) {
											this.setState(24);
										}
										doorTriggered = 1;
									} else if (this.getPlayerX() > doorArray[1] - 10
											&& this.getPlayerX() < doorArray[1] + 10
											&& (this.facing == 2 || this.facing == 4)
											&& this.getPlayerY() - 30 < doorArray[2]
											&& this.getPlayerY() + 30 > doorArray[2]
											&& this.levelIndex == 3) {
										this.lastActivated = X;
										this.bossHealth2 = doorArray[3];
										if (this.alternate == 0) {
											this.eventFlags[this.levelIndex][this.lastActivated] = 1;
										}
										if (this.alternate == 1) {
											this.setState(24);
										}
										doorTriggered = 1;
									}
								}
							}
							if (doorTriggered != 0) {
								baseX = 1;
								isEnemyStoredAsEntity = 1;
							}
						}
						break; // Exit switch
					}
					case 23: {
						if (this.levelIndex == 4 && this.animPhase == 0) {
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
											this.placeTile(4,
													(falling[1] / 8 << 3) - 16,
													(falling[2] / 8 << 3) + (k2 << 3) - 8,
													(short) this.keyFrameLists[this.levelIndex][0],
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
						if (this.levelIndex == 4 && this.animPhase == 0) {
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
							if (this.eventFlags[this.levelIndex][2] == 0 && this.levelIndex == 1) {
								this.lastActivated = 2;
								this.bossHealth2 = 77;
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
							this.bossSpawned = true;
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
						if (this.isNearPlatform(this.boxX[this.activeBox[1]], this.boxY[this.activeBox[1]])) {
							this.isHudDirty = true;
							if (this.currentAction == 0) {
								this.performAction(94);
							}
						} else {
							this.isHudDirty = false;
						}
						// Each push moves the box 8 px within fields 4 and 5. Resetting input
						// makes each push take exactly one step.
						if (this.downHeld && this.isHudDirty
								&& this.boxX[this.activeBox[1]] < maxX && this.facing == 0) {
							this.boxX[this.activeBox[1]] = this.boxX[this.activeBox[1]] + 8;
							this.resetInputState();
						}
						if (this.configFlag && this.isHudDirty
								&& this.boxX[this.activeBox[1]] > minX && this.facing == 4) {
							this.boxX[this.activeBox[1]] = this.boxX[this.activeBox[1]] - 8;
							this.resetInputState();
						}
						if (this.isHudDirty && this.attackHeld) {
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
							final short[] sleepArray2 = this.entities[i];
							// This advances once per type 32 entity per pass and wraps after 5.
							++this.menuCursorY;
							if (this.menuCursorY > 5) {
								this.menuCursorY = 0;
							}
							if (this.getPlayerX() > 144 && this.getPlayerX() < 410 && this.getPlayerY() < 200
									&& this.levelIndex == 2) {
								if (this.currentAction == 108) {
									this.foundGoal = true;
								}
								if (this.alerted) {
									this.foundGoal = true;
								}
							}
							// On level 2, going above y 112 finds the goal anywhere. foundGoal is
							// never cleared in this method.
							if (this.getPlayerY() < 112 && this.levelIndex == 2) {
								this.foundGoal = true;
							}
							if (!this.foundGoal) {
								this.renderer.addSprite(sleepArray2[1], sleepArray2[2], 35, 3, 0);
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
						if (isEnemyStoredAsEntity != 1) {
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
						if (this.isNearPlatform(ammoArray[1], ammoArray[2]) && ammoArray[6] == 0) {
							ammoArray[6] = 1;
							this.sound.playSound(3);
							this.levelStats[this.levelIndex][1] += 20;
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
									// Ammo types 6 to 11 refill to the scoreTable value, for
									// example type 6 to 15 and type 11 to 1.
									this.ammoCounts[(int) ammoArray[3]] = this.scoreTable[(int) ammoArray[3]];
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
						if (this.levelIndex == 4 && this.animPhase == 0) {
							final short[] arm = this.entities[i];
							if (i == this.eventId && this.checkTrigger(this.entities[i][0], i)
									&& this.entities[7][4] != 1) {
								// Targeting the current arm resets the candidate list so that it
								// holds only that arm. It can also turn the player toward the arm
								// unless the shake has ended.
								this.candidateCount = 0;
								this.activeIndexes[this.candidateCount] = i;
								// Face the player
								int facing2 = this.getPlayerX() - arm[1];
								if (this.facing == 0 && facing2 > 0 && !this.isShakeOver()) {
									this.facing = 4;
								} else if (this.facing == 4 && facing2 < 0 && !this.isShakeOver()) {
									this.facing = 0;
								}
							}
							switch (this.bulletY[i]) {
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
							// armState names the one arm checked for recycling on each pass. Once
							// it is 19 px past the right edge of the player's screen cell, it is
							// reset to (133, 24) and armState steps down, wrapping from 1 to 6.
							// For example, with width 176 and player x 200, the edge is 352, so
							// recycling happens past x 371.
							if (this.entities[this.armState][1] - 19 > (this.getPlayerX() / this.screenWidth
									* this.screenWidth + this.screenWidth)) {
								this.entities[this.armState][1] = 133;
								this.entities[this.armState][2] = 24;
								this.bulletY[this.armState] = 0;
								if (this.armState == this.eventId) {
									this.eventId = -1;
								}
								this.armState--;
								if (this.armState < 2) {
									this.armState = 6;
								}
							}
							if (this.eventId == -1) {
								this.stopShake();
							}
						}
						break; // Exit switch
					}
					case 25: {
						if (this.levelIndex == 4 && this.animPhase == 0) {
							// Ammo slot 5 is held at 300 throughout this phase.
							this.ammoCounts[5] = 300;
							final short[] enemy = this.entities[i];
							final int facing3 = (enemy[4] == 0) ? 1 : -1;
							final int offsetX = this.getPlayerX() - enemy[1];
							final int state = enemy[3];
							if (this.isTargetBlocked(i) && ((this.facing == 0 && offsetX < 0)
									|| (this.facing == 4 && offsetX > 0))
									&& this.candidateCount < 5
									&& this.checkTrigger(this.entities[i][0], i)) {
								this.activeIndexes[++this.candidateCount] = i;
							}
							if (state != 34 && ((this.facing == 4 && offsetX < this.attackRange && offsetX > 0)
									|| (this.facing == 0 && offsetX > -this.attackRange && offsetX < 0))
									&& this.getPlayerY() == enemy[2] && this.activeObject == -1
									&& this.entities[14][3] != 34) {
								this.activeObject = i;
								if (this.currentAction != 17) {
									this.performAction(0);
								}
							}
							// Fields 7/4 and 14/3 act as fight flags. Once 14/3 holds 34,
							// targeting and grabbing stop.
							if (this.entities[7][4] == 1 && this.isSolidAt(this.getPlayerX(), this.getPlayerY())
									&& this.activeObject == -1 && this.entities[14][3] != 34) {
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
							if (this.currentAction == 17 && this.actionParam == 8
									&& this.entities[14][3] != 34 && this.entities[7][4] == 1
									&& this.activeObject != -1) {
								this.entities[14][3] = 34;
							}
							switch (enemy[3]) {
								case 0: {
									this.aiState = 1;
									if (this.entities[7][4] == 1) {
										if (enemy[1] <= this.entities[7][1]) {
											enemy[4] = 0;
										} else {
											enemy[4] = 4;
										}
										break;
									}
									if (this.difficulty2 == 0) {
										this.nextDirection = this.randomRange(0, 3);
										// A repeated pick is bumped by one and wrapped past 3, so
										// the boss never heads for the same spot twice in a row.
										if (this.nextDirection == this.lastDirection) {
											this.nextDirection++;
											if (this.nextDirection > 3) {
												this.nextDirection = 0;
											}
										}
										this.lastDirection = this.nextDirection;
										// The OR with a shifted field cannot reach the low 16
										// bits, so this is field 2 of entity 10 + direction, read
										// as unsigned 16-bit. Entities 10 to 13 must exist.
										this.particleTimer = (this.entities[this.nextDirection + 10][2]
												| (this.entities[this.nextDirection + 10][3] << 16))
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
										if (!this.isSolidAt(enemy[1] + this.moveSpeed, enemy[2] - 64)
												&& !this.isSolidAt(enemy[1] + this.moveSpeed, enemy[2] - 20)) {
											if (this.particleTimer - 14 < enemy[1]) {
												enemy[4] = 4;
												enemy[1]--;
												if (enemy[1] <= this.particleTimer - 14) {
													enemy[4] = 0;
													enemy[5] = 0;
													enemy[3] = 88;
												}
												continue;
											}
											if (this.particleTimer > enemy[1]) {
												enemy[1]++;
												if (enemy[1] >= this.particleTimer) {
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
									if (this.nextDirection == 0) {
										this.aiState = 2;
									} else {
										this.aiState = 1;
									}
									if (enemy[5]++ > 15 * this.getMaxFrame(enemy[3], 1) + 15) {
										// This marks the chosen spot's info entry, and state 89
										// has no case here, so the boss rests there.
										this.enemyInfo[this.nextDirection + 10][4] = 1;
										enemy[3] = 89;
									}
									break;
								}
							}
							this.renderer.addSprite(
									enemy[1] + facing3
											* this.getRegionOffset(enemy[3], enemy[5] / 15, 1),
									enemy[2],
									this.getTileValue(enemy[3],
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
}
