/*
 * Tests game rules one method at a time, setting fields and calling private methods through
 * Phone's reflection helpers instead of keys. Every test shares one GameScreen from a single boot.
 * JUnit 4 fixes no test order, so each test writes the fields its checks depend on first. Timed
 * steps read the canvas frame count, which is written by hand before each call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a phone whose canvas is hidden: the frame loop stands still, so
 * the test sets the frame count the game's timing reads.
 */
public class RulesTest {
    private static GameScreen game;

    @BeforeClass
    public static void startAndHide() {
        Phone.boot();
        Phone.toMainMenu();
        // Once hidden, the frame count changes only when a test or the game writes it.
        GameApp.app.canvas.hideNotify();
        game = Phone.game();
    }

    /**
     * Replaces row 1 of the grid with the three values and returns what computeBonus makes of
     * them.
     */
    private static int fruitBars(int a, int b, int c) {
        ((byte[][]) Phone.get(game, "gridValues"))[1] = new byte[] { (byte) a, (byte) b, (byte) c };
        return (Integer) Phone.call(game, "computeBonus");
    }

    @Test
    public void fruitBarsScoreTheMiddleRow() {
        // Three 1s give 2500 and three 3s give 1500. Two 1s in any places give 1000, one gives
        // 500, and none with no triple gives 0.
        assertEquals(2500, fruitBars(1, 1, 1));
        assertEquals(1500, fruitBars(3, 3, 3));
        assertEquals(1000, fruitBars(1, 1, 4));
        assertEquals(1000, fruitBars(0, 1, 1));
        assertEquals(1000, fruitBars(1, 2, 1));
        assertEquals(500, fruitBars(2, 1, 0));
        assertEquals(0, fruitBars(0, 2, 3));
    }

    private static void tally(int frame) {
        GameApp.app.canvas.frameCount = frame;
        Phone.call(game, "tallyRound");
    }

    /**
     * Sets up the end of a round: the given state, the pot in pendingScore, score 0, and the bonus
     * marker as given.
     */
    private static void roundEndingWith(int state, int pot, boolean bonus) {
        game.state = state;
        game.score = 0;
        game.pendingScore = pot;
        game.hasBonus = bonus;
        game.finished = true;
    }

    @Test
    public void theTallyCountsAHundredAFrameOrTwentyFiveInTheCardsThenReturnsToThePicker() {
        // With a 350 pot, frames 3 and 4 add nothing. Frames 5 to 8 each move up to 100, the last
        // only the 50 left: 100, 200, 300, 350.
        roundEndingWith(7, 350, false);
        tally(3);
        assertEquals("the pot blinks first", 0, game.score);
        tally(4);
        assertEquals(0, game.score);
        int[] expected = { 100, 200, 300, 350 };
        for (int step = 0; step < 4; step++) {
            tally(5 + step);
            assertEquals(expected[step], game.score);
        }
        assertEquals(0, game.pendingScore);
        // Emptying the pot writes the frame count back to 5. The round stays in state 7 through
        // frame 13 and returns to the picker at frame 14, clearing finished.
        assertEquals(5, GameApp.app.canvas.frameCount);
        tally(13);
        assertEquals(7, game.state);
        tally(14);
        assertEquals(20, game.state);
        assertFalse(game.finished);

        // In state 15, a 100 pot counts 25 at frame 7 and leaves the marker set.
        roundEndingWith(15, 100, true);
        tally(7);
        assertEquals("the cards are never doubled", 25, game.score);
        assertTrue(game.hasBonus);
    }

    @Test
    public void aBonusMarkerDoublesThePotOnce() {
        // Frame 6 leaves the 600 pot alone. Frame 7 doubles it to 1200, uses up the marker and
        // resets the frame count to 0.
        roundEndingWith(12, 600, true);
        tally(6);
        assertEquals(600, game.pendingScore);
        tally(7);
        assertEquals(1200, game.pendingScore);
        assertFalse(game.hasBonus);
        assertEquals(0, GameApp.app.canvas.frameCount);
        // The counting step at frame 4 clears bonusArmed, so frame 7 takes 100 from the pot, 1200
        // to 1100, without doubling again.
        tally(4);
        assertFalse("counting clears the pending doubling", game.bonusArmed);
        tally(7);
        assertEquals(1100, game.pendingScore);
    }

    /**
     * Fills the score column with the given strings and the names P0, P1 and onward, blanking both
     * columns beyond them.
     */
    private static void table(String... scores) {
        for (int i = 0; i < 10; i++) {
            game.highscoreNames[1][i] = i < scores.length ? scores[i] : "";
            game.highscoreNames[0][i] = i < scores.length ? "P" + i : "";
        }
    }

    @Test
    public void aHighScoreGoesInAtItsPlaceAndTheTenthDrops() {
        // 3000 goes in below 5000 at index 1. The unparsable x becomes blank and moves to index 2,
        // and 200 drops off the end.
        table("5000", "x", "900", "800", "700", "600", "500", "400", "300", "200");
        game.score = 3000;
        assertTrue((Boolean) Phone.call(game, "isHighscore"));
        Phone.call(game, "addHighscore", "NEW");
        assertArrayEquals(new String[] { "5000", "3000", "", "900", "800", "700", "600", "500", "400", "300" }, game.highscoreNames[1]);
        assertEquals("NEW", game.highscoreNames[0][1]);
        assertEquals("an unparsable entry is cleared", "", game.highscoreNames[0][2]);
        // A score equal to an entry goes above it, so TIE takes index 0 ahead of P0's 900.
        table("900", "800");
        game.score = 900;
        Phone.call(game, "addHighscore", "TIE");
        assertArrayEquals(new String[] { "TIE", "P0", "P1", "", "", "", "", "", "", "" }, game.highscoreNames[0]);

        table("9000", "9000", "9000", "9000", "9000", "9000", "9000", "9000", "9000", "9000");
        game.score = 8000;
        assertFalse((Boolean) Phone.call(game, "isHighscore"));
        game.score = 9100;
        assertTrue((Boolean) Phone.call(game, "isHighscore"));
    }

    @Test
    public void theTrophyFollowsTheScore() {
        // Each row gives a score and the lowest and highest kind pickLevel may return for it; for
        // example, 28000 must give 3, 4 or 5.
        int[][] bands = { { 40000, 0, 0 }, { 35000, 1, 1 }, { 30000, 2, 2 }, { 28000, 3, 5 }, { 26000, 6, 8 }, { 100, 9, 11 } };
        for (int[] band : bands) {
            game.score = band[0];
            byte level = (Byte) Phone.call(game, "pickLevel");
            assertTrue(band[0] + " gives " + level, level >= band[1] && level <= band[2]);
        }
    }

    @Test
    public void aFullTrophyRoomDropsTheFirstHighestKind() {
        // The highest kind, 7, first appears at index 2. Placing removes that slot and shifts the
        // rest left, so kind 2 with score 3 moves to index 2 and kind 7 to index 3. Kind 5 with
        // 31000 is written at index 23.
        byte[] kinds = { 3, 1, 7, 2, 7, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4, 5, 6, 0, 1, 2, 3, 4 };
        System.arraycopy(kinds, 0, game.trophyKinds, 0, 24);
        for (int i = 0; i < 24; i++) {
            game.trophyScores[i] = i;
        }
        TrophyRoomScreen offer = new TrophyRoomScreen((byte) 40, (byte) 5, 31000);
        Phone.set(offer, "renderer", GameApp.app.font);
        Phone.call(offer, "placeNewTrophy");
        assertEquals(1, game.trophyKinds[1]);
        assertEquals(7, game.trophyKinds[3]);
        assertEquals(2, game.trophyKinds[2]);
        assertEquals(3, game.trophyScores[2]);
        assertEquals(5, game.trophyKinds[23]);
        assertEquals(31000, game.trophyScores[23]);
    }

    @Test
    public void theWheelLandsOnTheSlotAtTheTopEvenAtAnOddOffset() {
        SpinWheel wheel = (SpinWheel) Phone.get(game, "wheel");
        // Each pair is a wheel offset and the state it lands in. Offsets 0 and 1 both give 7 and
        // offset 5 gives 10, each stop taking one credit, 5 to 4.
        int[][] landings = { { 0, 7 }, { 1, 7 }, { 5, 10 } };
        for (int[] landing : landings) {
            wheel.offset = landing[0];
            // State 25, with forced mode, banner and pause off, lets a single update settle the
            // landing.
            game.state = 25;
            game.credits = 5;
            game.forcedMode = false;
            game.showingBanner = false;
            GameScreen.paused = false;
            game.update();
            assertEquals("offset " + landing[0], landing[1], game.state);
            assertEquals(4, game.credits);
        }
    }

    @Test
    public void cardLandingsSetTheirPots() {
        // Landings 0 to 3 each open state 15 with pots of 100, 250, 500 and 750, held in both
        // pendingScore and tally.
        int[] pots = { 100, 250, 500, 750 };
        for (int landing = 0; landing < 4; landing++) {
            Phone.call(game, "beginMode", landing);
            assertEquals(15, game.state);
            assertEquals(pots[landing], game.pendingScore);
            assertEquals(pots[landing], Phone.get(game, "tally"));
        }
    }

    @Test
    public void multiTapCyclesLettersAndKeepsToTheLength() {
        // Five taps of 7 in the letter box cycle to the digit 7, and a sixth wraps back to P. A 2
        // on another key then starts A at once.
        MultiTapInput box = new MultiTapInput("", 1, (byte) 3);
        for (int tap = 0; tap < 5; tap++) {
            box.pressKey('7');
        }
        assertEquals("7", box.getText());
        box.pressKey('7');
        assertEquals("P", box.getText());
        box.pressKey('2');
        assertEquals("PA", box.getText());
        // Nine ticks end the tap cycle, so the next 2 adds a letter. The 2 right after it, with no
        // pause, cycles A to B.
        for (int i = 0; i < 9; i++) {
            box.tick();
        }
        box.pressKey('2');
        assertEquals("a tap after the pause starts a letter", "PAA", box.getText());
        box.pressKey('2');
        assertEquals("the last letter still cycles", "PAB", box.getText());
        // At three characters 3 adds nothing, # adds nothing, and Clear removes the last
        // character.
        for (int i = 0; i < 9; i++) {
            box.tick();
        }
        box.pressKey('3');
        box.pressKey('#');
        assertEquals("PAB", box.getText());
        box.pressKey(Phone.CLEAR);
        assertEquals("PA", box.getText());
        // A box built with 0 adds each digit as pressed, with no cycling.
        MultiTapInput digits = new MultiTapInput("", 0, (byte) 3);
        digits.pressKey('7');
        assertEquals("7", digits.getText());
        digits.pressKey('7');
        assertEquals("a repeated digit is added", "77", digits.getText());
    }

    @Test
    public void aKeyInTheFrameAfterTheThirdDieStopsIsIgnored() {
        // Banner, prompt and finished are all cleared, so only state 14 can be what blocks the
        // key.
        game.state = 14;
        game.finished = false;
        game.showingBanner = false;
        Phone.set(game, "showingPrompt", false);
        Phone.set(game, "mode", (byte) 0);
        Phone.set(game, "slots", new byte[] { 1, 2, 3 });
        Phone.set(game, "cursor", 0);
        game.handleKey(2);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) Phone.get(game, "slots"));
    }

    /**
     * Turns each wrapped line into a string so whole results compare by value.
     */
    private static String[] wrap(String text, int width) {
        byte[][] lines = GameApp.app.font.splitLines(BitmapFont.encodeText(text), width, 0);
        String[] out = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            out[i] = Arrays.toString(lines[i]);
        }
        return out;
    }

    private static String line(String text) {
        return Arrays.toString(BitmapFont.encodeText(text));
    }

    @Test
    public void linesWrapAtSpacesAndBreaks() {
        // A width one pixel past WORD WORD fits two words, so the third goes to a second line.
        int word = GameApp.app.font.measureWidth(BitmapFont.encodeText("WORD WORD"));
        assertArrayEquals(new String[] { line("WORD WORD"), line("WORD") }, wrap("WORD WORD WORD", word + 1));
        // A bar breaks the line, and a leading bar leaves an empty first line.
        assertArrayEquals(new String[] { line("AB"), line("CD") }, wrap("AB|CD", 500));
        assertArrayEquals(new String[] { line(""), line("AB") }, wrap("|AB", 500));
        String[] split = wrap("ABCDEFGHIJ", GameApp.app.font.measureWidth(BitmapFont.encodeText("ABCD")) + 1);
        assertTrue("a word with no space is split", split.length > 1);
    }

    @Test
    public void theSaveLayoutReturnsTheCreditOfAnUncountedRound() throws Exception {
        // Saves an uncounted round in state 7 with 5 credits and bonusArmed set. The stream
        // carries 6 credits, since the round's credit goes back.
        table("700");
        game.state = 7;
        game.score = 1234;
        game.credits = 5;
        game.hasBonus = false;
        game.bonusArmed = true;
        game.finished = false;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        game.save(new DataOutputStream(bytes));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Read-back order: a flag, an int 20, score, credits, marker flag, state, 18 more ints,
        // the sound flag, ten name and score pairs, then 24 trophy kinds and scores, and nothing
        // after.
        assertTrue(in.readBoolean());
        assertEquals(20, in.readInt());
        assertEquals(1234, in.readInt());
        assertEquals(6, in.readInt());
        assertTrue("a pending doubling gives the marker back", in.readBoolean());
        assertEquals(7, in.readInt());
        for (int i = 0; i < 17; i++) {
            in.readInt();
        }
        in.readInt();
        assertEquals(GameApp.app.menu.soundEnabled, in.readBoolean());
        assertEquals("P0", in.readUTF());
        assertEquals("700", in.readUTF());
        for (int i = 1; i < 10; i++) {
            assertEquals("", in.readUTF());
            assertEquals("", in.readUTF());
        }
        for (int i = 0; i < 24; i++) {
            assertEquals(game.trophyKinds[i], in.readByte());
            assertEquals(game.trophyScores[i], in.readInt());
        }
        assertEquals(-1, in.read());

        // Loading the same bytes restores score 1234, the returned 6 credits, and state 7.
        game.score = 0;
        game.credits = 0;
        game.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1234, game.score);
        assertEquals(6, game.credits);
        assertEquals(7, game.state);
    }
}
