/*
 * Opens the shop from the lucky wheel's right soft key, moves to the second node (named 0202) and
 * opens the gift-pack sub-screen. It closes the sub-screen's stage dialog, then shows the price
 * text with the left soft key. Once showButtons is set, a second left soft key press is the buy
 * attempt. Half a second later, itemCounts must equal its earlier snapshot, and vibration,
 * musicVolume and the shop's smsCount must all read 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Gift-pack purchase from a mini-game's shop key: the SMS cannot be sent, so nothing is added and the counters stay. */
public class PurchaseTest {
    @Test
    public void giftPackStaysUnpaid() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 30, 31);
        game.set(game.canvas(), "clearedChapters", new Integer(2));
        game.mapOpen("010401");
        game.waitForScreen("TurnTableGame");
        Object wheel = game.screen();
        int[] before = game.ints(game.canvas(), "itemCounts").clone();
        Object menu = game.get(wheel, "shop");
        // RIGHT_SOFT is pressed again and again, for up to 5 s, until the menu's active flag turns
        // true.
        game.pressUntil(GameDriver.RIGHT_SOFT, "the shop menu", () -> (Boolean) game.get(menu, "active"), 5000);
        game.press(GameDriver.DOWN);
        assertEquals("0202", game.get(game.get(game.get(menu, "selectedNode"), "name"), "first"));
        game.press(GameDriver.FIRE);
        Object shop = game.get(menu, "subScreen");
        game.closeDialog(game.get(shop, "stage"));
        game.screenshot("target/screens/gift-pack.png");
        game.press(GameDriver.LEFT_SOFT);
        String[] lines = (String[]) game.get(shop, "lines");
        // The first price line must begin with the text that ResourceConfig.sessionKey holds in
        // RulesTest.
        assertTrue(lines[0], lines[0].startsWith("大礼包资费说明："));
        game.waitFor("the buy key", () -> (Boolean) game.get(shop, "showButtons"), 5000);
        game.screenshot("target/screens/gift-pack-price.png");
        game.press(GameDriver.LEFT_SOFT);
        GameDriver.sleep(500);
        assertArrayEquals(before, game.ints(game.canvas(), "itemCounts"));
        assertEquals(0, ((Number) game.get(game.canvas(), "vibration")).intValue());
        assertEquals(0, ((Number) game.get(game.canvas(), "musicVolume")).intValue());
        assertEquals(0, ((Number) game.get(shop, "smsCount")).intValue());
    }
}
