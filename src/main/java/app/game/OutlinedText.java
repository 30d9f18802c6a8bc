/*
 * Draws a string with an optional one-pixel outline, made by drawing it in the outline colour at
 * the eight surrounding offsets and then once more in the text colour on top; the setters keep
 * colours, outline and centering between calls.
 */
package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedText {

    private boolean outlined = false;
    private boolean centered = false;
    private int textColor = 0xFFFFFFFF;
    private int outlineColor = 0xFF000000;

    public void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    public void setColors(int textColor, int outlineColor) {
        this.textColor = textColor;
        this.outlineColor = outlineColor;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void draw(Graphics g, String text, int x, int y) {
        GameCanvas.resetClip(g);
        Font f = g.getFont();
        int stringWidth = f.stringWidth(text);
        if (this.centered) {
            // x and y are percentages of the screen size
            x = ((GameCanvas.gameWidth * x) / 100) - (stringWidth / 2);
            y = ((GameCanvas.gameHeight - f.getHeight()) * y) / 100;
        }
        if (this.outlined) {
            g.setColor(this.outlineColor);
            for (int dy = -1; dy < 2; dy++) {
                for (int dx = -1; dx < 2; dx++) {
                    if (!(dx == 0 && dy == 0)) {
                        g.drawString(text, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        g.setColor(this.textColor);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
