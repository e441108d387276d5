/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no package registry serves.
 * It does the work on MIDP 2.0: manipulated images through Graphics.drawRegion and the Sprite
 * transforms, ARGB fills through Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        transform(manipulation), x, y, anchor);
            }

            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int count,
                    int argbColor) {
                fill(graphics, xPoints, xOffset, yPoints, yOffset, count, argbColor);
            }
        };
    }

    /** An image of the given size filled with one ARGB colour. */
    public static Image createImage(int width, int height, int argbColor) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argbColor;
        }
        // The image comes from createRGBImage, so it is immutable in this stub and calling
        // getGraphics on it throws IllegalStateException, unlike the Nokia class, which returns a
        // mutable image that can be drawn on.
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Sprite turns clockwise, this API counter-clockwise; both mirror before turning.
    static int transform(int manipulation) {
        boolean flip = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        switch (manipulation & ~DirectGraphics.FLIP_HORIZONTAL) {
            case DirectGraphics.ROTATE_90:
                return flip ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            case DirectGraphics.ROTATE_180:
                return flip ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case DirectGraphics.ROTATE_270:
                return flip ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            default:
                return flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    // Even-odd scanline fill of the polygon's pixel centres, blended through drawRGB.
    private static void fill(Graphics g, int[] xs, int dx, int[] ys, int dy, int count, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < count; i++) {
            minX = Math.min(minX, xs[i] + dx);
            maxX = Math.max(maxX, xs[i] + dx);
            minY = Math.min(minY, ys[i] + dy);
            maxY = Math.max(maxY, ys[i] + dy);
        }
        int width = maxX - minX, height = maxY - minY;
        if (count < 3 || width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            float py = minY + row + 0.5f;
            for (int col = 0; col < width; col++) {
                float px = minX + col + 0.5f;
                boolean inside = false;
                for (int i = 0, j = count - 1; i < count; j = i++) {
                    float xi = xs[i] + dx, yi = ys[i] + dy, xj = xs[j] + dx, yj = ys[j] + dy;
                    if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[row * width + col] = argb;
                }
            }
        }
        g.drawRGB(pixels, 0, width, minX, minY, width, height, true);
    }
}
