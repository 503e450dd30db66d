/*
 * On a fresh start, the first fire press on the map opens guide dialog 7. Once it closes, right
 * soft and fire move the map from 01 to 0101 in mode 0 without opening it again. The saved strings
 * are read back through GameUtil.loadStrings, and entry [2][0] must hold only bit 1 << 7, which is
 * 128.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Guide dialogs show once: the story-mode welcome appears on the first visit only, and that is saved. */
public class GuideOnceTest {
    @Test
    public void welcomeShowsOnce() throws Exception {
        GameDriver game = GameDriver.start();
        Object map = game.toMap();
        Object dialog = game.get(map, "dialog");
        game.press(GameDriver.FIRE);
        assertTrue((Boolean) game.get(dialog, "active"));
        assertEquals(7, game.getInt(dialog, "stage"));
        game.screenshot("target/screens/guide.png");
        game.closeDialog(dialog);
        game.waitFor("the map menu", () -> game.getInt(map, "mode") == 0 && !(Boolean) game.get(game.canvas(), "paused"), 5000);
        game.press(GameDriver.RIGHT_SOFT);
        assertEquals("01", game.mapKey());
        game.press(GameDriver.FIRE);
        assertEquals("0101", game.mapKey());
        assertEquals(0, game.getInt(map, "mode"));
        String[][] saved = (String[][]) game.call(game.type("GameUtil"), "loadStrings");
        assertEquals(1L << 7, Long.parseLong(saved[2][0]));
    }
}
