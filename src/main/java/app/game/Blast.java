package app.game;

/**
 * Short-lived animation shown once and then dropped by update.
 */
public final class Blast extends GameObject {

    private int kind;

    private Blast(int x, int y, int kind, int frameCount, short frameDelay) {
        this.posX = x;
        this.posY = y;
        this.kind = kind;
        this.frameCount = frameCount;
        this.frameDelay = frameDelay;
        loadFrame();
    }

    public static void spawnSmall(int x, int y) {
        spawn(x, y, 0);
    }

    /**
     * Draws the large animation twice in the same place, once through spawn and once here.
     */
    public static void spawnLarge(int x, int y) {
        spawn(x, y, 1);
        Blast blast = new Blast(x, y, 38, 6, (short) 50);
        game.effects.addElement(blast);
    }

    private static void spawn(int x, int y, int type) {
        int kind;
        int frameCount;
        int frameDelay;
        if (type == 0) {
            kind = 32;
            frameCount = 6;
            frameDelay = 50;
        } else {
            kind = 38;
            frameCount = 6;
            frameDelay = 50;
        }
        Blast blast = new Blast(x, y, kind, frameCount, (short) frameDelay);
        game.effects.addElement(blast);
    }

    private void loadFrame() {
        // frameIndex comes from GameObject and moves the index along the animation frames.
        sprite = game.mainSprites[kind + frameIndex];
    }

    public boolean update() {
        // advanceFrame reports the end of the animation; the frame is loaded only while it runs.
        if (advanceFrame()) {
            return true;
        }
        loadFrame();
        return false;
    }
}
