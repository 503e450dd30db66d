import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Exit (09): the first page can go back; confirming shows the channel page, whose right soft key ends the game without opening a URL. */
public class ExitTest {
    @Test
    public void exitAsksThenQuits() throws Exception {
        GameDriver game = GameDriver.start();
        Vector messages = new Vector();
        // Every emulator message is collected so the end can check that no URL was opened.
        Message.addListener((level, title, text, error) -> messages.addElement(title + " " + text));
        Object map = game.toMap();
        game.mapOpen("09");
        // The right soft key on the first exit page returns to the map.
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor("the map again", () -> game.getInt(map, "mode") == 0, 5000);
        game.mapOpen("09");
        Object confirm = game.get(map, "overlay");
        game.press(GameDriver.LEFT_SOFT);
        // Step 1 is the channel page.
        assertEquals(1, game.getInt(confirm, "step"));
        game.screenshot("target/screens/exit-channel.png");
        game.press(GameDriver.RIGHT_SOFT);
        // The game has ended once the bridge no longer holds this MIDlet.
        game.waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != game.midlet, 5000);
        // The pause lets late messages arrive before they are checked.
        GameDriver.sleep(500);
        assertFalse(messages.toString().contains("http://"));
    }
}
