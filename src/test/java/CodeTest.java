/*
 * Boots to a new game and checks that 9 scores only after the code is typed. It then forces a
 * landing on 7, which grants the bonus, and a landing on 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeTest {
    @Test
    public void theCodeLetsNumberKeysChooseTheOutcomeAndNineBuysPoints() {
        Phone.boot();
        Phone.toMainMenu();
        GameScreen game = Phone.newGame();
        Phone.key('9');
        assertEquals("before the code, 9 does nothing", 0, game.score);
        Phone.enterCode();
        Phone.key('9');
        // One press of 9 adds 1200 points and costs one of the 20 starting credits.
        assertEquals(1200, game.score);
        assertEquals(19, game.credits);
        assertEquals(6, Phone.land('7'));
        assertTrue(game.hasBonus);
        Phone.backToPicker();
        assertEquals(14, Phone.land('6'));
    }
}
