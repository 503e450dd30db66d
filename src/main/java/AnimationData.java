public final class AnimationData {
   public int count;
   public short[] frameIndex;
   public short[] frameX;
   public short[] frameY;
   public short[] frameWidth;
   public short[] frameHeight;
   public Rect bodyBox;
   public Rect hitBox;
   public boolean mirrored;

   public AnimationData(int count) {
      this.count = count;
      this.frameIndex = new short[count];
      this.frameX = new short[count];
      this.frameY = new short[count];
      this.frameWidth = new short[count];
      this.frameHeight = new short[count];
      this.bodyBox = new Rect(0, -20, 15, 15);
      this.hitBox = new Rect(-3, -25, 20, 20);
      this.mirrored = false;
   }
}
