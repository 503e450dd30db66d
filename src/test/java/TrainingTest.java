import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Training of a won level: its intro dialog, then a loss on the first of two pictures records 50 %. */
public class TrainingTest {
    @Test
    public void trainingRecordsItsPercentage() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8);
        // One cleared level makes its training entry, 010301, available.
        game.set(game.canvas(), "clearedLevels", new Integer(1));
        Object aim = game.openLevel("010301");
        // Stage 11 is the training intro; the same panel is reused later for the first-loss
        // dialog, stage 10.
        game.waitFor("the training guide", () -> game.getInt(aim, "state") == 11, 20000);
        Object dialog = game.get(aim, "promptPanel");
        assertEquals(11, game.getInt(dialog, "stage"));
        game.closeDialog(dialog);
        game.waitFor("the game", () -> game.getInt(aim, "state") == 3, 5000);
        game.pressUntil(GameDriver.FIRE, "the first-loss dialog", () -> game.getInt(aim, "state") == 11, 60000);
        assertEquals(10, game.getInt(dialog, "stage"));
        // the reused panel must draw this dialog again (it was left "done" by the training guide)
        assertFalse((Boolean) game.get(dialog, "waitDone"));
        GameDriver.sleep(1000);
        game.screenshot("target/screens/training-loss-dialog.png");
        game.closeDialog(dialog);
        game.pressUntil(GameDriver.FIRE, "the map menu", () -> game.screenName().equals("MapMenuScreen"), 60000);
        assertEquals("010301", game.mapKey());
        // Losing on the first of two pictures records 1 of 2, 50 %, and no training win.
        assertEquals(50, game.ints(game.canvas(), "progressPercent")[0]);
        assertEquals(0, game.getInt(game.canvas(), "trainingWins"));
    }
}
