import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Catch the gold: a round, its result page, and the tools caught are added to the tool counts. */
public class CatchGoldTest {
    @Test
    public void toolsCaughtAreCredited() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 30);
        game.set(game.canvas(), "clearedChapters", new Integer(8));
        int swatters = game.ints(game.canvas(), "itemCounts")[1];
        game.mapOpen("010403");
        game.waitForScreen("FallingGoldScreen");
        Object round = game.screen();
        game.closeDialog(game.get(round, "helpOverlay"));
        game.waitFor("the count-down", () -> (Boolean) game.get(round, "introDone"), 15000);
        // a fly swatter (item 0) falls right onto the boy
        ((Vector) game.get(round, "fallingItems")).addElement(new int[] {0, game.getInt(round, "playerX"), game.getInt(round, "groundY")});
        game.waitFor("the catch", () -> ((byte[]) game.get(round, "scoreCounts"))[0] == 1, 5000);
        game.set(round, "elapsedMillis", new Integer(59900));
        game.waitFor("the result page", () -> game.getInt(round, "phase") == 1, 5000);
        game.screenshot("target/screens/gold-result.png");
        assertEquals(swatters + 1, game.ints(game.canvas(), "itemCounts")[1]);
        assertEquals(1, game.ints(game.canvas(), "miniGamePlays")[3]);
    }
}
