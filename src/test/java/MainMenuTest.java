/*
 * Checks that the main menu cursor wraps over six entries, that the right soft key opens state 37
 * and a second press returns to the menu, then exits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownWrapOverSixEntriesAndTheExitPromptGoesBackOrEnds() {
        Phone.boot();
        Phone.toMainMenu();
        Phone.assertMenuWrapsAt(5);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(37, Phone.menuState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(30, Phone.menuState());
        Phone.exitFromMainMenu();
    }
}
