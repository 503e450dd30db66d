public final class MenuData {
    public int count;
    public String[] labels;
    public int[] flags;
    public int[][] childIndexes;
    public int[] childCounts;
    public byte kind;
    public int[] groupIds;
    public int extra;
    public int col;
    public int row;
    public int[] xs;
    public int[] ys;
    public int width;
    public int height;
    public int pad;
    public boolean enabled;

    public MenuData(int count) {
        this.count = count;
        this.labels = new String[count];
        this.flags = new int[count];
        this.childIndexes = new int[count][];
        this.childCounts = new int[count];
        this.groupIds = new int[count];
    }
}
