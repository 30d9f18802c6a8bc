/*
 * Holds the player's paddle: its position, its width in segments, lives, score and timed states.
 * Each tick, update() counts timers down, turns held keys into a velocity, shifts the anchor
 * history, moves, adds the wobble, recomputes bounds and clamps to the screen. Only after all that
 * does it handle the release key. Power-ups set states that updateMotion, updateWobble and paint
 * read, and the ball reads shielded, anchor and prevAnchor when it bounces off the paddle.
 */
package app.game;

public final class Paddle extends GameObject {
    /**
     * Vertical wobble offsets, each held for 50 time units, so one cycle lasts 8 * 50 = 400.
     */
    private static final byte[] wobbleTable = {0, -1, -2, -3, -3, -2, -1, 0};
    private static final int wobblePeriod = wobbleTable.length * 50;

    public int lives;
    public boolean shielded;

    public int score;
    /**
     * Older positions: update copies prevX into anchor before moving and pushes the earlier value
     * into prevAnchor.
     */
    public int prevAnchor;
    public int anchor;

    /**
     * The number of 6-pixel middle pieces, so width is 12 + 6 * segments.
     */
    private int segments;
    /**
     * 0 means no grip, otherwise 1 or 2. It chooses the frame set, the indicator sprite and the
     * type of bomb released.
     */
    private int gripMode;
    private boolean launched;
    private boolean reversed;
    private int reversedTimer;
    private boolean frozen;
    private int frozenTimer;
    private int holdTime;
    private boolean flipFrame;
    private int wobblePhase;
    /**
     * Time accumulated since launch, capped at 200, which limits how long the upward push lasts.
     */
    private int charge;
    /**
     * The fixed-point wobble currently added to yFixed, kept so it can be taken out before the
     * next one is added.
     */
    private int wobbleOffset = 0;

    public void reset() {
        // Spare lives are 2 on the first stage, 1 on stages 1 to 6, and 0 from stage 7 on.
        lives = game.levelIndex == 0 ? 2 : game.levelIndex < 7 ? 1 : 0;
        score = 0;
        initState();
        updateBounds();
    }

    /**
     * Starts centred 6 pixels above the bottom with no motion history, since both anchors equal
     * prevX. Later levels get fewer segments: 3 for levels 0-2, 2 for 3-7, and 1 from level 8 on.
     */
    public void initState() {
        holdTime = 0;
        setPosition(screenWidth / 2, screenHeight - 6);
        prevAnchor = anchor = prevX;
        segments = game.levelIndex < 3 ? 3 : game.levelIndex < 8 ? 2 : 1;
        gripMode = 0;
        shielded = false;
        reversed = false;
        frozen = false;
        launched = false;
    }

    public void updateBounds() {
        sprite = game.mainSprites[17];
        top = (short) posY;
        // Centred on posX: 3 segments give width 30 and left = posX - 15.
        width = (short) (12 + 6 * segments);
        left = (short) (posX - (width >> 1));
        height = 3;
    }

    private void drawSegments(int frame, SpriteBatch batch) {
        // Draws the left cap, one middle frame per segment and the right cap, each 6 pixels
        // further on; frame + 1 and frame + 2 follow the cap frame.
        int drawX = posX - (width >> 1);
        batch.add(game.mainSprites[frame], drawX, posY, 0);
        drawX += 6;
        for (int seg = 0; seg < segments; seg++) {
            batch.add(game.mainSprites[frame + 1], drawX, posY, 0);
            drawX += 6;
        }
        batch.add(game.mainSprites[frame + 2], drawX, posY, 0);
    }

    public void paint(SpriteBatch batch) {
        // Overlays are drawn over the base frames in this order, and the launched frame alternates
        // between 29 and 30 on each paint call.
        drawSegments(gripMode == 0 ? 17 : 20, batch);
        if (shielded)
            drawSegments(26, batch);
        if (frozen)
            drawSegments(23, batch);
        if (gripMode != 0)
            batch.add(game.mainSprites[gripMode + 54], posX, posY, 0);
        if (reversed)
            batch.add(game.mainSprites[15], posX - 4, posY - 6, 0);
        if (launched) {
            int frameIndex = flipFrame ? 29 : 30;
            flipFrame = !flipFrame;
            batch.add(game.mainSprites[frameIndex], posX, posY, 0);
        }
    }

    public void updateMotion() {
        dy = dx = 0;

        if (frozen)
            return;

        // While reversed, horizontal and vertical input are both inverted.
        int dir = reversed ? -1 : 1;

        // While launched the paddle also moves vertically. Until charge reaches 200, an extra -30
        // is added to dy whatever keys are held.
        if (launched) {
            if (game.isKeyHeld(1))
                dy = -80 * dir;
            else if (game.isKeyHeld(6))
                dy = 80 * dir;

            if (charge < 200 && delta > 0) {
                dy -= 30;
                charge = Math.min(charge + delta, 200);
            }
        }

        // Key 2 flips dir so the paddle moves left, and key 5 keeps it. With neither held the ramp
        // resets and dx stays 0.
        if (game.isKeyHeld(2))
            dir = -dir;
        else if (!game.isKeyHeld(5)) {
            holdTime = 0;
            return;
        }

        // dx ramps linearly to 120 over the first 200 time units of holding: holdTime 50 gives 120
        // * 50 / 200 = 30.
        holdTime += delta;
        dx = 120 * dir;
        if (holdTime > 200)
            holdTime = 200;
        else
            dx = dx * holdTime / 200;
    }

    private void releaseBall() {
        // Each press frees at most one resting ball, the first found in game.bullets, and points
        // it upward.
        if (!game.isKeyPressed(8))
            return;

        // Unstick the ball
        int bulletCount = game.bullets.size();
        for (int i = 0; i < bulletCount; i++) {
            Ball ball = (Ball) game.bullets.elementAt(i);
            if (!ball.fallen)
                continue;
            ball.fallen = false;
            if (ball.dy > 0)
                ball.dy = -ball.dy;
            break;
        }

        // With a grip, every press also drops a bomb, whether or not a ball was freed: grip 1
        // gives type 0 and grip 2 gives type 1.
        if (gripMode != 0) {
            int bombType = gripMode == 1 ? 0 : 1;
            Bomb.spawn(posX, posY, bombType);
        }
    }

    public void applyPowerUp(int powerUpType) {
        switch (powerUpType) {
            case 0:
                // Segments stay within 1..12.
                if (segments < 12)
                    segments++;
                break;

            case 10:
                if (segments > 1)
                    segments--;
                break;

            case 4:
                lives = Math.min(9, lives + 1);
                break;

            case 5:
                shielded = true;
                break;

            case 8:
                // Vibrates only when the grip actually changes.
                if (gripMode != 1) {
                    gripMode = 1;
                    game.midlet.vibrate(50, 500);
                }
                break;

            case 9:
                if (gripMode != 2) {
                    gripMode = 2;
                    game.midlet.vibrate(50, 500);
                }
                break;

            case 13:
                game.midlet.vibrate(50, 500);
                frozen = true;
                // Freezing lasts 1200 time units and reversal 10000, both counted down by
                // tickTimers. Picking either up again restarts it.
                frozenTimer = 20 * 60;
                break;

            case 15:
                reversed = true;
                reversedTimer = 10 * 1000;
                break;

            case 7:
                // Wobble and charge are reset only when the paddle was not already launched.
                if (!launched) {
                    launched = true;
                    wobbleOffset = wobblePhase = 0;
                    charge = 0;
                    game.midlet.vibrate(100, 500);
                }
                break;

            default:
                break;
        }
    }

    public boolean clampToScreen() {
        boolean clamped = false;
        // Keeps the whole width on screen: width 30 limits posX to 15..screenWidth - 15. Each
        // clamp also rewrites the fixed coordinate, or the next move would start from the
        // unclamped value.
        int minX = 0 + width / 2;
        int maxX = screenWidth - width / 2;
        if (posX < minX) {
            posX = minX;
            xFixed = posX * 1000;
            clamped = true;
        } else if (posX > maxX) {
            posX = maxX;
            xFixed = posX * 1000;
            clamped = true;
        }
        int minY = 0;
        int maxY = screenHeight - 6;
        if (posY < minY) {
            posY = minY;
            yFixed = posY * 1000;
            clamped = true;
        } else if (posY > maxY) {
            posY = maxY;
            yFixed = posY * 1000;
            clamped = true;
        }
        if (clamped)
            updateBounds();
        return clamped;
    }

    private void tickTimers() {
        if (reversed) {
            reversedTimer -= delta;
            if (reversedTimer <= 0)
                reversed = false;
        }

        if (frozen) {
            frozenTimer -= delta;
            if (frozenTimer <= 0)
                frozen = false;
        }
    }

    public void updateWobble() {
        if (frozen || !launched || dy != 0)
            return;
        // Runs only while launched, not frozen and not steered vertically. The old offset is taken
        // out before the new one goes in, so offsets never pile up: phase 175 selects entry 175 /
        // 50 = 3, scaled by 1000.
        wobblePhase = (wobblePhase + delta) % wobblePeriod; 

        yFixed -= wobbleOffset;
        wobbleOffset = wobbleTable[wobblePhase / 50] * 1000;
        yFixed += wobbleOffset;

        posY = yFixed / 1000;
    }

    public boolean update() {
        tickTimers();
        updateMotion();
        // The anchors shift before move(), so they hold positions from earlier ticks.
        prevAnchor = anchor;
        anchor = prevX;
        move();
        updateWobble();
        updateBounds();
        clampToScreen();
        // Release runs after clamping, so a grip bomb spawns at the paddle's final position.
        releaseBall();
        // The paddle is never removed, so this always returns false.
        return false;
    }
}
