import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {

    public static final short[] codes = {0x65, 0x1E, 0x0, 0x4C, 0x5E, 0x5E, 0x0};

    private int     counter        = 0;
    static boolean  loaded;
    private int     dialogHeight   = 0;  // height of the message box being drawn
    private boolean hideL;               // player was dropped to the ground after a message
    private int     totalScore     = 0;
    private boolean gridSize;
    private int     levelId        = 0;  // index of the story scene image
    private Image   sceneImg;            // scene image
    private byte    cmdMode        = 0;
    private byte    selectedItem   = 5;
    private int     displayW       = getWidth();
    private int     displayH       = getHeight();
    private int     currentLevel   = 0;
    private int     playerX        = 0;
    private int     playerY        = 10;
    private int     moveState      = 0;
    private boolean isAttacking    = false;
    private int     currentState   = 2;
    private int     pendingState   = currentState;
    private Image   scrollArrowImg;      // dialog scroll indicator
    private byte[]  dataLoaded;          // string table data
    private short   stringCount    = 0;
    public  int     animPhase;
    private int     elapsed;
    private static Image[] fontTiles;    // character font tiles
    private byte    charSelect;
    private int     scrollOffset;        // first visible line of wrapped text

    private int[][] levelStats = new int[5][6];

    private int[] highScore = {0, 0, 0, 0, 0};

    protected byte cmd = -1;

    private SoundPlayer sp;
    private int     step;
    private boolean falling;
    private long    pausedTime;          // total time spent paused
    private long    enterState;          // time the game was paused
    private long    dialogTime;          // time the current message was drawn
    private boolean dialogActive;
    private byte[][] shownMessages;      // messages already shown, per level
    private short   messageId;
    private boolean pendingExit;

    private void drawDialog(Graphics g, int id) {
        dialogTime = System.currentTimeMillis();
        // Box height is 14 px per line, with one line per 29 characters plus two spare lines. For
        // example, a 60-character message gives (2 + 2) * 14 = 56 px, centred vertically.
        dialogHeight = (getString(id).length() / 29 + 2) * 14;
        g.setColor(0);
        g.fillRect(7, displayH / 2 - dialogHeight / 2, displayW - 14, dialogHeight);
        g.setColor(0x8C9CB5);
        g.drawRect(6, displayH / 2 - dialogHeight / 2, displayW - 14, dialogHeight);
        // The fourth argument is the visible line budget, not a pixel height. For example, a 208
        // px display gives 14 - 14 + 7 = 7, which drawWrappedText lowers to 5.
        drawWrappedText(g, getString(id), displayW - 20, displayH / 14 - 14 + 7, displayH / 2 - dialogHeight / 2, 2, 17);
        // Message 61 during an attack closes the box. Play resumes only on level 0; on other
        // levels the dialog stays active.
        if (isAttacking && id == 61) {
            dialogHeight = 0;
            if (currentLevel != 0 || id != 61) {
                return;
            }
            moveState = 1;
            setState(16);
            // Adds the time from the pause start to this draw to the total paused time.
            pausedTime += dialogTime - enterState;
            dialogTime = 0L;
            enterState = 0L;
            shownMessages[currentLevel][messageId] = 1;
            dialogActive = false;
        } else {
            // Without isAttacking the box is only drawn, and the dialog state is left unchanged.
            if (!isAttacking || id == 61) {
                return;
            }
            dialogHeight = 0;
            if (currentLevel == 0 && (id == 58 || id == 60) && !hideL) {
                // drop the player until he stands on solid ground
                while (!isBlocked(playerX >> 8, playerY >> 8)) {
                    moveY(1);
                }
                // hideL keeps the drop from repeating on the next message 58 or 60.
                hideL = true;
                falling = false;
                sp.play(7);
            } else {
                hideL = false;
            }
            if (currentLevel == 0 && id == 62) {
                moveState = 1;
            }
            // This branch goes to state 28 instead of resuming, and does not add to pausedTime.
            if (pendingExit && elapsed == 1) {
                pendingExit = false;
                setState(28);
            } else {
                setState(16);
                pausedTime += dialogTime - enterState;
            }
            dialogActive = false;
            // Messages 58, 60 and 76 are never marked as shown, so they can appear again.
            if (id != 58 && id != 60 && id != 76) {
                shownMessages[currentLevel][messageId] = 1;
            }
        }
        // Reached only when the dialog closes; both early returns skip it.
        resetInput(0);
    }

    private void updateScore() {
        // Slot 4 holds time as minutes * 100 + seconds, and slot 0 is 600 minus the total seconds.
        // For example, 345 gives 3 * 60 + 45 = 225 seconds, so 375. Ten minutes or more gives 0.
        levelStats[currentLevel][0] = 600 - (levelStats[currentLevel][4] / 100 * 60 + levelStats[currentLevel][4] % 100);
        if (levelStats[currentLevel][0] < 0) {
            levelStats[currentLevel][0] = 0;
        }
        // Each count in slot 5 costs 100 points, and the total is kept at 0 or above.
        totalScore = levelStats[currentLevel][0] + levelStats[currentLevel][1] + levelStats[currentLevel][2]
                + levelStats[currentLevel][3] + -100 * levelStats[currentLevel][5];
        if (totalScore < 0) {
            totalScore = 0;
        }
        if (highScore[currentLevel] < totalScore) {
            highScore[currentLevel] = totalScore;
            // Records are written only when the level's high score rises.
            saveRecords(1);
        }
    }

    private void drawScene(Graphics g) {
        g.setClip(0, 0, displayW, displayH);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, displayW, displayH);
        try {
            // Loaded once and cached. A new levelId still shows the cached image until sceneImg is
            // set to null.
            if (sceneImg == null) sceneImg = Image.createImage("/scene/" + levelId + ".png");
        } catch (Exception e) {}
        g.drawImage(sceneImg, 25, 80, 0);
        // Text rows start below the image at 14 px steps: y = 80 + image height + offset.
        switch (levelId) {
            case 0:
                drawText(g, "Revenge is the only motive", 20, 80 + sceneImg.getHeight() + 24, 20, 3);
                drawText(g, "of life. Only thing that", 20, 80 + sceneImg.getHeight() + 38, 20, 3);
                drawText(g, "remains of your past are", 20, 80 + sceneImg.getHeight() + 52, 20, 3);
                drawText(g, "faces of those who turned", 20, 80 + sceneImg.getHeight() + 66, 20, 3);
                drawText(g, "your life into hell.", 20, 80 + sceneImg.getHeight() + 80, 20, 3);
                break;
            case 1:
                drawText(g, "These photographs, the beam", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "of light in this life...", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "so dark.", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                break;
            case 2:
                drawText(g, "Targets set...Targets slayed.", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "My motive to kill them, there ", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "destiny that they created", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                drawText(g, "for themselves \u2026 ", 20, 80 + sceneImg.getHeight() + 56, 20, 3);
                drawText(g, "when they killed her...", 20, 80 + sceneImg.getHeight() + 70, 20, 3);
                break;
            case 3:
                drawText(g, "I remember in my faint memory.", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "Her blood on the floor...", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "he took her life...", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                drawText(g, "my soul went along with her.", 20, 80 + sceneImg.getHeight() + 56, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + sceneImg.getHeight() + 70, 20, 3);
                drawText(g, "kill them all.", 20, 80 + sceneImg.getHeight() + 84, 20, 3);
                break;
            case 4:
                drawText(g, "I found them all and took ", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "them to their destiny.", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "Now I look for him...search...", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                drawText(g, "try to recollect...", 20, 80 + sceneImg.getHeight() + 80, 20, 3);
                drawText(g, "Now I live to kill them...", 20, 80 + sceneImg.getHeight() + 70, 20, 3);
                drawText(g, "He who hit the death blow and", 20, 80 + sceneImg.getHeight() + 84, 20, 3);
                drawText(g, "took my love and my life ", 20, 80 + sceneImg.getHeight() + 98, 20, 3);
                drawText(g, "away from me.", 20, 80 + sceneImg.getHeight() + 112, 20, 3);
                break;
            case 5:
                drawText(g, "A fortress and its guards, ", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "all this and more wouldn't", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "stop me from getting to him.", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                drawText(g, "This is it and those who", 20, 80 + sceneImg.getHeight() + 56, 20, 3);
                drawText(g, "try to stop me will share ", 20, 80 + sceneImg.getHeight() + 70, 20, 3);
                drawText(g, "his destiny.", 20, 80 + sceneImg.getHeight() + 84, 20, 3);
                break;
            case 6:
                drawText(g, "Revenge is mine.", 20, 80 + sceneImg.getHeight() + 14, 20, 3);
                drawText(g, "As he lies cold in front", 20, 80 + sceneImg.getHeight() + 28, 20, 3);
                drawText(g, "of me.. my life flashes by", 20, 80 + sceneImg.getHeight() + 42, 20, 3);
                drawText(g, "in my head.", 20, 80 + sceneImg.getHeight() + 56, 20, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a width from charWidths, not an index. Characters outside the mapped ranges use slot
     * 0, and an index past the table gives 5. For example, 'A' (65) reads slot 33.
     */
    private int glyphIndex(char c, int mode) {
        int idx = 0;
        if (mode == 0) {
            if      (c == (char)32)       idx = 0;
            else if (c == (char)33)       idx = 1;
            else if (c == (char)34)       idx = 2;
            else if (c >  (char)38 && c < (char)123) idx = c - 32;
        } else if (mode == 1) {
            if      (c > (char)64 && c < (char)91)  idx = c - 65;
            else if (c > (char)96 && c < (char)123) idx = c - 71;
        }
        try {
            return charWidths[idx];
        } catch (Exception e) {
            return 5;
        }
    }

    private int textWidth(String s, int mode) {
        int w = 0;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            w += glyphIndex(chars[i], 0);
        }
        return w;
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor, int fontIdx) {
        int w = textWidth(text, 0);
        int cursorX = 0;
        char[] chars = text.toCharArray();

        int drawX = x;
        // 24 is Graphics.RIGHT|TOP and 17 is HCENTER|TOP.
        if (anchor == 24) drawX = x - w;           // right-aligned
        else if (anchor == 17) drawX = x - w / 2; // centered

        for (int i = 0; i < chars.length; i++) {
            g.setClip(drawX + cursorX, y, 10, 12);
            // The font sheet has 13 cells of 10x12 per row, starting at character 32. For 'A',
            // cell 33 is column 7, row 2, so the sheet shifts left 70 and up 24 under the clip.
            // fontIdx 1 uses sheet 0; every other value uses sheet 1.
            g.drawImage(fontTiles[fontIdx == 1 ? 0 : 1],
                        (drawX + cursorX) - ((((chars[i] - 32) % 13)) * 10),
                        y - (((chars[i] - 32) / 13)) * 12,
                        20);
            cursorX += glyphIndex(chars[i], 0);
        }
        g.setClip(0, 0, displayW, displayH);
    }

    private String getString(int idx) {
    	if (idx >= stringCount) return new StringBuffer().append("?").append(idx).toString();

        // offset table at the start: two bytes per string
        int entryOff = ((((dataLoaded[idx * 2]) & 0xFF)) << 8) + ((dataLoaded[idx * 2 + 1]) & 0xFF) - 3;
        int strLen   = (((dataLoaded[entryOff]) & 0xFF) << 8) + ((dataLoaded[entryOff + 1]) & 0xFF);
        String result = new String(dataLoaded, entryOff + 2, strLen);
        // Strings 21 and 40 get string 43 or 44 appended by animPhase; strings 41 and 22 get it by
        // elapsed.
        if (idx == 21 || idx == 40) result = new StringBuffer().append(result).append(animPhase == 0 ? getString(43) : getString(44)).toString();
        else if (idx == 41 || idx == 22) result = new StringBuffer().append(result).append(elapsed == 0 ? getString(43) : getString(44)).toString();
        return result;
    }

    private void drawWrappedText(Graphics g, String text, int maxWidth, int lineHeight, int startY, int color, int anchor) {
        // Width is capped at 170 px, and the line budget is reduced by two.
        if (maxWidth > 170) maxWidth = 170;
        lineHeight -= 2;

        int lineCount = -1;
        char[] chars  = text.toCharArray();
        int textLen   = text.length();
        // Room for about 7 px per character plus 48 spare lines. For example, 100 characters at
        // width 170 gives 2 + 4 + 48 = 54 entries.
        int[] offsets = new int[2 + (textLen) * 7 / maxWidth + 48];
        int[] widths  = new int[offsets.length - 1];
        offsets[0]    = -1;
        int accum     = 0;

        for (int i = 0; i < textLen; i++) {
            int w = glyphIndex(chars[i], 0);
            // Separators are left out of the word width and counted only when the word joins the
            // current line.
            if (chars[i] != ' ' && chars[i] != '^') accum += w;
            if (i == textLen - 1 || chars[i] == ' ' || chars[i] == '^') {
                if (lineCount == -1 || widths[lineCount] + accum + w > maxWidth) {
                    lineCount++;
                } else {
                    widths[lineCount] += w;
                }
                widths[lineCount] += accum;
                // On the last character the end is i + 1, so that character is included.
                offsets[lineCount + 1] = i == textLen - 1 ? i + 1 : i;
                accum = 0;
                // '^' forces a break after the word and prints as a space.
                if (chars[i] == '^') {
                    chars[i] = ' ';
                    lineCount++;
                }
            }
        }

        StringBuffer line = new StringBuffer(0);
        // lineCount is the index of the last line, so scrollOffset is clamped to 0 .. lineCount -
        // lineHeight.
        if (scrollOffset < 0) scrollOffset = 0;
        if (lineCount > lineHeight) {
            if (scrollOffset >= lineCount - lineHeight) scrollOffset = lineCount - lineHeight;
        } else {
            scrollOffset = 0;
        }
        if (lineCount > lineHeight) {
            short ax = (short) (displayW / 2);
            short ay = (short) (displayH - 25);
            g.setColor(0xFFFFFF);
            // The arrow image holds two 9 px frames. The upper clip shows the first frame and the
            // lower clip, with the image shifted 9 px left, shows the second. Both appear
            // mid-text, only the upper at the end, only the lower at the start.
            if (scrollOffset > 0 && scrollOffset < lineCount - lineHeight) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(scrollArrowImg, ax, ay - 9, 20);
                g.setClip(0, 0, displayW, displayH);
                g.setClip(ax, ay, 9, 11);
                g.drawImage(scrollArrowImg, ax - 9, ay, 20);
                g.setClip(0, 0, displayW, displayH);
            }
            if (scrollOffset >= lineCount - lineHeight) {
                g.setClip(ax, ay - 9, 9, 11);
                g.drawImage(scrollArrowImg, ax, ay - 9, 20);
                g.setClip(0, 0, displayW, displayH);
            } else if (scrollOffset == 0) {
                g.setClip(ax, ay, 9, 11);
                g.drawImage(scrollArrowImg, ax - 9, ay, 20);
                g.setClip(0, 0, displayW, displayH);
            }
        }
        int i = scrollOffset;
        // Draws lineHeight + 1 rows from scrollOffset, 14 px apart.
        while (i <= (scrollOffset + lineHeight)) {
            if (i < lineCount + 1 && i > -1) {
                line.setLength(0);
                line.insert(0, text.substring(offsets[i] + 1, offsets[i + 1]));
                if (line.length() > 0) {
                    // Each leading marker is stripped at most once, in this order.
                    if (line.charAt(0) == '~') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '`') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '%') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '|') line = line.deleteCharAt(0);
                    if (line.charAt(0) == '+') line = line.deleteCharAt(0);
                    // State 8 draws 60 px left of centre in font 3. Otherwise a nonzero color uses
                    // font 3 and zero uses font 1.
                    if (currentState != 8) {
                        if (color != 0) {
                            drawText(g, line.toString().trim(), displayW >> 1, startY + ((i - scrollOffset) * 14) + 7, anchor, 3);
                        } else {
                            drawText(g, line.toString().trim(), displayW >> 1, startY + ((i - scrollOffset) * 14) + 7, anchor, 1);
                        }
                    } else {
                        drawText(g, line.toString().trim(), (displayW >> 1) - 60, startY + ((i - scrollOffset) * 14) + 7, anchor, 3);
                    }
                }
            }
            i++;
        }
    }

    public final void hideNotify() {
        if (animPhase == 1) sp.stopSound();
        // The state is saved into pendingState before setState. enterState marks the pause start
        // that drawDialog later subtracts.
        if (currentState == 16 || currentState == 28) {
            charSelect = 0;
            pendingState = currentState;
            setState(18);
            enterState = System.currentTimeMillis();
        }
        if (gridSize) {
            charSelect = 0;
            pendingState = currentState;
            setState(23);
        }
        scrollOffset = 0;
        clearInputFlags();
    }

    public final void showNotify() {}
}
