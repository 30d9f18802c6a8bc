/*
 * Tests the rules that the jobs rest on, in a game reached through Phone with its loop stopped.
 * With the loop stopped, each test calls rule methods, steps objects and latches keys itself, and
 * no frames run in between. The tests cover level files and tile codes, brick hits, hit boxes,
 * drawing helpers, high scores and record mapping, key latching, paddle power-ups, bomb limits and
 * text resources.
 */
package app.game;

import static app.game.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.nokia.mid.ui.DirectUtils;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, in a game started on the phone whose loop the test then steps. */
public class GameRulesTest
{
    private GameScreen game;

    @Before
    public void playWithTheLoopStopped() throws Exception
    {
        // Play must reach GAME_PLAY before the loop is stopped, so that levelMap, player and the
        // balls exist.
        play();
        game = stopLoop();
    }

    @Test
    public void levelMapReadsAChosenLayoutAndCodesItsTiles()
    {
        // The constructor loads the given layout of the file.
        LevelMap map = new LevelMap(game, "/Levels.tileGridJ2ME", 7);
        assertEquals("ten levels of three layouts", 10, map.levelCount);
        // The 128 tiles are 16 rows of 8.
        assertEquals(128, map.tiles.length);
        // Layout 7 is of the third level: one enemy at once, every 16 seconds, green background.
        assertEquals(1, map.maxEnemies);
        assertEquals(16, map.spawnSeconds);
        assertEquals(0x103010, map.topColor);
        assertEquals(0x40A040, map.bottomColor);
        assertFalse(Arrays.equals(map.tiles, new LevelMap(game, "/Levels.tileGridJ2ME", 8).tiles));
        int solid = 0;
        // Tiles 9 to 13 are special and do not count as solid.
        for (short tile : map.tiles)
            if (tile != 0 && (tile < 9 || tile > 13))
                solid++;
        assertEquals(solid, map.getSolidCount());
        assertEquals("outside the grid is empty", 0, map.getTile(16, 0));

        // pack places its second argument in the high byte: 5 and 0x43 give 0x0543.
        assertEquals(0x0543, LevelMap.pack(0x43, 5));
        assertEquals(0x43, LevelMap.low(0x0543));
        assertEquals(5, LevelMap.high(0x0543));
        assertEquals(3, LevelMap.lowBits(0x43));
        assertEquals("brick colour 1 is brick sprite 3", 3, LevelMap.spriteOf(1));
        assertEquals(15, LevelMap.spriteOf(0x4D));
        // The asserted cases make the hit count bits 6 and 7 plus one: 0x03 gives 0 + 1, 0x43
        // gives 1 + 1 and 0x83 gives 2 + 1.
        assertEquals(1, LevelMap.hitsOf(0x03));
        assertEquals(2, LevelMap.hitsOf(0x43));
        assertEquals(3, LevelMap.hitsOf(0x83));
        // encode writes hits minus one into those bits: 3 with 2 hits gives 0x43, and 0x43 with 1
        // hit gives 3.
        assertEquals(0x43, LevelMap.encode(3, 2));
        assertEquals(3, LevelMap.encode(0x43, 1));

        int score = game.player.score;
        solid = map.getSolidCount();
        map.removeSolid(9);
        map.removeSolid(13);
        assertEquals("special tiles do not score", score, game.player.score);
        // The high byte 1 is the one part that differs from the special tiles, and this brick
        // scores one point.
        map.removeSolid(0x0143);
        assertEquals(score + 1, game.player.score);
        assertEquals(solid - 1, map.getSolidCount());
    }

    @Test
    public void hitBrickFollowsEachTile()
    {
        LevelMap map = game.levelMap;
        Ball ball = ball();
        // Positive dy means falling, and tile 12 stops it.
        ball.dy = 30;
        map.setTile(12, 8, 3);
        assertTrue("12 stops a falling ball", Ball.hitBrick(ball, 8, 3, true));
        map.setTile(13, 8, 3);
        assertFalse("13 lets it through", Ball.hitBrick(ball, 8, 3, true));
        ball.dy = -30;
        assertTrue("13 stops a rising ball", Ball.hitBrick(ball, 8, 3, true));
        // A one-way tile stops the ball yet remains.
        assertEquals("one-way tiles stay", 13, map.getTile(8, 3));

        map.setTile(10, 8, 3);
        int width = game.player.width;
        assertTrue(Ball.hitBrick(ball, 8, 3, true));
        // The shrink shows in width only after updateBounds.
        game.player.updateBounds();
        assertEquals("10 shrinks the paddle", width - 6, game.player.width);
        assertEquals(10, map.getTile(8, 3));

        map.setTile(9, 8, 3);
        assertTrue(Ball.hitBrick(ball, 8, 3, true));
        assertEquals("9 stops a normal hit", 9, map.getTile(8, 3));
        // The false argument is the shockwave hit, which breaks tile 9.
        assertTrue(Ball.hitBrick(ball, 8, 3, false));
        assertEquals("a shockwave breaks it", 0, map.getTile(8, 3));
        assertFalse("an empty cell is no hit", Ball.hitBrick(ball, 8, 3, true));

        int score = game.player.score;
        // Each hit lowers bits 6 and 7 by one, going 0x83, 0x43, 0x03 under high byte 1, and
        // scores nothing until the last.
        map.setTile(0x0183, 8, 3);
        Ball.hitBrick(ball, 8, 3, true);
        assertEquals("three hits, one taken", 0x0143, map.getTile(8, 3));
        Ball.hitBrick(ball, 8, 3, true);
        assertEquals(0x0103, map.getTile(8, 3));
        assertEquals(score, game.player.score);
        int items = game.particles.size();
        Ball.hitBrick(ball, 8, 3, true);
        assertEquals(0, map.getTile(8, 3));
        assertEquals(score + 1, game.player.score);
        assertEquals("its item falls", items + 1, game.particles.size());

        map.setTile(0x83, 8, 3);
        Ball.hitBrick(ball, 8, 3, false);
        assertEquals("a shockwave breaks at once", 0, map.getTile(8, 3));

        // Every cell of the 3 by 3 block around tile 11 gets a two-hit brick.
        for (int row = 7; row <= 9; row++)
            for (int col = 2; col <= 4; col++)
                map.setTile(0x45, row, col);
        map.setTile(11, 8, 3);
        Ball.hitBrick(ball, 8, 3, true);
        assertEquals(0, map.getTile(8, 3));
        Bomb blast = (Bomb) game.debris.lastElement();
        // At 200 ms a step, the blast returns false for eight steps and true on the ninth.
        GameObject.delta = 200;
        for (int step = 0; step < 9; step++)
            assertEquals(step == 8, blast.update());
        // The blast clears two-hit bricks at once.
        for (int row = 7; row <= 9; row++)
            for (int col = 2; col <= 4; col++)
                assertEquals("the bomb blasts cell " + row + "," + col, 0, map.getTile(row, col));
    }

    @Test
    public void spritesCollideOnlyWhenTheirBoxesOverlap()
    {
        Sprite brick = game.brickSprites[3];
        // Brick sprite 3 is tested at the origin. The failures at x 12 and y 4 show its box is 12
        // by 4, and a box that only shares an edge does not collide.
        assertTrue(brick.collides(0, 0, 0, 11, 3, 5, 5));
        assertFalse("touching on the right", brick.collides(0, 0, 0, 12, 0, 5, 4));
        assertFalse("touching below", brick.collides(0, 0, 0, 0, 4, 12, 4));
        assertFalse("an empty box", brick.collides(0, 0, 0, 2, 1, 0, 3));
        // A sprite made from a bare image has no hit box, so nothing collides with it.
        assertFalse("a sprite with no hit box", new Sprite(Image.createImage(4, 4)).collides(0, 0, 0, 0, 0, 4, 4));
    }

    /** The pixel at x, y, without alpha. */
    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void drawingKeepsToItsAreaFlagsAndColours()
    {
        Image image = DirectUtils.createImage(16, 8, 0xFF0000);
        // The area covers columns 4 to 11 of row 3. Black to 0xF0F0F0 has equal channels, so no
        // painted pixel can read as pure red.
        GradientFill.fillGradient(image, 4, 2, 8, 3, 0x000000, 0xF0F0F0);
        for (int x = 0; x < 16; x++)
            assertEquals("gradient column " + x, x < 4 || x >= 12, pixel(image, x, 3) == 0xFF0000);
        assertEquals("above the area", 0xFF0000, pixel(image, 6, 1));
        GradientFill.fillGradient(image, 0, 7, 16, 1, 0x000000, 0xF0F0F0);
        // With one row, only the from colour is drawn.
        assertEquals("one row takes the from colour", 0, pixel(image, 15, 7));

        OutlinedText text = new OutlinedText();
        text.setColors(0x00FF00, 0);
        Graphics g = Image.createImage(96, 64).getGraphics();
        text.draw(g, "A", 0, 0);
        // Outline colour 0 draws no outline, so the graphics ends on the text colour.
        assertEquals("no outline, its own colour", 0x00FF00, g.getColor());

        SpriteBatch batch = new SpriteBatch(true);
        batch.addClipped(0, 0, 128, 2);
        Image screen = Image.createImage(160, 4);
        // The clipped region is copied from the blue background into the new image, which starts
        // white.
        batch.renderClipped(screen.getGraphics(), DirectUtils.createImage(160, 4, 0x0000FF));
        assertEquals("a restore 128 wide", 0x0000FF, pixel(screen, 100, 1));
        assertEquals(0xFFFFFF, pixel(screen, 130, 1));

        Image twoColours = DirectUtils.createImage(2, 1, 0xFF0000);
        twoColours.getGraphics().drawRGB(new int[] {0x0000FF}, 0, 1, 1, 0, 1, 1, false);
        // The image's blue pixel sits at x 1. With flag 0x2000 it lands at x 0, so the image is
        // drawn mirrored to the left of x.
        new Sprite(twoColours).draw(screen.getGraphics(), 2, 3, 0x2000);
        assertEquals("mirrored, left of x", 0x0000FF, pixel(screen, 0, 3));
        assertEquals(0xFF0000, pixel(screen, 1, 3));
    }

    @Test
    public void highScoresTakeANameAndAreReadAfterARestart() throws Exception
    {
        shows(() -> midlet.recordScore("Best", "New high score", 120));
        InfoForm form = (InfoForm) current();
        ((TextField) form.get(1)).setString("Ann");
        // OK stores the name from the text field at item 1 and shows the table.
        shows(() -> form.commandAction(new Command("", Command.OK, 1), form));
        assertTrue(((StringItem) ((InfoForm) current()).get(0)).getText().contains("Ann  "));
        // menu() restarts the MIDlet, so the table below is read back from the store.
        menu();
        // A null title and message and a score of -1 show the table without asking for a name.
        shows(() -> midlet.recordScore(null, null, -1));
        String table = ((StringItem) ((InfoForm) current()).get(0)).getText();
        assertTrue(table, table.startsWith("1. Ann       120\n"));
    }

    /** The phone's store, opened on its own, since the game closes it after each use. */
    private static RecordStore store() throws Exception
    {
        // false opens only an existing store and does not create one.
        return RecordStore.openRecordStore(BreakMMIDlet.class.getName(), false);
    }

    @Test
    public void scoreMidletMapsGameRecordsAfterTheSettings() throws Exception
    {
        midlet.saveRecord(0, new byte[] {7, 8});
        // Store record ids are the game's index plus 5, so game record 0 is store record 5.
        assertArrayEquals("game record 0 is store record 5", new byte[] {7, 8}, store().getRecord(5));
        midlet.saveByte(-4, (byte) 0);
        // -4 + 5 = 1.
        assertArrayEquals("-4 is the sound record", new byte[] {0}, store().getRecord(1));
        try
        {
            // Index 1 would be store record 6, and the error message ends with the game index.
            midlet.saveByte(1, (byte) 1);
            fail("the game has one record");
        }
        catch (RuntimeException e)
        {
            assertTrue(e.getMessage(), e.getMessage().endsWith(":1"));
        }
        store().deleteRecord(5);
        // With record 5 deleted, loadByte reports -1.
        assertEquals("an unreadable record reads as -1", -1, midlet.loadByte(0));
    }

    @Test
    public void keysLatchIntoFrames() throws Exception
    {
        int right = key(Canvas.RIGHT);
        game.keyPressed(right);
        // A latch copies the keys gathered since the last frame into this frame's state.
        latch();
        assertTrue(game.isKeyHeld(Canvas.RIGHT));
        assertTrue(game.isKeyPressed(Canvas.RIGHT));
        assertTrue(game.wasKeysUpdated());
        latch();
        assertTrue("held until released", game.isKeyHeld(Canvas.RIGHT));
        // The second latch clears pressed, keeps held, and reports no change.
        assertFalse("pressed for one frame", game.isKeyPressed(Canvas.RIGHT));
        assertFalse(game.wasKeysUpdated());
        game.keyReleased(right);
        latch();
        latch();
        assertFalse(game.isKeyHeld(Canvas.RIGHT));

        tap(Canvas.FIRE);
        latch();
        // A press and release between two latches still shows as pressed and held for one frame.
        assertTrue("a tap between frames still counts", game.isKeyPressed(Canvas.FIRE));
        assertTrue(game.isKeyHeld(Canvas.FIRE));
        latch();
        assertFalse(game.isKeyHeld(Canvas.FIRE));

        tap('#');
        latch();
        assertTrue("'#' is bit 58", game.isKeyHeld(58));
        tap(-8);
        latch();
        // All negative codes map to bit 0, so -8 and -100 test the same bit.
        assertTrue("negative codes share bit 0", game.isKeyHeld(-100));
        game.keyPressed(-7);
        latch();
        assertFalse("soft keys are not game keys", game.wasKeysUpdated());

        Graphics g = Image.createImage(200, 200).getGraphics();
        // x -5 width 20 is clipped to x 0 width 15, and y 60 height 10 is cut at row 64.
        GameCanvas.setClipRect(g, -5, 60, 20, 10);
        assertEquals(0, g.getClipX());
        assertEquals(15, g.getClipWidth());
        assertEquals(60, g.getClipY());
        assertEquals("clamped to the 64 high game area", 4, g.getClipHeight());
    }

    @Test
    public void paddleLimitsAndTimers() throws Exception
    {
        Paddle paddle = game.player;
        for (int i = 0; i < 20; i++)
            paddle.applyPowerUp(0);
        paddle.updateBounds();
        // Power-up 0 adds a 6-pixel segment to the 12-pixel base, up to 12 segments, which is 84
        // pixels.
        assertEquals("12 segments at most", 12 + 6 * 12, paddle.width);
        for (int i = 0; i < 20; i++)
            paddle.applyPowerUp(10);
        paddle.updateBounds();
        // Power-up 10 removes segments down to one, which is 18 pixels.
        assertEquals("one segment at least", 12 + 6, paddle.width);
        for (int i = 0; i < 20; i++)
            paddle.applyPowerUp(4);
        // Power-up 4 adds lives, up to 9.
        assertEquals(9, paddle.lives);

        // Right is held and latched so an unfrozen paddle would move.
        game.keyPressed(key(Canvas.RIGHT));
        latch();
        paddle.applyPowerUp(13);
        GameObject.delta = 600;
        int x = paddle.posX;
        // The first 600 ms of the freeze pass with no move; the second update reaches 1200 ms.
        paddle.update();
        assertEquals("frozen", x, paddle.posX);
        paddle.update();
        assertTrue("thawed after 1200 ms", paddle.posX > x);

        paddle.applyPowerUp(15);
        x = paddle.posX;
        GameObject.delta = 100;
        paddle.update();
        assertTrue("reversed: right moves left", paddle.posX < x);
        x = paddle.posX;
        // 100 + 9900 ms completes the 10 seconds of reversal.
        GameObject.delta = 9900;
        paddle.update();
        assertTrue("normal again after 10 s", paddle.posX > x);
    }

    @Test
    public void bombsAreLimitedByKind()
    {
        // Counts per kind are cleared so the limits start from zero.
        Bomb.resetCounts();
        game.debris.removeAllElements();
        for (int i = 0; i < 5; i++)
            Bomb.spawn(40, 40, 0);
        // Kind 0 allows three bombs at once, so two of the five spawns are refused.
        assertEquals("three of kind 0", 3, game.debris.size());
        for (int i = 0; i < 3; i++)
            Bomb.spawn(40, 40, 1);
        assertEquals("one of kind 1", 4, game.debris.size());
        GameObject.delta = 2000;
        // In 2000 ms every bomb leaves above the field and is removed, which frees its kind's
        // places.
        GameObject.updateAll(game.debris);
        assertEquals("gone above the field", 0, game.debris.size());
        Bomb.spawn(40, 40, 0);
        Bomb.spawn(40, 40, 1);
        assertEquals("their places are free again", 2, game.debris.size());
    }

    @Test
    public void resourceLoaderFailsWithThePathAndPadsTheTexts()
    {
        try
        {
            ResourceLoader.openResource("/missing.bin");
            fail();
        }
        catch (RuntimeException e)
        {
            // The failure message ends with the missing path.
            assertTrue(e.getMessage(), e.getMessage().endsWith("/missing.bin"));
        }
        assertEquals("About", ResourceLoader.getText(79));
        // An index past the texts returns an empty string instead of failing.
        assertEquals("", ResourceLoader.getText(80));
    }
}
