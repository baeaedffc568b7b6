/*
 * Boots from a descriptor without more games and checks that the menu wraps at entry 4.
 */
import org.junit.Test;

public class NoMoreGamesTest {
    @Test
    public void withoutMoreGamesTheMenuWrapsOverFiveEntries() {
        Phone.boot("target/test-classes/no-more-games.jad");
        Phone.toMainMenu();
        Phone.assertMenuWrapsAt(4);
    }
}
