/*
 * Runs one challenge from map entry 0102 with highestProgress set to 1, so the level uses tier 1
 * of the challenge tables: ten pictures. Each stage is solved by tapping the centres of its
 * required differences. On the first stage, one extra tap on a found spot must leave hitCount at
 * 1. The score page (state 8) is followed until its animation reaches step 4, and the ticket
 * reward in rewardCounts[0] must be 1 to 3. Back on the brain index screen, challengeCount,
 * abilityHistory and itemCounts[5] must show the finished run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Challenge: the brain index screen, one run of ten pictures (one difference each), its score page and the updated chart. */
public class ChallengeTest {
    @Test
    public void oneChallengeRun() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMap();
        game.seenGuides(0, 7, 9);
        // Tier 1 gives ten pictures, one fly stage at index 1 and no dark stage.
        game.set(game.canvas(), "highestProgress", new Integer(1));
        int tickets = game.ints(game.canvas(), "itemCounts")[5];
        game.mapOpen("0102");
        game.waitForScreen("ChallengeScreen");
        Object brain = game.screen();
        Object guide = game.get(brain, "popup");
        game.waitFor("the challenge guide", () -> (Boolean) game.get(guide, "active"), 5000);
        game.closeDialog(guide);
        game.screenshot("target/screens/challenge-brain.png");
        game.pressUntil(GameDriver.LEFT_SOFT, "the challenge", () -> game.screenName().equals("AimGameScreen"), 60000);
        Object aim = game.screen();
        Object level = game.get(aim, "level");
        assertEquals(10, game.getInt(level, "stageCount"));
        for (int stage = 0; stage < 10; stage++) {
            game.toPlay(stage);
            // Taps until hitCount reaches the stage's difference count, which is 1 for every
            // challenge picture.
            game.findAll();
            if (stage == 0) {
                // a second hit while the found picture is still shown is ignored
                int[] spot = game.differenceSpot(1);
                game.tap(spot[0], spot[1]);
                assertEquals(1, game.getInt(aim, "hitCount"));
            }
        }
        game.pressUntil(GameDriver.FIRE, "the score page", () -> game.getInt(aim, "state") == 8, 30000);
        game.waitFor("the whole score", () -> game.getInt(aim, "animStep") == 4, 10000);
        game.screenshot("target/screens/challenge-score.png");
        int reward = ((int[]) game.get(level, "rewardCounts"))[0];
        assertTrue(reward >= 1 && reward <= 3);
        game.pressUntil(GameDriver.RIGHT_SOFT, "the brain index screen", () -> game.screenName().equals("ChallengeScreen"), 60000);
        Object canvas = game.canvas();
        assertEquals(1, game.getInt(canvas, "challengeCount"));
        assertEquals(2, ((Vector) game.get(canvas, "abilityHistory")).size());
        // Tickets are compared with the count read before the run, plus the reward shown on the
        // score page.
        assertEquals(tickets + reward, game.ints(canvas, "itemCounts")[5]);
    }
}
