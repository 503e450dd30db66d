/*
 * Opens the lucky-wheel mini-game (map key 010401, with clearedChapters set to 2) and spins it
 * with FIRE. The ticket count in itemCounts[5] must drop by one at once. FIRE is then pressed
 * until phase 2 and again until phase 1, and the item total must show that a prize replaced the
 * spent ticket, with miniGamePlays[1] at 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Lucky wheel: a spin costs a ticket and its prize is added. */
public class LuckyWheelTest {
    /**
     * Sums the counts from index 1 on, leaving out index 0; for {5, 2, 3} the total is 5.
     */
    private static int sum(int[] counts) {
        int total = 0;
        for (int i = 1; i < counts.length; i++) {
            total += counts[i];
        }
        return total;
    }

    @Test
    public void spinCostsATicketAndPaysItsPrize() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(7, 30);
        game.set(game.canvas(), "clearedChapters", new Integer(2));
        // The clone keeps the counts as they were before the spin, so later reads of itemCounts
        // can be compared with them.
        int[] before = game.ints(game.canvas(), "itemCounts").clone();
        game.mapOpen("010401");
        game.waitForScreen("TurnTableGame");
        Object wheel = game.screen();
        game.closeDialog(game.get(wheel, "helpOverlay"));
        game.press(GameDriver.FIRE);
        assertEquals(before[5] - 1, game.ints(game.canvas(), "itemCounts")[5]);
        game.screenshot("target/screens/wheel-spinning.png");
        game.pressUntil(GameDriver.FIRE, "the wheel to stop", () -> game.getInt(wheel, "phase") == 2, 30000);
        game.screenshot("target/screens/wheel-prize.png");
        game.pressUntil(GameDriver.FIRE, "the prize page to close", () -> game.getInt(wheel, "phase") == 1, 30000);
        int[] after = game.ints(game.canvas(), "itemCounts");
        // With an old total S, the total after the spin is S - 1 plus the prize, so "greater than
        // S - 1" holds only if the prize added at least one item.
        assertTrue("a prize was added", sum(after) > sum(before) - 1);
        assertEquals(1, game.ints(game.canvas(), "miniGamePlays")[1]);
    }
}
