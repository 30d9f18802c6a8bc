/*
 * Keeps a 96x64 offscreen image of the brick field, 8 columns by 16 rows of 12x4-pixel cells, and
 * draws it to the screen in one blit. setLevel builds two vertical gradient strips from the
 * level's colours, and setTiles supplies the block sprites; the full redraw waits until both have
 * been given. Ball.hitBrick calls repaintCell after changing a cell, which redraws that cell with
 * its right and lower neighbours and marks the area dirty in the world.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer {
    private Sprite[] tiles;
    private Image buffer;
    private LevelMap level;
    private Sprite tileOn, tileOff;
    private GameScreen game;

    public TileRenderer(GameScreen game) {
        this.game = game;
        // 96 is 8 columns * 12 pixels, and 64 is 16 rows * 4 pixels.
        buffer = Image.createImage(96, 64);
    }

    private static int dimColor(int color) {
        return GradientFill.scaleColor(color, 40);
    }

    /**
     * Each strip is 12x64: a gradient from top to middle over rows 0-31 and from middle to bottom
     * over rows 32-63. The second strip uses the colours after dimColor.
     */
    private Sprite[] buildTiles(int top, int middle, int bottom) {
        Image tile = Image.createImage(12, 64);
        Image alt = Image.createImage(12, 64);
        GradientFill.fillGradient(tile, 0, 0, 12, 32, top, middle);
        GradientFill.fillGradient(tile, 0, 32, 12, 32, middle, bottom);

        top = dimColor(top);
        middle = dimColor(middle);
        bottom = dimColor(bottom);

        GradientFill.fillGradient(alt, 0, 0, 12, 32, top, middle);
        GradientFill.fillGradient(alt, 0, 32, 12, 32, middle, bottom);

        Sprite[] tiles = new Sprite[2];
        tiles[0] = new Sprite(tile);
        tiles[1] = new Sprite(alt);
        return tiles;
    }

    public void setLevel(LevelMap level) {
        this.level = level;

        Sprite[] alts = buildTiles(level.topColor, level.middleColor, level.bottomColor);
        setTileImages(alts[0], alts[1]);

        redraw();
    }

    public void setTiles(Sprite[] tiles) {
        this.tiles = tiles;
        redraw();
    }

    private void setTileImages(Sprite tileOn, Sprite tileOff) {
        this.tileOn = tileOn;
        this.tileOff = tileOff;
    }

    /**
     * An empty cell's top row and left 2 pixels depend on the cells above and to its left, so the
     * neighbours to the right and below are redrawn too. The 14x5 dirty area covers this cell plus
     * those bands.
     */
    public void repaintCell(int row, int col) {
        Graphics g = buffer.getGraphics();

        drawGridCell(g, row, col);
        drawGridCell(g, row, col + 1);
        drawGridCell(g, row + 1, col);
        drawGridCell(g, row + 1, col + 1);

        game.world.addClipped(col * 12, row * 4, 14, 5);
    }

    public void render(Graphics g, int x, int y) {
        GameCanvas.resetClip(g);
        g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public Image getImage() {
        return buffer;
    }

    private void redraw() {
        // Nothing is drawn until level, block sprites and strips are all set, so setLevel and
        // setTiles may be called in either order.
        if (level == null || tiles == null || tileOn == null || tileOff == null)
            return;
        drawAll(buffer.getGraphics());
    }

    private void drawAll(Graphics g) {
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 8; col++) {
                drawGridCell(g, row, col);
            }
        }
    }

    private void drawGridCell(Graphics g, int row, int col) {
        // repaintCell can ask for row 16 or column 8, and those are skipped.
        if (row < 0 || row >= 16 || col < 0 || col >= 8) {
            return;
        }

        int tile = level.getTile(row, col);
        if (tile != 0) {
            drawBlock(g, tile, col * 12, row * 4);
        } else {
            drawEdges(g, tile, row, col);
        }
    }

    private void drawBlock(Graphics g, int tile, int offX, int offY) {
        int bits = LevelMap.low(tile);
        if (bits != 0) {
            // spriteOf picks the block sprite from the low bits. A nonzero high part adds the
            // tiles[2] overlay, and durability 2 adds tiles[0] while higher durability adds
            // tiles[1].
            tiles[LevelMap.spriteOf(bits)].draw(g, offX, offY, 0);
        }
        if (LevelMap.high(tile) != 0) {
            tiles[2].draw(g, offX, offY, 0);
        }

        int durability = LevelMap.hitsOf(bits);
        if (durability > 1) {
            tiles[durability == 2 ? 0 : 1].draw(g, offX, offY, 0);
        }
    }

    private void drawEdges(Graphics g, int tile, int row, int col) {
        int y = row * 4;
        int x = col * 12;

        boolean topLeft = level.getTile(row - 1, col - 1) == 0;
        boolean left = level.getTile(row, col - 1) == 0;
        boolean top = level.getTile(row - 1, col) == 0;
        // Only empty cells reach this method, so cur is true. Each piece samples the strips at row
        // y, so the backdrop gradient runs unbroken down the field: row 5 shows strip rows 20-23.
        boolean cur = tile == 0;

        // An empty neighbour picks tileOn, and a block picks tileOff.
        Sprite tile0 = topLeft ? tileOn : tileOff;

        if (topLeft == top) {
            // When all four cells are empty, the whole 12x4 cell comes from tileOn.
            if (topLeft == left && left == cur) {
                // One piece covers the whole cell
                tile0.drawClipped(g, x, y, 0, 0, y, 0, -60);
                GameCanvas.resetClip(g);
                return;
            }
            // Otherwise the top pixel row is drawn on its own. It is one 12-pixel piece when
            // top-left and top agree, or else 2 pixels from the top-left choice and 10 from the
            // top choice.
            tile0.drawClipped(g, x, y, 0, 0, y, 0, -63);
        } else {
            tile0.drawClipped(g, x, y, 0, 0, y, -10, -63);
            Sprite tile1 = top ? tileOn : tileOff;
            tile1.drawClipped(g, x + 2, y, 0, 0, y, -2, -63);
        }

        Sprite tile2 = left ? tileOn : tileOff;

        // The remaining three rows split the same way between the left neighbour and the cell
        // itself.
        if (left == cur)
            tile2.drawClipped(g, x, y + 1, 0, 0, y + 1, 0, -61);
        else {
            tile2.drawClipped(g, x, y + 1, 0, 0, y + 1, -10, -61);
            Sprite tile3 = cur ? tileOn : tileOff;
            tile3.drawClipped(g, x + 2, y + 1, 0, 0, y + 1, -2, -61);
        }

        // The clip is reset so that later drawing into the buffer is not confined to the last
        // piece.
        GameCanvas.resetClip(g);
    }
}
