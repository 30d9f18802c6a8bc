package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main gameplay screen.
 */
public final class GameScreen extends GameCanvas {
  /* Screen states. */
  private static final int STATE_MENU = 0;
  private static final int STATE_IN_GAME = 1;
  private static final int STATE_GAME_PLAY = 2;
  private static final int STATE_GAME_OVER = 3;
  private static final int STATE_POST_ALL = 4;
  private static final int STATE_LOADING_LEVEL = 5;
  private static final int STATE_PRE_LEVEL = 6;
  private static final int STATE_PAUSED = 7;
  private static final int STATE_LEVEL_FAIL = 8;
  private static final int STATE_LEVEL_CLEARED = 9;
  private static final int STATE_INTRO = 10;

  /* Substeps of the multi-frame states. */
  private static final int SUBSTEP_ONE = 0;
  private static final int SUBSTEP_TWO = 1;

  /** The current level index (0-based internally; displayed as level+1). */
  public int levelIndex = 0;
  /** Array of brick-animation {@link Sprite} frames used by the level tiles. */
  public Sprite[] brickSprites;
  /** Array of enemy {@link Sprite} frames for the current level. */
  public Sprite[] enemySprites;
  /** Array of {@link Sprite} frames loaded from the main resource file. */
  public Sprite[] mainSprites;
  /** The player-controlled paddle. */
  public Paddle player;
  /** The vector of active ball/bullet {@link GameObject} instances. */
  public Vector bullets;
  /** The vector of active enemy {@link GameObject} instances. */
  public Vector enemies;
  /** The vector of active effect {@link GameObject} instances. */
  public Vector effects;
  /** The vector of active particle {@link GameObject} instances. */
  public Vector particles;
  /** The vector of active debris {@link GameObject} instances. */
  public Vector debris;
  /** The current {@link LevelMap} being played. */
  public LevelMap levelMap;
  /** The {@link TileRenderer} that draws the level tile grid. */
  public TileRenderer levelRenderer;
  /** The {@link SpriteBatch} that renders all active game objects. */
  public SpriteBatch world;
  /** The current state of the screen. */
  private volatile int state;
  /** The current substate of the screen. */
  private volatile int substep;

  /** Time left, once a single solid brick remains, before the level counts as complete, in ms. */
  public int timeLeft;
  /** Fill color for the large text */
  private int fillColor;
  /** Shadow color for the large text */
  private int shadowColor;
  /** Milliseconds accumulated since the blink state was last toggled */
  private int blinkTimer = 0;
  /** Reset to zero on every state change */
  private int frameCount = 0;
  /** The blink state as it was when the previous frame was painted */
  private boolean blinkWasOn;
  /** When true, blinking text is currently visible */
  private boolean blinkOn;

  /** Draws the outlined, centered on-screen text */
  private OutlinedText textRenderer;
  /** Font used for the large text */
  private Font bigFont;
  /** Font used for the small text */
  private Font smallFont;

  /** The time at which the current state was entered */
  private volatile long stateStartTime;

  /**
   * Marks the start of the current state; every setState call runs this, so each state's timeouts
   * are measured from when that state was entered.
   */
  public void resetStateTimer() {
    stateStartTime = System.currentTimeMillis();
  }
  
  public long getStateElapsed() {
    return System.currentTimeMillis() - stateStartTime;
  }
  /** The parent midlet */
  public BreakMMIDlet midlet;
  /**
   * Creates a new GameScreen for the specified midlet.
   * Sets the shared {@code GameObject.game} reference and screen size constants.
   *
   * @param midlet the parent {@link BreakMMIDlet} instance
   */
  public GameScreen(BreakMMIDlet midlet) {
    // The play field is a fixed 96x64; the same numbers are copied into GameObject below and used
    // again for the intro fill rectangle.
    super(midlet, 96, 64);
    this.midlet = midlet;
    // GameObject.game has to be set before any object is created, because Enemy and others read
    // screen sprites and vectors through this static reference.
    GameObject.game = this;
    GameObject.screenWidth = 96;
    GameObject.screenHeight = 64;
    // Starts at zero so that no object is moved by a stale frame time before the first update sets
    // it.
    GameObject.delta = 0;
  }

  /**
   * Allocates and initializes all object vectors and related helpers.
   */
  private void initObjects() {
    textRenderer = new OutlinedText();
    textRenderer.setCentered(true);
    textRenderer.setOutlined(true);
    bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    world = new SpriteBatch(true);
    player = new Paddle();
    bullets = new Vector();
    enemies = new Vector();
    effects = new Vector();
    particles = new Vector();
    debris = new Vector();
  }

  /**
   * Initializes the game by allocating objects and loading all required sprite sheets.
   */
  public void initGame() {
    initObjects();
    loadMainResources();
  }

  /**
   * Restarts the game from the beginning by resetting the player and entering the intro state.
   */
  public void restart() {
    fillColor = 0xFF8080FF;
    shadowColor = 0xFF000000;
    player.reset();
    setState(STATE_INTRO);
  }

  /**
   * Releases all level-specific resources: clears the world, enemy sprites, and tile renderer.
   */
  private void releaseLevel() {
    if (world != null) {
      world.clear();
    }
    enemySprites = null;
    levelMap = null;
    levelRenderer = null;
  }

  /**
   * Loads the enemy sprite sheet for the current level and builds the level map and renderer.
   */
  private void loadLevel() {
    releaseLevel();
    // Picks one of four enemy sheets, Enemy1 to Enemy4, at random on every level load.
    int enemyType = (1 + randomBelow(4));
    String enemyFile = "/Enemy" + enemyType + ".resourceJ2ME";

    enemySprites = ResourceLoader.loadFrames(enemyFile);
    // each level index owns three consecutive layouts; pick one at random
    int levelOffset = levelIndex * 3;
    // Example: level index 2 selects layout 6, 7 or 8 from the grid file.
    int levelVariance = levelOffset + randomBelow(3);
    levelMap = new LevelMap(this, "/Levels.tileGridJ2ME", levelVariance);
    levelRenderer = new TileRenderer(this);
    // The brick sprites are loaded once in loadMainResources, so initGame must run before any
    // level is loaded.
    levelRenderer.setTiles(brickSprites);
    levelRenderer.setLevel(levelMap);
  }

  private void loadMainResources() {
    mainSprites = ResourceLoader.loadFrames("/Main.resourceJ2ME");
    brickSprites = ResourceLoader.loadFrames("/Bricks.resourceJ2ME");
  }

  private void resetWorld() {
    player.initState();
    Bomb.resetCounts();
    bullets.removeAllElements();
    enemies.removeAllElements();
    effects.removeAllElements();
    particles.removeAllElements();
    debris.removeAllElements();
    Ball ball = new Ball();
    // The first ball starts out fallen, so the bullets vector is never empty when a level starts;
    // an empty bullets vector together with no particles and no debris counts as a lost life.
    ball.fallen = true;
    bullets.addElement(ball);
  }

  private void setupLevelStats() {
    // Both spawn values come from the level map: the enemy limit and the spawn interval in
    // seconds, for example 3 gives 3000 ms.
    Enemy.setSpawnInterval(levelMap.maxEnemies, levelMap.spawnSeconds * 1000);
    // Inverting the top colour and forcing the top byte to 0xFF gives an opaque text colour that
    // contrasts with the level.
    fillColor = ~levelMap.topColor | 0xFF000000;
    shadowColor = GradientFill.scaleColor(fillColor, 25);
    // Once a single solid brick remains, the player has 8 seconds before the level counts as
    // cleared anyway.
    timeLeft = 8000;
    resetWorld();
  }

  private void startLevel() {
    loadLevel();
    setupLevelStats();
    // One update runs straight away so the level is already laid out when the pre-level screen
    // first paints it.
    updateGame();
  }

  private void updateGame() {
    Enemy.spawnEnemies();
    GameObject.updateAll(enemies);
    player.update();
    GameObject.updateAll(bullets);
    GameObject.updateAll(particles);
    GameObject.updateAll(debris);
    GameObject.updateAll(effects);
    int numSolid = levelMap.getSolidCount();
    // A level counts as cleared either when no solid brick remains or when the last one outlasts
    // timeLeft.
    if (numSolid <= 1) {
      if (numSolid == 1) {
        timeLeft -= GameObject.delta;
        if (timeLeft <= 0) {
          numSolid = 0;
        }
      }
      if (numSolid == 0) {
        // Reaching the last layout group ends the game in STATE_POST_ALL instead of moving on to
        // another level.
        if (levelIndex == levelMap.levelCount - 1) {
          setState(STATE_POST_ALL);
        } else {
          levelIndex++;
          // The highest level reached is stored in byte slot 0 only when it goes up, which avoids
          // rewriting it on every level.
          if (BreakMMIDlet.maxLevel < levelIndex) {
            BreakMMIDlet.maxLevel = levelIndex;
            midlet.saveByte(0, (byte)BreakMMIDlet.maxLevel);
          }
          setState(STATE_LEVEL_CLEARED);
        }
      }
    }

    // A life is lost only after every ball, particle and debris object is gone, so falling
    // leftovers still play out.
    if ((bullets.size() == 0) && (particles.size() == 0) && (debris.size() == 0)) {
      player.lives--;
      if (player.lives < 0) {
        setState(STATE_GAME_OVER);
      } else {
        // The world is rebuilt and stepped once before the fail message, so the frozen scene
        // behind that message already shows the fresh ball.
        resetWorld();
        updateGame();
        setState(STATE_LEVEL_FAIL);
      }
    }
  }

  private void setState(int val) {
    state = val;
    substep = 0;
    // Pending repaints are flushed before the state changes, so the previous state's frame is
    // finished first; keys are cleared so a press that ended the old state cannot also end the new
    // one.
    serviceRepaints();
    resetKeys();
    resetStateTimer();
    requestRepaint();
    frameCount = 0;
    blinkWasOn = false;
    // Blinking text starts out visible, and because blinkWasOn is false, the first frame in each
    // new state draws it.
    blinkOn = true;
  }

  private void waitForKeyToStart() {
    if (wasKeysUpdated()) {
      setState(STATE_GAME_PLAY);
    }
  }

  private void waitForKeyToResume() {
    if (wasKeysUpdated()) {
      setState(STATE_GAME_PLAY);
    }
  }

  private void waitForTimeoutOrKey() {
    if ((getStateElapsed() > 1500L) || wasKeysUpdated()) {
      setState(STATE_GAME_PLAY);
    }
  }

  private void waitForHoldToExit() {
    // Leaving the final screen needs both the 3-second wait and a key press, so a key still held
    // from play cannot skip it.
    if ((getStateElapsed() > 3000L) && wasKeysUpdated()) {
      showGameOver();
    }
  }

  private void waitForKeyToExit() {
    if (wasKeysUpdated()) {
      showGameOver();
    }
  }

  private void showGameOver() {
    setState(STATE_MENU);
    midlet.setActive(false);
    int score = player.score;
    String message = ResourceLoader.getText(36) + " " + score + " " + ResourceLoader.getText(37) + "\n";
    // Scores below 20, from 51 to 300, and above 300 each get a different closing line; a score
    // from 20 to 50 gets none.
    if (score < 20) message += ResourceLoader.getText(38);
    else {
      if (score > 300) message += ResourceLoader.getText(40);
      else if (score > 50) message += ResourceLoader.getText(39);
    }
    midlet.showAlert(ResourceLoader.getText(50), message, null);
  }

  private void waitAfterLevel() {
    switch (substep) {
      // The first substep only spends one frame, which lets the message paint before the next
      // step.
      case SUBSTEP_ONE :
        substep ++;
        break;
      case SUBSTEP_TWO :
        if ((getStateElapsed() > 4000L) || wasKeysUpdated()) {
          setState(STATE_LOADING_LEVEL);
        }
        break;
    }
  }

  private void updateIntro() {
    updateLevelStart();
  }

  private void updateLevelStart() {
    switch (substep) {
      case SUBSTEP_ONE :
        substep ++;
        break;
      // Loading the level is slow, so it happens one frame after the intro text has already been
      // shown.
      case SUBSTEP_TWO :
        startLevel();
        setState(STATE_PRE_LEVEL);
        break;
    }
  }

  private void waitForLifeLost() {
    // If no key is pressed, the fail screen moves to the paused prompt after 3 seconds; a key
    // press resumes play at once.
    if (getStateElapsed() > 3000L) {
      setState(STATE_PAUSED);
    } else if (wasKeysUpdated()) {
      setState(STATE_GAME_PLAY);
    }
  }

  public void update() {
    int ticks = getFrameTime();
    // blinkTimer keeps counting in every state; drawBlinkingText uses it up in steps of 500 ms.
    blinkTimer += ticks;
    GameObject.delta = ticks;

    switch (state) {
      case STATE_IN_GAME :
        waitForKeyToStart();
        break;
      case STATE_GAME_PLAY :
        updateGame();
        break;
      case STATE_GAME_OVER :
        waitForKeyToExit();
        break;
      case STATE_POST_ALL :
        waitForHoldToExit();
        break;
      case STATE_LOADING_LEVEL :
        updateLevelStart();
        break;
      case STATE_PRE_LEVEL :
        waitForKeyToResume();
        break;
      case STATE_PAUSED :
        waitForTimeoutOrKey();
        break;
      case STATE_LEVEL_FAIL :
        waitForLifeLost();
        break;
      case STATE_LEVEL_CLEARED :
        waitAfterLevel();
        break;
      case STATE_INTRO :
        updateIntro();
        break;
    }
  }

  public void paintGame(Graphics g) {
    // A full redraw repaints every tile; otherwise only the regions that sprites touched are
    // restored from the cached level image.
    if (isFullRepaint()) {
      levelRenderer.render(g, 0, 0);
    } else {
      world.renderClipped(g, levelRenderer.getImage());
    }
    GameObject.paintAll(world, enemies);
    GameObject.paintAll(world, particles);
    player.paint(world);
    GameObject.paintAll(world, bullets);
    GameObject.paintAll(world, debris);
    GameObject.paintAll(world, effects);
    world.render(g);
  }

  private void drawBlinkingText(Graphics g, String s, boolean blink, int x, int y) {
    // Text toggles at most once every 500 ms, and keys are cleared on each hide, so a key must be
    // pressed while the text is hidden or visible again to count.
    if (blink && (blinkTimer > 500L)) {
      blinkTimer = 0;
      blinkOn = !blinkOn;
      if (!blinkOn) {
        resetKeys();
      }
    }
    // Text is drawn only when it is visible and either the whole screen is being redrawn or the
    // blink state changed since the last paint, which avoids overdrawing every frame.
    if ((isFullRepaint() || (blinkWasOn != blinkOn)) && blinkOn) {
      textRenderer.draw(g, s, x, y);
    }
  }

  private void drawText(Graphics g, String s, boolean blink) {
    drawBigText(g, s, blink, fillColor, shadowColor);
  }

  private void drawBigText(Graphics g, String s, boolean blink, int fillColor, int shadowColor) {
    g.setFont(bigFont);
    textRenderer.setColors(fillColor, shadowColor);
    drawBlinkingText(g, s, blink, 50,  25);
  }

  private void drawSmallText(Graphics g, String s, boolean blink) {
    g.setFont(smallFont);
    textRenderer.setColors(0xFFFFFFFF, 0xFF000000);
    drawBlinkingText(g, s, blink, 50,  50);
  }

  public void paintState(Graphics g) {
    boolean redraw = isFullRepaint();
    // The blink state is recorded before this frame's drawing may toggle it; drawBlinkingText
    // compares against it.
    blinkWasOn = blinkOn;

    String s;
    switch (state) {
      case STATE_GAME_PLAY :
        paintGame(g);
        break;
      case STATE_GAME_OVER :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(50), true);
        drawSmallText(g, ResourceLoader.getText(51), true);
        break;
      case STATE_POST_ALL :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(65), true);
        drawSmallText(g, ResourceLoader.getText(66), true);
        break;
      case STATE_LOADING_LEVEL :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(73), false);
        drawSmallText(g, ResourceLoader.getText(72), false);
        break;
      case STATE_PRE_LEVEL :
        if (redraw) {
          paintGame(g);
        }
        s = ResourceLoader.getText(32) + "  " + (levelIndex + 1);
        drawText(g, s, true);
        drawSmallText(g, ResourceLoader.getText(51), true);
        break;
      case STATE_PAUSED :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(64), true);
        break;
      case STATE_LEVEL_FAIL :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(52), false);
        // The message is picked by the lives left: text 55 plus player.lives.
        drawSmallText(g, ResourceLoader.getText(55 + player.lives), false);
        break;
      case STATE_LEVEL_CLEARED :
        if (redraw) {
          paintGame(g);
        }
        drawText(g, ResourceLoader.getText(69), true);
        drawSmallText(g, ResourceLoader.getText(70), true);
        break;
      case STATE_INTRO :
        if (redraw) {
          resetClip(g);
          g.setColor(0xFFFFFFFF);
          g.fillRect(0, 0, 96, 64);
        }
        drawText(g, ResourceLoader.getText(73), false);
        drawSmallText(g, ResourceLoader.getText(72), false);
        break;
    }
  }
}
