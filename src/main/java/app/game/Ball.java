/*
 * Moves one ball in fixed point, where the position in pixels is the fixed value divided by 1000,
 * and resolves its contacts with bricks, walls, the paddle and enemies. Each tick, update() moves
 * the ball on the vertical axis and tests bricks, then does the same on the horizontal axis, so
 * each brick hit reverses only the axis that caused it. Walls, the paddle and enemies are handled
 * after that, unless the ball is resting on the paddle. The vertical brick pass fills the static
 * hit cache and the horizontal pass reads it, so the two passes must run in that order within one
 * ball's update. applyPowerUp changes speed, tier and a timed effect, and tier and effect together
 * choose the sprite frame.
 */
package app.game;

import java.util.Vector;

public final class Ball extends GameObject {
    private int tier;
    /**
     * True while the ball rides on the paddle, copying its movement instead of using its own
     * velocity. bouncePaddle sets it on a shielded paddle and Paddle.releaseBall clears it.
     */
    public boolean fallen;
    /**
     * Axis velocities as they were at the last moveX/moveY, before a brick pass could negate them.
     */
    private int prevDx, prevDy;

    private int effect; // 0 - none, 1 - shockwave, 2 - invincibility
    private int effectTimer;
    private short speedLevel = 1; // 0 - slow, 1 - normal, 2 - fast

    /**
     * Starts just above the paddle's centre with dx = dy = 30, so it first moves right and down.
     */
    public Ball() {
        setPosition(game.player.posX, game.player.posY - 2);
        updateSprite();
        dx = dy = 30;
    }

    private void moveX() {
        prevX = posX;
        prevXFixed = xFixed;

        Paddle paddle = game.player;
        // A resting ball moves by exactly the paddle's last fixed-point step, so it keeps its
        // place on the paddle.
        if (fallen)
            xFixed += paddle.xFixed - paddle.prevXFixed;
        else
            xFixed += dx * delta;

        posX = xFixed / 1000;
        prevDx = dx;
    }

    private void moveY() {
        prevY = posY;
        prevYFixed = yFixed;

        Paddle paddle = game.player;
        if (fallen)
            yFixed += paddle.yFixed - paddle.prevYFixed;
        else
            yFixed += dy * delta;

        posY = yFixed / 1000;
        prevDy = dy;
    }

    private void updateSprite() {
        // Frames come in groups of three per effect, indexed by tier: effect 1 with tier 2 gives
        // 44 + 3 + 2 = 49.
        int frame = 44 + effect * 3 + tier;
        sprite = game.mainSprites[frame];
        updateBounds();
    }

    public boolean bounceOffWalls() {
        boolean bounced = false;

        // A wall only flips a velocity that points into it, so a ball still overlapping the wall
        // after the flip is not flipped back next tick. The bottom is left open, and update()
        // drops the ball there.
        if (left - sprite.hitX < 0 && dx < 0 || left + width - 1 + sprite.hitX > screenWidth && dx > 0) {
            dx = -dx;
            bounced = true;
        }

        if (top - sprite.hitY < 0 && dy < 0) {
            dy = -dy;
            bounced = true;
        }

        return bounced;
    }

    private void accelerate(boolean faster) {
        if (faster) {
            // dx moves by 18 toward the chosen side and is clamped to ±75: dx 60 made faster
            // becomes min(78, 75) = 75.
            if (dx < 75)
                dx = Math.min(dx + 18, 75);
        } else {
            if (dx > -75)
                dx = Math.max(dx - 18, -75);
        }
    }

    private void bouncePaddle() {
        // Only a descending ball is caught, so once dy is negated the same overlap cannot bounce
        // it again.
        if (dy <= 0)
            return;

        Paddle paddle = game.player;
        if (!sprite.collides(posX, posY, 0, paddle.left, paddle.top, paddle.width, paddle.height))
            return;

        Blast.spawnLarge(left + width / 2, posY + height / 2);
        dy = -dy;

        // The outer 3 pixels at each end force dx away from the paddle's centre, whatever
        // direction the ball came from.
        if (sprite.collides(posX, posY, 0, paddle.left, paddle.top, 3, paddle.height)) {
            // Hit the left edge of the paddle
            if (dx > 0)
                dx = -dx;
        } else if (sprite.collides(posX, posY, 0, paddle.left + paddle.width - 3, paddle.top, 3, paddle.height)) {
            // Hit the right edge of the paddle
            if (dx < 0)
                dx = -dx;
        }

        // Nudge the ball towards the paddle's latest movement
        if (paddle.posX != paddle.prevX) {
            // Steering uses this tick's paddle step if there is one. Otherwise it uses the older
            // positions in anchor and prevAnchor, which Paddle.update shifts each tick, so a
            // paddle that stopped a tick or two ago still steers the ball.
            accelerate(paddle.posX > paddle.prevX);
        } else if (paddle.posX != paddle.anchor) {
            accelerate(paddle.posX > paddle.anchor);
        } else if (paddle.posX != paddle.prevAnchor) {
            accelerate(paddle.posX > paddle.prevAnchor);
        }

        // A shielded paddle catches the ball: fallen makes it ride along until the release key
        // frees it.
        if (paddle.shielded)
            fallen = true;
    }

    private void reflect() {
        // Picks one axis at random to reverse.
        if (game.nextBoolean())
            dx = -dx;
        else
            dy = -dy;
    }

    private void hitObjects() {
        if (effect == 2) // invincible
            return;

        Vector enemies = game.enemies;
        // Walks backwards so that removing element i does not shift the enemies still to be
        // visited.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy enemy = (Enemy)enemies.elementAt(i);
            if (!sprite.collidesWith(posX, posY, 0, enemy.sprite, enemy.posX, enemy.posY, 0))
                continue;

            if (enemy.applyHit(this))
                enemies.removeElementAt(i);

            // Reflect the ball
            if (effect != 1) { // shockwave
                // Without the shockwave, every touched enemy reverses one random axis and nudges
                // dx either way. Two enemies touched in one tick can therefore undo each other's
                // reflection.
                reflect();
                accelerate(game.nextBoolean());
            }
        }
    }

    /**
     * Static, so shared by every ball: the cells and results of the latest vertical pass, with the
     * left probe in last* and the right probe in prev*.
     */
    private static boolean hitLast, hitPrev;
    private static int lastRow, lastCol, prevRow, prevCol;

    /**
     * Applies one hit to the cell and returns whether the ball should rebound. normal is false
     * under the shockwave, which destroys any damageable brick in one hit.
     */
    public static boolean hitBrick(GameObject ball, int row, int col, boolean normal) {
        LevelMap levelMap = game.levelMap;
        int prevTile = levelMap.getTile(row, col);
        if (prevTile == 0)
            return false;

        switch (prevTile) {
            // Tiles 12 and 13 block only balls moving down or up respectively, and they are never
            // changed.
            case 12:
                return ball.dy > 0;

            case 13:
                return ball.dy < 0;

            // A normal hit does not damage tiles 10 and 9, and tile 10 also shrinks the paddle. A
            // shockwave hit skips these returns and destroys them below.
            case 10:
                if (normal) {
                    game.player.applyPowerUp(10);
                    return true;
                }
                break;

            case 9:
                if (normal)
                    return true;
                break;
        }

        int flags = LevelMap.low(prevTile);
        int colour = LevelMap.lowBits(flags);
        int hits = LevelMap.hitsOf(flags);

        // For example, a brick with 3 hits has 2 left after a normal hit, while a shockwave forces
        // 0.
        int hitsLeft = normal ? hits - 1 : 0;
        int type = LevelMap.high(prevTile);

        // Cells are 12 by 4 pixels, so row 3, col 2 has its centre at (30, 14).
        int centerX = col * 12 + 6;
        int centerY = row * 4 + 2;

        int nextTile;
        if (hitsLeft == 0) {
            // Destroy the block
            game.levelMap.removeSolid(prevTile);
            if (prevTile == 11) // bomb
                Blast.spawnSmall(centerX, centerY);
            // A nonzero high part spawns a FallingItem of kind type - 1 at the brick's centre.
            if (type != 0)
                game.particles.addElement(new FallingItem(centerX, centerY, type - 1));
            nextTile = 0;
        } else {
            // Decrement the durability flags
            nextTile = LevelMap.pack(LevelMap.encode(colour, hitsLeft), type);
        }

        // Only a changed cell is written and repainted.
        if (prevTile != nextTile) {
            levelMap.setTile(nextTile, row, col);
            game.levelRenderer.repaintCell(row, col);
        }

        // The bomb tile also spawns a Bomb offset one cell width left of and one row above its
        // centre.
        if (prevTile == 11) // bomb
            Bomb.spawn(centerX - 12, centerY - 4, 2);

        return true;
    }

    /**
     * Runs one pass per axis: true for the move just made on y, false for the move on x.
     */
    private void checkBrickCollision(boolean vertical) {
        // Skip block collisions when invincible or resting on the paddle
        if (effect == 2 || fallen) {
            return;
        }

        int probeX = left;
        int probeY = top;
        int probeXR = left + width - 1;
        int probeYB = top + height - 1;

        // The probe is the leading corner. The vertical pass takes the top or bottom edge by dy.
        // The horizontal pass takes the left or right edge by dx and picks its row from prevDy,
        // the direction of this tick's vertical move before any flip.
        if (vertical) {
            // Use the bottom edge when moving down
            if (dy > 0)
                probeY = probeYB;
        } else {
            // Use the right edge when moving right
            if (dx > 0)
                probeX = probeXR;
            if (prevDy < 0)
                probeY = probeYB;
        }

        boolean hit = false;
        TileRenderer tiles = game.levelRenderer;
        boolean normal = effect != 1;

        // For example, probe (25, 13) falls in row 3, col 2.
        int row = probeY / 4;
        int col = probeX / 12;
        boolean repeat = false;

        // When the horizontal probe lands in a cell the vertical pass already tested, its result
        // is reused, so one brick is not damaged twice in one tick.
        if (vertical) {
            hitLast = false;
            lastRow = row;
            lastCol = col;
        } else if (row == lastRow && col == lastCol) {
            hit = hitLast;
            repeat = true;
        } else if (row == prevRow && col == prevCol) {
            hit = hitPrev;
            repeat = true;
        }

        if (!repeat && hitBrick(this, row, col, normal)) {
            hitLast = true;
            hit = true;

            // Visual effect
            Blast.spawnLarge(probeX, probeY);
        }

        if (vertical) {
            // Code above is just for the leftmost corner,
            // now handle the rightmost corner too
            int colR = probeXR / 12;

            hitPrev = false;
            prevRow = row;
            prevCol = colR;

            // A ball within one column is tested only once. With left 22 and width 4, col is 1 and
            // colR is 2, so both cells are tested; with left 25, both fall in col 2.
            if (prevCol != lastCol) {
                if (hitBrick(this, row, colR, normal)) {
                    hitPrev = true;
                    hit = true;

                    // Visual effect
                    Blast.spawnLarge(probeXR, probeY);
                }
            }
        }

        // Under the shockwave nothing rebounds, and the ball passes through what it breaks.
        if (!hit || effect == 1)
            return;

        // Restoring the previous position on that axis takes the ball back out of the brick before
        // its reversed velocity moves it on.
        if (vertical) {
            dy = -dy;
            yFixed = prevYFixed;
            posY = prevY;
        } else {
            dx = -dx;
            xFixed = prevXFixed;
            posX = prevX;
        }
    }

    private void tickEffect() {
        // The timer counts down by delta, and the effect is cleared once it reaches zero.
        if (effect == 0) // none
            return;
        effectTimer -= delta;
        if (effectTimer <= 0)
            effect = 0;
    }

    public void applyPowerUp(int powerUpType) {
        switch (powerUpType) {
            case 2:
                // Speed steps use integer division and don't exactly undo each other: dx 40 at
                // normal becomes 50 when fast, and slowing back gives 50 - 12 = 38.
                if (speedLevel == 1) {
                    speedLevel = 2;
                    dx += dx / 4;
                    dy += dy / 4;
                } else if (speedLevel == 0) {
                    speedLevel = 1;
                    dx += dx / 2;
                    dy += dy / 2;
                }
                break;

            case 12:
                if (speedLevel == 2) {
                    speedLevel = 1;
                    dx -= dx / 4;
                    dy -= dy / 4;
                } else if (speedLevel == 1) {
                    speedLevel = 0;
                    // Going from normal to slow removes a third: dx 30 becomes 20, and speeding up
                    // adds half of that back, giving 30.
                    dx -= dx / 3;
                    dy -= dy / 3;
                }
                break;
            
            case 1:
                // tier stays within 0..2, which keeps updateSprite inside its group of three
                // frames.
                if (tier + 1 < 3)
                    tier++;
                break;

            case 11:
                if (tier > 0)
                    tier--;
                break;

            case 6:
                // A new effect replaces the current one, and picking one up again restarts its
                // timer.
                effect = 1;
                effectTimer = 3500;
                break;

            case 14:
                effect = 2;
                effectTimer = 7000;
                break;

            default:
                break;
        }
    }

    /**
     * Returns true when the ball should be removed. That happens only once its bottom is more than
     * 64 pixels below the screen and it is not riding the paddle.
     */
    public boolean update() {
        tickEffect();
        moveY();
        // updateSprite also refreshes the bounds that the brick probes read, so it runs after each
        // axis move.
        updateSprite();

        if (!fallen && (posY + sprite.height) > screenHeight + 64)
            return true;

        checkBrickCollision(true);
        moveX();
        updateSprite();
        checkBrickCollision(false);

        // A resting ball skips walls, paddle and enemies.
        if (fallen)
            return false;

        bounceOffWalls();
        bouncePaddle();
        hitObjects();

        return false;
    }
}
