package app.game;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: the phone, MicroEmulator headless in this JVM with its record store in memory,
 * running app.game.BreakMMIDlet with the properties of the built jar's manifest.
 */
final class Phone
{
    /**
     * These codes must equal the values GameScreen gives its state field, since state() reads that
     * field.
     */
    static final int GAME_PLAY = 2, GAME_OVER = 3, PRE_LEVEL = 6, LEVEL_FAIL = 8, LEVEL_CLEARED = 9;

    static Manifest manifest;
    static BreakMMIDlet midlet;
    private static Common phone;

    /** Starts the game anew on the same phone; the record store lives on between starts. */
    static BreakMMIDlet start() throws Exception
    {
        // Only the first call boots the emulator; later calls quit the old game only while it is
        // still the current MIDlet.
        if (phone == null)
            boot();
        else if (MIDletBridge.getCurrentMIDlet() == midlet)
        {
            // A loop still repainting when the phone closes the display waits there for ever.
            stopLoop();
            midlet.quit();
        }
        phone.initMIDlet(true);
        midlet = (BreakMMIDlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    private static void boot() throws Exception
    {
        // The system property game.jar must name the built jar.
        JarFile jar = new JarFile(System.getProperty("game.jar"));
        manifest = jar.getManifest();
        // The manifest is written out as a JAD so that --propertiesjad hands its attributes to the
        // MIDlet.
        File file = File.createTempFile("manifest", ".jad");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        manifest.write(out);
        out.close();
        jar.close();
        Headless headless = new Headless();
        // The emulator is reached through Headless's private field "emulator", so this breaks if
        // that field is renamed.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        phone = (Common) emulator.get(headless);
        phone.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "--propertiesjad", file.getPath(), "app.game.BreakMMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** Starts the game and skips the splash with a key, as a player may. */
    static List menu() throws Exception
    {
        start();
        // The key is sent again on every poll, so a key pressed before the splash takes keys is
        // not lost.
        waitFor("the main menu", () -> {
            tap(Canvas.KEY_NUM5);
            return current() instanceof List;
        });
        return (List) current();
    }

    /** From the main menu's New game to play, with the ball still on the paddle. */
    static GameScreen play() throws Exception
    {
        select(menu(), 0);
        waitFor("the level banner", () -> state() == PRE_LEVEL);
        keyToPlay();
        return game();
    }

    /** Presses a key until a banner that waits for one gives way to play. */
    static void keyToPlay()
    {
        waitFor("play", () -> {
            tap(Canvas.KEY_NUM5);
            return state() == GAME_PLAY;
        });
    }

    static GameScreen game()
    {
        return (GameScreen) midlet.createGame();
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static int state()
    {
        return state(GameScreen.class);
    }

    /** GameScreen's state, or GameCanvas's loop state: 0 paused, 1 running, 2 stopped. */
    static int state(Class<?> owner)
    {
        try
        {
            // The field is read from game() even when owner is GameCanvas, so GameCanvas must
            // declare it and GameScreen must be one.
            Field state = owner.getDeclaredField("state");
            state.setAccessible(true);
            return state.getInt(game());
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    static Ball ball()
    {
        // The ball must be the first of the bullets.
        return (Ball) game().bullets.elementAt(0);
    }

    static String text(int index)
    {
        return ResourceLoader.getText(index);
    }

    /** A key pressed and let go before the game's next frame. */
    static void tap(int keyCode)
    {
        game().keyPressed(keyCode);
        game().keyReleased(keyCode);
        pause(30);
    }

    static int key(int gameAction)
    {
        return game().getKeyCode(gameAction);
    }

    /** Chooses a list entry, as the phone's select key does. */
    static void select(List list, int index)
    {
        list.setSelectedIndex(index, true);
        shows(() -> midlet.commandAction(List.SELECT_COMMAND, list));
    }

    static void command(int type, Displayable on)
    {
        shows(() -> midlet.commandAction(new Command("", type, 1), on));
    }

    /** Runs what changes the screen, then gives the phone's display time to show the new one. */
    static void shows(Runnable action)
    {
        Displayable before = current();
        action.run();
        // This waits at most two seconds and never fails; an action that keeps the same screen
        // just costs the full wait.
        long end = System.currentTimeMillis() + 2000;
        while (current() == before && System.currentTimeMillis() < end)
            pause(20);
    }

    /** Stops the game's loop, so that a test steps the game and latches its keys itself. */
    static GameScreen stopLoop() throws Exception
    {
        game().stop();
        waitFor("the game loop to end", () -> gameThread() == null);
        return game();
    }

    /** The frame's key latch, which the game loop runs before each frame. */
    static void latch() throws Exception
    {
        // The private method's name must stay latchKeys.
        Method latch = GameCanvas.class.getDeclaredMethod("latchKeys");
        latch.setAccessible(true);
        latch.invoke(game());
    }

    static Thread gameThread()
    {
        // Any thread with GameCanvas.run on its stack counts, and the first one found is returned;
        // null means no loop is running.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : e.getValue())
                if (frame.getClassName().equals(GameCanvas.class.getName()) && frame.getMethodName().equals("run"))
                    return e.getKey();
        return null;
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // otherwise it is polled every 20 ms for up to eight seconds.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // An interrupted sleep fails the test rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    private Phone() {}
}
