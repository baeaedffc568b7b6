/*
 * Walks from boot through the splash phases, the language picker and the sound prompt, then
 * relaunches to check that the chosen language outlasts an exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void passesSplashPickerAndSoundPromptToTheMainMenu() {
        Phone.boot();
        Phone.waitFor("splash 2", () -> Phone.splashPhase() == 2, 5000);
        Phone.waitFor("the language picker", () -> Phone.splashPhase() == 3, 5000);
        Phone.key(Phone.DOWN);
        assertEquals(1, MenuScreen.language);
        Phone.key(Phone.FIRE);
        assertEquals(4, Phone.splashPhase());
        // Right soft at the sound prompt reaches the menu with sound off.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);
        assertEquals(1, MenuScreen.loadedLanguage);
        assertTrue(!GameApp.app.menu.soundEnabled);
        GameApp.exitApp();
        Phone.relaunch();
        // After the relaunch the sound prompt shows again while language 1 is already loaded.
        Phone.waitFor("the sound prompt", () -> Phone.splashPhase() == 4, 10000);
        assertEquals(1, MenuScreen.loadedLanguage);
    }
}
