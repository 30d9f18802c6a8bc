package app.game;

import java.util.Vector;

/**
 * Sprite position is kept in both pixels and thousandths of a pixel. The static fields are shared
 * by every sprite.
 */
public abstract class MovingSprite
{
    /**
     * Static fields
     */
 
    public static GameScreen game;
    
    public static int worldWidth;
    public static int worldHeight;
    
    public static int timeStep;

    /**
     * Sprite frame
     */
    
    public Sprite frame;
    
    /**
     * Position, speed & acceleration
     */
   
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    
    // Sub-pixel coordinates (multiplied by 1000)
    public int subX;
    public int prevSubX;
    public int subY;
    public int prevSubY;
    
    // Velocity (pixels / 1000 units of time)
    public int velX;
    public int accelX;
    public int velY;
    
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
        prevSubX = subX = x * 1000;
        prevSubY = subY = y * 1000;
    }
    
    public void updateBounds()
    {
        // Uses frame hit offsets, so it must be called again after posX, posY or frame change. The
        // short cast wraps past 32767.
        left = (short) (posX + frame.hitX + frame.offsetX);
        top = (short) (posY + frame.hitY + frame.offsetY);
        width = frame.hitWidth;
        height = frame.hitHeight;
    }
    
    public abstract boolean isFinished();
    
    public void move()
    {
        prevSubX = subX;
        prevSubY = subY;
        // For example, velY 20 with timeStep 50 adds 1000, which is one pixel. Division truncates
        // toward zero.
        subX += velX * timeStep;
        subY += velY * timeStep;
        prevX = posX;
        prevY = posY;
        posX = subX / 1000;
        posY = subY / 1000;
    }
    
    /**
     * Tests the bounds from the last updateBounds. Speed is reversed only when moving toward the
     * edge, so a sprite already outside does not flip every frame.
     */
    public boolean bounceOffEdges(boolean elastic)
    {
        boolean bounced = false;
        if (left < 0)
        {
            bounced = true;
            if (velX < 0)
            {
                posX = prevX;
                if (elastic)
                    velX = -velX;
            }
        }
        else if (left + width - 1 > worldWidth)
        {
            bounced = true;
            if (velX > 0)
            {
                posX = prevX;
                if (elastic)
                    velX = -velX;
            }
        }
        if (top < 0)
        {
            bounced = true;
            if (velY < 0)
            {
                posY = prevY;
                if (elastic)
                    velY = -velY;
            }
        }
        else if (top + height - 1 > worldHeight)
        {
            bounced = true;
            if (velY > 0)
            {
                posY = prevY;
                if (elastic)
                    velY = -velY;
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
        if ((frameTimer += timeStep) > frameDelay)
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
    
    public void draw(SpriteBatch batch)
    {
        batch.add(frame, posX, posY, 0);
    }
    
    public static void drawAll(SpriteBatch batch, Vector list)
    {
        for (int i = list.size() - 1; i >= 0; --i)
            ((MovingSprite) list.elementAt(i)).draw(batch);
    }

    public static void removeFinished(Vector list)
    {
        // Remove all finished elements
        for (int i = list.size() - 1; i >= 0; i--)
            if (((MovingSprite) list.elementAt(i)).isFinished())
                list.removeElementAt(i);
    }

}
