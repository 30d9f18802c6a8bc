package app.game;

/**
 * Short-lived animation shown once and then dropped by update.
 */
public final class Blast extends Actor {

    private int kind;

    private Blast(int x, int y, int kind, int frameDelay, short duration) {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.frameDelay = frameDelay;
        this.duration = duration;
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
        int frameDelay;
        int duration;
        if (type == 0) {
            kind = 32;
            frameDelay = 6;
            duration = 50;
        } else {
            kind = 38;
            frameDelay = 6;
            duration = 50;
        }
        Blast blast = new Blast(x, y, kind, frameDelay, (short) duration);
        game.effects.addElement(blast);
    }

    private void loadFrame() {
        // frameBase comes from Actor and moves the index along the animation frames.
        sprite = game.mainSprites[kind + frameBase];
    }

    public boolean update() {
        // advance reports the end of the animation; the frame is loaded only while it runs.
        if (advance()) {
            return true;
        }
        loadFrame();
        return false;
    }
}
