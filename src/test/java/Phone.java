import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the game in MicroEmulator's Headless host inside the test JVM and presses its keys as a
 * player would. Each test class gets a JVM of its own (see the pom), so each starts on a phone
 * with empty record stores.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    private Phone() {
    }

    /** Starts the MIDlet the first time, as the README's start command does. */
    static void boot() {
        if (GameApp.app == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "game.jad", "GameApp" });
        }
        waitFor("the MIDlet to start", () -> GameApp.app != null && GameApp.app.screen != null, 10000);
    }

    /** Has the host start the ended MIDlet again, on the same record stores. */
    static void relaunch() {
        GameApp old = GameApp.app;
        waitFor("the MIDlet to end", Phone::ended, 5000);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the MIDlet to start again", () -> GameApp.app != old && GameApp.app.screen != null, 10000);
    }

    static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** Passes the splash screens, and the language picker if it shows, and answers the sound prompt. */
    static void toMainMenu() {
        waitFor("the language picker or the sound prompt", () -> splashPhase() >= 3, 10000);
        if (splashPhase() == 3) {
            key(FIRE);
        }
        waitFor("the sound prompt", () -> splashPhase() == 4, 2000);
        key(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 30, 2000);
    }

    static int splashPhase() {
        Screen s = GameApp.app.screen;
        return s instanceof SplashScreen ? ((SplashScreen) s).phase : -1;
    }

    static int menuState() {
        Screen s = GameApp.app.screen;
        return s instanceof MenuScreen2 ? ((MenuScreen2) s).state : -1;
    }

    static int puzzleState() {
        Screen s = GameApp.app.screen;
        return s instanceof PuzzleScreen ? ((Number) get(s, "state")).intValue() : -1;
    }

    static GameScreen game() {
        return GameApp.app.game;
    }

    /** Presses and releases a key, then lets the game run two frames. */
    static void key(int code) {
        GameApp.app.canvas.keyPressed(code);
        GameApp.app.canvas.keyReleased(code);
        frames(2);
    }

    static void keys(String typed) {
        for (int i = 0; i < typed.length(); i++) {
            key(typed.charAt(i));
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            int f = GameApp.app.canvas.frameCount;
            long end = System.currentTimeMillis() + 500;
            while (GameApp.app.canvas.frameCount == f && System.currentTimeMillis() < end) {
                sleep(5);
            }
        }
    }

    static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static Object get(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
