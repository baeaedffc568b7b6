import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NoMoreGamesTest {
    @Test
    public void withoutMoreGamesTheMenuWrapsOverFiveEntries() {
        Phone.boot("target/test-classes/no-more-games.jad");
        Phone.toMainMenu();
        Object menu = GameApp.app.screen;
        Phone.key(Phone.UP);
        assertEquals(4, Phone.get(menu, "cursor"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.get(menu, "cursor"));
    }
}
