/*
 * Starts one game for the whole class and calls game rules directly by reflection through
 * GameDriver, not by key presses. All tests share the same canvas, so fields set by one test are
 * still set when the next test runs. Within the achievement test the order of steps matters:
 * checkAchievements reports each id only on the call that first meets its target. The challenge
 * level is loaded only after the test sets highestProgress and unlockedLevels on the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, called in the running game: achievements, levels, helpers, the menu tree and the data files. */
public class RulesTest {
    private static GameDriver game;

    @BeforeClass
    public static void start() throws Exception {
        game = GameDriver.start();
        game.waitForScreen("SplashScreen");
    }

    /**
     * Returns the ids that one checkAchievements call reports as newly unlocked; an empty array
     * means nothing new.
     */
    private int[] check() {
        return (int[]) game.call(game.canvas(), "checkAchievements");
    }

    @Test
    public void achievementsUnlockOnceWhenTheirTargetIsMet() {
        Object canvas = game.canvas();
        // In a fresh game no target is met yet, so nothing unlocks.
        assertArrayEquals(new int[0], check());
        game.ints(canvas, "achievementProgress")[1] = 1;
        // Setting achievementProgress[1] to 1 unlocks id 0. Raising it to 30 unlocks id 1, and the
        // check right after returns nothing.
        assertArrayEquals(new int[] {0}, check());
        game.ints(canvas, "achievementProgress")[1] = 30;
        assertArrayEquals(new int[] {1}, check());
        assertArrayEquals(new int[0], check());
        game.set(canvas, "storyWins", new Integer(0x5));
        // storyWins is a bit mask. 0x5 sets bits 0 and 2 and unlocks only 8. 0x7 adds bit 1, and
        // then only 9 is new.
        assertArrayEquals("story levels 1 and 3 but not 2", new int[] {8}, check());
        game.set(canvas, "storyWins", new Integer(0x7));
        assertArrayEquals(new int[] {9}, check());
        game.set(canvas, "bestInterval", new Integer(2000));
        game.set(canvas, "bestAverage", new Integer(4000));
        // Setting bestInterval to 2000 and bestAverage to 4000 unlocks 16, 17 and 18 in a single
        // call.
        assertArrayEquals("fastest 4 s and 2 s, average 5 s", new int[] {16, 17, 18}, check());
        game.set(canvas, "worstShrewScore", new Integer(-80));
        game.set(canvas, "caughtNothing", Boolean.TRUE);
        game.ints(canvas, "miniGamePlays")[3] = 1;
        // Three separate conditions set before one check come back together, in ascending order.
        assertArrayEquals(new int[] {29, 39, 41}, check());
        game.set(canvas, "bestBrainIndex", new Integer(200));
        assertArrayEquals(new int[] {22, 23}, check());
    }

    /**
     * Calls the static Constants.loadLevel(type, index). The cases below show a level for types 0,
     * 1 and 2, and null for out-of-range indexes and for type 3.
     */
    private Object level(int type, int index) {
        return game.call(game.type("Constants"), "loadLevel", new Integer(type), new Integer(index));
    }

    @Test
    public void levelsOfEachTypeAndUnknownOnes() {
        Object story = level(0, 0);
        assertEquals(2, game.getInt(story, "stageCount"));
        assertArrayEquals(new int[] {3, 3}, game.ints(story, "differenceCounts"));
        assertArrayEquals(new int[] {0, 3, 7}, ((int[][]) game.get(story, "differences"))[0]);
        assertEquals(3, game.getInt(story, "timerMode"));
        assertEquals(1, game.getInt(story, "chapter"));
        assertEquals(1, game.getInt(story, "progress"));
        assertArrayEquals(new int[] {1, 2, 3, 4}, game.ints(story, "rewardTools"));

        // Training level 6 has three stages of ten differences each, no first text and no reward
        // tools.
        Object training = level(2, 6);
        assertEquals(3, game.getInt(training, "stageCount"));
        assertArrayEquals(new int[] {10, 10, 10}, game.ints(training, "differenceCounts"));
        assertNull(((String[]) game.get(training, "texts"))[0]);
        assertEquals(0, game.ints(training, "rewardTools").length);

        // The challenge level depends on these canvas fields. With highestProgress 4 and
        // unlockedLevels 1, it has 15 pictures of one difference each. Two of them carry flag 1
        // and one carries flag 2, and every picture is 0 or 2.
        game.set(game.canvas(), "highestProgress", new Integer(4));
        game.set(game.canvas(), "unlockedLevels", new Integer(1));
        Object challenge = level(1, 0);
        int[] flags = game.ints(challenge, "flags");
        assertEquals(15, flags.length);
        int flies = 0;
        int dark = 0;
        for (int i = 0; i < flags.length; i++) {
            flies += flags[i] == 1 ? 1 : 0;
            dark += flags[i] == 2 ? 1 : 0;
            int picture = game.ints(challenge, "pictures")[i];
            assertTrue("a picture of story level 1", picture == 2 || picture == 0);
            assertEquals(1, game.ints(challenge, "differenceCounts")[i]);
        }
        assertEquals(2, flies);
        assertEquals(1, dark);
        assertEquals(2, game.getInt(challenge, "timerMode"));

        assertNull(level(0, 7));
        assertNull(level(2, -1));
        // Under the same canvas settings, challenge index 1 gives no level.
        assertNull(level(1, 1));
        assertNull(level(3, 0));
    }

    @Test
    public void splitJoinAndKeys() {
        Class util = game.type("GameUtil");
        // splitString keeps the empty field between two separators, and an empty input gives one
        // empty string rather than an empty array.
        assertArrayEquals(new String[] {"a", "b", "", "c"}, (String[]) game.call(util, "splitString", "a,b,,c", ","));
        assertArrayEquals(new String[] {""}, (String[]) game.call(util, "splitString", "", ","));
        assertEquals("1,2,3", game.call(util, "joinInts", new int[] {1, 2, 3}, ","));
        Vector scores = new Vector();
        // joinVector on an empty Vector gives an empty string; two elements are joined with a
        // single separator.
        assertEquals("", game.call(util, "joinVector", scores, ","));
        scores.addElement(new Integer(100));
        scores.addElement(new Integer(95));
        assertEquals("100,95", game.call(util, "joinVector", scores, ","));
        // keyToDigit is checked pairwise: codes[i] must map to bits[i], for example -1 to 0, 53 to
        // 12, and an unlisted code such as 99 to -1.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 53, 57, 42, 35, 99};
        int[] bits = {0, 1, 2, 3, 4, 5, 6, 7, 12, 16, 17, 18, -1};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("key " + codes[i], bits[i], game.call(util, "keyToDigit", new Integer(codes[i])));
        }
        // isBitSet(value, n) tests bit n of value: 1 << 12 has only bit 12 set, so bit 4 reads
        // false.
        assertEquals(Boolean.FALSE, game.call(util, "isBitSet", new Integer(0), new Integer(0)));
        assertEquals(Boolean.TRUE, game.call(util, "isBitSet", new Integer(1 << 12), new Integer(12)));
        assertEquals(Boolean.FALSE, game.call(util, "isBitSet", new Integer(1 << 12), new Integer(4)));
    }

    @Test
    public void menuTreeFromKeys() throws Exception {
        Object pairs = game.type("PairList").newInstance();
        // The key 0102 is put twice, so six puts leave 5 pairs.
        for (String key : new String[] {"01", "0101", "0102", "02", "0201", "0102"}) {
            game.call(pairs, "put", key, key.toUpperCase());
        }
        assertEquals(5, game.call(pairs, "size"));
        // Builds the root with a null parent. Keys nest by two-character prefixes: 01 and 02 are
        // its two children, and 0102 is found at depth 2, index 1, under 01. A key that is not
        // present, such as 03, gives null.
        Object root = game.type("MenuNode").getConstructors()[0].newInstance(null, pairs);
        assertEquals(2, ((Object[]) game.get(root, "children")).length);
        Object node = game.call(root, "find", "0102");
        assertEquals(2, game.getInt(node, "depth"));
        assertEquals(1, game.getInt(node, "index"));
        assertEquals("01", game.get(game.get(game.get(node, "parent"), "name"), "first"));
        assertNull(game.call(root, "find", "03"));
    }

    @Test
    public void dataFilesParseAndABrokenSheetStopsEarly() throws Exception {
        // The sheet 0.crd has one frame of 10 cells and no sequences, while fly.crd has 6
        // sequences.
        Object sheet = game.call(game.type("SpritePlayer"), "loadTiles", "/res/pic/0.crd");
        assertEquals(10, ((Object[][]) game.get(sheet, "frameCells"))[0].length);
        Object frame = ((Object[]) game.get(sheet, "frames"))[0];
        assertEquals(10, game.getInt(frame, "count"));
        assertEquals(0, ((Object[]) game.get(sheet, "sequences")).length);

        Object fly = game.call(game.type("SpritePlayer"), "loadTiles", "/res/fly.crd");
        assertEquals(6, ((Object[]) game.get(fly, "sequences")).length);
        // This six-byte sheet ends early. frameCells[0] is still sized for 2 cells, but its second
        // cell stays null and frames is never set, so the constructor returns without throwing.
        Object broken = game.type("SpriteSheet").getConstructors()[0].newInstance(new Object[] {new byte[] {0, 1, 0, 2, 0, 0}});
        assertEquals(2, ((Object[][]) game.get(broken, "frameCells"))[0].length);
        assertNull(((Object[][]) game.get(broken, "frameCells"))[0][1]);
        assertNull(game.get(broken, "frames"));

        // With size argument 2, the menu font has 12-pixel-high glyphs for 17 characters, covering
        // every character the ticket line uses. Wrapping at width 48 splits that line in two.
        Object font = game.type("DotFont").getConstructor(String.class, int.class).newInstance("/res/fontMenu.df", new Integer(2));
        assertEquals(12, ((Number) game.get(font, "fontHeight")).intValue());
        String chars = new String((char[]) game.get(font, "chars"));
        assertEquals(17, chars.length());
        for (char c : "当前游乐券 X0123456789".toCharArray()) {
            assertTrue("font holds " + c, chars.indexOf(c) >= 0);
        }
        assertArrayEquals(new String[] {"当前游乐", "券 X 99"}, (String[]) game.call(font, "wrap", "当前游乐券 X 99", new Integer(48)));

        Class config = game.type("ResourceConfig");
        assertEquals("1065", ((String[]) game.get(config, "imagePaths"))[0]);
        assertEquals("大礼包资费说明：", game.get(config, "sessionKey"));
        assertEquals(Boolean.TRUE, game.get(config, "premium"));
        // parseConfigFields reads the count before '#' and splits the rest on a literal
        // backslash-n. "3#a\\nb\\n" gives three slots, but only two fields follow, so the third
        // stays null.
        String[] fields = (String[]) game.call(config, "parseConfigFields", "3#a\\nb\\n");
        assertArrayEquals(new String[] {"a", "b", null}, fields);
    }
}
