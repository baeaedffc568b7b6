/*
 * Boots the app through Phone, goes to the main menu, starts one GameScreen and enters the code
 * once, so every test shares that game and its credits, score and bonus carry over between tests.
 * For that reason each test reads credits or score first and asserts changes against them. A test
 * lands a spin on one outcome by its key character, drives it with key presses, reads private
 * fields through Phone.get, and ends with Phone.backToPicker so the next test starts from the
 * picker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each outcome of a spin, chosen with the code, played with its keys back to the level picker. */
public class BoardsTest {
    /**
     * Set once in the class setup and used by every test and helper.
     */
    private static GameScreen game;

    @BeforeClass
    public static void startAGameWithTheCode() {
        Phone.boot();
        Phone.toMainMenu();
        game = Phone.newGame();
        Phone.enterCode();
    }

    private static byte[] tiles(String name) {
        return (byte[]) Phone.get(game, name);
    }

    private static int cursor() {
        return (Integer) Phone.get(game, "cursor");
    }

    private static void pick(int tile) {
        // Waits until a tile is selectable and no preview is running. The stepping loops below end
        // only if RIGHT and LEFT move the cursor toward tile.
        Phone.waitFor("input", () -> cursor() != -1 && !(Boolean) Phone.get(game, "previewing"), 5000);
        while (cursor() < tile) {
            Phone.key(Phone.RIGHT);
        }
        while (cursor() > tile) {
            Phone.key(Phone.LEFT);
        }
        Phone.key(Phone.FIRE);
    }

    private static void waitForInput() {
        // Both the board's prompt and the banner must be gone before keys are sent.
        Phone.waitFor("the board's prompt to end", () -> !(Boolean) Phone.get(game, "showingPrompt") && !game.showingBanner, 5000);
    }

    /** Waits for the round to end and returns its pot, then waits for it to be counted. */
    private static int pot() {
        Phone.waitFor("the round to end", () -> game.finished, 20000);
        // Read before backToPicker, since the callers then expect score to have grown by exactly
        // this pot.
        int pot = game.pendingScore;
        Phone.backToPicker();
        return pot;
    }

    @Test
    public void creditsAndNothing() {
        // Changes are relative to the starting credits. For example, from 10 the three outcomes
        // leave 11, then 13, then 12.
        int credits = game.credits;
        assertEquals(4, Phone.land('0'));
        assertEquals(credits + 1, game.credits);
        Phone.backToPicker();
        assertEquals(5, Phone.land('8'));
        assertEquals(credits + 3, game.credits);
        Phone.backToPicker();
        assertEquals(8, Phone.land('2'));
        assertEquals(credits + 2, game.credits);
        Phone.backToPicker();
    }

    @Test
    public void tilesPayTheValueOfTheFirstPair() {
        assertEquals(7, Phone.land('1'));
        waitForInput();
        byte[] values = tiles("tileValues").clone();
        int first = 0;
        int second = 1;
        // Scans forward for the first tile matching tile 0. The loop assumes such a tile exists.
        while (values[second] != values[first]) {
            second++;
        }
        int score = game.score;
        pick(first);
        pick(second);
        int pot = pot();
        // Tile values are negative. The index is -value - 1, so a value of -3 expects a pot of
        // 1250.
        assertEquals(new int[] { 10, 250, 1250, 2500, 5000 }[-values[first] - 1], pot);
        assertEquals(score + pot, game.score);
    }

    @Test
    public void findFourPays150ForEachTileLeft() {
        assertEquals(10, Phone.land('3'));
        waitForInput();
        byte[] values = tiles("tileValues").clone();
        int score = game.score;
        // Picks every tile valued -1. A pot of 12 * 150 means four such tiles are found and twelve
        // are left.
        for (int i = 0; i < 16; i++) {
            if (values[i] == -1) {
                pick(i);
            }
        }
        assertEquals(12 * 150, pot());
        assertEquals(score + 1800, game.score);
    }

    @Test
    public void theMarkedTilePays100ForEachTileLeft() {
        assertEquals(11, Phone.land('#'));
        waitForInput();
        int score = game.score;
        pick(0);
        // The marked tile is read only after the first pick. If it is tile 0, one pick leaves 15
        // tiles (1500); otherwise two picks leave 14 (1400).
        int marked = (Byte) Phone.get(game, "marked");
        if (marked != 0) {
            pick(marked);
        }
        int left = marked == 0 ? 15 : 14;
        assertEquals(left * 100, pot());
        assertEquals(score + left * 100, game.score);
    }

    @Test
    public void theLadderPaysEachStepStoppedOnThePrize() {
        assertEquals(12, Phone.land('4'));
        waitForInput();
        int score = game.score;
        while (!game.finished) {
            // Presses FIRE only when the cursor is on column 1, then waits for mode 0 before the
            // next step.
            Phone.waitFor("the prize column or the end", () -> cursor() == 1 || game.finished, 5000);
            if (!game.finished) {
                Phone.key(Phone.FIRE);
                Phone.waitFor("the step", () -> (Byte) Phone.get(game, "mode") == 0, 5000);
            }
        }
        int pot = pot();
        assertTrue(pot >= 100);
        assertEquals(score + pot, game.score);
    }

    @Test
    public void fruitBarsDrawFiveTimes() {
        assertEquals(13, Phone.land('5'));
        int score = game.score;
        for (int draw = 0; draw < 5; draw++) {
            Phone.waitFor("a draw", () -> game.awaitingDraw && !game.showingBanner, 10000);
            Phone.key(Phone.FIRE);
            // FIRE has to clear awaitingDraw straight away, before the next frame.
            assertFalse(game.awaitingDraw);
        }
        int pot = pot();
        assertEquals(score + pot, game.score);
    }

    private static int rollDice() {
        Phone.waitFor("the dice", () -> !game.showingBanner, 5000);
        byte[] slots = tiles("slots");
        int pot = 0;
        for (int slot = 0; slot < 3; slot++) {
            final int s = slot;
            Phone.key(Phone.FIRE);
            Phone.waitFor("the die to stop", () -> slots[s] > 0, 10000);
            // Each slot's value is weighted by its position. For example, dice 3, 5 and 2 give 300
            // + 1000 + 600 = 1900.
            pot += slots[slot] * (slot + 1) * 100;
            Phone.key(Phone.DOWN);
        }
        return pot;
    }

    @Test
    public void diceAndTheBonusMarkerThatDoublesThePotOnce() {
        assertEquals(14, Phone.land('6'));
        int score = game.score;
        int pot = rollDice();
        assertEquals(pot, pot());
        assertEquals(score + pot, game.score);

        assertEquals(6, Phone.land('7'));
        assertTrue(game.hasBonus);
        Phone.backToPicker();
        int credits = game.credits;
        assertEquals(6, Phone.land('7'));
        assertEquals("a second marker gives a credit", credits, game.credits);
        Phone.backToPicker();
        assertEquals(14, Phone.land('6'));
        score = game.score;
        pot = rollDice();
        Phone.backToPicker();
        // The bonus marker doubles the next dice pot and is then cleared.
        assertEquals(score + 2 * pot, game.score);
        assertFalse(game.hasBonus);
    }

    private static void clearTheCards() {
        assertEquals(15, Phone.land('*'));
        // This outcome sets a pending score of 250 as soon as it lands.
        assertEquals(250, game.pendingScore);
        Phone.waitFor("the cards", () -> !game.showingBanner, 5000);
        byte[] cards = tiles("cardValues");
        int first = 0;
        // The two cards picked are the first two with a value of zero or less.
        while (cards[first] > 0) {
            first++;
        }
        int second = first + 1;
        while (cards[second] > 0) {
            second++;
        }
        pick(first);
        pick(second);
        Phone.waitFor("the choice", () -> game.state == 16, 5000);
        Phone.waitFor("the choice's prompt to end", () -> !(Boolean) Phone.get(game, "showingPrompt"), 5000);
    }

    @Test
    public void clearingTheCardsOpensTheChoiceOfPoints() {
        clearTheCards();
        int score = game.score;
        // DOWN then FIRE takes the 3500 points, while FIRE alone, in the second round, takes three
        // credits.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.backToPicker();
        assertEquals(score + 3500, game.score);
        clearTheCards();
        int credits = game.credits;
        Phone.key(Phone.FIRE);
        Phone.backToPicker();
        assertEquals(credits + 3, game.credits);
    }
}
