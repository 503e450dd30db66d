/*
 * Plays the first story level and checks that an achievement popup appears only once. Pressing '9'
 * until state 32 shows a popup listing achievement 6. After fire returns to play, a second '9' use
 * must leave the state at 3, with only bit 6 set in achievementFlags. The test then leaves through
 * the in-game menu's 0105 entry, opens the achievements list from map entry 0106, checks that one
 * down press moves the selection past 2, and closes it back to that entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Achievements: a met target pops up once; the achievements screen lists them and scrolls. */
public class AchievementTest {
    @Test
    public void metTargetPopsUpOnce() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        // Guides 7 and 8 are marked as seen, so no dialog takes the key presses.
        game.seenGuides(7, 8);
        Object aim = game.openLevel("010101");
        game.toPlay(0);
        game.pressUntil('9', "the popup", () -> game.getInt(aim, "state") == 32, 5000);
        game.screenshot("target/screens/achievement-popup.png");
        assertEquals(6, ((int[]) game.get(game.get(aim, "achievePopup"), "achieveIds"))[0]);
        game.pressUntil(GameDriver.FIRE, "the game", () -> game.getInt(aim, "state") == 3, 10000);
        game.pressUntil('9', "the second wand", () -> game.getInt(aim, "hitCount") == 2, 5000);
        // Gives the game half a second to raise a popup before the check that none came.
        GameDriver.sleep(500);
        assertEquals("no second popup", 3, game.getInt(aim, "state"));
        assertEquals(1L << 6, game.getLong(game.canvas(), "achievementFlags"));

        game.pressUntil(GameDriver.LEFT_SOFT, "the in-game menu", () -> game.getInt(aim, "state") == 99, 5000);
        Object menu = game.get(aim, "menuPanel");
        game.pressUntil(GameDriver.UP, "exit", () -> "0105".equals(game.get(game.get(game.get(menu, "selectedNode"), "name"), "first")), 5000);
        game.press(GameDriver.FIRE);
        game.pressUntil(GameDriver.LEFT_SOFT, "the map menu", () -> game.screenName().equals("MapMenuScreen"), 60000);
        game.mapOpen("0106");
        game.waitForScreen("AchieveScreen");
        Object list = game.screen();
        game.screenshot("target/screens/achievements.png");
        game.press(GameDriver.DOWN);
        assertTrue("the list moves while down is held", game.getInt(list, "selected") > 2);
        game.press(GameDriver.RIGHT_SOFT);
        game.waitForScreen("MapMenuScreen");
        assertEquals("0106", game.mapKey());
    }
}
