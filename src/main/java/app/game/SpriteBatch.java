/*
 * Queues sprite draws as a sprite plus x, y and frame, three shorts an entry in a parallel array,
 * and draws them in the order added. In double-buffered mode render swaps the two lists, so the
 * entries just drawn become the secondary list; renderClipped then clips to each of those areas,
 * plus any rectangles from addClipped, and draws a whole image through each clip. renderClipped
 * must run before render in a frame, because render's swap and reset discard what the secondary
 * list held. addClipped and renderClipped need double-buffered mode.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteBatch {

    private boolean doubleBuffered;
    private int count;
    private Sprite[] items;
    private short[] params;
    private int secondaryCount;
    private Sprite[] secondaryItems;
    private short[] secondaryParams;

    public SpriteBatch(boolean doubleBuffered) {
        // In double-buffered mode the first arrays are swapped into the secondary slot and a fresh
        // pair is made for the primary.
        resize(16);
        this.doubleBuffered = doubleBuffered;
        if (doubleBuffered) {
            swap();
            resize(16);
        }
    }

    private void resize(int capacity) {
        Sprite[] newItems = new Sprite[capacity];
        short[] newParams = new short[capacity * 3];
        if (this.count > 0) {
            System.arraycopy(this.items, 0, newItems, 0, this.count);
            System.arraycopy(this.params, 0, newParams, 0, this.count * 3);
        }
        this.items = newItems;
        this.params = newParams;
    }

    private void swap() {
        Sprite[] tmpItems = this.items;
        this.items = this.secondaryItems;
        this.secondaryItems = tmpItems;

        short[] tmpParams = this.params;
        this.params = this.secondaryParams;
        this.secondaryParams = tmpParams;

        int tmpCount = this.count;
        this.count = this.secondaryCount;
        this.secondaryCount = tmpCount;
    }

    private void ensureCapacity() {
        if (this.count == this.items.length) {
            // Capacity doubles when full: 16, 32, 64.
            resize(this.items.length * 2);
        }
    }

    public void add(Sprite sprite, int x, int y, int frame) {
        ensureCapacity();
        this.items[this.count] = sprite;
        int offset = this.count * 3;
        this.params[offset + 0] = (short) x;
        this.params[offset + 1] = (short) y;
        this.params[offset + 2] = (short) frame;
        this.count += 1;
    }

    private void ensureSecondary() {
        if (this.secondaryCount == this.secondaryItems.length) {
            // resize works on the primary arrays, so the secondary ones are swapped in, grown and
            // swapped back.
            swap();
            resize(this.items.length * 2);
            swap();
        }
    }

    public void addClipped(int x, int y, int width, int height) {
        ensureSecondary();
        this.secondaryItems[this.secondaryCount] = null;
        int offset = this.secondaryCount * 3;
        this.secondaryParams[offset + 0] = (short) x;
        this.secondaryParams[offset + 1] = (short) y;
        // width in the high byte, height in the low byte
        this.secondaryParams[offset + 2] = (short) ((width << 8) + height);
        this.secondaryCount += 1;
    }

    public void clear() {
        this.count = 0;
        this.secondaryCount = 0;
    }

    public void render(Graphics g) {
        GameCanvas.resetClip(g);
        int index = 0;
        int offset = 0;
        int n = this.count;
        while (index < n) {
            Sprite sprite = this.items[index];
            int x = this.params[offset + 0];
            sprite.draw(g, x, this.params[offset + 1], this.params[offset + 2]);
            index += 1;
            offset += 3;
        }
        GameCanvas.resetClip(g);
        if (this.doubleBuffered) {
            swap();
        }
        this.count = 0;
    }

    public void renderClipped(Graphics g, Image image) {
        int clipWidth;
        int clipHeight;
        if (!this.doubleBuffered) {
            throw new IllegalStateException();
        }
        int index = 0;
        int offset = 0;
        int n = this.secondaryCount;
        while (index < n) {
            Sprite sprite = this.secondaryItems[index];
            int x = this.secondaryParams[offset + 0];
            int y = this.secondaryParams[offset + 1];
            short packed = this.secondaryParams[offset + 2];
            int clipX;
            int clipY;
            if (sprite != null) {
                // For a sprite entry the packed value is its frame, and the clip is the sprite's
                // size shifted by that frame's leftEdge and topEdge values.
                clipX = x + sprite.leftEdge(packed);
                clipY = y + sprite.topEdge(packed);
                clipWidth = sprite.width;
                clipHeight = sprite.height;
            } else {
                clipX = x;
                clipY = y;
                clipWidth = (packed >> 8) & 0xFF;
                clipHeight = packed & 0xFF;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
            index += 1;
            offset += 3;
        }
        GameCanvas.resetClip(g);
        this.secondaryCount = 0;
    }
}
