import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Tools in a story level with flies and darkness: 1 swatter, 7 clock, 9 wand, 3 torch; each count drops and its effect happens. */
public class ToolsTest {
    private GameDriver game;
    private Object aim;

    /** Presses a tool key and closes the achievement its first use unlocks. */
    private void use(int key) {
        // State 3 is play, so any other state means the key took effect; state 32 is an
        // achievement popup that must close before the next key.
        game.pressUntil(key, "the tool", () -> game.getInt(aim, "state") != 3, 5000);
        if (game.getInt(aim, "state") == 32) {
            game.pressUntil(GameDriver.FIRE, "the popup to close", () -> game.getInt(aim, "state") == 3, 10000);
        }
    }

    @Test
    public void toolsWork() throws Exception {
        game = GameDriver.start();
        game.toMap();
        game.seenGuides(0, 1, 7, 8);
        // Bits 0 and 5 unlock levels 1 and 6, so 010106 can be opened.
        game.set(game.canvas(), "unlockedLevels", new Integer(1 | 1 << 5));
        aim = game.openLevel("010106");
        int[] counts = game.ints(game.canvas(), "itemCounts");
        game.toPlay(0);
        // stage 0 has flies: the swatter starts the swat bar, fire swats
        game.pressUntil('1', "the swat bar", () -> game.getInt(aim, "state") == 31, 5000);
        // Counts start at 99, so one use leaves 98; key '7' spends item 3, '9' item 4 and '3' item
        // 2.
        assertEquals(98, counts[1]);
        game.pressUntil(GameDriver.FIRE, "the swat", () -> game.getInt(aim, "state") != 31, 5000);
        // After the swat the game returns to play, or to state 32 when the swat unlocks an
        // achievement.
        game.waitFor("the game", () -> game.getInt(aim, "state") == 3 || game.getInt(aim, "state") == 32, 5000);
        if (game.getInt(aim, "state") == 32) {
            game.pressUntil(GameDriver.FIRE, "the popup to close", () -> game.getInt(aim, "state") == 3, 10000);
        }
        int swatted = 0;
        for (Object fly : (Vector) game.get(aim, "flyItems")) {
            // A fly whose action is 1 has been swatted.
            swatted += game.getInt(game.get(fly, "second"), "action") == 1 ? 1 : 0;
        }
        assertTrue(swatted >= 1);
        long time = game.getLong(aim, "timeLeft");
        use('7');
        assertEquals(98, counts[3]);
        // Checked against 4000 rather than 5000 so the time spent using the clock is allowed for.
        assertTrue("the clock adds 5 s", game.getLong(aim, "timeLeft") > time + 4000);
        use('9');
        assertEquals(98, counts[4]);
        // The wand counts one hit.
        assertEquals(1, game.getInt(aim, "hitCount"));
        game.findAll();
        game.toPlay(1);
        // stage 1 is dark until the torch burns
        assertTrue(!(Boolean) game.get(aim, "fireUsed"));
        use('3');
        assertEquals(98, counts[2]);
        assertTrue((Boolean) game.get(aim, "fireUsed"));
        game.screenshot("target/screens/tools-torch.png");
        assertEquals(1, game.ints(game.canvas(), "achievementProgress")[1]);
        assertEquals(1, game.ints(game.canvas(), "achievementProgress")[2]);
    }
}
