/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no package registry
 * serves. Only the members the game calls; DirectUtils hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 0x2000;
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    /** Draws the image flipped horizontally first, then turned counter-clockwise by the rotation. */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Fills the polygon of the first count points, each moved by the offsets, in an ARGB colour. */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count, int argbColor);
}
