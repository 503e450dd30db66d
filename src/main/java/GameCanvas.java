/*
 * Runs the game's main canvas: a background thread started by the constructor loops at a fixed
 * frame budget. Each pass feeds key and pointer input, kept as bitmasks, to either the loading
 * overlay or the current screen, then updates and repaints. Screens are swapped through
 * switchScreen, which either builds a screen at once or hands the id to the overlay, whose
 * finished screen run() later installs. When the canvas is hidden, music stops and a text prompt
 * is shown until a press restores the screen. The public fields hold progress, stats, tutorial
 * flags and settings, read from four saved string records at start and written back by the save
 * methods.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Target length of one loop pass; a pass that finishes early sleeps out the rest, so the loop
     * runs at most about ten passes a second.
     */
    private static final long FRAME_BUDGET_MS = 100L;
    /**
     * Set to the newest canvas by its constructor so screens can reach it through the class, as
     * SplashScreen does to start music and switch screens.
     */
    public static GameCanvas instance = null;
    public int width;
    public int height;
    /**
     * Music player shared with the screens; hideNotify stops and releases it, and run() replaces
     * it when the canvas returns.
     */
    public SoundPlayer music;
    /**
     * When set, run() stops passing input to the current screen but still calls its update each
     * pass.
     */
    public boolean paused;

    private Font canvasFont;
    /**
     * Bit n is set while input index n is held down; presses set bits, key releases clear one, and
     * a pointer release clears them all.
     */
    private int heldKeys;
    /**
     * One-pass edge mask of the latest press; run() zeroes it after every pass, so a screen sees a
     * given press in only one pass.
     */
    private int pressedKeys;
    /**
     * One-pass edge mask of the latest release, cleared by run() after every pass like
     * pressedKeys.
     */
    private int releasedKeys;
    private boolean running;
    /**
     * Records whether music was playing when the canvas was hidden, so run() restarts it on
     * return.
     */
    private boolean resumeMusic;
    /**
     * 0 drives and draws the screens normally; 1 is set by hideNotify and shows the return prompt
     * until a key is pressed.
     */
    private byte state;
    /**
     * Loading overlay; while its active flag is set it receives all input and painting, and run()
     * takes its nextScreen once it reports ready.
     */
    private LoadingScreen overlay;
    private GameScreen currentScreen;
    private DotFont textRenderer;

    public int unlockedLevels;
    public boolean newUnlock;
    public int clearedLevels;
    public long seenPictures;
    public int seenModes;
    public int[] progressPercent;
    public int[] bestTimes;
    public int highestProgress;
    public int storiesRead;
    public int playedLevels;
    public int clearedChapters;
    public int[] itemCounts;
    public int[] abilities;
    public int[] prevAbilities;
    /**
     * Integer values in the order they were added; saveProgress trims it to the newest 50 before
     * saving.
     */
    public Vector abilityHistory;
    public int bestScore;
    /**
     * Bit i is set once achievement i is unlocked; checkAchievements skips ids whose bit is
     * already set.
     */
    public long achievementFlags;
    public int[] achievementProgress;
    public int perfectSwats;
    public int challengeCount;
    public int[] miniGamePlays;
    public int bestShrewScore;
    public int worstShrewScore;
    public int bestGoldScore;
    public int mostBricks;
    public boolean caughtNothing;
    public int worstPrizeRun;
    public int longestWorstPrizeRun;
    public int giftPackSpins;
    /**
     * Lower is better for this and bestAverage: both default to 999999 and checkAchievements
     * unlocks when the value is at or below a target.
     */
    public int bestInterval;
    public int bestAverage;
    /**
     * Read as a bitmask by checkAchievements, which needs its low bits all set for achievements 8
     * to 10; trainingWins is used the same way for 11 to 13.
     */
    public int storyWins;
    public int trainingWins;
    public int bestBrainIndex;
    public long tutorialFlags;
    public byte musicVolume;
    public byte sfxVolume;
    public byte vibration;

    /**
     * Order matters: the static instance is set first, full-screen mode before width and height
     * are read so they reflect the full display, saved data is loaded before the first screen is
     * built, and the loop thread starts last so it does not run on half-set fields.
     */
    public GameCanvas() {
        instance = this;
        state = 0;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        canvasFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        ResourceConfig.loadConfig();
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        running = true;
        paused = false;
        overlay = new LoadingScreen();
        // The overlay's progress scale equals the screen width in pixels, e.g. 240 on a
        // 240-pixel-wide display.
        LoadingScreen.maxProgress = width;
        textRenderer = new DotFont(8);
        loadGame();
        switchScreen(0, null);
        new Thread(this).start();
    }

    /**
     * Ids 0 and 1 build their screen at once; ids 3, 4, 5 and 10 to 14 clear the current screen
     * and start the overlay, which prepares the target and hands it over in run(). Any other id
     * changes nothing but the cleared keys.
     */
    public final void switchScreen(int screenId, Object[] args) {
        // Clearing first keeps the key that caused the switch from reaching the next screen.
        clearKeys();
        switch (screenId) {
            case 0:
                currentScreen = new SplashScreen();
                break;

            case 1:
                currentScreen = new SoundPromptScreen();
                break;

            case 3:
                // While a load is already running the request is dropped and the current screen is
                // kept; every overlay id follows this rule.
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(3, args);
                }
                break;

            case 4:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(4, args);
                }
                break;

            case 5:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(5, args);
                }
                break;

            case 10:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(10, args);
                }
                break;

            case 11:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(11, args);
                }
                break;

            case 12:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(12, args);
                }
                break;

            case 13:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(13, args);
                }
                break;

            case 14:
                if (!overlay.active) {
                    currentScreen = null;
                    overlay.start(14, args);
                }
                break;
        }
        // The previous screen has just become unreachable, so a collection is requested before the
        // next one starts drawing.
        System.gc();
        repaint();
    }

    /**
     * In state 0 only the overlay is drawn while it is active; otherwise the current screen is
     * drawn, which relies on currentScreen being set whenever the overlay is idle.
     */
    public final void paint(Graphics graphics) {
        graphics.setFont(canvasFont);
        if (state == 0) {
            if (overlay.active) {
                overlay.paint(graphics);
                return;
            }
            currentScreen.paint(graphics);
            return;
        }
        // State 1: a black screen with a centred text prompt; run() leaves this state on the next
        // press.
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xffff);
        textRenderer.draw(graphics, "按任意键返回", 0xffffff, -1, width / 2, height / 2, 33);
    }

    /**
     * Maps the key to an input index and sets its held bit; pressedKeys is replaced, not combined,
     * so of several presses within one pass only the last is reported. Java takes the shift count
     * modulo 32, e.g. index 3 gives 8.
     */
    public final void keyPressed(int keyCode) {
        int keyIndex = GameUtil.keyToDigit(keyCode);
        heldKeys |= 1 << keyIndex;
        pressedKeys = 1 << keyIndex;
    }

    /**
     * Clears the held bit for the key and reports it as the pass's only release.
     */
    public final void keyReleased(int keyCode) {
        int keyIndex = GameUtil.keyToDigit(keyCode);
        heldKeys &= ~(1 << keyIndex);
        releasedKeys = 1 << keyIndex;
    }

    /**
     * The current screen turns the touch point into an input index, handled like a key press;
     * touches are ignored while the overlay has cleared the current screen.
     */
    public final void pointerPressed(int x, int y) {
        if (currentScreen != null) {
            int index = currentScreen.hitTest(x, y);
            heldKeys |= 1 << index;
            pressedKeys = 1 << index;
        }
    }

    /**
     * A drag only adds a held bit; it never produces a press edge.
     */
    public final void pointerDragged(int x, int y) {
        if (currentScreen != null) {
            int key = currentScreen.pointerDragged(x, y);
            heldKeys |= 1 << key;
        }
    }

    /**
     * A release clears every held bit, not just the touched one, and reports the index as
     * released.
     */
    public final void pointerReleased(int x, int y) {
        if (currentScreen != null) {
            int key = currentScreen.pointerReleased(x, y);
            heldKeys = 0;
            releasedKeys = 1 << key;
            // For a non-negative index the release also counts as a press, so a tap acts when the
            // finger lifts; e.g. index 5 puts 32 in both masks.
            if (key >= 0) {
                pressedKeys |= releasedKeys;
            }
        }
    }

    /**
     * Each pass routes input, advances the active overlay or screen, clears the edge masks and
     * repaints, then sleeps out the rest of the budget. The input fields are written by the event
     * callbacks and read here without locking.
     */
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            if (overlay.active) {
                overlay.handleKey(heldKeys, pressedKeys, releasedKeys);
                overlay.update();
                // When the overlay finishes, its prepared screen becomes current; it receives
                // input and updates from the next pass on.
                if (overlay.ready) {
                    currentScreen = overlay.nextScreen;
                    overlay.active = false;
                }
            } else {
                if (state == 0) {
                    if (!paused && currentScreen != null) {
                        currentScreen.handleKey(heldKeys, pressedKeys, releasedKeys);
                    }
                } else if (state == 1 && pressedKeys != 0) {
                    state = 0;
                    if (currentScreen != null) {
                        clearKeys();
                        currentScreen.resume();
                    }
                    // If music was playing when hidden, any leftover player is stopped and
                    // released, and a fresh looping player for main.mid is built at full volume.
                    if (resumeMusic) {
                        if (music != null) {
                            music.stop();
                            music.release();
                            music = null;
                        }
                        music = new SoundPlayer(new StringBuffer().append(Run.resPath).append("/main.mid").toString(), "audio/midi", true);
                        music.setVolume(100);
                        music.start();
                    }
                }
                // Update runs even while paused and in state 1; pausing only withholds input.
                if (currentScreen != null) {
                    currentScreen.update();
                }
            }
            // Press and release edges last one pass: they are cleared whether or not anything
            // consumed them.
            pressedKeys = 0;
            releasedKeys = 0;
            repaint();
            // Limit the loop to one frame per FRAME_BUDGET_MS.
            long now;
            if ((now = System.currentTimeMillis()) - startTime < FRAME_BUDGET_MS) {
                try {
                    // Sleeps the remainder of the budget, e.g. a pass that took 30 ms sleeps 70
                    // ms; a pass of 100 ms or more does not sleep.
                    long sleepMs = FRAME_BUDGET_MS - now + startTime;
                    Thread.sleep(sleepMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Every field is set to its default first, so values the store lacks keep them. With no saved
     * data, the store is reset and all four records are written from the defaults; otherwise
     * saved[0] to saved[3] are parsed in the field order that saveProgress, checkAchievements,
     * saveStats and saveSettings write records 1 to 4.
     */
    private void loadGame() {
        unlockedLevels = 1;
        newUnlock = false;
        clearedLevels = 0;
        seenPictures = 0L;
        seenModes = 0;
        progressPercent = new int[Constants.levelIds.length];
        bestTimes = new int[Constants.levelIds.length];
        highestProgress = Constants.startProgress[0];
        storiesRead = 0;
        playedLevels = 0;
        clearedChapters = 0;
        itemCounts = new int[Constants.tools.length];
        // Entries 1 to 5 start at 99; entry 0 stays 0.
        itemCounts[1] = 0x63;
        itemCounts[2] = 0x63;
        itemCounts[3] = 0x63;
        itemCounts[4] = 0x63;
        itemCounts[5] = 0x63;
        abilities = new int[5];
        prevAbilities = new int[5];
        for (int i = 0; i <= abilities.length - 1; i++) {
            abilities[i] = 20;
        }
        // History starts with one entry of 100 and room for 50, the cap saveProgress keeps.
        abilityHistory = new Vector(50);
        abilityHistory.addElement(new Integer(100));
        bestScore = 0;
        achievementProgress = new int[Constants.tools.length];
        perfectSwats = 0;
        challengeCount = 0;
        miniGamePlays = new int[Constants.miniGameSlots.length];
        bestShrewScore = 0;
        worstShrewScore = 0;
        bestGoldScore = 0;
        mostBricks = 0;
        caughtNothing = false;
        worstPrizeRun = 0;
        longestWorstPrizeRun = 0;
        giftPackSpins = 0;
        // Lower-is-better records start at 999999 so any real result beats them.
        bestInterval = 999999;
        bestAverage = 999999;
        storyWins = 0;
        trainingWins = 0;
        achievementFlags = 0L;
        bestBrainIndex = 100;
        tutorialFlags = 0L;
        musicVolume = 0;
        sfxVolume = 0;
        vibration = 0;
        String[][] saved;
        // checkAchievements serves as the writer of record 2 here, and also tests achievements
        // against the default values.
        if ((saved = GameUtil.loadStrings()) == null) {
            GameUtil.resetStore();
            saveProgress();
            checkAchievements();
            saveStats();
            saveSettings();
            return;
        }
        try {
            unlockedLevels = Integer.parseInt(saved[0][0]);
            newUnlock = saved[0][1].equals("1");
            clearedLevels = Integer.parseInt(saved[0][2]);
            seenPictures = Long.parseLong(saved[0][3]);
            seenModes = Integer.parseInt(saved[0][4]);
            String[] progressTokens = GameUtil.splitString(saved[0][5], ",");
            for (int i = 0; i <= progressTokens.length - 1; i++) {
                // A list with more tokens than the array throws and falls to the reset below;
                // fewer tokens leave the remaining entries at their defaults.
                progressPercent[i] = Integer.parseInt(progressTokens[i]);
            }
            String[] bestTimeTokens = GameUtil.splitString(saved[0][6], ",");
            for (int i = 0; i <= bestTimeTokens.length - 1; i++) {
                bestTimes[i] = Integer.parseInt(bestTimeTokens[i]);
            }
            highestProgress = Integer.parseInt(saved[0][7]);
            storiesRead = Integer.parseInt(saved[0][8]);
            playedLevels = Integer.parseInt(saved[0][9]);
            clearedChapters = Integer.parseInt(saved[0][10]);
            String[] itemCountTokens = GameUtil.splitString(saved[0][11], ",");
            for (int i = 0; i <= itemCountTokens.length - 1; i++) {
                itemCounts[i] = Integer.parseInt(itemCountTokens[i]);
            }
            String[] abilityTokens = GameUtil.splitString(saved[0][12], ",");
            for (int i = 0; i <= abilityTokens.length - 1; i++) {
                abilities[i] = Integer.parseInt(abilityTokens[i]);
            }
            String[] prevAbilityTokens = GameUtil.splitString(saved[0][13], ",");
            for (int i = 0; i <= prevAbilityTokens.length - 1; i++) {
                prevAbilities[i] = Integer.parseInt(prevAbilityTokens[i]);
            }
            String[] historyTokens = GameUtil.splitString(saved[0][14], ",");
            // The default entry of 100 is dropped so the history holds only saved values.
            abilityHistory.removeAllElements();
            for (int i = 0; i <= historyTokens.length - 1; i++) {
                abilityHistory.addElement(Integer.valueOf(historyTokens[i]));
            }
            bestScore = Integer.parseInt(saved[0][15]);
            achievementFlags = Long.parseLong(saved[1][0]);
            String[] achievementTokens = GameUtil.splitString(saved[1][1], ",");
            for (int i = 0; i <= achievementTokens.length - 1; i++) {
                achievementProgress[i] = Integer.parseInt(achievementTokens[i]);
            }
            perfectSwats = Integer.parseInt(saved[1][2]);
            challengeCount = Integer.parseInt(saved[1][3]);
            String[] miniGamePlayTokens = GameUtil.splitString(saved[1][4], ",");
            for (int i = 0; i <= miniGamePlayTokens.length - 1; i++) {
                miniGamePlays[i] = Integer.parseInt(miniGamePlayTokens[i]);
            }
            bestShrewScore = Integer.parseInt(saved[1][5]);
            worstShrewScore = Integer.parseInt(saved[1][6]);
            bestGoldScore = Integer.parseInt(saved[1][7]);
            mostBricks = Integer.parseInt(saved[1][8]);
            caughtNothing = saved[1][9].equals("1");
            worstPrizeRun = Integer.parseInt(saved[1][10]);
            longestWorstPrizeRun = Integer.parseInt(saved[1][11]);
            giftPackSpins = Integer.parseInt(saved[1][12]);
            bestInterval = Integer.parseInt(saved[1][13]);
            bestAverage = Integer.parseInt(saved[1][14]);
            storyWins = Integer.parseInt(saved[1][15]);
            trainingWins = Integer.parseInt(saved[1][16]);
            bestBrainIndex = Integer.parseInt(saved[1][17]);
            tutorialFlags = Long.parseLong(saved[2][0]);
            musicVolume = Byte.parseByte(saved[3][0]);
            sfxVolume = Byte.parseByte(saved[3][1]);
            vibration = Byte.parseByte(saved[3][2]);
        } catch (Exception ex) {
            System.out.println("saved game err, reset sms");
            GameUtil.resetStore();
            loadGame();
        }
    }

    /**
     * Writes the three settings as record 4 of the ZCLFT store, in the order loadGame reads
     * saved[3].
     */
    public final void saveSettings() {
        String[] values = new String[3];
        values[0] = String.valueOf(musicVolume);
        values[1] = String.valueOf(sfxVolume);
        values[2] = String.valueOf(vibration);
        GameUtil.saveStrings(values, "ZCLFT", 4);
    }

    /**
     * Writes only tutorialFlags as record 3, read back as saved[2][0].
     */
    public final void saveStats() {
        String[] values = new String[1];
        values[0] = String.valueOf(tutorialFlags);
        GameUtil.saveStrings(values, "ZCLFT", 3);
    }

    // Unlocks every achievement whose condition is now met, saves the stats record and returns the new ids.
    public final int[] checkAchievements() {
        Vector unlocked = new Vector();
        // One pass over every target index; bit i of the long achievementFlags records achievement
        // i, so the indices must stay below 64.
        for (int i = 0; i <= AchieveScreen.targets.length - 1; i++) {
            // Unlocked achievements are skipped, so each id is returned at most once across calls.
            if ((achievementFlags >> i & 1L) != 1L) {
                switch (i) {
                    case 0:
                    case 1:
                        // Pairs of ids share one counter with different targets, e.g. 0 and 1 both
                        // compare the progress entry at Constants.tools[1].
                        if (achievementProgress[Constants.tools[1]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 2:
                    case 3:
                        if (achievementProgress[Constants.tools[2]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 4:
                    case 5:
                        if (achievementProgress[Constants.tools[3]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 6:
                    case 7:
                        if (achievementProgress[Constants.tools[4]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                        {
                            // Needs bits 0 through need of storyWins all set, inclusive: a target
                            // of 2 requires storyWins & 7 == 7.
                            int allSet = 1;
                            int need = AchieveScreen.targets[i];
                            for (int bit = 0; bit <= need; bit++) {
                                if ((storyWins >> bit & 1) != 1) {
                                    allSet = 0;
                                    break;
                                }
                            }
                            if (allSet != 0) {
                                achievementFlags |= 1L << i;
                                unlocked.addElement(new Integer(i));
                            }
                            break;
                        }
                    case 11:
                    case 12:
                    case 13:
                        {
                            // Same inclusive bit test on trainingWins.
                            int allSet = 1;
                            int need = AchieveScreen.targets[i];
                            for (int bit = 0; bit <= need; bit++) {
                                if ((trainingWins >> bit & 1) != 1) {
                                    allSet = 0;
                                    break;
                                }
                            }
                            if (allSet != 0) {
                                achievementFlags |= 1L << i;
                                unlocked.addElement(new Integer(i));
                            }
                            break;
                        }
                    case 14:
                    case 15:
                        if (challengeCount >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 16:
                    case 17:
                        // Times are lower-is-better, so the test is at or below the target; the
                        // 999999 default fails any smaller target.
                        if (bestInterval <= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 18:
                    case 19:
                        if (bestAverage <= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 20:
                    case 21:
                        if (bestScore >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 22:
                    case 23:
                    case 24:
                        // With its default of 100, bestBrainIndex meets any target up to 100
                        // before any play.
                        if (bestBrainIndex >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 25:
                    case 26:
                        if (miniGamePlays[Constants.miniGameSlots[1]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 27:
                    case 28:
                        if (miniGamePlays[Constants.miniGameSlots[2]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 29:
                    case 30:
                        if (miniGamePlays[Constants.miniGameSlots[3]] >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 31:
                    case 32:
                        if (perfectSwats >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 33:
                    case 34:
                        if (bestShrewScore >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 35:
                    case 36:
                        if (bestGoldScore >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 37:
                    case 38:
                        if (giftPackSpins >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 39:
                        // Lower is better here too; with the default of 0 this passes for any
                        // target of 0 or more.
                        if (worstShrewScore <= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 40:
                        if (mostBricks >= AchieveScreen.targets[i]) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 41:
                        if (caughtNothing) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                    case 42:
                        // Uses the fixed threshold 10 rather than its entry in targets.
                        if (longestWorstPrizeRun >= 10) {
                            achievementFlags |= 1L << i;
                            unlocked.addElement(new Integer(i));
                        }
                        break;
                }
            }
        }
        // Ids are copied out in ascending order, the order they were found.
        int[] ids = new int[unlocked.size()];
        for (int i = 0; i <= ids.length - 1; i++) {
            ids[i] = ((Integer) unlocked.elementAt(i)).intValue();
        }
        // Saving happens on every call, even when nothing unlocked, writing record 2 in the field
        // order loadGame reads saved[1].
        String[] values = new String[18];
        values[0] = String.valueOf(achievementFlags);
        values[1] = GameUtil.joinInts(achievementProgress, ",");
        values[2] = String.valueOf(perfectSwats);
        values[3] = String.valueOf(challengeCount);
        values[4] = GameUtil.joinInts(miniGamePlays, ",");
        values[5] = String.valueOf(bestShrewScore);
        values[6] = String.valueOf(worstShrewScore);
        values[7] = String.valueOf(bestGoldScore);
        values[8] = String.valueOf(mostBricks);
        values[9] = caughtNothing ? "1" : "0";
        values[10] = String.valueOf(worstPrizeRun);
        values[11] = String.valueOf(longestWorstPrizeRun);
        values[12] = String.valueOf(giftPackSpins);
        values[13] = String.valueOf(bestInterval);
        values[14] = String.valueOf(bestAverage);
        values[15] = String.valueOf(storyWins);
        values[16] = String.valueOf(trainingWins);
        values[17] = String.valueOf(bestBrainIndex);
        GameUtil.saveStrings(values, "ZCLFT", 2);
        return ids;
    }

    /**
     * Writes the sixteen progress fields as record 1, matching the order loadGame reads saved[0].
     */
    public final void saveProgress() {
        String[] values = new String[16];
        values[0] = String.valueOf(unlockedLevels);
        values[1] = newUnlock ? "1" : "0";
        values[2] = String.valueOf(clearedLevels);
        values[3] = String.valueOf(seenPictures);
        values[4] = String.valueOf(seenModes);
        values[5] = GameUtil.joinInts(progressPercent, ",");
        values[6] = GameUtil.joinInts(bestTimes, ",");
        values[7] = String.valueOf(highestProgress);
        values[8] = String.valueOf(storiesRead);
        values[9] = String.valueOf(playedLevels);
        values[10] = String.valueOf(clearedChapters);
        values[11] = GameUtil.joinInts(itemCounts, ",");
        values[12] = GameUtil.joinInts(abilities, ",");
        values[13] = GameUtil.joinInts(prevAbilities, ",");
        // Drops the oldest entries from the in-memory history itself, e.g. 53 entries lose the
        // first 3, so at most 50 are saved.
        while (abilityHistory.size() > 50) {
            abilityHistory.removeElementAt(0);
        }
        values[14] = GameUtil.joinVector(abilityHistory, ",");
        values[15] = String.valueOf(bestScore);
        GameUtil.saveStrings(values, "ZCLFT", 1);
    }

    /**
     * Called before a screen switch and on return from the prompt, so earlier input does not carry
     * over.
     */
    public final void clearKeys() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    public final void vibrate() {
        // Vibrates for 200 ms through the display of Run.instance.
        Display.getDisplay(Run.instance).vibrate(200);
    }

    /**
     * Only gates input in run(); the screen keeps updating.
     */
    public final void pause() {
        paused = true;
    }

    public final void resume() {
        paused = false;
    }

    /**
     * Called when the canvas leaves the display: stops and releases any music while noting it
     * should restart, switches to state 1 so the return prompt is drawn, and lets the current
     * screen pause. The released player stays referenced until run() replaces it.
     */
    public final void hideNotify() {
        if (music != null) {
            resumeMusic = true;
            music.stop();
            music.release();
        } else {
            resumeMusic = false;
        }
        state = 1;
        if (currentScreen != null) {
            currentScreen.pause();
        }
    }
}
