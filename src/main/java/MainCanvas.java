/*
 * Runs the game loop on its own thread and draws every screen inside a fixed 176x204 area centered
 * on the display, with black bars around it. Each frame, run() passes the latest key and the
 * per-frame update to whichever screen GameApp.app.screen holds, then repaints it. keyPressed()
 * and run() share pressedKeys under the object lock. hideNotify() pauses the loop, and
 * showNotify() or a key press resumes it, except that a CodeScreen whose game is not paused stays
 * paused until FIRE is pressed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

final class MainCanvas extends Canvas implements Runnable {

    private Thread thread = null;
    /**
     * Target frame length in milliseconds; run() sleeps only for whatever is left after the
     * frame's work.
     */
    public int frameDelay = 30;
    public int frameCount = 0;
    public int screenWidth;
    public int screenHeight;
    int offsetX;
    int offsetY;
    private boolean running = true;
    public boolean paused = false;
    public int mode;
    // The screen whose enterState() has run; run() enters a newly assigned one before its frame.
    private Screen entered = null;
    /**
     * Each pressed key is stored as one byte, shifted in from the right, so the low byte is always
     * the newest key.
     */
    private long pressedKeys = 0L;
    private long releasedKeys = 0L;  

    public MainCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        // Clamping keeps the game area at least 176x204, so both offsets below are never negative.
        if(screenWidth < 176)
            screenWidth = 176;
        screenHeight = getHeight();
        if(screenHeight < 204)
            screenHeight = 204;
        // Subtraction binds tighter than the shift: a 240-wide display gives (240-176)>>1 = 32
        // pixels on each side.
        offsetX = screenWidth - 176 >> 1;
        offsetY = screenHeight - 204 >> 1;
    }

    public final void start() {
        Display.getDisplay(GameApp.app).setCurrent(this);
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        running = false;
        // The loop ends once its current pass finishes and it sees running as false.
        thread = null;
    }

    public final void hideNotify() {
        paused = true;
        GameApp.suspended = true;
        GameApp.app.screen.visibilityChanged(true);
    }

    public final void clearKeys() {
        pressedKeys = 0L;
        releasedKeys = 0L;
    }

    public final void showNotify() {
        // For a CodeScreen whose game is not paused, this leaves the canvas paused, so the overlay
        // stays up until FIRE is pressed.
        if(!(GameApp.app.screen instanceof CodeScreen) ||
           GameScreen.paused) {
            paused = false;
            GameApp.suspended = false;
        }
    }

    public final void run() {
        while(running)  
            try {
                if(GameApp.app.screen != entered) {
                    entered = GameApp.app.screen;
                    entered.enterState();
                }
                // Any of three conditions freezes the loop: suspended by the app, canvas hidden,
                // or paused.
                if(GameApp.suspended || !isShown() || paused) {
                    // While paused only a SplashScreen still gets runFrame(); other screens are
                    // frozen and music is stopped.
                    if(GameApp.app.screen instanceof SplashScreen)
                        GameApp.app.screen.runFrame();
                    GameApp.app.menu.stopMusic();
                    repaint();
                    serviceRepaints();
                    Thread.sleep(200L);
                } else {
                    long time = System.currentTimeMillis();
                    if(pressedKeys > 0L) {
                        int key;
                        // Only the most recent key of the frame is read from the low byte; earlier
                        // ones are dropped. The byte cast undoes the +256 from keyPressed, so 250
                        // becomes the soft-key code -6. The lock shared with keyPressed keeps a key
                        // from landing between the read and the reset.
                        synchronized(this) {
                            if((key = (byte)pressedKeys) > 200)
                                key -= 256;
                            pressedKeys = 0L;
                        }
                        GameApp.app.screen.handleKey(key);
                    }
                    if(releasedKeys > 0L) {
                        releasedKeys = 0L;
                    }
                    GameApp.app.screen.runFrame();
                    frameCount++;
                    repaint();
                    serviceRepaints();
                    long delay = System.currentTimeMillis() - time;
                    // With frameDelay 30 and 12 ms of work, the thread sleeps 18 ms; a frame
                    // taking 30 ms or more only yields.
                    if(frameDelay - delay > 0L) {
                        Thread.sleep(frameDelay - delay);
                    } else {
                        Thread.yield();
                    }
                }
            }
            catch(Exception _ex) { }
    }

    public final synchronized void keyPressed(int key) {
        if(!(GameApp.app.screen instanceof CodeScreen) ||
           GameScreen.paused) {
            // As in showNotify, a key on any other screen resumes it.
            paused = false;
            GameApp.suspended = false;
        }

        // While paused, keys are not queued. Only FIRE (game action 8) resumes, and it then tells
        // the screen with visibilityChanged(false).
        if(paused) {
            int action = 0;
            if(key != -6 && key != -7) {
                try {
                    action = getGameAction(key);
                }
                catch(Exception _ex) {
                    action = 0;
                }
            }
            if(action == 8) {
                paused = false;
                GameApp.suspended = false;
                GameApp.app.screen.visibilityChanged(false);
            }
            return;
        }
        // For example, -6 becomes 250, so the code fits in one byte of pressedKeys.
        if(key < 0)
            key += 256; // map negative codes into 0..255
        // A long holds eight bytes, so older keys are shifted out.
        pressedKeys = pressedKeys << 8 | key;
    }

    public final int getGameAction(int key) {
        try {
            return super.getGameAction(key);
        }
        catch(Exception _ex) { 
        }
        return 0;
    }

    public final void keyReleased(int key) {
        if(key < 0)
            key += 256;
        releasedKeys = releasedKeys << 8 | key;
    }

    public final void paint(Graphics g) {

        // The screen draws in 0..176 by 0..204 coordinates, and the clip keeps it inside that
        // area.
        g.translate(offsetX, offsetY);
        g.setClip(0, 0, 176, 204);
        try {
            GameApp.app.screen.renderGame(g);
            // The overlay is drawn over the game frame only while paused.
            if(paused)
                GameApp.app.screen.drawOverlay(g);
        }
        catch(Exception _ex) { 
        }
        // After undoing the translation, the left, right, top and bottom bars and a one-pixel row
        // under the area are painted black.
        g.translate(-offsetX, -offsetY);
        g.setClip(0, 0, screenWidth, screenHeight + 1);
        g.setColor(0);
        g.fillRect(0, 0, offsetX, screenHeight);
        g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
        g.fillRect(offsetX, 0, 176, screenHeight - 204 >> 1);
        g.fillRect(offsetX, screenHeight - (screenHeight - 204 >> 1), 176, screenHeight - 204 >> 1);
        g.fillRect(0, 204 + offsetY, 176, 1);
    }
}
