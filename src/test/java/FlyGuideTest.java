/*
 * Opens level 010106 with levels 0 and 5 unlocked and plays the fly guide (state 11) to its end,
 * pressing '1' once its hint index reaches 2, until play resumes in state 3. The guide must leave
 * no flies and set bit 0 of tutorialFlags. A later '1' press must let the timer keep running, with
 * itemCounts[1] still at 99.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** The fly guide: it is played through once (its swat clears the flies); the swatter afterwards finds no fly and costs nothing. */
public class FlyGuideTest {
    @Test
    public void swatterAfterTheFlyGuide() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8);
        // 1 | 1 << 5 is 33, the bits of levels 0 and 5.
        game.set(game.canvas(), "unlockedLevels", new Integer(1 | 1 << 5));
        Object aim = game.openLevel("010106");
        game.pressUntil(GameDriver.FIRE, "the fly guide", () -> game.getInt(aim, "state") == 11, 30000);
        Object guide = game.get(aim, "promptPanel");
        assertEquals(0, game.getInt(guide, "stage"));
        game.pressUntil(GameDriver.FIRE, "the guide to end", () -> {
            if (game.getInt(guide, "hintIndex") == 2) {
                game.press('1');
            }
            return game.getInt(aim, "state") == 3;
        }, 60000);
        assertEquals(0, ((Vector) game.get(aim, "flyItems")).size());
        assertEquals(1L, game.getLong(game.canvas(), "tutorialFlags") & 1L);
        game.press('1');
        long time = game.getLong(aim, "timeLeft");
        // A falling timeLeft shows that the press did not stop play.
        game.waitFor("the game to go on", () -> game.getLong(aim, "timeLeft") < time, 3000);
        assertEquals(3, game.getInt(aim, "state"));
        assertEquals(99, game.ints(game.canvas(), "itemCounts")[1]);
    }
}
