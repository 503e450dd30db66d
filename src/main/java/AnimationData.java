/**
 * Holds count-long parallel arrays, so one index gives a frame's cell set, cell, transform and x
 * and y offsets, plus two rectangles with fixed starting values and a mirrored flag that starts
 * false.
 */
public final class AnimationData {
   public int count;
   public short[] cellSets;
   public short[] cells;
   public short[] transforms;
   public short[] offsetX;
   public short[] offsetY;
   public Rect bodyBox;
   public Rect hitBox;
   public boolean mirrored;

   public AnimationData(int count) {
      this.count = count;
      this.cellSets = new short[count];
      this.cells = new short[count];
      this.transforms = new short[count];
      this.offsetX = new short[count];
      this.offsetY = new short[count];
      this.bodyBox = new Rect(0, -20, 15, 15);
      this.hitBox = new Rect(-3, -25, 20, 20);
      this.mirrored = false;
   }
}
