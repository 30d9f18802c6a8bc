package app.game;

/**
 * An enemy {@link GameObject} that wanders erratically within the play field.
 */
public final class Enemy extends GameObject {
  /** Milliseconds left until the next enemy spawns. */
  private static int respawnTimer;
  /** Number of enemy slots allowed **/
  private static int maxEnemies;
  /** Default num ms between enemies spawning */
  private static int respawnDelay;
  /** Counter used to time the next random direction change. */
  private int wanderTimer;

  /**
   * Creates a new Enemy positioned at the given coordinates, loading its sprite
   * and setting its animation and speed values.
   *
   * @param x the initial x position
   * @param y the initial y position
   */
  public Enemy(int x, int y) {
    setPosition(x, y);
    loadSprite();
    frameCount = 4;
    frameDelay = 600;
    wanderTimer = 700;
    dx = -30;
    dy = 20;
  }

  /**
   * Sets the enemy limit and the spawn interval, and restarts the respawn countdown.
   *
   * @param nSpawns the maximum number of enemies alive at once
   * @param totalTime the number of ms between enemy spawns
   */
  public static void setSpawnInterval(int nSpawns, int totalTime) {
    maxEnemies = nSpawns;
    respawnDelay = totalTime;
    respawnTimer = totalTime;
  }

  /**
   * Updates the enemy spawn system: while fewer than the allowed number of enemies are alive,
   * counts down and spawns a new enemy when the spawn interval has elapsed.
   */
  public static void spawnEnemies() {
    // The countdown runs only while there is room for another enemy, so when the field is full the
    // timer pauses instead of spawning a burst later.
    if (GameObject.game.enemies.size() < maxEnemies) {
      respawnTimer -= GameObject.delta;
      if (respawnTimer <= 0) {
        // New enemies appear horizontally centred, 16 pixels above the top edge.
        GameObject.game.enemies.addElement(new Enemy(GameObject.screenWidth / 2, -16));
        respawnTimer = respawnDelay;
      }
    }
  }

  /**
   * Called when the enemy hits a player object. Spawns a small explosion blast
   * at the hit position.
   *
   * @param actor the {@link GameObject} that hit this enemy
   * @return always {@code true}, indicating the hit should be consumed
   */
  public boolean applyHit(GameObject actor) {
    Blast.spawnSmall(actor.posX, actor.posY);
    return true;
  }

  /**
   * Sets the enemy's {@code sprite} field to the appropriate frame from the screen's
   * {@code enemySprites} array using the current sprite index.
   */
  private void loadSprite() {
    // enemySprites must be loaded for the current level before any Enemy exists.
    sprite = GameObject.game.enemySprites[frameIndex];
    updateBounds();
  }

  /**
   * Tests whether this enemy overlaps the player's paddle. If so, applies a power-up
   * to the paddle and delegates to {@link #applyHit(GameObject)}.
   *
   * @return {@code true} if the player collision was detected and handled; {@code false} otherwise
   */
  private boolean checkPlayerCollision() {
    Paddle player = GameObject.game.player;
    if (sprite.collides(posX, posY, 0, player.left, player.top, player.width, player.height)) {
      // Touching an enemy applies power-up 13 to the paddle as well as a small blast.
      player.applyPowerUp(13);
      return applyHit(player);
    }
    return false;
  }

  /**
   * Randomly changes the enemy's x and y speed signs at irregular intervals to simulate
   * unpredictable erratic movement. On each trigger, x and y may each flip sign independently.
   */
  private void updateWander() {
    wanderTimer -= GameObject.delta;
    if (wanderTimer <= 0) {
      // The next change of direction comes after 700 to 2747 ms.
      wanderTimer = 700 + game.randomBelow(1024 * 2);
      // Each axis flips independently with even odds, so a trigger may also leave the direction
      // unchanged.
      dx = (game.nextBoolean()) ? -dx : dx;
      dy = (game.nextBoolean()) ? -dy : dy;
    }
  }

  /**
   * Runs one frame of enemy logic: updates wandering, moves, animates, reloads the sprite,
   * bounces it off the field edges, and checks for a player collision.
   *
   * @return {@code true} if the enemy hit the player this tick; {@code false} otherwise
   */
  public boolean update() {
    updateWander();
    move();
    advanceFrame();
    // The sprite is reloaded after advanceFrame, so the collision test uses this frame's image.
    loadSprite();
    bounceOffEdges(true);
    return checkPlayerCollision();
  }
}
