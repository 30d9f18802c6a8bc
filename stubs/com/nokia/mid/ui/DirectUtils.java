// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only the members the game
// calls, drawn with plain MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    /** A new mutable image filled with the colour; MIDP's mutable images are opaque. */
    public static Image createImage(int width, int height, int argb)
    {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // The alpha byte is dropped, unlike Nokia's, which keeps it.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }
}
