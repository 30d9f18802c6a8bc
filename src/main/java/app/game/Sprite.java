/*
 * Describes one image, a signed draw offset and a hit box placed relative to that offset, and
 * answers drawing and collision queries with them. A sprite is built either from a whole image or
 * from a 10-byte record that cuts its region out of a source image. The edge methods mirror the
 * offsets when the DirectGraphics flip bits are set, and collides and collidesWith compare hit
 * boxes placed through those methods.
 */
package app.game;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public final Image image;
    public byte offsetX, offsetY;
    public short width, height;
    public byte hitX, hitY;
    public short hitWidth, hitHeight;

    private short srcX, srcY;

    public Sprite(Image image) {
        this.image = image;
        byte[] data = new byte[10];
        // Only width and height are set, after the load so that no byte cuts them; offsets, source
        // position and hit box stay zero.
        load(data, 0);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
    }

    /**
     * Record layout: signed offsets, unsigned source position and size, signed hit offset,
     * unsigned hit size. The & 0xFF masks read the unsigned fields as 0..255.
     */
    private void load(byte[] data, int pos) {
        offsetX = data[pos + 0];
        offsetY = data[pos + 1];
        srcX = (short)(data[pos + 2] & 0xFF);
        srcY = (short)(data[pos + 3] & 0xFF);
        width = (short)(data[pos + 4] & 0xFF);
        height = (short)(data[pos + 5] & 0xFF);
        hitX = data[pos + 6];
        hitY = data[pos + 7];
        hitWidth = (short)(data[pos + 8] & 0xFF);
        hitHeight = (short)(data[pos + 9] & 0xFF);
    }

    public Sprite(byte[] data, int pos, Image source) {
        load(data, pos);

        // The cut region becomes an image of its own, so the source offsets are reset to zero.
        image = DirectUtils.createImage(width, height, 0xFF00FF);
        Graphics g = image.getGraphics();
        g.drawImage(source, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
        srcX = srcY = 0;
    }

    public void draw(Graphics g, int x, int y, int flags) {
        // Drawn at the edges that the restore areas are measured from, mirrored as the flags say.
        DirectUtils.getDirectGraphics(g).drawImage(image, x + leftEdge(flags), y + topEdge(flags), Graphics.TOP | Graphics.LEFT, flags);
    }

    /**
     * w and h are added to the sprite's size to form the clip. On a 12x64 strip, w = -10 and h =
     * -63 leave a 2x1 window, and offX/offY choose which part of the image shows through it.
     */
    public void drawClipped(Graphics g, int x, int y, int flags, int offX, int offY, int w, int h) {
        x += offsetX;
        y += offsetY;
        GameCanvas.setClipRect(g, x, y, w + width, h + height);
        g.drawImage(image, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bit 0x2000 is the DirectGraphics horizontal flip, which mirrors the offset about the anchor:
     * offsetX -3 with width 10 becomes -7.
     */
    public int leftEdge(int flags) {
        if ((flags & 0x2000) == 0)
            return offsetX;
        return -(offsetX + width);
    }

    /**
     * Bit 0x4000, the vertical flip, mirrors the hit box in the same way.
     */
    public int hitTop(int flags) {
        if ((flags & 0x4000) == 0)
            return offsetY + hitY;
        return -(offsetY + hitY + hitHeight);
    }

    public int topEdge(int flags) {
        if ((flags & 0x4000) == 0)
            return offsetY;
        return -(offsetY + height);
    }

    public int hitLeft(int flags) {
        if ((flags & 0x2000) == 0)
            return offsetX + hitX;
        return -(offsetX + hitX + hitWidth);
    }

    public Image copyImage() {
        // A mutable image is copied into an immutable one, and an immutable image is returned as
        // it is.
        if (image.isMutable())
            return Image.createImage(image);
        return image;
    }

    private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // Empty boxes never overlap, and neither do edges that only touch: (0,0,4,4) and (4,0,4,4)
        // fail ax2 > bx because 4 > 4 is false. With positive sizes, x2 < x can only hold when the
        // sum wrapped past Integer.MAX_VALUE, and such an edge is then accepted as far away.
        if (aw <= 0 || ah <= 0 || bw <= 0 || bh <= 0)
            return false;

        int ax2 = aw + ax;
        int ay2 = ah + ay;
        int bx2 = bw + bx;
        int by2 = bh + by;

        return (bx2 < bx || bx2 > ax) && (by2 < by || by2 > ay) &&
               (ax2 < ax || ax2 > bx) && (ay2 < ay || ay2 > by);
    }

    public boolean collides(int posX, int posY, int flags, int otherX, int otherY, int otherW, int otherH) {
        return overlaps(posX + hitLeft(flags), posY + hitTop(flags), hitWidth, hitHeight, otherX, otherY, otherW, otherH);
    }

    public boolean collidesWith(int posX, int posY, int flags, Sprite otherSprite, int otherSpriteX, int otherSpriteY, int otherSpriteFlags) {
        return collides(posX, posY, flags, otherSpriteX + otherSprite.hitLeft(otherSpriteFlags), otherSpriteY + otherSprite.hitTop(otherSpriteFlags), otherSprite.hitWidth, otherSprite.hitHeight);
    }
}
