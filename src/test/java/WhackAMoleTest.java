/*
 * Opens the whack-a-mole mini-game (map key 010402, with clearedChapters set to 4) and closes its
 * help. It waits up to 15 s for the count-down, which must last more than 4 s. It then keeps
 * pressing the key of each hittable hole of kind 4 until the static scores[4] turns positive.
 * After tick is moved to 59900, the result page must appear as smallGame and miniGamePlays[2] must
 * read 1. FIRE presses then clear smallGame, and the next round begins with the count-down again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Whack-a-mole: the count-down, a round in which moles are hit with the number keys, its result page and the next round. */
public class WhackAMoleTest {
    @Test
    public void roundScoresHitsAndShowsTheResult() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 30);
        game.set(game.canvas(), "clearedChapters", new Integer(4));
        game.mapOpen("010402");
        game.waitForScreen("ShrewGameScreen");
        Object moles = game.screen();
        game.closeDialog(game.get(moles, "helpOverlay"));
        long start = System.currentTimeMillis();
        game.waitFor("the count-down", () -> (Boolean) game.get(moles, "introDone"), 15000);
        // A count-down of over 4 s, measured from closing the help, shows that it advances one
        // step per frame and not all at once.
        assertTrue("the count-down steps once a frame", System.currentTimeMillis() - start > 4000);
        Class shrew = game.type("ShrewGameScreen");
        // This condition also takes the action: each poll presses keys and then reports whether a
        // hit has scored.
        game.waitFor("a hit", () -> {
            boolean[] up = (boolean[]) game.get(moles, "holeHittable");
            byte[] kinds = (byte[]) game.get(moles, "shrewKinds");
            for (int hole = 0; hole < 9; hole++) {
                if (up[hole] && kinds[hole] == 4) {
                    // Holes 0 to 8 map to key codes 49 to 57, so hole 4 is pressed with 49 + 4 =
                    // 53.
                    game.press(49 + hole);
                }
            }
            return ((byte[]) game.get(shrew, "scores"))[4] > 0;
        }, 40000);
        game.screenshot("target/screens/moles.png");
        // Moves the round's tick to 59900, after which the result page must appear within 5 s.
        game.set(moles, "tick", new Integer(59900));
        game.waitFor("the result page", () -> game.get(moles, "smallGame") != null, 5000);
        assertTrue(((byte[]) game.get(shrew, "scores"))[4] > 0);
        assertEquals(1, game.ints(game.canvas(), "miniGamePlays")[2]);
        assertNotNull(game.get(moles, "smallGame"));
        game.screenshot("target/screens/moles-result.png");
        game.pressUntil(GameDriver.FIRE, "the next round", () -> game.get(moles, "smallGame") == null, 30000);
        GameDriver.sleep(1000);
        assertFalse("the next round starts with the count-down", (Boolean) game.get(moles, "introDone"));
    }
}
