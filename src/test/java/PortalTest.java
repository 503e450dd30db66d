/*
 * Opens map entry 05 and confirms it with the left soft key. It then waits up to five seconds each
 * for the emulator's current MIDlet to change and for an emulator message naming the portal URL.
 */
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Portal (05): confirming opens the game channel's URL, then the game ends; exit (09) asks twice, then ends. */
public class PortalTest {
    @Test
    public void portalOpensTheUrlAndQuits() throws Exception {
        GameDriver game = GameDriver.start();
        Vector messages = new Vector();
        // Records each emulator message as "title text", so the URL can be looked for in the
        // Vector's joined string.
        Message.addListener((level, title, text, error) -> messages.addElement(title + " " + text));
        game.toMap();
        game.mapOpen("05");
        game.screenshot("target/screens/portal.png");
        game.press(GameDriver.LEFT_SOFT);
        game.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
        game.waitFor("the URL request", () -> messages.toString().contains("http://portal.example/go"), 5000);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
