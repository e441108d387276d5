import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that draws menus, the HUD, the boss fight and lamps, and turns key events into input
 * state.
 */
public final class GameScreen extends FullCanvas implements Runnable {

    private Random randomSource;
    public static final short[] offsetsA = {
        101, 30, 0, 76, 94, 94, 0};

    public static final short[] offsetsB = {
        185, 70, 0, 80, 80, 65, 0};
    private int[] levelTable = {0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    private int tickCount = 0;
    private Renderer renderer;
    private int frameCount = 0;
    private int stepCount = 0;
    static boolean starActive;
    private static boolean sweepActive;
    public boolean running = true;
    private boolean waiting;
    private int timer = 0;
    private byte menuState = 0;
    private Image[] images = new Image[10];
    private int animStep = -4, animSubStep = 0;
    private int actionScroll;
    private int actionsImagessize;
    private int yReference = 0;
    private int screenWidth = getWidth();
    private int screenHeight = getHeight();
    private int currentLevel = 0;
    private int playerX = 0;
    private int playerY = 10;
    private int actionTimer = 0;
    private int energy = 100;
    private int[] ammoCounts = new int[12];
    private int facingDir = 0;
    private int action = 0;
    private int difficulty = 0;
    private int animPhase = 0;
    private int keyDelay = 1;
    private int viewX = 0;
    private int viewY = 0;
    private Random random;
    private int playerAction = 2;
    public short frame = 0;
    private Image arrowImage;
    private Image hudImage2;
    public int selection;
    private byte menuIndex;
    private byte currentStage = -1;
    protected byte pendingAction = -1;
    private short[][] entities;
    private int bulletSpeed;
    private int ammo2;
    private int hudAlpha;
    private boolean canShake;
    private int scrollOffset;
    private int ammo;
    private int bossFrame;
    private int bossFrameTick;
    private int bossDir;
    private int bossFrameDelay;
    private int attackTimer;
    private int attackInterval;
    private int chaseTicks;
    private int bossReach;
    private boolean doorOpen;
    private boolean exitOpen;
    private boolean bossDown;
    private boolean canJump;
    private boolean autoAim;
    private int bossHealth;
    private int bossX;
    private int bossY;
    private int bossMaxX;
    private int bossMinX;
    private int bossPhase;
    private int bossRange;
    private int[][] bossFrames;
    private int[] levelKeys;
    private int lightTick;
    private boolean isSceneActive;
    private Image lampImage;
    private boolean alerted;
    private boolean flagB;
    private boolean dirtyFlag;
    private boolean isInvincible;
    private boolean hasTarget2;
    private int doorCount;
    private Image lightGlow;
    private int chargeMeter;
    private int chargeLevel;
    private boolean showChargeBars;

    private void drawItemList(Graphics frame, int from, int to) {

        int y = 80;
        int i = 0;
        int row = 0;
        int cursor = 0;

        drawBackground(frame);

        if (from == 0) {
            // Because index from + 1 is never drawn, cursor -1 moves every later row up one slot
            // so no gap is left. For from 0 and to 3, strings 0, 2 and 3 land at y 80, 95 and 110.
            for (i = from; i <= to; i++) {
                // the entry right after the first one is skipped
                if (i == from + 1) {
                    i++;
                    row++;
                    cursor = -1;
                }
                drawWrappedText(frame, getString(from + row), screenWidth - 25, 2, y + (row + cursor) * 15, 1, 17);
                row++;
            }
            // The selected entry is drawn again on top with color argument 0, shifted by the same
            // cursor as the list.
            if (menuIndex != 0) {
                drawWrappedText(frame, getString(from + menuIndex), screenWidth - 25, 2, y + (menuIndex + cursor) * 15, 0, 17);
            } else {
                drawWrappedText(frame, getString(from + menuIndex), screenWidth - 25, 2, y + menuIndex * 15, 0, 17);
            }
        } else {
            for (i = from; i <= to; i++) {
                drawWrappedText(frame, getString(from + row), screenWidth - 25, 2, y + row * 15, 1, 17);
                row++;
            }
            drawWrappedText(frame, getString(from + menuIndex), screenWidth - 25, 2, y + menuIndex * 15, 0, 17);
        }

        // actionScroll slides in. It climbs 16 per call until it passes this threshold. Then
        // actionsImagessize latches to 1, and it falls 12 per call while it is above screenWidth /
        // 2 - 45. With width 176 and a start of 0, it climbs to 80 and then settles at 32.
        if (actionScroll <= -4 + ((screenWidth / 2) - 8 - 6)) {
            if (actionsImagessize == 0) {
                actionScroll += 16;
            } else {
                actionsImagessize = 1;
            }
        } else {
            actionsImagessize = 1;
        }

        if (actionScroll > (screenWidth / 2) - 45) {
            if (actionsImagessize == 1) {
                actionScroll -= 12;
            }
        }

        short x = (short) (screenWidth / 2);
        short y2 = (short) (screenHeight - 8);

        // The arrows show whether the selection can move: up while it is above min, down while it
        // is below max. In state 13, max is currentStage, and with currentStage 0 no arrows are
        // drawn at all.
        int max = to - from;
        int min = 0;
        if (playerAction == 13 && currentStage == 0) {
            return;
        }

        if (playerAction == 13) {
            max = currentStage;
        }
        if (currentLevel == -1 && playerAction == 21) {
            min = 1;
        }

        frame.setColor(0xffffff);

        // arrowImage holds two 9-pixel frames side by side. The clip shows the left frame for the
        // up arrow, and drawing at x - 9 shows the right frame for the down arrow.
        if (menuIndex > min) {
            frame.setClip(x, y2 - 9, 9, 11);
            frame.drawImage(arrowImage, x, y2 - 9, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
        if (menuIndex < max) {
            frame.setClip(x, y2, 9, 11);
            frame.drawImage(arrowImage, x - 9, y2, Graphics.TOP | Graphics.LEFT);
            frame.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    protected final void keyReleased(int keyCode) {

        // Releasing a key clears the input and resets both the repeat count and the delay.
        setInputState(0);

        yReference = 0;
        keyDelay = 1;
    }

    protected final void keyRepeated(int keyCode) {

            if (playerAction == 16) {
                if (action == 110) {
                    return;
                }
                if (action == 107) {
                    return;
                }
                if (action == 4) {
                    return;
                }
                if (action == 14) {
                    return;
                }
                if (action == 83) {
                    return;
                }
            }


            // After more than 3 repeats, keyDelay counts down to 0 and stays there until the key
            // is released. The repeat itself sends no input.
            yReference++;
            if (yReference > 3) {
                if (keyDelay > 0) {
                    keyDelay--;
                }
            }

    }

    protected final void keyPressed(int keyCode) {

        // In state 16, keys are dropped during actions 107, 4, 14 and 83. keyRepeated also drops
        // them during action 110.
        if (playerAction == 16) {
            if (action == 107) {
                return;
            }
            if (action == 4) {
                return;
            }
            if (action == 14) {
                return;
            }
            if (action == 83) {
                return;
            }
        }

        // States 1, 2 and 14 ignore key presses entirely. Star and pound act only in state 16.
        if (playerAction != 1 && playerAction != 2 && playerAction != 14) {

            if (playerAction != 16 && (keyCode == KEY_STAR || keyCode == KEY_POUND)) {
                return;
            }

            // On level 4, star and pound pass through as ordinary keys. Elsewhere they are
            // consumed. Star toggles only on difficulty 0, and it can turn on only while
            // ammoCounts[5] is above 0; any other press turns it off.
            if (keyCode == KEY_STAR) {
                if (currentLevel != 4) {
                    if (difficulty == 0) {
                        if (ammoCounts[5] > 0 && starActive == false) {
                            starActive = true;
                        } else {
                            starActive = false;
                        }
                    }
                    keyCode = 0;
                }
            }
            if (keyCode == KEY_POUND) {
                if (currentLevel != 4) {
                    // Turning the sweep on costs 120 energy. It also needs ammoCounts[5] above 0
                    // and an action other than 34. Any other press stops the sweep.
                    if (ammoCounts[5] > 0 && sweepActive == false && action != 34) {
                        sweepActive = true;
                        useEnergy(120);
                    } else {
                        sweepActive = false;
                    }

                    keyCode = 0;
                }
            }

            setInputState(keyCode);
        }
    }

    private static void log(String s)
    {
        System.out.println(s);
    }
    private void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so it comes back negative.
     */
    private static int abs(int cX) {
        if (cX < 0) {
            return -cX;
        } else {
            return cX;
        }
    }

    /**
     * serviceRepaints waits until the pending paint is done, so the frame is on screen when this
     * returns.
     */
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Returns a value from minN to maxN inclusive, because abs folds a negative remainder back to
     * positive. With minN 2 and maxN 5, the remainder of 4 lies in -3..3, abs gives 0..3, and
     * adding 2 gives 2..5. maxN must be at least minN, because a span of zero makes % throw
     * ArithmeticException.
     */
    private short randomRange(int minN, int maxN) {
        return (short)(abs(random.nextInt() % ((maxN + 1) - minN)) + minN);
    }

    private int toScreenX(int x) { return x - renderer.cameraX; }
    private int toScreenY(int y) { return y - renderer.cameraY; }

    private void drawHud(Graphics g) {

        g.setColor(16777215);

        resetClip(g);
        g.setColor(0xffffff);

        // The HUD graphic is placed for a 320-pixel-tall layout. On a 320-pixel screen it sits at
        // y 0, and a shorter screen moves it up by the difference. Anchor 20 is TOP | LEFT.
        int HUDY = -320 + screenHeight;
        g.setFont(Font.getFont(0, 0, 8));

        g.setClip(2, HUDY, 92, 35);
        g.drawImage(hudImage2, 2, HUDY, 20);

        resetClip(g);

        if (playerAction != 24) {
            // Draws a downward triangle in the bottom-right corner, with five rows 10, 8, 6, 4 and
            // 2 pixels wide.
            int x = screenWidth - (5 + 10);
            int y1 = screenHeight - (5 + 5);

            g.setColor(0x1affff);
            for (int i = 0; i < 5; i++) {
                g.drawLine(x + i, y1 + i, x + (9 - i), y1 + i);
            }
        }


        g.setColor(0xff0000);
        g.fillRect(34, screenHeight - 298, 54, 2);
        g.setColor(0x19ffff);
        // The energy bar is 54 pixels at energy 100, so energy 50 fills 27.
        g.fillRect(34, screenHeight - 298, energy * 54 / 100, 2);

        // bulletSpeed counts down once per HUD draw and stops at 0.
        if (--bulletSpeed <= 0) {
            bulletSpeed = 0;
        }


        resetClip(g);
        if (showChargeBars) {
            // ten rising bars, filled up to ammo2 / 10
            short x = 110;
            for (byte i = 1; i <= 10; i++) {
                // Bar i is 2 * i pixels tall with its bottom at y 31, and bars sit 5 pixels apart
                // starting at x 110. With ammo2 47 the first four bars fill, and they are red
                // because 47 is above 40. At 40 or less they are yellow.
                if (i <= ammo2 / 10) {
                    if (ammo2 <= 40) {
                        g.setColor(0xffff00);
                    } else {
                        g.setColor(0xff0000);
                    }
                    g.fillRect(x, 31 - (i << 1), 3, i << 1);
                }
                g.setColor(0xb0b0);
                g.drawRect(x, 31 - (i << 1), 3, i << 1);
                x += 5;
            }
            g.setColor(0xb0b0);
            g.drawRect(108, 8, 52, 25);
        }
    }
    private void drawScene2(Graphics g) {
        renderer.paint(g, DirectUtils.getDirectGraphics(g));

        if (sweepActive) {
            // During action 34 this returns from the whole method, so hudAlpha, the HUD and the
            // door update are all skipped.
            if (action == 34) {
                return;
            }

            // Each sweep frame hits every type 0, 1 or 16 entity whose field 8 is 10 and whose
            // position lies inside the view. Fields 8 and 4 then become 1, so each entity is hit
            // only once.
            for (int x2 = 0; x2 < entities.length; x2++) {

                short b = entities[x2][0];

                if (b == 0 || b == 1 || b == 16) {
                    if (entities[x2][8] == 10) {

                        // position packed as y in the high and x in the low 16 bits
                        int xy2 = packPosition(x2);

                        // Both halves are read as unsigned 16-bit values in the range 0..65535.
                        int y2 = ((xy2 >> 16) & 0xFFFF);
                        int x3 = (xy2 & 0xFFFF);

                        if (x3 >= viewX && x3 <= (viewX + screenWidth)) {
                            if (y2 >= viewY && y2 <= (viewY + screenHeight)) {


                                setAction2(x2, 3);

                                entities[x2][8] = 1;
                                entities[x2][4] = 1;
                            }
                        }
                    }
                }
            }

            // Each step is a quarter of the distance from zero plus one, so the lines slow near
            // offset 0 and speed up after it. From 0 the offset runs 1, 2, 3, 4, 6, 8, 11. After a
            // pass it restarts at -screenHeight, and for example -208 moves to -155.
            scrollOffset += Math.abs(scrollOffset >> 2) + 1;
            if (scrollOffset > screenHeight) {
                scrollOffset = -screenHeight;
                sweepActive = false;
            }

            g.setColor(0x00ff00);

            g.drawLine(0, scrollOffset, screenWidth, scrollOffset);
            g.drawLine(0, screenHeight - scrollOffset, screenWidth, (screenHeight - scrollOffset));
        }
        if (currentLevel == 4 && action == 87) {
            if (canShake) {
                // hudAlpha grows by 1 per frame until it passes 16, then by 2.
                if (hudAlpha > 16) {
                    hudAlpha += 2;
                } else {
                    hudAlpha += 1;
                }
            }
        }

        if (action == 87 || action == 34) {

        } else {
            if (currentLevel != 4) {
                drawHud(g);
            } else {
                switch (animPhase) {
                    case 0:
                        if (energy > 0) {
                            if (entities[7][4] == 1) {
                            } else {
                                g.setColor(0xff0000);
                                // Centers a 54-pixel bar on the player's pixel x in screen space.
                                // The bar is hidden once energy reaches 0 or entity 7 has field 4
                                // set to 1.
                                g.fillRect(-renderer.cameraX + (playerX >> 8) - (27), screenHeight - 20 - 60, 54, 3);
                                g.setColor(0x19ffff);
                                g.fillRect(-renderer.cameraX + (playerX >> 8) - (27), screenHeight - 20 - 60, energy * 54 / 100, 3);
                            }
                        }
                        break;

                    default:

                        int x1 = 64;
                        g.setColor(0x19ffff);
                        g.fillRect(x1, screenHeight - 11, energy * 70 / 100, 3);

                        // The charge bar is 70 pixels at chargeLevel 6, minus w1. With chargeMeter
                        // 900, w1 is 900 * 70 / 1800 = 35, which leaves 35 pixels. Below 2, w1 is
                        // a fixed 11.
                        int w1;
                        if (chargeMeter < 2) {
                            w1 = 11;
                        } else {
                            w1 = chargeMeter * 70 / 1800;
                        }

                        int x2 = 40;
                        g.setColor(0x19ffff);
                        g.fillRect(x2, screenHeight - 19, (chargeLevel * 70 / 6) - w1, 3);
                        resetClip(g);
                        break;
                }

                if (playerAction != 24 && (action != 87 && action != 34)) {
                    int x = screenWidth - (5 + 10);
                    int y1 = screenHeight - (5 + 5);

                    g.setColor(0x1affff);
                    for (int i = 0; i < 5; i++) {
                        g.drawLine(x + i, y1 + i, x + (9 - i), y1 + i);
                    }
                }
            }
        }

        // Action 34 hides the HUD above. The HUD still shows, with doors updated, while
        // actionTimer is at most 2 on difficulty 0 or at most 6 otherwise.
        if (currentLevel != 4 && action == 34 && actionTimer <= (difficulty == 0 ? 2 : 6)) {
            updateDoors();
            drawHud(g);
        }
    }

    /**
     * Always reads 91 big-endian shorts, whatever numElements is. An IOException gives null.
     */
    private short[] loadShortResource(String path, int numElements) {
        short[] fontData = null;
        DataInputStream is = null;
        try {
            is = new DataInputStream(this.getClass().getResourceAsStream(path));
            fontData = readShortArray(is, 91);
            is.close();
        } catch (IOException e) {
        }
        return fontData;
    }

    /**
     * Throws EOFException if the stream ends before size shorts have been read.
     */
    private static short[] readShortArray(DataInputStream dis, int size) throws IOException {
        short[] array = new short[size];
        for (int i = 0; i < size; i++) {
            array[i] = dis.readShort();
        }
        return array;
    }

    //load 2d short table
    private short[][] loadShortGrid(String path, int n1, boolean entity) {
        short table[][] = null;
        // The leading "/" makes path relative to the jar root. Errors on close are ignored.
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/"+path));
        table = readSpriteTable(dis, 0, 0, true);

        try {
            dis.close();
        } catch (Exception e) {
        }

        return table;
    }

    /**
     * Runs one boss tick, with ammo holding the boss state. Any exception is printed and ends the
     * tick.
     */
    private void updateBoss() {
        try {
            // When bossDir is 4, moves use -1 so the boss walks toward smaller x. Any other value
            // uses +1.
            int dirSign = 1;
            if (bossDir == 4) {
                dirSign = -1;
            }

            // Lower health shrinks bossRange and speeds up frames. At 30 or below, both keep the
            // values last set. A frame advances when bossFrameTick exceeds the delay, so a delay
            // of 4 means every fifth tick.
            if (bossHealth > 90) {
                bossRange = 500;
                bossFrameDelay = 4;
            } else if (bossHealth > 70) {
                bossRange = 250;
                bossFrameDelay = 3;
            } else if (bossHealth > 50) {
                bossRange = 150;
                bossFrameDelay = 2;
            } else if (bossHealth > 30) {
                bossRange = 10;
                bossFrameDelay = 2;
            }

            doorOpen = false;
            // playerX keeps 8 fraction bits, so 2560 >> 8 is pixel 10. This counts ticks while the
            // player is behind the boss: left of it while it walks left, or more than 25 pixels
            // right of it while it walks right. Once the count passes bossRange, bossDown latches
            // true. chaseTicks is never reset here.
            if ((playerX >> 8) < bossX && bossDir == 4) {
                doorOpen = true;
                chaseTicks++;

                if (chaseTicks > bossRange) {
                    bossDown = true;
                }
            } else if ((playerX >> 8) > (bossX + 25) && bossDir == 0) {
                doorOpen = true;
                chaseTicks++;

                if (chaseTicks > bossRange) {
                    bossDown = true;
                }
            } else {
                doorOpen = false;
            }

            exitOpen = false;
            // exitOpen marks that the player is within the boss's reach in front of it. It is
            // cleared again after the switch when facingDir is 4.
            if (bossDir == 0) {
                if ((playerX >> 8) > (bossX - 20) && (playerX >> 8) < (bossX + bossReach + 2)) {
                    exitOpen = true;
                }
            } else {
                if ((playerX >> 8) > (bossX - bossReach) && (playerX >> 8) < (bossX)) {
                    exitOpen = true;
                }
            }

            // This is checked before the switch so the death state plays on the same tick.
            if (bossHealth < 0) {
                setBossState(6);
            }

            switch (ammo) {
                case 0:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        // Walking moves 8 pixels per frame step. At a bound the boss steps back 16
                        // and turns.
                        bossX += (dirSign << 3);
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[0].length - 1) {
                        bossFrame = 0;
                    }

                    if (bossDown == true && ((playerX >> 8) > (bossX - 55) && (playerX >> 8) < (bossX + 55))) {
                        setBossState(1);
                    } else {
                        if (bossX >= bossMaxX && bossDir == 0) {
                            bossX -= 16;
                            bossDir = 4;
                        } else if (bossX <= bossMinX && bossDir == 4) {
                            bossX += 16;
                            bossDir = 0;
                        }
                    }
                    if (doorOpen == true && bossDown != true) {
                        setBossState(1);
                    }
                    break;
                case 1:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[1].length - 1) {
                        bossFrame = 0;
                    }

                    if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                        attackTimer++;
                        // After attackInterval ticks in range, a random value in 0..3 picks an
                        // attack, and 0 leaves the boss idle.
                        if (attackTimer > attackInterval) {
                            attackTimer = 0;
                            int rnd = 0;
                            rnd = bossHealth;
                            switch (rnd = randomInRange(0, 3)) {
                                case 1:
                                    setBossState(2);
                                    break;
                                case 2:
                                    setBossState(3);
                                    break;
                                case 3:
                                    setBossState(4);
                                    bossPhase = bossY;
                                    break;
                            }
                        }
                    } else {
                        if (bossDown == true) {
                            setBossState(0);
                        }
                    }
                    break;
                case 2:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[2].length - 1) {
                        bossFrame = 0;
                        // The hit lands only if the player is within 70 pixels at the last frame
                        // and is not in action 5 or 23. Action 11 likewise avoids the state 3 hit.
                        if (action != 5 && action != 23) {
                            if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                                performAction(103);
                            }
                        }
                        setBossState(0);
                    }
                    break;
                case 3:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[3].length - 1) {
                        bossFrame = 0;
                        if (action != 11) {
                            if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                                performAction(104);
                            }
                        }
                        setBossState(0);
                    }
                    break;
                case 4:
                    renderer.addSprite(bossX, bossPhase, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        // The leap rises 5 pixels per frame step from bossY and snaps back when
                        // the animation ends.
                        bossPhase -= 5;
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[4].length - 1) {
                        bossFrame = 0;
                        bossPhase = bossY;
                        if ((playerX >> 8) > (bossX - 70) && (playerX >> 8) < (bossX + 70)) {
                            performAction(105);
                        }
                        setBossState(0);
                    }
                    break;
                case 5:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 2) {
                        bossFrame++;
                        bossFrameTick = 0;
                        // Knockback moves 10 pixels per step within bounds. The boss goes toward
                        // smaller x while bossDir is 0 and it is above bossMinX + 10, and
                        // otherwise toward larger x while it is below bossMaxX - 10.
                        if (bossDir == 0 && bossX > bossMinX + 10) {
                            bossX -= 10;
                        } else if (bossX < bossMaxX - 10) {
                            bossX += 10;
                        }
                    }
                    if (bossFrame > bossFrames[5].length - 1) {
                        bossFrame = 0;
                        setBossState(0);
                    }
                    break;
                case 6:
                    canJump = false;
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 1) {
                        bossFrame++;
                        bossFrameTick = 0;
                        System.gc();
                    }
                    autoAim = false;
                    exitOpen = false;
                    try
                    {
                    for (int i = 0; i < images.length; i++) {
                        images[i] = Image.createImage("/spmove/" + i + ".png");
                    }
                    }
                    catch(Exception e){System.out.println("ERROR AT loadMegaCutScene "+e.toString());}
                    // Enters state 30 for the cut scene, using images 0..9 from /spmove, and
                    // resets the animation counters.
                    setState(30);
                    animStep = -4;
                    animSubStep = 0;
                    if (bossFrame > bossFrames[6].length - 1) {
                        bossFrame = 0;
                    }
                    break;
                case 7:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > 5) {
                        bossFrame++;
                        bossFrameTick = 0;
                        if (bossDir == 0 && bossX > bossMinX + 10) {
                            bossX -= 5;
                        } else if (bossX < bossMaxX - 10) {
                            bossX += 5;
                        }
                    }
                    if (bossFrame > bossFrames[7].length - 1) {
                        bossFrame = 0;
                        setBossState(0);
                    }
                    break;
                case 8:
                    renderer.addSprite(bossX, bossY, bossFrames[ammo][bossFrame], 6, bossDir);
                    bossFrameTick++;
                    if (bossFrameTick > bossFrameDelay) {
                        bossFrame++;
                        if (bossX < bossMaxX - 10 && bossMaxX > bossMinX + 10) {
                            bossX -= dirSign << 3;
                        }
                        bossFrameTick = 0;
                    }
                    if (bossFrame > bossFrames[ammo].length - 1) {
                        bossFrame = 0;
                        setBossState(1);
                    }
                    break;
            }
            if (facingDir == 4) {
                exitOpen = false;
            }

            try {
                renderer.pushLineAlt(10, 10, 10, 10, -99);
                // The health bar is bossHealth / 2 pixels wide, drawn 35 pixels left of and 25
                // above the boss. A health of 100 gives 50 pixels.
                renderer.pushLineAlt(bossX - 35, bossY - 25, bossHealth / 2, 3, -99);
            } catch (Exception e) {
                System.out.println("ERROR AT drawBossHealth " + e.toString());
            }

        } catch (Exception e) {
            System.out.println("ERROR AT updateFinalBoss " + e.toString());
        }
    }

    /**
     * Frame counters reset only while canJump holds. State 6 clears it, so later state changes
     * keep the current frame index.
     */
    private void setBossState(int state) {
        if (canJump) {
            bossFrame = 0;
            bossFrameTick = 0;
        }
        ammo = state;
    }

    /**
     * Enters the hit state before subtracting. A drop below 0 is acted on in the next updateBoss.
     */
    private void damageBoss(int damage) {
        try {
            setBossState(5);
            bossHealth -= damage;
        } catch (Exception e) {
            System.out.println(" ERROR AT updateBossHealth " + e.toString());
        }
    }

    /**
     * Lamp rows are {type, x, y, lit}. Every lamp up to doorCount is drawn, and its glow only when
     * it is lit.
     */
    private void drawLights(Graphics g) {
        try {
            lightTick++;
            for (int i = 0; i < doorCount; i++) {
                g.drawImage(lampImage, hitboxTable[i][1] - renderer.cameraX, hitboxTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
                if (hitboxTable[i][0] == 0) {
                    // blinking lamp: off for the first half of the cycle
                    if (lightTick < 50) {
                        hitboxTable[i][3] = 0;
                    } else {
                        hitboxTable[i][3] = 1;
                    }
                    if (lightTick > 100) {
                        lightTick = 0;
                    }
                    if (hitboxTable[i][3] != 1) {
                        continue;
                    }
                } else if (hitboxTable[i][0] == 2 && !isSceneActive) {
                    continue;
                }
                g.drawImage(lightGlow, hitboxTable[i][1] - renderer.cameraX, hitboxTable[i][2] - renderer.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("ERROR in drawLightImage");
        }
    }

    private void checkLightCollision() {
        try {
            // checks the hero's box against the lit lamps
            for (int i = 0; i < hitboxTable.length; i++) {
                if (hitboxTable[i][3] == 1) {
                    // The hero box is 24 wide and 50 tall, with its top-left corner 30 pixels left
                    // of and 50 above the player's pixel position. A hit needs one corner strictly
                    // inside a lit glow, so a corner exactly on the edge does not count.
                    int heroX = (playerX >> 8) - 30;
                    int heroY = (playerY >> 8) - 50;
                    short lightX = hitboxTable[i][1];
                    short lightY = hitboxTable[i][2];
                    int width = lightGlow.getWidth();
                    int height = lightGlow.getHeight();
                    // dirtyFlag ends true only if some lit lamp is hit, because every miss and
                    // every unlit row sets it false.
                    dirtyFlag = heroX + 24 > lightX && heroX + 24 < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY > lightY && heroY < lightY + height
                            || heroX + 24 > lightX && heroX + 24 < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height
                            || heroX > lightX && heroX < lightX + width && heroY + 50 > lightY && heroY + 50 < lightY + height;
                    if (dirtyFlag) {
                        break;
                    }
                } else {
                    dirtyFlag = false;
                }
            }

            int n2 = -1;
            // flagB marks that the player is standing on a tile listed in levelKeys.
            int n = tileAt((playerX >> 8), (playerY >> 8));
            for (int n6 = 0; n6 < levelKeys.length; ++n6) {
                if (n == levelKeys[n6]) {
                    n2 = 0;
                    break;
                }
            }
            if (n2 >= 0) {
                flagB = true;
            } else {
                flagB = false;
            }

            // alerted stays set when hasTarget2 holds and nothing else applies. While isInvincible
            // is false, it always ends true.
            if (dirtyFlag || flagB == true) {
                alerted = true;
            } else {
                if (hasTarget2) {
                } else {
                    alerted = false;
                }
            }
            if (isInvincible) {

            } else {
                alerted = true;
            }
        } catch (Exception e) {
            System.out.println("ERROR IN checkHeroLightCollision()" + e.toString());
        }
    }
}
