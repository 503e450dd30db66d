/*
 * Setting progressPercent[0] to 100 makes the map's dialog turn active at stage 41. Opening 010501
 * then shows the TextScrollScreen. Once scrollOffset passes -20, storiesRead must be 1 and
 * contentHeight must exceed 206, twice 103. The right soft key returns to the map at 010501.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story text screen of a fully trained level scrolls its texts and pictures. */
public class StoryTextTest {
    @Test
    public void storyOfAFullyTrainedLevelScrolls() throws Exception {
        GameDriver game = GameDriver.start();
        Object map = game.toMap();
        game.seenGuides(7);
        game.ints(game.canvas(), "progressPercent")[0] = 100;
        Object dialog = game.get(map, "dialog");
        game.waitFor("the story unlocked dialog", () -> (Boolean) game.get(dialog, "active"), 5000);
        assertEquals(41, game.getInt(dialog, "stage"));
        game.mapOpen("010501");
        game.waitForScreen("TextScrollScreen");
        Object story = game.screen();
        game.waitFor("scrolling", () -> game.getInt(story, "scrollOffset") < -20, 10000);
        game.screenshot("target/screens/story-text.png");
        assertEquals(1, game.getInt(game.canvas(), "storiesRead"));
        assertTrue(game.getInt(story, "contentHeight") > 2 * 103);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen("MapMenuScreen");
        assertEquals("010501", game.mapKey());
    }
}
