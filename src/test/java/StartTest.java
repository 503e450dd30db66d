import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Start: the splash asks for sound, the left soft key answers yes, the logo plays and the map menu follows. */
public class StartTest {
    @Test
    public void splashAsksForSoundThenShowsTheMapMenu() throws Exception {
        GameDriver game = GameDriver.start();
        game.waitForScreen("SplashScreen");
        // Phase 0 waits for the sound answer; the left soft key means yes and moves on to phase 1,
        // the logo.
        assertEquals(0, game.getInt(game.screen(), "phase"));
        game.screenshot("target/screens/start-splash.png");
        game.press(GameDriver.LEFT_SOFT);
        assertEquals(1, game.getInt(game.screen(), "phase"));
        game.waitForScreen("MapMenuScreen");
        assertNotNull("sound was chosen", game.get(game.canvas(), "music"));
        // The map opens with entry "01" selected.
        assertEquals("01", game.mapKey());
        game.screenshot("target/screens/start-map.png");
    }
}
