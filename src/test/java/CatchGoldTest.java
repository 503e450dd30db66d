/*
 * Opens the catch-gold mini game from map entry 010403, after setting clearedChapters to 8 and
 * marking guides 7 and 30 as seen. The count-down must take over four seconds. Adding item 0 at
 * the player's position and ground line gives exactly one catch. The round is then jumped to 59900
 * ms; its result page must add one to itemCounts[1] and count one play in miniGamePlays[3]. Fire
 * then clears the result screen, and the new round must start with its count-down again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Catch the gold: the count-down, a round, its result page, the tools caught are added to the tool counts, and the next round. */
public class CatchGoldTest {
    @Test
    public void toolsCaughtAreCredited() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 30);
        game.set(game.canvas(), "clearedChapters", new Integer(8));
        // Read before the round, so the credit can be checked as a plus one.
        int swatters = game.ints(game.canvas(), "itemCounts")[1];
        game.mapOpen("010403");
        game.waitForScreen("FallingGoldScreen");
        Object round = game.screen();
        game.closeDialog(game.get(round, "helpOverlay"));
        long start = System.currentTimeMillis();
        game.waitFor("the count-down", () -> (Boolean) game.get(round, "introDone"), 15000);
        assertTrue("the count-down steps once a frame", System.currentTimeMillis() - start > 4000);
        // a fly swatter (item 0) falls right onto the boy
        ((Vector) game.get(round, "fallingItems")).addElement(new int[] {0, game.getInt(round, "playerX"), game.getInt(round, "groundY")});
        game.waitFor("the catch", () -> ((byte[]) game.get(round, "scoreCounts"))[0] == 1, 5000);
        assertEquals("the first seconds are the slowest", 0, game.getInt(round, "difficultyLevel"));
        // Skipping to 59900 ms puts the round near its end, so the result page follows within the
        // wait.
        game.set(round, "elapsedMillis", new Integer(59900));
        game.waitFor("the result page", () -> game.getInt(round, "phase") == 1, 5000);
        game.screenshot("target/screens/gold-result.png");
        assertEquals(swatters + 1, game.ints(game.canvas(), "itemCounts")[1]);
        assertEquals(1, game.ints(game.canvas(), "miniGamePlays")[3]);
        game.pressUntil(GameDriver.FIRE, "the next round", () -> game.get(round, "resultScreen") == null, 30000);
        GameDriver.sleep(1000);
        assertFalse("the next round starts with the count-down", (Boolean) game.get(round, "introDone"));
    }
}
