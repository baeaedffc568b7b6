/*
 * Starts a game, spins with FIRE and checks the frame delay and credits against the row where the
 * wheel stops.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpinTest {
    @Test
    public void fireSpinsAtTheMarkersLevelTakesACreditAndStartsWhereTheWheelStops() {
        Phone.boot();
        Phone.toMainMenu();
        GameScreen game = Phone.newGame();
        Phone.key(Phone.FIRE);
        assertEquals(21, game.state);
        int level = (Integer) Phone.get(game, "levelIndex");
        assertEquals(SpinWheel.delays[level], GameApp.app.canvas.frameDelay);
        Phone.waitFor("the wheel to stop", () -> game.state != 21 && game.state != 25, 20000);
        SpinWheel wheel = (SpinWheel) Phone.get(game, "wheel");
        // The row index is 0 for offsets below 2, else 28 minus half the offset, e.g. offset 10
        // gives index 23.
        int landed = SpinWheel.rowSteps[wheel.offset < 2 ? 0 : 28 - (wheel.offset >> 1)];
        assertEquals(landed < 4 ? 15 : landed, game.state);
        // Rows 4 and 5 add 2 and 3 credits, row 6 adds 1 only without a bonus.
        int gained = landed == 4 ? 2 : landed == 5 ? 3 : landed == 6 && !game.hasBonus ? 1 : 0;
        assertEquals(19 + gained, game.credits);
    }
}
