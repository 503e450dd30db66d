/*
 * Opens map entry 02 twice. The first time, the overlay must be a SoundPromptScreen, and the right
 * soft key brings the map back to mode 0 with the canvas's music null. The second time, the left
 * soft key brings the map back with music set again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Sound on and off later, from the map menu's sound entry (02). */
public class SoundTest {
    @Test
    public void soundEntryTurnsTheMusicOffAndOn() throws Exception {
        GameDriver game = GameDriver.start();
        Object map = game.toMap();
        game.mapOpen("02");
        assertEquals("SoundPromptScreen", game.get(map, "overlay").getClass().getName());
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor("the map again", () -> game.getInt(map, "mode") == 0, 5000);
        assertNull(game.get(game.canvas(), "music"));
        game.mapOpen("02");
        game.press(GameDriver.LEFT_SOFT);
        game.waitFor("the map again", () -> game.getInt(map, "mode") == 0, 5000);
        assertNotNull(game.get(game.canvas(), "music"));
    }
}
