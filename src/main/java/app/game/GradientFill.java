/*
 * Fills a rectangle of an image with a vertical gradient between two colours, dithered to 4 bits
 * per channel. fillGradient computes only the leftmost columns, at most four, into a shared row
 * buffer one row at a time, then widens that strip across the full width by drawing the image onto
 * itself. scaleColor separately darkens a colour by a percentage per channel.
 */
package app.game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientFill {

    private static short[] rowBuffer;
    // 8x8 ordered-dither thresholds
    private static byte[] ditherMatrix = {
        0, -128, 32, -96, 8, -120, 40, -88,
        -64, 64, -32, 96, -56, 72, -24, 104,
        48, -80, 16, -112, 56, -72, 24, -104,
        -16, 112, -48, 80, -8, 120, -40, 88,
        12, -116, 44, -84, 4, -124, 36, -92,
        -52, 76, -20, 108, -60, 68, -28, 100,
        60, -68, 28, -100, 52, -76, 20, -108,
        -4, 124, -36, 92, -12, 116, -44, 84
    };

    private GradientFill() {
    }

    /**
     * Each channel is scaled on its own and truncated: 0xFF8040 at 50 gives 0x7F4020.
     */
    public static int scaleColor(int color, int percent) {
        return rgb((red(color) * percent) / 100, (green(color) * percent) / 100, (blue(color) * percent) / 100);
    }

    private static int red(int color) {
        return (color >> 16) & 0xFF;
    }

    private static int green(int color) {
        return (color >> 8) & 0xFF;
    }

    private static int blue(int color) {
        return color & 0xFF;
    }

    private static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    public static void fillGradient(Image image, int x, int y, int width, int height, int from, int to) {
        int ditherBits = 4;
        // At least 1, so that a single row takes the from colour instead of dividing by zero.
        int lastRow = Math.max(height - 1, 1);
        // With 4 bits kept, step is 16, mask 15 and keep 0xF0, so both end colours are cut to
        // their top nibble.
        int step = 1 << (8 - ditherBits);
        int mask = step - 1;
        int keep = 0xFF & ~mask;
        int r0 = red(from) & keep;
        int g0 = green(from) & keep;
        int b0 = blue(from) & keep;
        int r1 = red(to) & keep;
        int g1 = green(to) & keep;
        int b1 = blue(to) & keep;
        int dr = r1 - r0;
        int dg = g1 - g0;
        int db = b1 - b0;
        int min = Math.min(4, width);
        Graphics graphics = image.getGraphics();
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        if (rowBuffer == null || rowBuffer.length < min) {
            rowBuffer = new short[min];
        }
        for (int row = 0; row < height; row++) {
            // Example: red going 0x00 to 0xF0 over 11 rows gives row 5 r = 240 * 5 / 10 = 120; its
            // base is 112 and fraction 8, so rThresh is 128 and pixels whose matrix threshold is
            // below 128 round up to 128.
            int r = r0 + ((dr * row) / lastRow);
            int g = g0 + ((dg * row) / lastRow);
            int b = b0 + ((db * row) / lastRow);
            int rFrac = r & mask;
            int gFrac = g & mask;
            int bFrac = b & mask;
            int rBase = r - rFrac;
            int gBase = g - gFrac;
            int bBase = b - bFrac;
            int rThresh = (rFrac << 8) / step;
            int gThresh = (gFrac << 8) / step;
            int bThresh = (bFrac << 8) / step;
            for (int col = 0; col < min; col++) {
                // The byte is read unsigned, so thresholds run 0 to 255 against scaled fractions
                // of 0 to 240.
                int threshold = ditherMatrix[(col & 7) + ((row & 7) << 3)] & 0xFF;
                int rOut = rBase + (rThresh > threshold ? step : 0);
                int gOut = gBase + (gThresh > threshold ? step : 0);
                int bOut = bBase + (bThresh > threshold ? step : 0);
                // Caps a channel at 0xF0, the highest level 4 bits can hold.
                if (rOut > keep) {
                    rOut = keep;
                }
                if (gOut > keep) {
                    gOut = keep;
                }
                if (bOut > keep) {
                    bOut = keep;
                }
                // Packs the top nibbles as 0x0RGB, matching format 444 passed to drawPixels.
                rowBuffer[col] = (short) (((rOut & 0xF0) << 4) | (gOut & 0xF0) | ((bOut & 0xF0) >> 4));
            }
            directGraphics.drawPixels(rowBuffer, false, 0, min, x, y + row, min, 1, 0, 444);
        }
        // widen the filled strip by copying it onto itself, doubling each time
        int copyStep = min;
        int copyX = copyStep;
        // The whole image is drawn shifted right, clipped to the area right of the filled strip, so
        // each copy repeats the strip from x and reaches no other pixel. Width 20 copies at x + 4,
        // x + 8 and x + 16, each copy twice as wide as the last.
        while (copyX < width) {
            graphics.setClip(x + copyX, y, width - copyX, height);
            directGraphics.drawImage(image, copyX, 0, Graphics.TOP | Graphics.LEFT, 0);
            copyX += copyStep;
            copyStep += copyStep;
        }
    }
}
