/*
 * Drops a power-up straight down at 20 per time unit, taking its sprite from the shared main
 * sprites by kind. update removes it once it passes the bottom of the screen or touches the
 * paddle. On contact it applies its kind to the paddle and either to every ball or, for kind 3,
 * adds one ball.
 */
package app.game;

import java.util.Vector;

public class FallingItem extends GameObject
{
    private int kind;
    
    public FallingItem(int x, int y, int kind)
    {
        setPosition(x, y);
        this.kind = kind;
        dx = 0;
        dy = 20;
        loadImage();
    }
    
    private void loadImage()
    {
        sprite = game.mainSprites[kind];
        updateBounds();
    }
    
    private boolean checkCollision()
    {
        Paddle paddle = game.player;
        if (sprite.collides(posX, posY, 0,
                paddle.left, paddle.top, paddle.width, paddle.height))
        {
            // Kind 16 turns into a random power-up
            if (kind == 16)
            {
                // Masking with 0x0F gives 0 to 15, so a kind-16 item never stays 16.
                kind = game.nextRandom() & 0x0F;
            }
            paddle.applyPowerUp(kind);
            Vector bullets = game.bullets;
            if (kind == 3)
                // "Multi ball" gives one new ball
                game.bullets.addElement(new Ball());
            else
                // Pass the power-up to all the bullets
                for (int i = bullets.size() - 1; i >= 0; i--)
                    ((Ball) bullets.elementAt(i)).applyPowerUp(kind);
            return true;
        }
        return false;
    }

    public boolean update()
    {
        move();
        loadImage();
        
        // Check outcome
        if (top > screenHeight)
            // Out of bounds
            return true;

        // Check collision
        return checkCollision();
    }
}
