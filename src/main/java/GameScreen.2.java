import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

	private Random random2;

	public static final short[] codes = { 0x0065, 0x001e, 0x0000, 0x004c, 0x005e, 0x005e, 0x0000 };

	public static final short[] enemySpawnData = { 0x00b9, 0x0046, 0x0000, 0x0050, 0x0050, 0x0041, 0x0000 };

	private int[] bonusValues = { 0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1 };
	private int tickCount = 0;
	private int tickTotal = 0;
	private long frameDelay = 35L;
	private int lastKey = 0;
	private int keyRepeat = 0;

	private Midlet midlet;

	// Renderer
	private MapRenderer renderer;

	private int viewOffsetX = 0;
	private int viewOffsetY = 0;

	static boolean paused;
	private static boolean soundOn;

	public boolean running = true;
	private int idleTicks = 0;
	private boolean isGrounded;
	private boolean gameWon;

	// Play time: minutes, hours and seconds
	private int bestScore = 0;
	private int hourCount = 0;
	private int hitCount = 0;

	private boolean confirmed = false;
	private int difficulty = 0;
	private Image hudImage;
	private boolean showLevelIntro = false;
	private byte mode = 0;
	private byte guardSprite = 5;
	private byte bannerSprite = 6;

	// IMAGES FOR INTRO
	private Image bloodImage = null;
	private Image bodyImage = null;
	private Image characterB = null;
	private Image characterC = null;
	private Image characterD = null;
	private Image alphaImage = null;
	private Image flashImage = null;
	private Image ghajiniImage = null;
	private Image cornerIcon = null;
	private Image background = null;
	private Image footerIcon = null;

	private int animFrame = 0;
	private int animPhase2 = 0;
	private int moveSpeed2 = 4;
	private boolean introPlaying = true;
	/**
	 * Parallel with characterY. Index 0 is the body image, 2 and 3 characterB, 4 and 5 characterC,
	 * 6 characterD.
	 */
	private int[] characterX = { 31, 32, 98, 98, 97, 97, 94 };
	private int[] characterY = { 152, 132, 169, 164, 144, 142, 135 };
	private boolean inGame = false;

	// loading screen counters
	private int comboCount;
	private int bonusTimer;
	private int introProgress;

	private int deltaX;
	private int deltaY;
	private int screenWidth = getWidth();
	private int screenHeight = getHeight();

	private int levelIndex = 0;
	private int cooldown = 0;
	private int actionParam = 0;
	private int energy = 100;
	private int facing = 0;
	private int currentAction = 0;
	private int difficulty2 = 0;
	private int animPhase = 0;

	// Input states
	private boolean fireHeld = false;
	private boolean attackHeld = false;
	private boolean downKeyPressed = false;
	private boolean isBossFight = false;
	private boolean backKeyPressed = false;

	private Random random;
	/**
	 * Play starts in state 2, the first splash.
	 */
	private int state = 2;
	private int nextPhase = state;
	public short loadProgress = 0;
	private Image geetaImage;
	private Image loadingImage;
	public int activeFrame;
	private int alternate;

	// soft key label indices, -1 hides the label
	private static int fontNormal = -1;
	private static int fontHighlight = -1;

	// Menu
	private byte menuCursor;
	private int drawnLines;

	private String[] levelNames = {
		"TERMINAL CITY",
		"HOLDING CELLS",
		"THE COMPLEX",
		"DEEP WITHIN",
		"THE DUEL"
	};

	/**
	 * -1 means no level has been reached yet.
	 */
	private byte currentStage = -1;
	/**
	 * One row per level. Column 4 holds play time as minutes * 100 + seconds.
	 */
	private int[][] levelStats = new int[5][6];
	private int bestTime;
	private int[] bestScores = { 0, 0, 0, 0, 0 };

	protected byte pendingAction = -1;

	// BACKGROUND MUSIC
	private SoundManager sound;

	private short[][] entities;
	private int[] activeIndexes;
	private int candidateCount;
	private int attackFrames;
	private int activeSlot;
	private int actionTimer;
	private int hitX;
	private int hitY;
	private int chargeMeter;
	private int easeTimer;
	private int aimOffset;
	private boolean autoAim;
	private int checkpointKey;
	private int checkpointX;
	private int checkpointY;
	private boolean alive2;
	private int stageCounter;
	private int lastState;

	// Timers
	private long lastAttackMs;
	private long pauseStartMs;
	private long pauseEndMs;
	private long timeUsed;
	private int timeLimit;

	private boolean dying;
	private int eventId;
	private byte armState;
	private int cameraFocus;
	private int duelMode;
	private int currentDir;
	private int eventPattern;
	private int eventParam;
	private short bossHealth2;
	private byte[][] eventFlags;
	private boolean dirtyFlag;
	private boolean finished;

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
				g.drawImage(geetaImage, screenWidth >> 1,
						screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
				fontHighlight = -1;
				fontNormal = -1;
				// Waits for loadProgress to reach 99, then resets it so the next screen starts
				// from 0.
				if (loadProgress >= 99) {
					geetaImage = null;
					// load sound prompt image
					try {
						geetaImage = Image.createImage("/sound.png");
					} catch (Exception ex) { }

					loadProgress = 0;
					setState(3);
				}
				break;

			case 2:

				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(geetaImage, screenWidth
						>> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				fontHighlight = -1;
				fontNormal = -1;

				// mode counts frames. The splash image is swapped after 52 paints.
				if (mode++ > 50) {
					geetaImage = null;
					mode = 0;
					try {
						geetaImage = Image.createImage("/iglogo.png");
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
				g.drawImage(geetaImage, screenWidth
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
				geetaImage = null;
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

							levelIndex = 0;
							setState(14);
							break;
						}

						setState(21);

						// After the campaign is finished, the cursor starts on item 1 because item
						// 0 cannot be selected.
						if (levelIndex == -1) {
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
					if (comboCount >= 15) {
						comboCount = 20;
					}
					else comboCount += 4;
				}

				// Once comboCount is 20, this rises by 2 per frame until it reaches 10, then pins
				// at 15.
				if (comboCount >= 20) {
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
					if (inGame) {
						if (levelIndex == 0 && getPlayerX() != checkpointKey) {
							if (entities[7][0] == 21) {
								eventFlags[levelIndex][7] = 1;
							}

							setState(16);
							lastAttackMs = System.currentTimeMillis();
						}

						if (levelIndex == 2 && getPlayerX() == checkpointKey) {
							stageCounter = 100;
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

					// The cooldown counts down only while the player cannot act, and stops at 0.
					if (!canAct()) {
						cooldown--;
						if (cooldown < 0) cooldown = 0;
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
							ty = handY + aimOffset;
							int ox = (facing == 0 ? 1 : -1) * screenWidth;

							tx = handX + ox;

							if (toScreenX(tx) < 0)
								tx = renderer.scrollX;

							if (toScreenX(tx) > screenWidth)
								tx = renderer.scrollX + screenWidth;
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
						if (levelIndex == 4 && animPhase == 1)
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

								if (actionParam < 2)
									renderer.queueFlatSprite(7710, 360, handX, (ty + handY) / 2, 5);

								break;

							case 2: // Progressive
								if (levelIndex == 4 && animPhase == 1)
									renderer.pushLine(tx, ty, handX, handY, (attackFrames % 8 < 2 ? 1 : 0));
								else {
									renderer.pushLine(tx, ty, handX, handY, 0);

									if (attackFrames == 5) {
										// The step is computed only on the frame where
										// attackFrames is 5, so a progressive beam has to start at
										// 5 or it reuses the step left from the previous shot.
										// Integer division truncates: a 103 px gap gives a step of
										// 20, so the tip stops at 100.
										chargeMeter = (tx - handX) / 5;
										easeTimer = (ty - handY) / 5;
									}

									// The tip moves one step out per frame. With a 100 px gap and
									// a step of 20 it is drawn at 20, 40, 60, 80 and 100 as
									// attackFrames runs from 5 down to 1.
									renderer.pushLine(handX + (5 - attackFrames + 1) * chargeMeter,
													  handY + (5 - attackFrames + 1) * easeTimer, handX, handY, 1);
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

				if (getPlayerY() > 720 && levelIndex == 3 && autoAim) {
					updateBoss();
				}

				if (currentAction != 87 && currentAction != 86 && currentAction != 34)
					updateEntities();

				if (levelIndex != 4)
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
				// frame inside the box. lastState keeps the action that was interrupted.
				if (lock && currentAction != 70) {
					lastState = currentAction;

					if (timeUsed > 0L) {

						// The player is snapped onto the checkpoint in every level except the
						// duel.
						if (levelIndex != 4) {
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
				bestTime++;
				// bestTime counts frames, and dividing by 20 makes hitCount a count of 20-frame
				// units. The > 10 test keeps the count at 0 from rolling a minute.
				hitCount = bestTime / 20;

				if (hitCount % 60 == 0 && hitCount > 10) {
					bestScore++;
					bestTime = 0;
				}

				if (bestScore % 60 == 0 && bestScore > 10) {
					hourCount++;
					hitCount = 0;
				}

				// Stored as minutes * 100 + seconds, so 3 minutes 25 gives 325.
				levelStats[levelIndex][4] = bestScore * 100 + hitCount;

				// Pause menu
				if (backKeyPressed) {
					deltaX = 10;
					deltaY = 0;
					// nextPhase keeps the game state so that resuming from the pause menu returns
					// to it.
					nextPhase = state;
					setState(18);
					pauseStartMs = System.currentTimeMillis();
					menuCursor = 0;
					resetInputState();
				}

				g.setColor(0);

				if (timeLimit - timeUsed <= 0L) {
					drawText(g, (new StringBuffer()).append("TIME : ")
							.append(timeLimit - timeUsed).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
					break;
				}

				drawText(g, (new StringBuffer()).append("TIME : ")
						.append(timeLimit - timeUsed).toString(), 40, 9, Graphics.TOP | Graphics.LEFT, 0);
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
				pauseEndMs = System.currentTimeMillis();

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
						lastAttackMs += pauseEndMs - pauseStartMs;
						pauseEndMs = 0L;
						pauseStartMs = 0L;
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
					inGame = false;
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

					// With levelIndex -1 the cursor cannot move above item 1, so continue is
					// unreachable.
					if (levelIndex == -1 && menuCursor < 1) {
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
						inGame = true;

						confirmed = true;
						// Continue sets difficulty by level: 0→0, 1→1, 2→3, 3→5. Any other level
						// keeps its current value.
						if (levelIndex == 0)
							difficulty = 0;

						else if (levelIndex == 1) difficulty = 1;

						else if (levelIndex == 2) difficulty = 3;

						else if (levelIndex == 3) difficulty = 5;

						setState(14);
						resetInputState();

					break;

					// new game
					case 1:

						// With no level to continue, a new game skips the confirmation and starts
						// loading at once.
						if (levelIndex == -1) {

							confirmed = false;
							difficulty = 0;
							levelIndex = 0;

							inGame = false;
							setState(14);
							refresh();

							resetInputState();

							break;
						}

						confirmed = false;
						difficulty = 0;
						setState(20);
						levelIndex = 0;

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
					if (levelIndex == 4) {

						if (animPhase == 0) {
							armState = 6;
							eventId = -1;
							candidateCount = 0;

							activeSlot = 0;
						}
						else {
							duelMode = 2;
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

						startLevel(levelIndex);
					}

					else {
						if (levelIndex == 2) {
							finished = false;

							stageCounter = 100;
						}

						persistGame(0, 0);

						if (levelIndex == 0 && getPlayerX() != checkpointKey) {

							if (entities[7][0] == 21) {
								eventFlags[levelIndex][7] = 1;
							}

							setState(16);
							lastAttackMs = System.currentTimeMillis();
						}
					}

					energy = 100;
					dying = false;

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
				if (isGrounded) {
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
					if (isGrounded) break;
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

						if (isGrounded || levelIndex == -1) {
							levelIndex = 4;
							isGrounded = false;
							setState(14);
							refresh();
							resetInputState();

							break;
						}

						levelIndex = 4;
						setState(20);

					break;

					case 1:
						difficulty2 = 0;

						animPhase = 1;

						if (isGrounded || levelIndex == -1) {
							levelIndex = 4;
							isGrounded = false;
							setState(14);
							refresh();
							resetInputState();

							break;
						}

						levelIndex = 4;

						setState(20);

					break;

					default:
						break;
				}

				resetInputState();

			break;

			case 24:
				drawDialog(g, bossHealth2);
			break;

			case 26:
				fontNormal = 12;
				drawScene(g);

				if (!isBossFight & !fireHeld)
					break;

				// After an intro scene play returns to loading. Otherwise it starts, and the scene
				// image is released.
				if (!showLevelIntro) {
					setState(16);
					lastAttackMs = System.currentTimeMillis();
					hudImage = null;
				}
				else {
					setState(14);
					showLevelIntro = false;
				}

				resetInputState();

			break;

			// level completed
			case 27:
				fontNormal = 12;
				fontHighlight = -1;

				if (levelIndex <= 3) {
					levelIndex++;
				}

				// currentStage holds the highest level reached and never goes down here.
				if (currentStage < levelIndex) {
					currentStage = (byte) (levelIndex);
				}

				// Reaching 4 runs both this block and the one below. The direct write of 8 to
				// state below replaces the 23 set here, without going through setState.
				if (levelIndex == 4) {
					isGrounded = true;
					setState(23);
					refresh();
					menuCursor = 0;
				}
				else if (levelIndex < 4) {
					inGame = false;

					// Level 1 goes straight to loading. Other levels show their intro scene first,
					// and showLevelIntro sends that scene back to loading afterwards.
					if (levelIndex != 1) {

						showLevelIntro = true;
						setState(26);
					}
					else {
						setState(14);
					}

					refresh();
				}

				// Finishing the campaign sets levelIndex to -1. The play menu and duel selection
				// read that as "no level to continue".
				if (levelIndex > 3) {
					// campaign finished
					currentStage = 3;
					levelIndex = -1;
					state = 8;
					gameWon = true;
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

}
