/*
 * Plays two games to the trophy offer, declining the first and accepting the second, then opens
 * the trophy room from the main menu and removes the trophy with the star key, checking the first
 * trophy slot and the room's hint lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrophyRoomTest {
    @Test
    public void theRoomShowsTheTrophyAndStarRemovesIt() {
        Phone.boot();
        Phone.toMainMenu();
        Phone.playToGameOver();
        Phone.key('2');
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the trophy offer", () -> Phone.puzzleState() == 40, 2000);
        // Right soft declines the offer, so slot 0 keeps -1, its empty mark.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("a declined trophy is not placed", -1, Phone.game().trophyKinds[0]);
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitState(20);
        Phone.playToGameOver();
        Phone.key('2');
        Phone.key(Phone.LEFT_SOFT);
        Phone.waitFor("the trophy offer", () -> Phone.puzzleState() == 40, 2000);
        // Left soft accepts the trophy, and right soft then leaves for the menu.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);

        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(41, Phone.puzzleState());
        // Two frames give the room time to fill its hint lines before they are read.
        Phone.frames(2);
        Object room = GameApp.app.screen;
        assertTrue(Phone.game().trophyKinds[0] >= 0);
        assertNotNull("the hint of the selected trophy", Phone.get(room, "helpLines"));
        // The star key clears both the trophy in slot 0 and the hint lines.
        Phone.key('*');
        assertEquals(-1, Phone.game().trophyKinds[0]);
        assertNull(Phone.get(room, "helpLines"));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menuState() == 30, 2000);
    }
}
