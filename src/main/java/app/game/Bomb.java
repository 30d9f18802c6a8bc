/*
 * Spawns and advances bombs held in the game's debris list. spawn caps live kind 0 bombs at three
 * and kind 1 at one through static counters, which update gives back when a bomb finishes, so
 * resetCounts is needed when bombs are dropped unfinished. Kinds 0 and 1 move, check enemies and
 * then the brick cell under them; kind 2 stays put, is not drawn, and blasts a 3x3 block on a
 * timer.
 */
package app.game;

import java.util.Vector;

public final class Bomb extends GameObject {

    private int kind;
    private int timer;
    private int step;

    private static int type0Count;
    private static int type1Count;

    /**
     * yOffset is stored as dy: spawn gives kind 0 -60, kind 1 -30 and kind 2 0.
     */
    private Bomb(int x, int y, int kind, int yOffset) {
        setPosition(x, y);
        this.kind = kind;
        frameIndex = 0;
        this.dy = yOffset;
        load();
    }

    public static void resetCounts() {
        type0Count = 0;
        type1Count = 0;
    }

    public static void spawn(int x, int y, int kind) {
        if (kind == 0) {
            if (type0Count < 3) {
                type0Count += 1;
                game.debris.addElement(new Bomb(x, y, kind, -60));
            }
        } else if (kind == 1) {
            if (type1Count < 1) {
                type1Count += 1;
                game.debris.addElement(new Bomb(x, y, kind, -30));
            }
        } else if (kind == 2) {
            game.debris.addElement(new Bomb(x, y, kind, 0));
        }
    }

    private void load() {
        sprite = game.mainSprites[53 + kind];
        updateBounds();
    }

    /**
     * Pixel position maps to a brick cell as row y / 4 and column x / 12, so (30, 9) is row 2,
     * column 2; only kind 0 passes true for destroys.
     */
    private boolean placeAt(int x, int y) {
        boolean destroys = (kind == 0);
        boolean hit = Ball.hitBrick(this, y / 4, x / 12, destroys);
        if (hit) {
            Blast.spawnSmall(x, y);
        }
        return hit;
    }

    private boolean collidesWithAny() {
        if (kind == 2) {
            return false;
        }
        Vector enemies = game.enemies;
        // Walks backward so removing a hit enemy leaves the indices still to visit unchanged.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            Enemy e = (Enemy) enemies.elementAt(i);
            if (sprite.collidesWith(posX, posY, 0, e.sprite, e.posX, e.posY, 0)) {
                if (e.applyHit(this)) {
                    enemies.removeElementAt(i);
                }
                // Kind 0 ends on its first enemy; kind 1 keeps going and can hit every overlapping
                // enemy.
                if (kind == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean updateState() {
        if (kind == 2) {
            // kind 2 blasts a 3x3 block of cells, one cell every 200 ticks
            timer += delta;
            if (timer >= 200) {
                timer -= 200;
                // Step 4 gives row 1, column 1, the cell at posX + 12, posY + 4; nine cells take
                // 1800 ticks in all.
                int row = step / 3;
                int col = step % 3;
                int cx = posX + col * 12;
                int cy = posY + row * 4;
                // placeAt already spawns a blast on a hit, so each cell gets exactly one small
                // blast.
                if (!placeAt(cx, cy)) {
                    Blast.spawnSmall(cx, cy);
                }
                step += 1;
                if (step == 9) {
                    return true;
                }
            }
            return false;
        }
        // More than 16 pixels above the field counts as leaving it, so the bomb ends.
        if (posY < -16) {
            return true;
        }
        if (collidesWithAny()) {
            return true;
        }
        // Only kind 0 ends on a brick hit; kind 1 passes on.
        if (placeAt(posX, posY) && kind == 0) {
            return true;
        }
        return false;
    }

    public void paint(SpriteBatch batch) {
        if (kind != 2) {
            super.paint(batch);
        }
    }

    public boolean update() {
        move();
        load();
        boolean done = updateState();
        if (done) {
            if (kind == 0) {
                type0Count -= 1;
            } else if (kind == 1) {
                type1Count -= 1;
            }
        }
        return done;
    }
}
