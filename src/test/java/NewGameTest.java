/*
 * Saves a game from the pause list, checks that the main menu then offers to continue it or start
 * over, and checks that the save survives an exit and relaunch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    /**
     * Opens the pause list with the right soft key, moves down the given number of entries,
     * chooses, and waits for the main menu. Entry 1 saves first; after entry 2 the earlier save is
     * still there.
     */
    private static void pauseAndChoose(int entry) {
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.paused);
        for (int i = 0; i < entry; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);
    }

    @Test
    public void aSavedGameIsOfferedAndContinuesEvenAfterARestart() {
        Phone.boot();
        Phone.toMainMenu();
        GameScreen game = Phone.newGame();
        assertEquals(20, game.credits);
        assertEquals(0, game.score);
        Phone.enterCode();
        Phone.key('9');
        pauseAndChoose(1);
        assertTrue(GameSaver.initialized);

        Phone.key(Phone.FIRE);
        assertEquals(34, Phone.menuState());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(20);
        assertEquals(1200, game.score);
        assertEquals(19, game.credits);

        pauseAndChoose(1);
        Phone.key(Phone.FIRE);
        // The right soft key at state 34 starts over with 20 credits and no score. The save from
        // the step above stays stored, as the relaunch below shows.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitState(20);
        assertEquals(0, game.score);
        assertEquals(20, game.credits);
        pauseAndChoose(2);

        Phone.exitFromMainMenu();
        Phone.relaunch();
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        assertEquals(34, Phone.menuState());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(20);
        assertEquals(1200, Phone.game().score);
        assertEquals(19, Phone.game().credits);
    }
}
