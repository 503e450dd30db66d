/*
 * Asks whether to play sound: paint shows a question with two answers in the bottom corners, key
 * bit 5 starts the background MIDI music, bit 6 stops and releases it, and either answer then
 * closes the prompt.
 */
import javax.microedition.lcdui.Graphics;

public final class SoundPromptScreen extends GameScreen {
   private DotFont textRenderer;
   private boolean standalone;

   public SoundPromptScreen() {
      this.textRenderer = new DotFont(8);
      this.active = true;
      this.standalone = false;
   }

   /**
    * In standalone mode an answer only deactivates the prompt; otherwise it switches to screen 3.
    */
   public SoundPromptScreen(boolean standaloneMode) {
      this();
      this.standalone = standaloneMode;
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      this.textRenderer.draw(graphics, "是否开启声音", 7198707, -1, this.width / 2, this.height / 2, 17);
      this.textRenderer.draw(graphics, "是", 7198707, -1, 3, this.height - 3, 36);
      this.textRenderer.draw(graphics, "否", 7198707, -1, this.width - 3, this.height - 3, 40);
   }

   public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
      if(GameUtil.isBitSet(pressedKeys, 5)) {
         // Music that is already playing is left as it is.
         if(GameCanvas.instance.music == null) {
            GameCanvas.instance.music = new SoundPlayer(String.valueOf((new StringBuffer(String.valueOf(Run.resPath))).append("/main.mid")), "audio/midi", true);
            GameCanvas.instance.music.setVolume(100);
            GameCanvas.instance.music.start();
         }

         if(this.standalone) {
            this.active = false;
         } else {
            GameCanvas.instance.switchScreen(3, null);
         }

      } else {
         if(GameUtil.isBitSet(pressedKeys, 6)) {
            if(GameCanvas.instance.music != null) {
               GameCanvas.instance.music.stop();
               GameCanvas.instance.music.release();
               // music is nulled after release so a later yes builds a new player.
               GameCanvas.instance.music = null;
            }

            if(this.standalone) {
               this.active = false;
            } else {
               GameCanvas.instance.switchScreen(3, null);
            }
         }

      }
   }

   public final void update() {
   }

   /**
    * 30-pixel squares in the bottom-left and bottom-right corners stand for bits 5 and 6, matching
    * where the two answers are drawn.
    */
   public final int hitTest(int x, int y) {
      byte result = -1;
      if(x >= 0 && x <= 30 && y >= 290 && y <= 320) {
         result = 5;
      } else if(x >= 210 && x <= 240 && y >= 290 && y <= 320) {
         result = 6;
      }

      return result;
   }
}
