package app.game;

import java.util.Vector;

/**
 * Sprite position is kept in both pixels and thousandths of a pixel. The static fields are shared
 * by every sprite.
 */
public abstract class GameObject
{
    /**
     * Static fields
     */
 
    public static GameScreen game;
    
    public static int screenWidth;
    public static int screenHeight;
    
    /**
     * This is the time step of the current frame. move and advanceFrame scale by it, and every
     * object shares it.
     */
    public static int delta;

    /**
     * Sprite frame
     */
    
    public Sprite sprite;
    
    /**
     * Position, speed & acceleration
     */
   
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    
    // Sub-pixel coordinates (multiplied by 1000)
    public int xFixed;
    public int prevXFixed;
    public int yFixed;
    public int prevYFixed;
    
    // Velocity (pixels / 1000 units of time)
    public int dx;
    public int accelX;
    public int dy;
    
    public int lifeTime;
    
    // Current collision rectangle
    public short left;
    public short top;
    public short width;
    public short height;
    
    /**
     * Animation
     */
    
    public short frameIndex;
    public int frameCount;
    public short frameDelay;
    public int frameTimer;
    
    /**
     * Methods
     */
    
    public void setPosition(int x, int y)
    {
        posX = prevX = x;
        posY = prevY = y;
        // Previous values are reset too, so the next move starts with no stale motion. For
        // example, x = 12 becomes 12000.
        prevXFixed = xFixed = x * 1000;
        prevYFixed = yFixed = y * 1000;
    }
    
    public void updateBounds()
    {
        // Uses frame hit offsets, so it must be called again after posX, posY or frame change. The
        // short cast wraps past 32767.
        left = (short) (posX + sprite.hitX + sprite.offsetX);
        top = (short) (posY + sprite.hitY + sprite.offsetY);
        width = sprite.hitWidth;
        height = sprite.hitHeight;
    }
    
    public abstract boolean update();
    
    /**
     * Saves the previous sub-pixel and pixel position first, so bounceOffEdges can restore it.
     */
    public void move()
    {
        prevXFixed = xFixed;
        prevYFixed = yFixed;
        // For example, dy 20 with delta 50 adds 1000, which is one pixel. Division truncates
        // toward zero.
        xFixed += dx * delta;
        yFixed += dy * delta;
        prevX = posX;
        prevY = posY;
        posX = xFixed / 1000;
        posY = yFixed / 1000;
    }
    
    /**
     * Tests the bounds from the last updateBounds. Speed is reversed only when moving toward the
     * edge, so a sprite already outside does not flip every frame. The sub-pixel position is
     * restored with the pixel one, or the next move would undo the restore.
     */
    public boolean bounceOffEdges(boolean elastic)
    {
        // bounced is set even when the speed is not reversed, so callers learn the sprite is
        // outside.
        boolean bounced = false;
        if (left < 0)
        {
            bounced = true;
            if (dx < 0)
            {
                posX = prevX;
                xFixed = prevXFixed;
                if (elastic)
                    dx = -dx;
            }
        }
        else if (left + width - 1 > screenWidth)
        {
            // The test uses the last column. With screenWidth 96, left 94 and width 4, 94 + 3 = 97
            // > 96 bounces.
            bounced = true;
            if (dx > 0)
            {
                posX = prevX;
                xFixed = prevXFixed;
                if (elastic)
                    dx = -dx;
            }
        }
        if (top < 0)
        {
            bounced = true;
            if (dy < 0)
            {
                posY = prevY;
                yFixed = prevYFixed;
                if (elastic)
                    dy = -dy;
            }
        }
        else if (top + height - 1 > screenHeight)
        {
            bounced = true;
            if (dy > 0)
            {
                posY = prevY;
                yFixed = prevYFixed;
                if (elastic)
                    dy = -dy;
            }
        }
        return bounced;
    }
    
    /**
     * Leftover time carries over, but at most one frame advances per call. For example, delay 100,
     * timer 90 and step 30 give a timer of 20 and the next frame. Returns true on wrap to 0.
     */
    public boolean advanceFrame()
    {
        // Uses >, so a timer exactly equal to frameDelay does not advance yet. With delay 100 and
        // step 60, 60 waits and 120 gives frame 1 with timer 20.
        if ((frameTimer += delta) > frameDelay)
        {
            frameTimer -= frameDelay;
            if (++frameIndex >= frameCount)
            {
                frameIndex = 0;
                return true;
            }
        }
        return false;
    }
    
    public void paint(SpriteBatch batch)
    {
        batch.add(sprite, posX, posY, 0);
    }
    
    /**
     * Paints from the last element back to the first.
     */
    public static void paintAll(SpriteBatch batch, Vector list)
    {
        for (int i = list.size() - 1; i >= 0; --i)
            ((GameObject) list.elementAt(i)).paint(batch);
    }

    /**
     * Walks backward so removing index i does not shift the elements still to visit.
     */
    public static void updateAll(Vector list)
    {
        // Update every element and remove the finished ones
        for (int i = list.size() - 1; i >= 0; i--)
            if (((GameObject) list.elementAt(i)).update())
                list.removeElementAt(i);
    }

}
