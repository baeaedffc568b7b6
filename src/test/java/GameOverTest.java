/*
 * Plays to 22800 points with sound on, types a name by multi-tap and accepts the trophy. It then
 * relaunches to check that the score table, the trophy and the sound flag were stored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void aTableScoreAsksForANameThenOffersATrophyAndBothComeBackAfterARestart() {
        Phone.boot();
        Phone.toMainMenu(true);
        Phone.playToGameOver();
        GameScreen game = Phone.game();
        assertEquals(22800, game.score);
        Phone.key(Phone.LEFT_SOFT);
        // State 24 is the name entry the helper waited for, so staying there shows the left soft
        // key did nothing.
        assertEquals("a blank name is refused", 24, game.state);
        // Two taps of 2 give B and two taps of 3 give E. Each 400 ms sleep lets the tap cycle end,
        // so the next key starts a new letter, and Clear removes the letter that 4 began.
        Phone.key('2');
        Phone.key('2');
        Phone.sleep(400);
        Phone.key('3');
        Phone.key('3');
        Phone.sleep(400);
        Phone.key('4');
        Phone.key(Phone.CLEAR);
        assertEquals("BE", game.textBox.getText());
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the trophy offer", () -> Phone.puzzleState() == 40, 2000);
        assertEquals("BE", game.highscoreNames[0][0]);
        assertEquals("22800", game.highscoreNames[1][0]);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(41, Phone.puzzleState());
        byte kind = game.trophyKinds[0];
        // These are the same kinds RulesTest expects for a score of 100.
        assertTrue(kind >= 9 && kind <= 11);
        assertEquals(22800, game.trophyScores[0]);

        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);
        Phone.exitFromMainMenu();
        Phone.relaunch();
        Phone.waitFor("the sound prompt", () -> Phone.splashPhase() == 4, 10000);
        assertTrue("the sound flag comes back", GameApp.app.menu.soundEnabled);
        game = Phone.game();
        assertArrayEquals(new String[] { "BE", "", "", "", "", "", "", "", "", "" }, game.highscoreNames[0]);
        assertEquals("22800", game.highscoreNames[1][0]);
        assertEquals(kind, game.trophyKinds[0]);
        assertEquals(22800, game.trophyScores[0]);
        // A kind of -1 in the second slot shows that only one trophy was stored.
        assertEquals(-1, game.trophyKinds[1]);
    }
}
