import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
    private Random random2;
    private int[] cameraXTable = {231, 1, 28, 227, 176, 154, 60};
    public static final short[] codes = {101, 30, 0, 76, 94, 94, 0};
    public static final short[] enemySpawnData = {185, 70, 0, 80, 80, 65, 0};
    private int cameraY3 = 0;
    static boolean paused;
    private static boolean initialized;
    public boolean running = true;
    private boolean gameWon;
    private boolean confirmed = false;
    private int difficulty = 0;
    private byte mode = 0;
    private byte lightSprite = 1;
    private byte figureSprite = 2;
    private byte stateHurt = 3;
    private byte stateDead = 4;
    private byte guardSprite = 5;
    private byte bannerSprite = 6;
    private byte arrowSprite = 7;
    private byte cursorSprite = 8;
    private byte backdropSprite = 9;
    /**
     * The ten slots are indexed by the sprite byte fields below, 1 to 9, and slot 0 is used
     * directly for the first intro frames.
     */
    private Image[] images = new Image[10];
    private int animStep = -4;
    private int animSubStep = 0;
    private Image background2 = null;
    private boolean inGame = false;
    /**
     * This counts loading steps up to 260. The value 261 means loading has finished.
     */
    private int introProgress;
    private int blinkCounter = 0;
    /**
     * A value of -1 means no high-score row is being edited.
     */
    private static int selectedRow = -1;
    private int cursorPos = 0;
    private int deltaX;
    private int deltaY;
    /**
     * These are read once at construction. The shown code never updates them after that.
     */
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int levelIndex = 0;
    private int playerX = 0;
    private int aiState = 0;
    private int facing = 0;
    private int animPhase = 0;
    private boolean isLoaded = false;
    private boolean downHeld = false;
    private boolean fireHeld = false;
    private boolean attackHeld = false;
    private boolean downKeyPressed = false;
    private boolean isBossFight = false;
    private boolean backKeyPressed = false;
    private Random random;
    public int activeFrame;
    /**
     * A value of -1 means no entry for that font slot. Both screens overwrite these on every
     * paint.
     */
    private static int fontNormal = -1;
    private static int fontHighlight = -1;
    private byte menuCursor;
    private int drawnLines;
    /**
     * The high-score screen edits these strings in place one character at a time. Their text and
     * length also set the cursor limits there.
     */
    private String[] levelNames = {"TERMINAL CITY", "HOLDING CELLS", "THE COMPLEX", "DEEP WITHIN", "THE DUEL"};
    private byte currentStage = -1;
    private int[] bestScores = {0, 0, 0, 0, 0};
    private short[][] entities;
    private int candidateCount;
    private int activeSlot;
    private int checkpointKey;
    private Image disabledIcon;
    private int eventId;
    private byte armState;
    private int cameraFocus;
    private int chargeMeter;
    private int currentDir;
    private int eventPattern;
    private int eventParam;

    private void drawIntroAnimation(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // All table coordinates are relative to (16, 72). The matching translate back after the
        // switch must stay, because the Graphics object carries the translation into later
        // drawing.
        graphics.translate(16, 72);
        // Each position table holds 40 entries, indices 0 to 39, and is read with animStep as the
        // index. Steps 40 to 44 subtract 1 to 5 so that every one of them reads index 39, the last
        // pose. Any step above 39 must keep that offset or it reads past the end.
        int[] is = {0, 13, 19, 21, 28, 34, 34, 34, 0, 0, 0, 0, 0, 0, 62, 79, 82, 90, 118, 134, 136, 136, 136, 136, 136,
                136, 136, 136, 136, 136, 135, 134, 125, 122, 107, 108, 116, 127, 136, 136};
        int[] is1 = {113, 112, 111, 112, 113, 113, 114, 111, 0, 0, 0, 0, 0, 0, 84, 71, 73, 82, 96, 124, 132, 132, 132,
                132, 132, 132, 132, 132, 132, 132, 113, 113, 115, 114, 116, 116, 114, 115, 113, 108};
        int[] is2 = {64, 64, 64, 64, 64, 64, 64, 64, 0, 0, 0, 0, 0, 0, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 66,
                66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is3 = {104, 104, 104, 104, 104, 104, 104, 104, 0, 0, 0, 0, 0, 0, 115, 115, 126, 126, 126, 126, 126, 126,
                110, 110, 110, 104, 104, 104, 104, 104, 119, 119, 108, 108, 108, 100, 113, 122, 161, 161};
        int[] is4 = {64, 64, 64, 64, 64, 64, 64, 64, 50, 50, 66, 69, 69, 60, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is5 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 69, 69, 69, 69,
                69, 66, 66, 66, 66, 66, 81, 81, 81, 81, 77, 58, 31, 12, 3, 1};
        int[] is6 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 153, 152, 154,
                103, 103, 103, 103, 104, 104, 66, 81, 81, 149, 133, 107, 90, 87, 0, 0, 1};
        int[] is7 = {64, 64, 64, 64, 64, 64, 64, 64, 105, 109, 110, 88, 87, 93, 69, 69, 69, 69, 69, 69, 156, 156, 157,
                155, 155, 155, 155, 155, 155, 66, 81, 81, 163, 155, 134, 115, 110, 0, 0, 1};
        
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(this.images[backdropSprite], 0, 0, 20);
                    switch (animStep)
        {
            // animStep starts at -4, so these four steps repeat frame 0 for 16 repaints before the
            // frames start moving.
            case -4: case -3: case -2: case -1:
                drawClippedImage(graphics,is[0], is1[0], this.images[0], 0, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], is2[0], is3[0], 20);
                break;

            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
                // Frames are 47 px wide and laid side by side in the sheet. Step 3, for example,
                // reads source x 141.
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[0], animStep * 47, 0, 47, 59);
                graphics.drawImage(this.images[lightSprite], is2[animStep], is3[animStep], 20);
                break;

            case 8: case 9: case 10: case 11: case 12: case 13:
                // Frames here are 61 px wide and counted from step 8, so step 10 reads source x
                // 122.
                drawClippedImage(graphics,is4[animStep], is5[animStep], this.images[figureSprite], (animStep - 8) * 61, 0, 61, 87);
                break;

            case 14:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 0, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 15:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 86, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 0, 70, 66);
                break;

            case 16:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 172, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 17:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 258, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 18:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 344, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 19:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[stateHurt], 430, 0, 86, 74);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                break;

            case 20:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 0, 0, 110, 18);
                break;

            case 21:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 110, 0, 110, 18);
                break;

            case 22:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 220, 0, 110, 18);
                break;

            case 23:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 330, 0, 110, 18);
                break;

            case 24:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 440, 0, 110, 18);
                break;

            case 25:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 0, 18, 110, 18);
                break;

            case 26:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 110, 18, 110, 18);
                break;

            case 27:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 220, 18, 110, 18);
                break;

            case 28:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[bannerSprite], 330, 18, 110, 18);
                break;

            case 29:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 0, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 0, 70, 66);
                break;

            case 30:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 53, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 31:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 0, 70, 66);
                break;

            case 32:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 0, 0, 54, 47);
                break;

            case 33:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 212, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 350, 0, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 54, 0, 54, 47);
                break;

            case 34:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 0, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 108, 0, 54, 47);

            case 35:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 265, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 70, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 162, 0, 54, 47);
                drawClippedImage(graphics,90, 102, this.images[arrowSprite], 0, 0, 37, 35);
                break;

            case 36:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 318, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 140, 66, 70, 66);
                drawClippedImage(graphics,is6[animStep], is7[animStep], this.images[arrowSprite], 216, 0, 54, 47);
                drawClippedImage(graphics,68, 120, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 37:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 159, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 210, 66, 70, 66);
                drawClippedImage(graphics,54, 137, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 38:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 106, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,49, 163, this.images[cursorSprite], 0, 0, 37, 35);
                break;

            case 39:
                drawClippedImage(graphics,is[animStep], is1[animStep], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep], is3[animStep], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 166, this.images[cursorSprite], 37, 0, 37, 35);
                break;

            case 40:
                drawClippedImage(graphics,is[animStep - 1], is1[animStep - 1], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 1], is3[animStep - 1], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 164, this.images[cursorSprite], 74, 0, 37, 35);
                break;

            case 41:
                drawClippedImage(graphics,is[animStep - 2], is1[animStep - 2], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 2], is3[animStep - 2], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,47, 186, this.images[cursorSprite], 111, 0, 37, 35);
                break;

            case 42:
                drawClippedImage(graphics,is[animStep - 3], is1[animStep - 3], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 3], is3[animStep - 3], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,54, 197, this.images[cursorSprite], 148, 0, 37, 35);
                break;

            case 43:
                drawClippedImage(graphics,is[animStep - 4], is1[animStep - 4], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 4], is3[animStep - 4], this.images[stateDead], 280, 66, 70, 66);
                drawClippedImage(graphics,82, 288, this.images[cursorSprite], 185, 0, 37, 35);
                break;

            case 44:
                drawClippedImage(graphics,is[animStep - 5], is1[animStep - 5], this.images[guardSprite], 371, 0, 53, 64);
                drawClippedImage(graphics,is2[animStep - 5], is3[animStep - 5], this.images[stateDead], 280, 66, 70, 66);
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
            // The screen changes to state 6 only when isBossFight is set. Otherwise the end screen
            // keeps being repainted.
            if (this.isBossFight) {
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
    private void drawClippedImage(Graphics graphics, int i, int i2, Image image, int sx2, int sy2, int sx3, int sy3) {
    	try {
            graphics.setClip(i, i2, sx3, sy3);
            graphics.drawImage(image, i - sx2, i2 - sy2, 20);
            // Restoring the clip keeps later draws from being limited to the last sprite's
            // rectangle. Setting a clip uses the current translated coordinates.
            graphics.setClip(0,0,screenWidth,screenHeight);
            } catch(Exception e) {
            String error = "error in clipImage " + e.toString();
            System.out.println(error);
            }
    }

    /**
     * Each loading step is followed by an introProgress bump and a repaint, capped at 260. The
     * value 261 is set only once every step has run, so it marks completion.
     */
    public final void tick() {
        loadAssetStage(0);
        startLevel(this.levelIndex);
        if (introProgress < 260) {
            introProgress++;
            refresh();
        }
        if (this.inGame) {
	    persistGame(0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistScore(0, 0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            // The shift drops the low 8 bits of playerX, so 0x0A40 compares as 10.
            if (this.levelIndex == 3 && (playerX >> 8) == checkpointKey && this.entities[1][0] == 14) {
                this.entities[1][3] = 0;
            }
            if (this.levelIndex == 4) {
                this.aiState = 1;
                if (this.animPhase == 0) {
                    this.eventId = -1;
                    this.armState = (byte)6;
                    this.candidateCount = 0;
                    this.activeSlot = 0;
                } else {
                    this.chargeMeter = 2;
                    this.currentDir = 0;
                    this.eventParam = 0;
                    this.cameraFocus = 145;
                    // Java's remainder keeps the sign of the dividend, so nextInt() % 4 lies in -3
                    // to 3. After abs and +1 the pattern is 1 to 4. Odd patterns set facing 0 and
                    // even patterns set facing 4.
                    this.eventPattern = abs(random.nextInt() % 4) + 1;
                    if ((this.eventPattern & 1) != 0) {
                        this.facing = 0;
                    } else {
                        this.facing = 4;
                    }
                }
            }
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
        } else {
	    persistLevel(1);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistGame(1, -1);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
            persistScore(1, 0, 0);
            if (introProgress < 260) {
                introProgress++;
                refresh();
            }
        }
        introProgress = 261;
        refresh();
    }

    /**
     * currentStage is clamped to 3 here. Rows 1 to 3 above it get the disabled icon at y 61, 76
     * and 91. With currentStage 1, rows 2 and 3 are marked. With the initial -1, all three are.
     */
    private void drawMenu(Graphics graphics) {
	drawItemList(graphics, 32, 35);
	this.fontNormal = 11;
	this.fontHighlight = 16;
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
	if (this.attackHeld && this.menuCursor > 0) {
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
        if (this.isBossFight | this.fireHeld) {
            if (this.levelIndex == -1) {
                this.inGame = false;
                if (this.menuCursor == 4) {
                    setState(23);
                    this.menuCursor = 0;
                } else {
                    this.levelIndex = this.menuCursor;
                }
                setInputState(0);
            } else {
                this.levelIndex = this.menuCursor;
                this.confirmed = false;
                // Levels 0 to 2 map to the same difficulty number, but level 3 jumps to 4. Any
                // other level leaves the previous difficulty in place.
                if (this.levelIndex == 0) {
                    this.difficulty = 0;
                } else if (this.levelIndex == 1) {
                    this.difficulty = 1;
                } else if (this.levelIndex == 2) {
                    this.difficulty = 2;
                } else if (this.levelIndex == 3) {
                    this.difficulty = 4;
                }
                // setState(14) runs first, and the branch below then replaces it. The state left
                // in force is 23 for level 4 and 20 otherwise.
                setState(14);
                if (this.levelIndex == 4) {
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
        this.drawnLines = 0;
        StringBuffer text = new StringBuffer(0);
        // All five rows are built into one string for drawWrappedText. Each row gets a "^" prefix,
        // and the row being edited gets "^~".
        for (int row = 0; row < 5; row++) {
            if (selectedRow == row) {
                text.append("^~");
            } else {
                text.append("^");
            }
            String name = this.levelNames[row].trim();
            // blink the character under the cursor while editing
            if (selectedRow == row && this.blinkCounter / 2 % 2 == 0) {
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
        int softKey = selectedRow == -1 ? 15 : 13;
        fontHighlight = -1;
        fontNormal = -1;
        if (softKey == 15) {
            fontHighlight = 15;
        } else {
            fontNormal = 13;
        }
        if (this.gameWon) {
            fontNormal = 12;
            fontHighlight = -1;
        }
        drawHeader(graphics, 1);
        if (selectedRow != -1) {
            if (this.attackHeld) {
                StringBuffer edited = new StringBuffer(this.levelNames[selectedRow]);
                // Letters step down with wrap-around. Both 'A' and 'a' wrap to uppercase 'Z'.
                if (edited.charAt(this.cursorPos) != 'A' && edited.charAt(this.cursorPos) != 'a') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) - 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'Z');
                }
                this.levelNames[selectedRow] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.downKeyPressed) {
                StringBuffer edited = new StringBuffer(this.levelNames[selectedRow]);
                // Letters step up, and both 'Z' and 'z' wrap to uppercase 'A'.
                if (edited.charAt(this.cursorPos) != 'Z' && edited.charAt(this.cursorPos) != 'z') {
                    edited.setCharAt(this.cursorPos, (char) (edited.charAt(this.cursorPos) + 1));
                } else {
                    edited.setCharAt(this.cursorPos, 'A');
                }
                this.levelNames[selectedRow] = new String(edited);
                setInputState(0);
                return;
            }
            if (this.downHeld) {
                // The cursor wraps from the last character back to 0. isLoaded moves it the other
                // way, wrapping from 0 to the end.
                if (this.cursorPos < this.levelNames[selectedRow].length() - 1) {
                    this.cursorPos++;
                } else {
                    this.cursorPos = 0;
                }
                setInputState(0);
                return;
            }
            if (this.isLoaded) {
                if (this.cursorPos > 0) {
                    this.cursorPos--;
                } else {
                    this.cursorPos = this.levelNames[selectedRow].length() - 1;
                }
                setInputState(0);
                return;
            }
            if (this.isLoaded | this.fireHeld && selectedRow != -1) {
                selectedRow = -1;
                this.cursorPos = 0;
                setInputState(0);
                return;
            }
            if (this.downHeld && selectedRow == -1) {
                selectedRow = -1;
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
            // The | operator binds tighter than &&, so this reads as (isBossFight or fireHeld) and
            // gameWon. With | both flags are evaluated every time, unlike with ||.
            if (this.isBossFight | this.fireHeld && this.gameWon) {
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
	this.deltaY = 0;
    }

    private void drawBackground(Graphics graphics) {
        graphics.drawImage(background2, 0, 0, 20);
    }

    /**
     * The title is centred at y 5. Grey lines at y 10 run from each screen edge to 4 px short of
     * the title.
     */
    private void drawHeader(Graphics graphics, int i) {
        drawText(graphics, getString(i), screenWidth >> 1, 5, 17, 1);
        graphics.setColor(13553358);
        // 13553358 is 0xCECECE, a light grey.
        graphics.drawLine(0, 5 + 5, (screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 5 + 5);
        graphics.drawLine((screenWidth >> 1) + (textWidth(getString(i), 0) >> 1) + 4, 5 + 5, screenWidth, 5 + 5);
        // Two clips cut a padded frame around the title so that only its left and right edges
        // show. With width 176 and a 60 px title, the left clip spans x 0 to 58 and the frame
        // starts at x 54, 67 px wide.
        graphics.setClip(0, 2, (screenWidth >> 1) - (textWidth(getString(i), 0) >> 1), 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 2 + 1, textWidth(getString(i), 0) + 7, 12 + 2);
        graphics.setClip((screenWidth >> 1) + (textWidth(getString(i), 0) >> 1), 2, 50, 17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getString(i), 0) >> 1) - 4, 2 + 1, textWidth(getString(i), 0) + 7, 12 + 2);
    }
    
}
