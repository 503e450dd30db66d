/*
 * Base for the game's screens: subclasses supply update, paint and key handling, and may override
 * pause, resume and the pointer hooks, whose defaults do nothing or return -1.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen {
   public boolean active;
   /**
    * Copied from GameCanvas.instance when a screen is built, so that instance must exist first.
    */
   public int width = GameCanvas.instance.width;
   public int height = GameCanvas.instance.height;
   public int state;

   public abstract void update();

   public abstract void paint(Graphics graphics);

   public abstract void handleKey(int heldKeys, int pressedKeys, int releasedKeys);

   public void pause() {
   }

   public void resume() {
   }

   /**
    * ShrewGameScreen and SoundPromptScreen return the key bit their handleKey tests; -1 means
    * nothing was hit.
    */
   public int hitTest(int x, int y) {
      return -1;
   }

   public int pointerDragged(int x, int y) {
      return -1;
   }

   public int pointerReleased(int x, int y) {
      return -1;
   }
}
