/**
 * Per-stage arrays are sized by the constructor's count. differences gets only its outer array, so
 * each inner array must be set before use; fields the constructor skips stay zero, null or false.
 */
public final class MenuData {
    public int stageCount;
    public String[] texts;
    public int[] flags;
    public int[][] differences;
    public int[] differenceCounts;
    public byte type;
    public int[] pictures;
    public int id;
    public int chapter;
    public int timeLimit;
    public int[] rewardTools;
    public int[] rewardCounts;
    public int timerMode;
    public int penalty;
    public int progress;
    public boolean showCountDown;

    public MenuData(int count) {
        this.stageCount = count;
        this.texts = new String[count];
        this.flags = new int[count];
        this.differences = new int[count][];
        this.differenceCounts = new int[count];
        this.pictures = new int[count];
    }
}
