/*
 * Plays each job of the game end to end through Phone. Phone boots a headless emulator, starts the
 * MIDlet, and drives it with taps, list selections and commands while the game loop runs on its
 * own thread. Because the loop runs alongside the test, most checks poll with waitFor instead of
 * asserting at once. Some tests write game fields such as ball position, tiles and counters
 * directly to reach a situation quickly. The record store lives on across start() calls in one
 * JVM, so saved progress and settings carry into later starts.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Each job of the game, played on the phone as a player would. */
public class GameJobsTest
{
    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception
    {
        start();
        // The splash counts as shown once the game canvas becomes current.
        waitFor("the splash on the game's canvas", () -> current() == game());
        // A second later the canvas must still be current, so the splash lasts at least that long
        // without a key.
        pause(1000);
        assertSame(game(), current());
        // The menu then follows with no input.
        waitFor("the main menu", () -> current() instanceof List);
        List menu = (List) current();
        assertEquals(5, menu.size());
        assertEquals("New game", menu.getString(0));
        // The title is read from the manifest that Phone passes to the emulator as properties.
        assertEquals(manifest.getMainAttributes().getValue("MIDlet-Name"), menu.getTitle());
    }

    @Test
    public void newGameLoadsTheLevelAndPlays() throws Exception
    {
        // play() returns in GAME_PLAY with the ball still on the paddle.
        GameScreen game = play();
        assertSame(game, current());
        assertNotNull(game.levelMap);
        assertTrue("the ball waits on the paddle", ball().fallen);
        // Fire is retried until a frame of the loop has seen it and the ball has left the paddle.
        waitFor("fire to release the ball", () -> {
            tap(Canvas.FIRE);
            return !ball().fallen;
        });
        // Negative dy is upward.
        assertTrue("released upward", ball().dy < 0);
        int x = game.player.posX;
        // Pressing without releasing keeps the key held across frames, and the 5-pixel margin
        // proves movement over several frames.
        game.keyPressed(key(Canvas.RIGHT));
        waitFor("the paddle to move right", () -> game.player.posX > x + 5);
        // Releasing first stops the rightward drift so it cannot mask the left move.
        game.keyReleased(key(Canvas.RIGHT));
        int right = game.player.posX;
        game.keyPressed(key(Canvas.LEFT));
        waitFor("the paddle to move left", () -> game.player.posX < right - 5);
        game.keyReleased(key(Canvas.LEFT));
    }

    /** Sends the ball straight up into the cell above it, again until the cell changes. */
    private static void hitFromBelow(int row, int col)
    {
        LevelMap map = game().levelMap;
        // The tile is captured so any change counts, whether the brick breaks or only loses a hit.
        int tile = map.getTile(row, col);
        waitFor("the ball to hit the brick at " + row + "," + col, () -> {
            Ball ball = ball();
            // Each try puts the ball, in thousandths of a pixel, a little below the cell with a
            // straight upward speed, using the 12-wide, 4-high cells the formula assumes. For row
            // 5, col 2 that is x = (24 + 5) * 1000 = 29000 and y = (20 + 6) * 1000 = 26000.
            ball.fallen = false;
            ball.dx = 0;
            ball.dy = -40;
            ball.xFixed = (col * 12 + 5) * 1000;
            ball.yFixed = (row * 4 + 6) * 1000;
            // This gives the loop a few frames to move the ball into the cell.
            pause(60);
            return map.getTile(row, col) != tile;
        });
    }

    @Test
    public void bricksBreakAndScoreAndTheLastOneClearsTheLevel() throws Exception
    {
        GameScreen game = play();
        LevelMap map = game.levelMap;
        // These values stand if no brick qualifies.
        int row = 15, col = 0;
        // The lowest plain brick, with an empty cell below it.
        for (int i = 0; i < 128; i++)
        {
            // The 128 indexes cover 16 rows of 8. Later matches overwrite earlier ones, so the
            // lowest qualifying row wins, and its rightmost cell within that row.
            int tile = map.getTile(i / 8, i % 8);
            // The cell below must be empty so the ball can reach the brick from underneath. For
            // row 15 it reads row 16, which lies outside the grid and reads as empty.
            if (tile >= 1 && tile <= 8 && map.getTile(i / 8 + 1, i % 8) == 0)
            {
                row = i / 8;
                col = i % 8;
            }
        }
        int solid = map.getSolidCount();
        hitFromBelow(row, col);
        assertEquals(0, map.getTile(row, col));
        assertEquals(1, game.player.score);
        assertEquals(solid - 1, map.getSolidCount());

        // Leave one brick, and break it.
        for (int i = 0; i < 128; i++)
            map.setTile(0, i / 8, i % 8);
        // The argument order is tile, row, col, so tile 3 goes at row 5, col 2.
        map.setTile(3, 5, 2);
        // The counter is set by hand to match the single brick, so breaking it takes the count to
        // zero.
        map.solidCount = 1;
        hitFromBelow(5, 2);
        // A solid count of zero moves the game to LEVEL_CLEARED.
        waitFor("the next level", () -> state() == LEVEL_CLEARED);
        assertEquals(1, game.levelIndex);
        // Progress is saved in game record 0 as the index of the level reached.
        assertEquals(1, midlet.loadByte(0));
        shows(() -> midlet.showMenu());
        select((List) current(), 1);
        // The level list has one entry more than the saved index, so index 1 gives two entries.
        assertEquals("the level list grows", 2, ((List) current()).size());
    }

    @Test
    public void itemsActEnemiesDieAndBombsFire() throws Exception
    {
        GameScreen game = play();
        int width = game.player.width;
        // The item starts 6 pixels above the paddle so it is caught within a few frames. Kind 0
        // adds one 6-pixel segment.
        game.particles.addElement(new FallingItem(game.player.posX, game.player.top - 6, 0));
        waitFor("a longer paddle", () -> game.player.width == width + 6);
        // Balls live in bullets, so kind 3 makes it two.
        game.particles.addElement(new FallingItem(game.player.posX, game.player.top - 6, 3));
        waitFor("an extra ball", () -> game.bullets.size() == 2);

        assertEquals(0, game.enemies.size());
        // With the interval set by this call, no enemy exists after 100 ms, but one appears within
        // the wait.
        Enemy.setSpawnInterval(1, 300);
        pause(100);
        assertEquals("no enemy before its interval", 0, game.enemies.size());
        waitFor("an enemy", () -> game.enemies.size() == 1);
        waitFor("a ball to hit the enemy", () -> {
            // An enemy already gone, killed by a ball in play, also ends the wait.
            if (game.enemies.isEmpty())
                return true;
            Enemy enemy = (Enemy) game.enemies.elementAt(0);
            Ball ball = ball();
            ball.fallen = false;
            // The ball is put onto the enemy on each try until the loop registers the hit.
            ball.xFixed = enemy.posX * 1000;
            ball.yFixed = enemy.posY * 1000;
            pause(30);
            return game.enemies.isEmpty();
        });

        // The bomb item counts as caught once particles is empty again.
        game.particles.addElement(new FallingItem(game.player.posX, game.player.top - 6, 8));
        waitFor("the bomb item to be caught", () -> game.particles.isEmpty());
        // Fire is tapped until the loop launches a Bomb into debris.
        waitFor("fire to launch a bomb", () -> {
            tap(Canvas.FIRE);
            for (int i = 0; i < game.debris.size(); i++)
                if (game.debris.elementAt(i) instanceof Bomb)
                    return true;
            return false;
        });
    }

    /** Sends every ball below the field. */
    private static void loseBalls()
    {
        // Lives are captured so the wait can spot the loss.
        int lives = game().player.lives;
        waitFor("the balls to be lost", () -> {
            for (int i = game().bullets.size() - 1; i >= 0; i--)
            {
                Ball ball = (Ball) game().bullets.elementAt(i);
                ball.fallen = false;
                // Every ball, extra balls included, is put 200 pixels down, below the 64-pixel
                // game area.
                ball.yFixed = 200000;
            }
            pause(30);
            // The state check ends the wait even when lives do not change, as when the game ends.
            return game().player.lives != lives || state() != GAME_PLAY;
        });
    }

    @Test
    public void losingEveryBallCostsALifeAndTheLastEndsTheGame() throws Exception
    {
        GameScreen game = play();
        int lives = game.player.lives;
        loseBalls();
        assertEquals(lives - 1, game.player.lives);
        assertEquals("the ball-lost banner", LEVEL_FAIL, state());
        // After a loss a single new ball replaces all the balls.
        assertEquals("a new ball waits", 1, game.bullets.size());
        // The ball-lost banner waits for a key before play resumes.
        keyToPlay();
        // With no lives left, the next loss ends the game; the score of 60 is checked on the score
        // form.
        game.player.lives = 0;
        game.player.score = 60;
        loseBalls();
        assertEquals(GAME_OVER, state());
        // Key 5 is tapped until the game-over screen gives way to the score form.
        waitFor("the score", () -> {
            tap(Canvas.KEY_NUM5);
            pause(100);
            return current() instanceof Form;
        });
        Form form = (Form) current();
        assertEquals(text(50), form.getTitle());
        String shown = ((StringItem) form.get(0)).getText();
        // The text is built from texts 36, 37 and 39 around the score.
        assertTrue(shown, shown.startsWith(text(36) + " 60 " + text(37) + "\n" + text(39)));
        assertFalse("the game is over", midlet.isActive());
    }

    @Test
    public void aLevelListEntryStartsPlayAtThatLevel() throws Exception
    {
        List menu = menu();
        // Saving index 2 before opening the list gives it three entries, "text(32) N" for N = 1 to
        // 3.
        midlet.saveByte(0, (byte) 2);
        select(menu, 1);
        List levels = (List) current();
        assertEquals(3, levels.size());
        assertEquals(text(32) + " 3", levels.getString(2));
        select(levels, 2);
        waitFor("the level banner", () -> state() == PRE_LEVEL);
        assertSame(game(), current());
        assertEquals(2, game().levelIndex);
        // The test expects a start on level 3 to grant one life, as the message states.
        assertEquals("one life on level 3", 1, game().player.lives);
    }

    @Test
    public void settingsAreStoredAndReadAtTheNextStart() throws Exception
    {
        select(menu(), 2);
        ChoiceGroup group = (ChoiceGroup) ((Form) current()).get(0);
        // Sound and music are flipped and vibra is kept, so the check catches both changed and
        // unchanged values.
        boolean[] set = {!midlet.isSfxOn(), midlet.isVibraOn(), !midlet.isMusicOn()};
        for (int i = 0; i < 3; i++)
        {
            group.setSelectedIndex(i, set[i]);
            // A change made by code does not reach the item listener, so the handler is called
            // here as the phone would.
            midlet.itemStateChanged(group);
        }
        // The restart reads the settings back from the record store, which survives the restart.
        start();
        assertEquals(set[0], midlet.isSfxOn());
        assertEquals(set[1], midlet.isVibraOn());
        assertEquals(set[2], midlet.isMusicOn());
        select(menu(), 2);
        group = (ChoiceGroup) ((Form) current()).get(0);
        for (int i = 0; i < 3; i++)
            assertEquals(set[i], group.isSelected(i));
    }

    @Test
    public void helpPagesAndAboutOpen() throws Exception
    {
        List menu = menu();
        select(menu, 3);
        List help = (List) current();
        // There are seven help pages, titled text(25) to text(31).
        assertEquals(7, help.size());
        for (int page = 0; page < 7; page++)
        {
            select(help, page);
            Form form = (Form) current();
            assertEquals(text(25 + page), form.getTitle());
            // From page 2 on, each page starts with an image.
            if (page >= 2)
                assertTrue(form.get(0) instanceof ImageItem);
            // Page 0 is closed through InfoForm's own command handler; the others use the
            // MIDlet's.
            if (page == 0)
                shows(() -> ((InfoForm) form).commandAction(new Command("", Command.BACK, 1), form));
            else
                command(Command.BACK, form);
            assertSame(help, current());
        }
        command(Command.BACK, help);
        // About lists the manifest's name, version and vendor.
        select(menu, 4);
        String about = ((StringItem) ((Form) current()).get(0)).getText();
        for (String property : new String[] {"MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor"})
            assertTrue(about, about.contains(manifest.getMainAttributes().getValue(property)));
    }

    @Test
    public void theMenuKeyOpensTheMenuAndContinueReturns() throws Exception
    {
        GameScreen game = play();
        // Key -6 opens the in-game menu, whose first entry is text(74).
        shows(() -> game.keyPressed(-6));
        List menu = (List) current();
        assertEquals(text(74), menu.getString(0));
        select(menu, 0);
        assertSame(game, current());
        // Pausing the app brings the menu back over the game.
        shows(() -> midlet.pauseApp());
        assertSame(menu, current());
    }

    @Test
    public void exitStopsTheLoopAndEndsTheMidlet() throws Exception
    {
        List menu = menu();
        assertNotNull(gameThread());
        // The GameCanvas loop state 0 means paused behind the menu.
        waitFor("the game to pause behind the menu", () -> state(GameCanvas.class) == 0);
        midlet.commandAction(new Command(text(34), Command.EXIT, 1), menu);
        // The loop thread has ended once no thread is running GameCanvas.run.
        waitFor("the game loop to end", () -> gameThread() == null);
        // The emulator's current MIDlet is no longer this one.
        assertNotSame(midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
