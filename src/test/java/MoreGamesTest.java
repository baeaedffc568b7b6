/*
 * Chooses the more-games entry twice. On the stock host the address appears in a host message and
 * the menu stays and keeps taking keys. On a host whose context answers true to platformRequest,
 * the MIDlet ends instead.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

public class MoreGamesTest {
    @Test
    public void theEntryAsksTheHostForTheAddressAndEndsWhenTheHostSaysSo() throws Exception {
        List<String> messages = new CopyOnWriteArrayList<>();
        // Each message text is kept so the wait below can look for the address.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.boot();
        Phone.toMainMenu();
        Object menu = GameApp.app.screen;
        // Up from entry 0 wraps to the last entry, the one that asks the host for the address.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the host to be asked", () -> messages.stream().anyMatch(m -> m.endsWith("http://localhost/")), 2000);
        assertEquals(30, Phone.menuState());
        Phone.key(Phone.DOWN);
        assertEquals("the menu goes on", 0, Phone.get(menu, "cursor"));

        // A host that must end the MIDlet before it opens the address.
        Common host = (Common) MIDletBridge.getMicroEmulator();
        // Swaps the host's private context for a proxy that returns true from platformRequest and
        // passes every other call to the saved context. In MIDP, true means the MIDlet must exit
        // before the request is served.
        Field field = Common.class.getDeclaredField("emulatorContext");
        field.setAccessible(true);
        EmulatorContext context = (EmulatorContext) field.get(host);
        field.set(host, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EmulatorContext.class },
                (proxy, method, args) -> method.getName().equals("platformRequest") ? Boolean.TRUE : method.invoke(context, args)));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", Phone::ended, 5000);
        assertTrue(Phone.ended());
    }
}
