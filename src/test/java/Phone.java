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
        boot("game.jad");
    }

    static void boot(String descriptor) {
        if (GameApp.app == null) {
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", descriptor, "GameApp" });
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
        toMainMenu(false);
    }

    static void toMainMenu(boolean sound) {
        waitFor("the language picker or the sound prompt", () -> splashPhase() >= 3, 10000);
        if (splashPhase() == 3) {
            key(FIRE);
        }
        waitFor("the sound prompt", () -> splashPhase() == 4, 2000);
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 30, 2000);
    }

    /** From the main menu, with no saved game: entry 0 opens the game on the level picker. */
    static GameScreen newGame() {
        key(FIRE);
        waitFor("the level picker", () -> GameApp.app.screen instanceof CodeScreen && game().state == 20, 2000);
        return game();
    }

    /** Types the code that lets the number keys choose the outcome of the next spin. */
    static void enterCode() {
        keys("*#1397#");
        waitFor("the code to take", () -> game().forcedMode, 1000);
    }

    /** On the level picker with the code entered: spins and waits for the outcome it chose. */
    static int land(char outcomeKey) {
        int credits = game().credits;
        key(outcomeKey);
        waitFor("the spin", () -> game().state == 21, 1000);
        waitFor("the wheel to stop", () -> game().state != 21 && game().state != 25, 20000);
        if (game().credits != credits - 1 && game().state != 4 && game().state != 5 && game().state != 6) {
            throw new AssertionError("a spin takes one credit");
        }
        return game().state;
    }

    /** Waits until play is back on the level picker, a round's pot counted. */
    static void backToPicker() {
        waitFor("the level picker", () -> game().state == 20 && !game().finished, 30000);
    }

    static void waitState(int state) {
        waitFor("game state " + state, () -> game().state == state, 15000);
    }

    /** Plays a game from 20 credits down to one for 22800 points, spins it away, and waits for the name entry. */
    static void playToGameOver() {
        if (!(GameApp.app.screen instanceof CodeScreen)) {
            newGame();
        }
        if (!game().forcedMode) {
            enterCode();
        }
        while (game().credits > 1) {
            key('9');
        }
        land('2');
        waitFor("the name entry", () -> game().state == 24, 15000);
        sleep(400); // a tap cycle left open by the last name ends first
    }

    /** Ends the MIDlet through the main menu's exit prompt. */
    static void exitFromMainMenu() {
        key(RIGHT_SOFT);
        key(LEFT_SOFT);
        waitFor("the MIDlet to end", Phone::ended, 5000);
    }

    /** On the main menu: Up from the first entry wraps to the last, and Down wraps back. */
    static void assertMenuWrapsAt(int last) {
        Object menu = GameApp.app.screen;
        key(UP);
        org.junit.Assert.assertEquals(last, get(menu, "cursor"));
        key(DOWN);
        org.junit.Assert.assertEquals(0, get(menu, "cursor"));
    }

    static int splashPhase() {
        Screen s = GameApp.app.screen;
        return s instanceof SplashScreen ? ((SplashScreen) s).phase : -1;
    }

    static int menuState() {
        Screen s = GameApp.app.screen;
        return s instanceof MainMenuScreen ? ((MainMenuScreen) s).state : -1;
    }

    static int puzzleState() {
        Screen s = GameApp.app.screen;
        return s instanceof TrophyRoomScreen ? ((Number) get(s, "state")).intValue() : -1;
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

    static void set(Object target, String name, Object value) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of the game's own that no key reaches alone. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
