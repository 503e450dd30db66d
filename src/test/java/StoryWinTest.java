/*
 * Wins story level 010101 by finding every difference in both stages, then presses FIRE through
 * the achievement popup to state 6 and on to the map, which must now point at 010102. The canvas
 * must show the level progress below, achievement bit 8 and one more of each of tools 1 to 4.
 * These match the rewardTools {1, 2, 3, 4} that RulesTest loads for story level 0. The first saved
 * record must begin with "3" and hold the progress line in field 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A story level won by pointing at its differences: the next level opens, rewards are added and the progress is saved. */
public class StoryWinTest {
    @Test
    public void winningStoryLevelOneOpensLevelTwo() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8, 9);
        int[] tools = game.ints(game.canvas(), "itemCounts").clone();
        Object aim = game.openLevel("010101");
        // Two passes, one per stage, matching the stageCount of 2 for story level 0.
        for (int stage = 0; stage < 2; stage++) {
            game.toPlay(stage);
            game.findAll();
        }
        game.screenshot("target/screens/story-found.png");
        Object popup = game.get(aim, "achievePopup");
        game.waitFor("the achievement popup", () -> (Boolean) game.get(popup, "active"), 10000);
        game.pressUntil(GameDriver.FIRE, "the win screen", () -> game.getInt(aim, "state") == 6, 20000);
        game.screenshot("target/screens/story-win.png");
        game.pressUntil(GameDriver.FIRE, "the map menu", () -> game.screenName().equals("MapMenuScreen"), 60000);
        assertEquals("010102", game.mapKey());
        Object canvas = game.canvas();
        // unlockedLevels is a bit mask: 3 is binary 11, so bits 0 and 1 are set.
        assertEquals(3, game.getInt(canvas, "unlockedLevels"));
        assertEquals(1, game.getInt(canvas, "clearedLevels"));
        assertEquals(1, game.getInt(canvas, "highestProgress"));
        assertEquals(2, game.getInt(canvas, "clearedChapters"));
        assertEquals(1, game.getInt(canvas, "storyWins"));
        // The shift is applied before the mask, so this reads bit 8 of achievementFlags.
        assertTrue("achievement 8 (story level 1) unlocked", (game.getLong(canvas, "achievementFlags") >> 8 & 1) == 1);
        for (int tool = 1; tool <= 4; tool++) {
            assertEquals(tools[tool] + 1, game.ints(canvas, "itemCounts")[tool]);
        }
        String[][] saved = (String[][]) game.call(game.type("GameUtil"), "loadStrings");
        assertEquals("3", saved[0][0]);
        assertEquals("0,100,100,100,100,99", saved[0][11]);
    }
}
