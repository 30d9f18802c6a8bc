/*
 * Checks GameObject's fixed-point movement, edge bounces and frame stepping on an anonymous
 * subclass. delta and the screen size are shared statics, so each test sets the values it relies
 * on.
 */
package app.game;

import static org.junit.Assert.*;

import org.junit.Test;

/** GameObject's rules: positions in thousandths of a pixel, edge bounces, frame animation. */
public class GameObjectTest
{
    private static GameObject object(int x, int y)
    {
        GameObject o = new GameObject() {
            // update is never called in these tests.
            public boolean update() { return false; }
        };
        o.setPosition(x, y);
        return o;
    }

    @Test
    public void movesInThousandthsOfAPixel()
    {
        GameObject.delta = 50;
        GameObject o = object(12, 10);
        o.dx = 10;
        o.dy = -30;
        // The y coordinate goes 10000 - 30 * 50 = 8500, so posY drops from 10 to 8.
        o.move();
        // 10 * 50 = 500 thousandths: the pixel stays, the fraction is kept for the next move.
        assertEquals(12500, o.xFixed);
        assertEquals(12, o.posX);
        assertEquals(8500, o.yFixed);
        assertEquals(8, o.posY);
        // After a second move x is 13000, and prev holds the values from before this move.
        o.move();
        assertEquals(13, o.posX);
        assertEquals(12, o.prevX);
        assertEquals(12500, o.prevXFixed);
    }

    @Test
    public void bouncesOnlyTowardAnEdge()
    {
        GameObject.screenWidth = 96;
        GameObject.screenHeight = 64;
        GameObject o = object(5, 5);
        o.left = -1;
        o.top = 10;
        o.width = o.height = 4;
        o.dx = 20;
        // left -1 is past the left edge. The call still reports a bounce, but dx already points
        // away and keeps its sign.
        assertTrue(o.bounceOffEdges(true));
        assertEquals("moving away from the edge keeps its speed", 20, o.dx);
        o.dx = -20;
        assertTrue(o.bounceOffEdges(true));
        assertEquals(20, o.dx);
        o.left = 94;
        o.dx = 20;
        // 94 + 4 = 98 reaches past the 96-pixel width.
        assertTrue(o.bounceOffEdges(false));
        assertEquals("an inelastic bounce keeps the speed", 20, o.dx);
        o.left = 40;
        o.top = 62;
        o.dy = 10;
        // 62 + 4 = 66 passes the 64-pixel height, so the elastic bounce flips dy.
        assertTrue(o.bounceOffEdges(true));
        assertEquals(-10, o.dy);
        o.top = 20;
        assertFalse(o.bounceOffEdges(true));
    }

    @Test
    public void advanceFrameWrapsAfterFrameCount()
    {
        GameObject o = object(0, 0);
        o.frameCount = 3;
        o.frameDelay = 100;
        GameObject.delta = 60;
        // A timer of 60 is still below the 100 delay, so the frame does not change.
        assertFalse(o.advanceFrame());
        assertEquals(0, o.frameIndex);
        // 120 reaches 100: the frame steps once and the remaining 20 carry over.
        assertFalse(o.advanceFrame());
        assertEquals(1, o.frameIndex);
        assertEquals(20, o.frameTimer);
        GameObject.delta = 500;
        assertFalse("at most one frame a call", o.advanceFrame());
        assertEquals(2, o.frameIndex);
        // Stepping past the last of three frames wraps to 0 and returns true.
        assertTrue(o.advanceFrame());
        assertEquals(0, o.frameIndex);
    }
}
