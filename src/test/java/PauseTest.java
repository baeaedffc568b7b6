/*
 * Checks the pause list: its first entry toggles sound, and saving is refused while a tile board
 * shows. Frames stand still while paused, and a hidden canvas resumes on Fire but not on Down.
 * Leaving to the menu saves nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseTogglesSoundRefusesToSaveOnABoardAndResumesWhereItStopped() {
        Phone.boot();
        Phone.toMainMenu();
        GameScreen game = Phone.newGame();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(GameScreen.paused);
        Phone.key(Phone.FIRE);
        assertTrue(GameApp.app.menu.soundEnabled);
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.paused);

        Phone.enterCode();
        assertEquals(7, Phone.land('1'));
        Phone.key(Phone.RIGHT_SOFT);
        int stoppedAt = GameApp.app.canvas.frameCount;
        // Entry 1 would save, but on the board landed by 1 it sets command 43 instead and play
        // stays paused.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals("the list says why not", 43, game.pendingCommand);
        assertTrue(GameScreen.paused);
        // Waits out up to 45 frames while paused; after resuming, the count must still be within
        // ten of where it stopped.
        Phone.frames(45);
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertTrue(GameApp.app.canvas.frameCount < stoppedAt + 10);
        assertTrue("the tile game's prompt still shows", (Boolean) Phone.get(game, "showingPrompt"));

        // Hiding the canvas pauses it by itself, apart from the pause list.
        GameApp.app.canvas.hideNotify();
        assertTrue(GameApp.app.canvas.paused);
        Phone.key(Phone.DOWN);
        assertTrue(GameApp.app.canvas.paused);
        Phone.key(Phone.FIRE);
        assertFalse(GameApp.app.canvas.paused);
        assertFalse(GameApp.suspended);

        // Entry 2 goes to the main menu, and no save is made on the way.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);
        assertFalse(GameSaver.initialized);
    }
}
