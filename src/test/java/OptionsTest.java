/*
 * Opens entry 4 of the main menu and turns sound on with Fire and off with the left soft key. It
 * then picks the second language and checks that it is stored and the labels reload.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundTogglesAndThePickerSavesAndLoadsTheLanguage() {
        Phone.boot();
        Phone.toMainMenu();
        for (int i = 0; i < 4; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
        assertEquals(31, Phone.menuState());
        Phone.key(Phone.FIRE);
        assertTrue(GameApp.app.menu.soundEnabled);
        Phone.key(Phone.LEFT_SOFT);
        assertFalse(GameApp.app.menu.soundEnabled);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(40, Phone.menuState());
        // Label 24 is copied before the switch, so a different text afterwards shows the font
        // reloaded its labels.
        String before = new String(GameApp.app.font.getLabel(24));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertEquals(31, Phone.menuState());
        // The picker's second row is language 1, both as loaded and as read back from storage.
        assertEquals(1, MenuScreen.loadedLanguage);
        assertEquals(1, MenuScreen.loadLanguage());
        assertNotEquals(before, new String(GameApp.app.font.getLabel(24)));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(30, Phone.menuState());
    }
}
