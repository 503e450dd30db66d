/*
 * Writes values into canvas fields, saves them with saveProgress and saveStats, restarts, and
 * checks that the new canvas holds the same values. It then overwrites record store ZCLFT with a
 * single "broken" string and restarts again. The game must come up with unlockedLevels 1,
 * itemCounts[1] at 99 and tutorialFlags at 0. The store must hold exactly 4 records, and the first
 * saved field must read "1".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Save and restore: progress survives a new start of the game; a corrupt save is reset to a new game. */
public class SaveRestoreTest {
    @Test
    public void progressSurvivesARestartAndACorruptSaveIsReset() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        Object canvas = game.canvas();
        game.ints(canvas, "itemCounts")[1] = 42;
        game.ints(canvas, "progressPercent")[2] = 50;
        game.set(canvas, "unlockedLevels", new Integer(7));
        // 1L << 40 lies beyond 32 bits, so the check after the restart shows that tutorialFlags is
        // kept as a full long.
        game.set(canvas, "tutorialFlags", new Long(1L << 40));
        game.set(canvas, "perfectSwats", new Integer(3));
        game.call(canvas, "saveProgress");
        game.call(canvas, "saveStats");
        game.call(canvas, "checkAchievements");
        GameDriver.sleep(1000);

        Object restarted = game.restart();
        assertNotSame(canvas, restarted);
        assertEquals(42, game.ints(restarted, "itemCounts")[1]);
        assertEquals(50, game.ints(restarted, "progressPercent")[2]);
        assertEquals(7, game.getInt(restarted, "unlockedLevels"));
        assertEquals(1L << 40, game.getLong(restarted, "tutorialFlags"));
        assertEquals(3, game.getInt(restarted, "perfectSwats"));

        // A save made of one bare field cannot be read as progress, so the next start must take
        // the reset path.
        game.call(game.type("GameUtil"), "saveStrings", new String[] {"broken"}, "ZCLFT", new Integer(1));
        GameDriver.sleep(1000);
        Object reset = game.restart();
        assertEquals(1, game.getInt(reset, "unlockedLevels"));
        assertEquals(99, game.ints(reset, "itemCounts")[1]);
        assertEquals(0L, game.getLong(reset, "tutorialFlags"));
        RecordStore store = RecordStore.openRecordStore("ZCLFT", false);
        // Four records means the reset save replaced the store; it was not added to the old
        // record.
        assertEquals("the reset save is new, not added to the old one", 4, store.getNumRecords());
        store.closeRecordStore();
        GameDriver.sleep(1000);
        String[][] saved = (String[][]) game.call(game.type("GameUtil"), "loadStrings");
        assertEquals("1", saved[0][0]);
        game.toMap();
    }
}
