/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: rotated and
 * flipped images, translucent polygons and 4444/444 pixel tables, drawn through MIDP 2.0 on
 * MicroEmulator and read back from the image under its Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;
    public static final int TYPE_USHORT_444_RGB = 444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Manipulations 90, 180 and 270 rotate counter-clockwise; MIDP's transforms turn clockwise. */
    private static int transform(int manipulation) {
        // Only single values match here, so a combination such as FLIP_HORIZONTAL | ROTATE_90
        // falls to the default and draws unrotated and unflipped in this stub; the Nokia API
        // accepts such combinations and also defines FLIP_VERTICAL, which this stub lacks.
        switch (manipulation) {
            case ROTATE_90:
                return Sprite.TRANS_ROT270;
            case ROTATE_180:
                return Sprite.TRANS_ROT180;
            case ROTATE_270:
                return Sprite.TRANS_ROT90;
            case FLIP_HORIZONTAL:
                return Sprite.TRANS_MIRROR;
            default:
                return Sprite.TRANS_NONE;
        }
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    private void drawArgb(int[] argb, int width, int height, int x, int y, int manipulation) {
        drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
    }

    /** Fills the pixels whose centres lie inside the polygon (even-odd rule), blended by argbColor's alpha. */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        if (right <= left || bottom <= top) {
            return;
        }
        int width = right - left;
        int height = bottom - top;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            double py = top + row + 0.5;
            for (int col = 0; col < width; col++) {
                double px = left + col + 0.5;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    double xi = xPoints[xOffset + i], yi = yPoints[yOffset + i];
                    double xj = xPoints[xOffset + j], yj = yPoints[yOffset + j];
                    if ((yi > py) != (yj > py) && px < xi + (xj - xi) * (py - yi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                argb[row * width + col] = inside ? argbColor : 0;
            }
        }
        drawArgb(argb, width, height, left, top, 0);
    }

    /** Format 4444 is TYPE_USHORT_4444_ARGB; any other (444) is TYPE_USHORT_444_RGB, opaque. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                           int width, int height, int manipulation, int format) {
        boolean alpha = transparency && format == TYPE_USHORT_4444_ARGB;
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                argb[row * width + col] = ((alpha ? p >> 12 & 0xf : 0xf) << 24 | (p >> 8 & 0xf) << 16
                        | (p >> 4 & 0xf) << 8 | (p & 0xf)) * 0x11;
            }
        }
        drawArgb(argb, width, height, x, y, manipulation);
    }

    /** Reads back what is drawn on the screen or mutable image under this Graphics. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        ((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
        int alphaMask = format == TYPE_USHORT_4444_ARGB ? 0xf000 : 0;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = argb[row * width + col];
                pixels[offset + row * scanlength + col] = (short) ((c >>> 16 & 0xf000) & alphaMask
                        | c >> 12 & 0xf00 | c >> 8 & 0xf0 | c >> 4 & 0xf);
            }
        }
    }
}
