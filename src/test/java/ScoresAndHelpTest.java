/*
 * Drives the menus with simulated keys through two help pages, a score table and back to the main
 * menu (state 30), then starts a game, checking the menu state after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScoresAndHelpTest {
    @Test
    public void helpHasTwoPagesAndTheScoreTableStartsAGame() {
        Phone.boot();
        Phone.toMainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(35, Phone.menuState());
        Phone.key(Phone.LEFT_SOFT);
        // Left soft turns to the second help page, and right soft goes back a page each time, from
        // 36 to 35 and then to the menu.
        assertEquals(36, Phone.menuState());
        assertEquals("1.0.0", GameApp.separatorText);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(35, Phone.menuState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(30, Phone.menuState());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(32, Phone.menuState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(30, Phone.menuState());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        // Waiting for state 20 lets the game screen load before its type is checked.
        Phone.waitState(20);
        assertTrue(GameApp.app.screen instanceof CodeScreen);
    }
}
