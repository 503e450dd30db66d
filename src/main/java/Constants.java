/**
 * 常量与关卡数据
 */
public final class Constants {
    /** 道具编号：1苍蝇拍 2火把 3闹钟 4魔棒 5游乐券 */
    public static final int[] tools = {0, 1, 2, 3, 4, 5};
    /** 小游戏编号：1幸运大转盘 2打地鼠 3接金币 */
    public static final int[] miniGameSlots = {0, 1, 2, 3};
    /** 剧情关卡编号 */
    public static final int[] levelIds = {0, 1, 2, 3, 4, 5, 6};
    public static final int[] startProgress = {0};
    /** 剧情进度超过此值开启爽解模式 */
    public static final int[] challengeProgress = {0};
    /** 图片模式：0普通 1苍蝇 2黑暗 */
    public static final int[] modes = {0, 1, 2};

    /** 剧情故事，每关每张图一段 */
    public static final String[][] storyTexts = {
        {"小明起床晚了，急急忙忙穿上衣服冲出了家门。", "到了学校才发现，今天是星期天，校门紧紧地关着。"},
        {"爸爸带小明去钓鱼，等了一上午，一条鱼也没钓到。", "回家路上，爸爸在市场买了两条鱼，说是自己钓的。"},
        {"姐姐决定减肥，晚饭只吃了一个苹果。", "半夜，冰箱门开了，里面的蛋糕不见了。"},
        {"小明教小狗握手，教了一整天，小狗还是不会。", "第二天小狗学会了，小明却累得躺在地上伸出了手。"},
        {"妈妈过生日，小明偷偷做了一个大蛋糕。", "蛋糕上的字写错了，“生日快乐”变成了“生日快东”。"},
        {"期末考试前，小明说要通宵复习。", "第二天早上，书还翻在第一页，小明已经睡着了。"},
        {"小明报名参加了找茬大赛，天天练习。", "比赛那天，他找出了所有的不同。", "原来最大的不同，是他终于不再迟到了！"}
    };
    /** 故事会中的插图 */
    public static final String[][] storyPicNames = {
        {"2", "3"}, {"3", "2"}, {"2", "3"}, {"3", "2"}, {"2", "3"}, {"3", "2"}, {"2", "3", "2"}
    };
    /**
     * Each count equals the length of the matching row of storyPicNames and storyTexts, for
     * example 3 for the last level.
     */
    public static final int[] storyPicCounts = {2, 2, 2, 2, 2, 2, 3};

    /** 剧情关卡各图：{图片, 模式, 要找的不同处...}；不同处 0-2 大，3-6 中，7-9 小 */
    private static final int[][][] storyStages = {
        {{2, 0, 0, 3, 7}, {0, 0, 1, 4, 8}},
        {{1, 0, 2, 5, 9}, {3, 1, 0, 4, 6}},
        {{2, 1, 1, 3, 8}, {0, 0, 2, 5, 6, 9}},
        {{3, 0, 0, 4, 7, 8}, {1, 2, 1, 5, 9}},
        {{0, 2, 0, 3, 6, 9}, {2, 1, 2, 4, 7, 8}},
        {{1, 1, 1, 3, 5, 7}, {3, 2, 0, 4, 6, 8, 9}},
        {{2, 2, 2, 3, 5, 8}, {0, 1, 0, 4, 7, 9}, {3, 0, 1, 5, 6, 8}}
    };
    /** 通关开启的小游戏：1 << 章节 */
    private static final int[] storyChapters = {1, 1, 1, 2, 2, 2, 3};
    /**
     * All ten difference indices. Full-solve and challenge stages share this one array by
     * reference, so a write into it would change every such stage.
     */
    private static final int[] allDifferences = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    /** 爽解模式按剧情进度分级：图片数、苍蝇图数、黑暗图数 */
    private static final int[] challengeStages = {10, 10, 10, 15, 15, 15, 15, 15};
    /**
     * Indexed by tier like challengeStages, so tier must be 0 to 7. Fly stages go on odd indices
     * 1, 3, 5 and dark stages on even indices 2, 4, so the two never overlap. For example, tier 5
     * gives 15 pictures, with flies on 1, 3 and 5 and dark on 2 and 4.
     */
    private static final int[] challengeFlies = {0, 1, 2, 2, 2, 3, 3, 3};
    private static final int[] challengeDark = {0, 0, 0, 0, 1, 2, 2, 2};

    /**
     * 读取关卡
     * @param type 0剧情 1爽解 2全解
     * @param index 关卡编号
     * @return 关卡数据，没有此关卡时为 null
     */
    public static MenuData loadLevel(int type, int index) {
        MenuData data;
        // Story (0) and full solve (2) share the story picture table. An index outside 0 to 6
        // falls through to null.
        if ((type == 0 || type == 2) && index >= 0 && index < storyStages.length) {
            int[][] stages = storyStages[index];
            data = new MenuData(stages.length);
            for (int s = 0; s < stages.length; s++) {
                data.pictures[s] = stages[s][0];
                data.flags[s] = stages[s][1];
                // Story stages list only the differences after the picture and mode slots: {2, 0,
                // 0, 3, 7} gives differences {0, 3, 7} and a count of 3.
                if (type == 0) {
                    // This needs storyTexts to have a text for every picture of the level; level 6
                    // has three of each.
                    data.texts[s] = storyTexts[index][s];
                    data.differences[s] = new int[stages[s].length - 2];
                    System.arraycopy(stages[s], 2, data.differences[s], 0, data.differences[s].length);
                } else {
                    // Full solve asks for all ten differences of each picture.
                    data.differences[s] = allDifferences;
                }
                data.differenceCounts[s] = data.differences[s].length;
            }
            if (type == 0) {
                // Story allows 30 s per picture, so level 6 with three pictures gets 90000 ms;
                // full solve below gets 60000 ms per picture.
                data.timeLimit = 30000 * stages.length;
                data.rewardTools = new int[] {tools[1], tools[2], tools[3], tools[4]};
                data.rewardCounts = new int[] {1, 1, 1, 1};
                data.chapter = storyChapters[index];
                // Clearing level 0 records progress 1, level 6 records progress 7.
                data.progress = index + 1;
            } else {
                data.timeLimit = 60000 * stages.length;
                data.rewardTools = new int[0];
                data.rewardCounts = new int[0];
            }
            data.timerMode = 3;
            data.penalty = 5000;
        } else if (type == 1 && index == 0) {
            int tier = GameCanvas.instance.highestProgress;
            int opened = 0;
            // Twenty slots are enough, because all seven levels together hold 15 pictures (six
            // levels of 2 plus one of 3).
            int[] pictures = new int[20];
            for (int k = 0; k < storyStages.length; k++) {
                // Bit k of unlockedLevels adds every picture of level k. The same picture number
                // can come from several levels, so it can be added more than once.
                if ((GameCanvas.instance.unlockedLevels >> k & 1) == 1) {
                    for (int s = 0; s < storyStages[k].length; s++) {
                        pictures[opened++] = storyStages[k][s][0];
                    }
                }
            }
            data = new MenuData(challengeStages[tier]);
            for (int s = 0; s < data.stageCount; s++) {
                // Each stage picks a random picture from the unlocked pool. At least one level bit
                // must be set, since opened is the divisor here.
                data.pictures[s] = pictures[GameUtil.nextRandom() % opened];
                data.flags[s] = modes[0];
                data.differences[s] = allDifferences;
                // All ten differences are listed, but one find completes a challenge picture.
                data.differenceCounts[s] = 1;
            }
            for (int i = 0; i < challengeFlies[tier]; i++) {
                data.flags[2 * i + 1] = modes[1];
            }
            for (int i = 0; i < challengeDark[tier]; i++) {
                data.flags[2 * i + 2] = modes[2];
            }
            data.timeLimit = 10000;
            data.timerMode = 2;
            data.penalty = 2000;
            data.rewardTools = new int[] {tools[5]};
            // The single ticket count starts at zero; it is not set here.
            data.rewardCounts = new int[1];
        } else {
            return null;
        }
        data.type = (byte) type;
        data.id = index;
        data.showCountDown = true;
        return data;
    }
}
