/*
 * Drives the menus of the first story level. The left soft key opens menu state 99 with 0101
 * selected, and confirming it returns to play with the timer almost where it was. The right soft
 * key opens the shop menu at 0201, which also returns to play; its second entry shows the gift
 * pack text and then goes back. Last, entry 0102 followed by right soft leaves the canvas music
 * null, and entry 0105 takes the game back to the map at entry 01, while a tap on its question
 * keeps the selection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu (left soft key): continue, sound off, exit to the map; the shop menu (right soft key): back to play, the gift pack; the timer stands still while a menu is open. */
public class InGameMenuTest {
    /**
     * Key of the menu's selected node, such as 0101 or 0105.
     */
    private static String selected(GameDriver game, Object menu) {
        return (String) game.get(game.get(game.get(menu, "selectedNode"), "name"), "first");
    }

    @Test
    public void menuContinuesTogglesSoundAndExits() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 8);
        Object aim = game.openLevel("010101");
        game.toPlay(0);
        Object menu = game.get(aim, "menuPanel");
        game.pressUntil(GameDriver.LEFT_SOFT, "the in-game menu", () -> game.getInt(aim, "state") == 99, 5000);
        long time = game.getLong(aim, "timeLeft");
        game.screenshot("target/screens/game-menu.png");
        assertEquals("0101", selected(game, menu));
        game.press(GameDriver.FIRE);
        game.waitFor("the game", () -> game.getInt(aim, "state") == 3, 5000);
        // Allows up to 500 ms of drop for the frames around opening and closing the menu.
        assertTrue("the timer stood still", game.getLong(aim, "timeLeft") > time - 500);

        game.pressUntil(GameDriver.RIGHT_SOFT, "the shop menu", () -> game.getInt(aim, "state") == 99, 5000);
        assertEquals("0201", selected(game, menu));
        game.press(GameDriver.FIRE);
        game.waitFor("the game", () -> game.getInt(aim, "state") == 3, 5000);
        long playing = game.getLong(aim, "timeLeft");
        // Waiting for a drop of over half a second shows that the timer runs again after the shop
        // menu closes.
        game.waitFor("the timer", () -> game.getLong(aim, "timeLeft") < playing - 500, 5000);
        game.pressUntil(GameDriver.RIGHT_SOFT, "the shop menu", () -> game.getInt(aim, "state") == 99, 5000);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        Object shop = game.get(menu, "subScreen");
        // The gift pack screen first shows its own guide dialog, which must be closed before its
        // text is paged.
        game.closeDialog(game.get(shop, "stage"));
        game.press(GameDriver.LEFT_SOFT);
        assertTrue(((String[]) game.get(shop, "lines"))[0].startsWith("大礼包资费说明："));
        game.screenshot("target/screens/game-gift-pack.png");
        game.press(GameDriver.RIGHT_SOFT);
        game.waitFor("the shop menu", () -> game.getInt(menu, "view") == 0, 5000);
        game.press(GameDriver.UP);
        game.press(GameDriver.FIRE);
        game.waitFor("the game", () -> game.getInt(aim, "state") == 3, 5000);

        game.pressUntil(GameDriver.LEFT_SOFT, "the in-game menu", () -> game.getInt(aim, "state") == 99, 5000);
        game.press(GameDriver.DOWN);
        assertEquals("0102", selected(game, menu));
        game.press(GameDriver.FIRE);
        game.press(GameDriver.RIGHT_SOFT);
        assertNull(game.get(game.canvas(), "music"));

        game.waitFor("the menu", () -> game.getInt(menu, "view") == 0, 5000);
        game.pressUntil(GameDriver.DOWN, "exit", () -> "0105".equals(selected(game, menu)), 5000);
        game.press(GameDriver.FIRE);
        game.tap(120, 100);
        assertEquals("a touch on the exit question keeps the entry", "0105", selected(game, menu));
        game.pressUntil(GameDriver.LEFT_SOFT, "the map menu", () -> game.screenName().equals("MapMenuScreen"), 60000);
        assertEquals("01", game.mapKey());
    }
}
