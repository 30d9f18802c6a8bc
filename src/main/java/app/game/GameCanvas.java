package app.game;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game loop on its own thread. Key events are latched into
 * per-frame snapshots.
 */
public abstract class GameCanvas extends FullCanvas implements Runnable
{

    /**
     * Random numbers & constructor
     */
    
    public boolean nextBoolean()
    {
        return (random.nextInt() & 1) != 0;
    }
    
    public int randomBelow(int z)
    {
        // The sign bit is masked so the result is 0..z-1. A z of 0 throws ArithmeticException.
        return (random.nextInt() & 0x7fffffff) % z;
    }
    
    public int nextRandom()
    {
        return random.nextInt();
    }
    
    public GameCanvas(ScoreMidlet midlet, int width, int height)
    {
        this.midlet = midlet;
        setSize(width, height);
        random = new Random();
    }
    
    /**
     * Overrides
     */
    
    public void setSize(int width, int height)
    {
        // Non-positive sizes mean the full canvas. The game area is centered, so a 176 wide canvas
        // with a 128 wide game gives offsetX 24.
        if (width <= 0)
            width = getWidth();
        if (height <= 0)
            height = getHeight();
        
        gameWidth = width;
        gameHeight = height;
        
        offsetX = (getWidth() - width) / 2;
        offsetY = (getHeight() - height) / 2;
        hasOffset = (offsetX | offsetY) != 0;
        scaled = getWidth() != width || getHeight() != height;
    }
    
    public void stop()
    {
        setState(stopped);
    }
    
    private void setState(byte new_state)
    {
        synchronized (stateLock)
        {
            // Once stopped, the state never changes, so showNotify cannot restart a stopped loop.
            if (state != stopped)
            {
                state = new_state;
            }
        }
    }
    
    public void showNotify()
    {
        requestRepaint();
        resetKeys();
        setState(running);
    }
    
    public void hideNotify()
    {
        setState(paused);
    }
    
    public final void run()
    {
        long before = System.currentTimeMillis(); 
        long startTime = before;
        while (state != stopped)
        {
            if (showingSplash)
                runSplashLoop();
            
            // Extra draws each pass make the game's random sequence depend on timing.
            random.nextInt();
            
            if (state == running)
            {
                // Control the lights
                if (lightsOn)
                    DeviceControl.setLights(0, 100);

                // Update the game
                latchKeys();
                update();
                
                // Update the repaint flag
                updateRepaintFlag();

                // Make sure we ended up in "running" state
                if (state == running)
                {
                    // Repaint
                    if (!fullRepaint)
                        repaint(offsetX, offsetY, gameWidth, gameHeight);
                    else
                        repaint();
                    serviceRepaints();
                }
                else if (state == stopped)
                    break;

                // Yield execution
                Thread.yield();

                // Sleep for the target frame time if the last frame was short
                if (sleepTime < targetFrameMs)
                {
                    try
                    {
                        Thread.sleep(targetFrameMs);
                        random.nextInt();
                    }
                    catch (InterruptedException e) {}
                }

                // Adjust sleep time and lag
                long now = System.currentTimeMillis();
                // Capped so a long stall counts as at most 100 ms. sleepTime is lag/8 rounded up,
                // and the rest is carried. For example, lag 0 with deltaT 30 gives sleepTime 4 and
                // lag 26.
                int deltaT = (int) (now - before);
                if (deltaT > maxFrameMs)
                    deltaT = maxFrameMs;
                lag += deltaT;
                sleepTime = lag / 8;
                if ((lag % 8) > 0)
                    sleepTime++;
                lag -= sleepTime;
                before = now;
            }
            else if (state == stopped)
                break;
            else
            {
                try {
                    random.nextInt();
                    Thread.sleep(100);
                }
                catch (InterruptedException e) {}
                // Resets the clock so the pause is not counted as one long frame.
                before = System.currentTimeMillis();
                sleepTime = 0;
            }
        } // while state != stopped
    }
    
    private void runSplashLoop()
    {
        // The timeout starts on the first running pass, not in startSplash. It ends on timeout or
        // on any key press.
        long show_until = 0;
        while (state != stopped)
        {
            if (state == running)
            {
                repaint();
                serviceRepaints();
                
                if (!splashStarted)
                {
                    show_until = System.currentTimeMillis() + splashDuration;
                    splashStarted = true;
                    // Runs once, while the splash is still showing.
                    midlet.onReady();
                }
                
                // Process incoming events
                latchKeys();
                
                if (System.currentTimeMillis() > show_until ||
                    wasKeysUpdated())
                {
                    // Get rid of it and carry on
                    splash = null;
                    showingSplash = false;
                    midlet.showMenu();
                    return;
                }
            }
            try {
                Thread.sleep(50);
                random.nextInt();
            }
            catch (InterruptedException e) {}
        }
    }
    
    public final void paint(Graphics g)
    {
        if (!showingSplash)
        {
            if (scaled && fullRepaint)
            {
                // setColor ignores the high byte, so this is black. It clears the border outside
                // the game area, then clips to that area, still in the untranslated coordinates.
                g.setColor(0xFF000000);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setClip(getOffsetX(), getOffsetY(), gameWidth, gameHeight);
            }
            g.translate(getOffsetX(), getOffsetY());
            paintState(g);
        }
        else
            paintSplash(g);
    }
    
    public void paintSplash(Graphics g)
    {
        // Local copy, since the game thread may set splash to null between the check and the draw.
        Image splash = this.splash;
        if (splash != null)
        {
            int w = getWidth(), h = getHeight();
            g.setColor(0xFF000000);
            g.fillRect(0, 0, w, h);
            g.drawImage(splash, (w - splash.getWidth()) / 2,
                (h - splash.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public abstract void paintState(Graphics g);
    
    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, gameWidth, gameHeight);
    }
    
    /**
     * Clamps only when the game area is offset. For example, x -5 and w 20 become x 0 and w 15. A
     * rectangle fully outside ends with a non-positive size.
     */
    public static void setClipRect(Graphics g, int x, int y, int w, int h)
    {
        if (GameCanvas.hasOffset)
        {
            // Clamp the clip rectangle to the game area
            
            // First check horizontals
            if (x < 0)
            {
                w += x;
                x = 0;
            }
            final int overflowW = x + w - gameWidth;
            if (overflowW > 0)
                w -= overflowW;
            // Then verticals
            if (y < 0)
            {
                h += y;
                y = 0;
            }
            final int overflowH = y + h - gameHeight;
            if (overflowH > 0)
                h -= overflowH;
        }
        g.setClip(x, y, w, h);
    }
    
    // The midlet that owns this canvas
    private ScoreMidlet midlet;

    // Frame timing
    private int targetFrameMs = 10;
    private int maxFrameMs = 100;
    private int lag;
    private int sleepTime = 0;
    
    // Held keys, latched by the game loop for the current frame
    private volatile long heldFrame;
    // Pressed keys, latched by the game loop for the current frame
    private volatile long pressedFrame;
    // Keys pressed since the last latch, changed from key events
    private volatile long pressedEvents;
    // Currently held keys, changed from key events; released keys are removed when latching
    private volatile long heldKeys;
    // Currently released, changed from key events and not modified by the game loop
    private volatile long releasedKeys;
    // Whether anything was pressed, latched by the game loop
    private volatile boolean keysUpdated;
    // Internal variable somewhat similar to keysUpdated, avoiding race conditions
    private volatile boolean keysChanged;
    
    // Whether the game should fully repaint itself; changed from repaintRequested when latching
    private volatile boolean fullRepaint;
    // Internal variable somewhat similar to fullRepaint, avoiding race conditions
    private volatile boolean repaintRequested;

    // Screen size
    public static int gameWidth, gameHeight, offsetX, offsetY;

    // Helper flags
    public static boolean hasOffset, scaled;
    
    // Thread state
    private volatile byte state;
    private final static byte running = 1, paused = 0, stopped = 2;
    private volatile boolean lightsOn;
    private final Object stateLock = new Object();
    private final Object keyLock = new Object();
    
    // Splash screen
    private Image splash;
    private boolean splashStarted;
    private volatile int splashDuration;
    private boolean showingSplash;

    // Random number generator
    private Random random;
    
    /**
     * Methods
     */
    
    public int getOffsetX() { return offsetX; }
    public int getOffsetY() { return offsetY; }
    
    /**
     * Gives a bit index into the 64-bit key masks. All negative codes share bit 0, and long shifts
     * use only the low 6 bits, so codes of 64 or more alias lower bits.
     */
    private final int mapKey(int keyCode)
    {
        // Map "#" and negative key codes to bit positions
        if (keyCode == '#')
            return 58;
        else if (keyCode < 0)
            return 0;
        else
            return keyCode;
    }
    
    public boolean isKeyHeld(int keyCode)
    {
        long mask = 1L << mapKey(keyCode);
        return (heldFrame & mask) != 0L;
    }
    
    public boolean isKeyPressed(int keyCode)
    {
        long mask = 1L << mapKey(keyCode);
        return (pressedFrame & mask) != 0L;
    }
    
    public boolean wasKeysUpdated()
    {
        return keysUpdated;
    }
    
    public void resetKeys()
    {
        synchronized (keyLock)
        {
            pressedEvents = 0L;
            pressedFrame = 0L;
            keysUpdated = false;
            heldKeys = 0L;
            heldFrame = 0L;
            releasedKeys = 0L;
        }
    }
    
    private void pressKey(int keyCode)
    {
        long mask = 1L << mapKey(keyCode);
        synchronized (keyLock)
        {
            // Only presses set keysChanged, so wasKeysUpdated ignores releases.
            pressedEvents |= mask;
            // Pressed keys are put into both "held" and "pressed" vectors
            heldKeys |= mask;
            // A pressed key is no longer released
            releasedKeys &= ~mask;
            keysChanged = true;
        }
    }
    
    private void releaseKey(int keyCode)
    {
        long mask = 1L << mapKey(keyCode);
        synchronized (keyLock)
        {
            // Released keys are put to the "released" vector, and are removed
            // from the "held" vector at the beginning of each cycle
            releasedKeys |= mask;
        }
    }
    
    private void latchKeys()
    {
        // We now copy the variables that were possibly updated between
        // event queue and game loop.
        synchronized (keyLock)
        {
            // Latch pressed keys
            pressedFrame = pressedEvents;
            pressedEvents = 0L;
            // Latch held keys
            heldFrame = heldKeys;
            // Remove released keys from the list of held keys, then use them
            // to initialize the next cycle
            heldKeys &= ~releasedKeys;
            // Tell game loop whether anything changed
            keysUpdated = keysChanged;
            keysChanged = false;
        }
    }
    
    public int getFrameTime()
    {
        return sleepTime;
    }
    
    public abstract void update();
    
    private final void handleKey(int keyCode, boolean press)
    {
        switch (keyCode)
        {
        case -5: // key code -5 acts as fire
            keyCode = Canvas.FIRE;
            break;
        default:
            // Map to the game action, if any
            int act = getGameAction(keyCode);
            // When there is no game action, the raw key code is kept.
            if (act != 0)
                keyCode = act;
            break;
        }
        
        if (press)
            pressKey(keyCode);
        else
            releaseKey(keyCode);
    }
    
    public void keyPressed(int keyCode)
    {
        // Codes -6 and -7 open the menu, except during the splash, and never enter key state.
        if (keyCode == -6 || keyCode == -7)
        {
            if (!showingSplash)
                midlet.showMenu();
        }
        else
            handleKey(keyCode, true);
    }
    
    public void keyReleased(int keyCode)
    {
        handleKey(keyCode, false);
    }
    
    /**
     * Held state already covers auto-repeat.
     */
    public void keyRepeated(int keyCode) {}
    
    public void pointerDragged(int posX, int posY) {}

    public void pointerPressed(int posX, int posY) {}
    
    public void pointerReleased(int posX, int posY) {}
    
    public boolean isFullRepaint()
    {
        return fullRepaint;
    }
    
    public void requestRepaint()
    {
        repaintRequested = true;
    }
    
    private void updateRepaintFlag()
    {
        // Consumes the request, so a full repaint lasts one frame unless requested again.
        fullRepaint = repaintRequested;
        repaintRequested = false;
    }

    public void startSplash(String image, int duration)
    {
        // Set before loading, and paintSplash tolerates a null image.
        showingSplash = true;
        splashDuration = duration;
        splash = ResourceLoader.loadImage(image); 
    }

}
