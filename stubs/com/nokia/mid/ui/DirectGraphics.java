// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: drawPixels for format
// 444 (0x0RGB, 4 bits a channel) and drawImage with its two mirror flags, on a plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    private final Graphics g;

    DirectGraphics(Graphics g)
    {
        this.g = g;
    }

    /**
     * Format, transparency and manipulation are ignored here; Nokia's class honours all three.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                // Each 4-bit channel times 17 spans 0 to 255.
                rgb[row * width + col] = ((p >> 8 & 0xF) * 17 << 16) | ((p >> 4 & 0xF) * 17 << 8) | (p & 0xF) * 17;
            }
        g.drawRGB(rgb, 0, width, x, y, width, height, false);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        // 0x2000 mirrors left to right and 0x4000 top to bottom; MIDP's transforms 2 and 1 do the
        // same, and both together are transform 3, a half turn.
        int transform = ((manipulation & 0x2000) != 0 ? 2 : 0) | ((manipulation & 0x4000) != 0 ? 1 : 0);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
