/*
 * Opens help (map entry 03) and then about (04), reading each overlay object from the map screen.
 * Help must have two pages and move to page index 1 on down. Each overlay closes with the right
 * soft key, shown by the map returning to mode 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (03) and about (04) pages from the map menu: they open, page and close with the right soft key. */
public class HelpAboutTest {
    @Test
    public void helpAndAboutPages() throws Exception {
        GameDriver game = GameDriver.start();
        Object map = game.toMap();
        game.mapOpen("03");
        Object help = game.get(map, "overlay");
        assertEquals("游戏介绍\n", game.get(help, "title"));
        assertEquals(2, game.getInt(help, "pageCount"));
        game.press(GameDriver.DOWN);
        assertEquals(1, game.getInt(help, "pageIndex"));
        game.screenshot("target/screens/help.png");
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor("the map again", () -> game.getInt(map, "mode") == 0, 5000);
        game.mapOpen("04");
        Object about = game.get(map, "overlay");
        assertEquals("游戏关于\n", game.get(about, "title"));
        game.screenshot("target/screens/about.png");
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor("the map again", () -> game.getInt(map, "mode") == 0, 5000);
    }
}
