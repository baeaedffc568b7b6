import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownWrapOverSixEntriesAndTheExitPromptGoesBackOrEnds() {
        Phone.boot();
        Phone.toMainMenu();
        Object menu = GameApp.app.screen;
        Phone.key(Phone.UP);
        assertEquals(5, Phone.get(menu, "cursor"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(menu, "cursor"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(37, Phone.menuState());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(30, Phone.menuState());
        Phone.exitFromMainMenu();
    }
}
