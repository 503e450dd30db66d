/*
 * Drives the game into story level 010101 and pauses it through the MIDlet's pauseApp. For a
 * second the canvas must sit in state 1 with timeLeft frozen. A DOWN press must return the canvas
 * to state 0, after which timeLeft falls and timerRunning is true.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Interruption: when the host pauses the game it shows "按任意键返回" and stops the clock; a key resumes. */
public class InterruptTest {
    @Test
    public void pauseShowsAnyKeyAndAKeyResumes() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8);
        Object aim = game.openLevel("010101");
        game.toPlay(0);
        game.call(game.midlet, "pauseApp");
        // Read after the pause, so the equality below shows that no time passed during the second
        // of waiting.
        long time = game.getLong(aim, "timeLeft");
        GameDriver.sleep(1000);
        game.screenshot("target/screens/interrupted.png");
        assertEquals(1, ((Number) game.get(game.canvas(), "state")).intValue());
        assertEquals(time, game.getLong(aim, "timeLeft"));
        game.press(GameDriver.DOWN);
        assertEquals(0, ((Number) game.get(game.canvas(), "state")).intValue());
        // Polls for up to 3000 ms for the first drop in timeLeft after resuming.
        game.waitFor("the clock to run", () -> game.getLong(aim, "timeLeft") < time, 3000);
        assertTrue((Boolean) game.get(aim, "timerRunning"));
    }
}
