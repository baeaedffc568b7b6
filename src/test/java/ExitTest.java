/*
 * Leaves from the language picker with the right soft key and relaunches, checking that the picker
 * shows again because no language was stored.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitTest {
    @Test
    public void thePickersRightSoftKeyEndsTheMidletAndItAsksAgainNextTime() {
        Phone.boot();
        Phone.waitFor("the language picker", () -> Phone.splashPhase() == 3, 10000);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet to end", Phone::ended, 5000);
        Phone.relaunch();
        Phone.waitFor("the language picker", () -> Phone.splashPhase() == 3, 10000);
        assertEquals(-1, MenuScreen.loadLanguage());
    }
}
