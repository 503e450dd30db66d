/*
 * Presses FIRE in story level 010101 so that each press misses; the first miss must take at least
 * 5000 ms off timeLeft within two seconds. Further misses run the clock out until state 11 shows
 * the prompt panel at stage 10. Closing the panel leads to state 5, the lose screen. More FIRE
 * presses return to the map at 010101 with unlockedLevels 1 and clearedLevels 0.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A story level lost: every miss costs time until none is left; the first loss shows its guide dialog, then the lose screen. */
public class StoryLoseTest {
    @Test
    public void missesRunTheTimeOut() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8);
        Object aim = game.openLevel("010101");
        game.toPlay(0);
        long before = game.getLong(aim, "timeLeft");
        game.press(GameDriver.FIRE);
        game.waitFor("the miss penalty", () -> game.getLong(aim, "timeLeft") <= before - 5000, 2000);
        game.pressUntil(GameDriver.FIRE, "the first-loss dialog", () -> game.getInt(aim, "state") == 11, 30000);
        Object dialog = game.get(aim, "promptPanel");
        assertEquals(10, game.getInt(dialog, "stage"));
        game.closeDialog(dialog);
        game.waitFor("the lose screen", () -> game.getInt(aim, "state") == 5, 5000);
        game.screenshot("target/screens/story-lose.png");
        int menuKey = ImageIO.read(new File("src/main/resources/res/tableMenu.png")).getRGB(0, 0);
        // Pixel (20, 310) of the 240-wide screen sits at index 310 * 240 + 20 = 74420. With alpha
        // masked off, its colour must match the top-left pixel of tableMenu.png.
        assertEquals("the menu key is drawn on the lose screen", menuKey & 0xffffff, game.pixels()[310 * 240 + 20] & 0xffffff);
        game.pressUntil(GameDriver.FIRE, "the map menu", () -> game.screenName().equals("MapMenuScreen"), 60000);
        assertEquals("010101", game.mapKey());
        assertEquals(1, game.getInt(game.canvas(), "unlockedLevels"));
        assertEquals(0, game.getInt(game.canvas(), "clearedLevels"));
    }
}
