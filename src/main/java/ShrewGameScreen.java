/*
 * Runs a timed whack-a-mole round on a 3x3 board. Update adds 100 to tick each call, spawns shrews
 * into empty holes, steps each hole through its pop-up phases and ends the round once elapsed
 * (tick / 1000) reaches 60. Paint draws the board, shrews, hammer and score, and also drives the
 * starting countdown that update waits on. Keys or touches pick a hole, and selectHole counts hits
 * per kind in the static scores array, which the round's end turns into items and passes to a
 * SmallGame result screen before resetRound starts again. Help and shop overlays take input,
 * painting and updates ahead of the board whenever active.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShrewGameScreen extends GameScreen {
   /**
    * Roll cut-offs for rollShrewKind: a roll below entry i gives kind i for i up to 4, and any
    * higher roll gives kind 5.
    */
   private final byte[] kindThresholds;
   /**
    * timeLeft limits that split the round into bands 0, 1 and 2 for getTimeBand.
    */
   private final byte[] timeBandLimits;
   /**
    * Phase-2 length in updates for each time band, copied into holeUpTime when a shrew spawns.
    */
   private final byte[] upDurations;
   /**
    * Indexed by phase minus one; entries 0, 2 and 5 are the moduli that end phases 1, 3 and 6, so
    * they must stay non-zero.
    */
   private final byte[] phaseDurations;
   private SpritePlayer[] shrewSprites;
   /**
    * Per hole, the shrewSprites index to draw, or -1 when the hole is empty.
    */
   private byte[] holeSprite;
   private SpritePlayer hammer;
   private int elapsed;
   private int tick;
   private Image background;
   private byte gameState;
   private int timeLeft;
   private boolean[] holeActive;
   private byte[] shrewKinds;
   private byte[] holeUpTime;
   /**
    * Per-hole update counters, raised every update and reset to 0 at each phase change.
    */
   private byte[] holeTimers;
   private boolean[] holeHittable;
   private byte spawnCount;
   private byte spawnHole;
   private boolean spawnDone;
   /**
    * The elapsed value of the last spawn wave, allowing at most one wave per whole second;
    * resetRound does not clear it.
    */
   private int lastSpawnSecond;
   private byte lastSpawnHole;
   /**
    * Hole freed most recently; pickFreeHole refuses it so a shrew does not reappear in the same
    * place straight away.
    */
   private byte lastHiddenHole;
   private final byte[] holeNumbers;
   /**
    * 1-based hole chosen by handleKey, with 0 meaning none.
    */
   private int pendingHole;
   private boolean[] holeHit;
   private boolean hammerActive;
   private int hammerFrame;
   /**
    * 1-based hole the hammer is drawn over.
    */
   private int targetHole;
   /**
    * Hit counts per shrew kind for the current round, static so computeBonus and addScores can
    * read it.
    */
   public static byte[] scores;
   private SmallGame smallGame;
   private String rewardCode;
   private boolean hitPending;
   private byte hitFrame;
   /**
    * 0-based hole whose hit value drawProp shows.
    */
   private byte propHole;
   private Image propImage;
   private byte propFrameW;
   private byte propFrameH;
   private Image numberImage;
   private byte numberFrameW;
   private byte numberFrameH;
   private Image[] tableImages;
   private byte tableTop;
   private byte tableRightW;
   private int tableMidH;
   private final byte[] spawnCounts;
   private int[] spawnIntervals;
   /**
    * Per-hole phase, which is also the number of frames playFrames advances when that hole is
    * drawn.
    */
   private byte[] holePhase;
   /**
    * Set by paint once the countdown ends; in state 1, update runs no game logic until then.
    */
   private boolean introDone;
   private int boardX;
   private int boardY;
   private int holeBaseX;
   private int holeBaseY;
   private int holeSpacing;
   private int[] holeColumnX;
   private int[] propX;
   private int propY;
   private int countdownX;
   private int countdownY;
   private final int[] clockPos;
   private SpritePlayer countdownSprite;
   private byte countdownStep;
   private byte countdownTick;
   private Image largeDigits;
   private Image clockImage;
   private byte digitHeight;
   private byte digitWidth;
   private Image button1Image;
   private Image button3Image;
   private Image menuImage;
   private Image shopImage;
   private MenuScreen shop;
   private final int[] scorePos;
   private Image scoreImage;
   private StageScreen helpOverlay;
   private Image hintImage;
   private Image hintTextImage;
   private boolean showHint;
   private byte hintTick;
   private boolean hintDone;
   private boolean paused;

   /**
    * Draws one step of the intro countdown and returns true while it is still running. Each
    * 13-call cycle draws on its first ten calls and skips three, then moves the sprite to the next
    * action; after the fourth cycle countdownStep passes 3, so the countdown spans 52 paint calls.
    */
   private boolean drawCountdown(Graphics graphics) {
      if(this.countdownSprite == null) {
         this.countdownSprite = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/countDown.png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/countDown.crd").toString());
         this.countdownSprite.setAction(0);
         this.countdownSprite.loopsLeft = -1;
      }

      if(this.countdownStep <= 3 && this.countdownTick < 10) {
         this.countdownSprite.draw(graphics, this.countdownX, this.countdownY);
      }

      ++this.countdownTick;
      if(this.countdownTick % 13 == 0) {
         this.countdownTick = 0;
         this.countdownSprite.setAction(this.countdownStep++);
         this.countdownSprite.advance();
      }

      if(this.countdownStep > 3) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Draws the remaining seconds, the clock icon, the score label and the signed bonus. Java
    * evaluates arguments left to right, so the loadNumberFont call in the first argument list
    * loads clockImage, digitWidth and digitHeight before they are read.
    */
   private void drawClock(Graphics graphics, byte seconds) {
      GameUtil.drawNumber(graphics, this.loadNumberFont(), seconds, this.clockPos[0] + this.clockImage.getWidth() * 2, this.clockPos[1], this.digitWidth, this.digitHeight);
      graphics.drawImage(this.clockImage, this.clockPos[0], this.clockPos[1], 0);
      graphics.drawImage(this.scoreImage, this.scorePos[0], this.scorePos[1], 0);
      int bonus = computeBonus();
      byte signGap = 2;
      // Frame 13 of the digit strip serves as the minus sign, drawn just past the label with a
      // 2-pixel gap.
      if(bonus < 0) {
         GameUtil.drawImageClipped(graphics, this.loadNumberFont(), (byte)13, this.scorePos[0] + this.scoreImage.getWidth() + signGap, this.scorePos[1], this.digitWidth, this.digitHeight);
      }

      // The offset counts the characters of the signed value, so a bonus of -6 gives the
      // two-character string "-6" and places the number two digit widths plus half a digit past
      // the label.
      GameUtil.drawNumber(graphics, this.loadNumberFont(), Math.abs(bonus), this.scorePos[0] + this.scoreImage.getWidth() + this.digitWidth * String.valueOf(bonus).length() + this.digitWidth / 2, this.scorePos[1], this.digitWidth, this.digitHeight);
   }

   /**
    * Each kind-4 hit adds one point and each kind-5 hit costs three, so 7 and 3 such hits give 7 -
    * 9 = -2; kinds 0-3 are not counted here because addScores turns them into items.
    */
   private static int computeBonus() {
      return scores[4] * 1 + scores[5] * -3;
   }

   /**
    * Loads the digit strip and clock icon on first use; the strip holds 14 equal frames side by
    * side, so one frame is a fourteenth of its width.
    */
   private Image loadNumberFont() {
      if(this.largeDigits == null) {
         this.largeDigits = GameUtil.loadImage("numXLarge");
         this.clockImage = GameUtil.loadImage("tableClock");
         this.digitWidth = (byte)(this.largeDigits.getWidth() / 14);
         this.digitHeight = (byte)this.largeDigits.getHeight();
      }

      return this.largeDigits;
   }

   /**
    * Builds the shop and help screens, loads images and starts the first round, raising the
    * loading percentage between steps.
    */
   public ShrewGameScreen() {
      this.kindThresholds = new byte[]{3, 6, 9, 12, 72, 100};
      this.timeBandLimits = new byte[]{40, 20};
      this.upDurations = new byte[]{10, 20, 20};
      this.phaseDurations = new byte[]{2, 0, 2, 0, 0, 2, 0};
      this.shrewSprites = null;
      this.hammer = null;
      this.background = null;
      this.holeNumbers = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
      this.smallGame = null;
      this.propImage = null;
      this.tableImages = null;
      this.spawnCounts = new byte[]{2, 3, 4};
      this.spawnIntervals = new int[]{500, 400, 300};
      this.holePhase = new byte[9];
      // Start values only; loadImages replaces boardX and boardY with sizes read from the table
      // images.
      this.boardX = 20;
      this.boardY = 33;
      this.holeBaseX = 34;
      this.holeBaseY = 113;
      this.holeSpacing = 40;
      this.holeColumnX = new int[]{0, 65, 130};
      this.propX = new int[]{75, 110, 160};
      this.propY = 80;
      this.countdownX = 130;
      this.countdownY = 130;
      this.clockPos = new int[]{40, 2};
      this.countdownSprite = null;
      this.largeDigits = null;
      this.clockImage = null;
      this.button1Image = null;
      this.button3Image = null;
      this.menuImage = null;
      this.shopImage = null;
      this.shop = null;
      this.scorePos = new int[]{120, 0};
      this.scoreImage = null;
      this.helpOverlay = null;
      this.hintImage = null;
      this.hintTextImage = null;
      LoadingScreen.setTargetPercent(30);
      this.rewardCode = "010402";
      this.shop = new MenuScreen();
      LoadingScreen.setTargetPercent(60);
      this.helpOverlay = new StageScreen();
      LoadingScreen.setTargetPercent(70);
      this.loadImages();
      LoadingScreen.setTargetPercent(90);
      // Shows help stage 32 unless bit 32 of tutorialFlags is already set.
      if((GameCanvas.instance.tutorialFlags >> 32 & 1L) != 1L) {
         this.helpOverlay.setStage((byte)32);
      }

      LoadingScreen.setTargetPercent(100);
   }

   /**
    * Draws the table frame and board, then the current state's contents, then the countdown, the
    * hint and whichever overlay is active, so overlays end up on top.
    */
   public final void paint(Graphics graphics) {
      graphics.setColor(16711680);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.drawImage(this.background, this.boardX, this.boardY, 0);
      graphics.drawImage(this.tableImages[0], 0, 0, 0);
      // The left and right strips start below the top piece, and the bottom piece sits below the
      // right strip's height.
      graphics.drawImage(this.tableImages[1], 0, this.tableTop, 0);
      graphics.drawImage(this.tableImages[2], this.width - this.tableRightW, this.tableTop, 0);
      graphics.drawImage(this.tableImages[3], 0, this.tableTop + this.tableMidH, 0);
      switch(this.gameState) {
      case 0:
      default:
         break;
      case 1:
         for(byte hole = 0; hole < 9; ++hole) {
            if(this.holeActive[hole] && this.holeSprite[hole] != -1) {
               // Shrews of one kind share a SpritePlayer, so its frame is rebuilt from the hole's
               // phase before each draw; hole 7, for instance, falls in column 7 % 3 = 1 and row 7
               // / 3 = 2, at x 34 + 65 and y 113 + 80.
               playFrames(this.shrewSprites[this.holeSprite[hole]], this.holePhase[hole]);
               this.shrewSprites[this.holeSprite[hole]].draw(graphics, this.holeBaseX + this.holeColumnX[hole % 3], this.holeBaseY + hole / 3 * this.holeSpacing);
            }
         }

         if(this.hammerActive) {
            // targetHole is 1-based; for hole 5 the hammer goes at x 34 + 65 + 10 = 109 and y 113
            // + 40 - 20 = 133.
            this.hammer.draw(graphics, this.holeBaseX + this.holeColumnX[(this.targetHole - 1) % 3] + this.holeSpacing / 4, this.holeBaseY + (this.targetHole - 1) / 3 * this.holeSpacing - this.holeSpacing / 2);
         }

         // The hit value stays on screen for six paint calls, until advanceHitFrame wraps.
         if(this.hitPending) {
            this.drawProp(graphics);
            if(this.advanceHitFrame()) {
               this.hitPending = false;
            }
         }

         this.drawMenuButtons(graphics, (byte)0);
         if(!this.helpOverlay.active) {
            // timeLeft runs from 60 down to 0 in state 1, so the byte cast keeps its value.
            this.drawClock(graphics, (byte)this.timeLeft);
         }
         break;
      case 2:
         if(this.smallGame != null) {
            this.smallGame.paint(graphics);
         }
      }

      if(!this.helpOverlay.active) {
         // The countdown advances only inside paint and waits while help is shown; update's board
         // logic is held back by introDone until it ends.
         if(!this.introDone && !this.drawCountdown(graphics)) {
            this.introDone = true;
         }
      }

      this.drawHint(graphics);
      // The shop is painted in preference to help when both are active.
      if(this.shop.active) {
         this.shop.paint(graphics);
      } else if(this.helpOverlay.active) {
         this.helpOverlay.paint(graphics);
      }

   }

   /**
    * Draws the bottom button pair for a layout, loading each image on first use; in layout 0 the
    * shop button appears only when ResourceConfig.premium is set.
    */
   private void drawMenuButtons(Graphics graphics, byte layout) {
      switch(layout) {
      case 0:
         if(this.menuImage == null) {
            this.menuImage = GameUtil.loadImage("tableMenu");
         }

         graphics.drawImage(this.menuImage, 5, 284, 0);
         if(ResourceConfig.premium) {
            if(this.shopImage == null) {
               this.shopImage = GameUtil.loadImage("tableShop");
            }

            graphics.drawImage(this.shopImage, 179, 284, 0);
         }
         break;
      case 1:
         if(this.button1Image == null) {
            this.button1Image = GameUtil.loadImage("button1");
         }

         graphics.drawImage(this.button1Image, 5, 284, 0);
         graphics.drawImage(this.button3Image, 179, 284, 0);
         break;
      case 2:
         if(this.button3Image == null) {
            this.button3Image = GameUtil.loadImage("button3");
         }

         graphics.drawImage(this.button3Image, this.width - this.button3Image.getWidth(), this.height - this.button3Image.getHeight(), 0);
      }

   }

   /**
    * Counts paint calls for the hit display: returns true on the sixth call and restarts at 0.
    */
   private boolean advanceHitFrame() {
      ++this.hitFrame;
      if(this.hitFrame > 5) {
         this.hitFrame = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Centres both hint images; subtraction binds before the shift, so each position is (screen
    * size - image size) / 2. The third call sets hintDone, which update turns into a switch to
    * screen 3.
    */
   private void drawHint(Graphics graphics) {
      if(this.showHint) {
         graphics.drawImage(this.hintImage, this.width - this.hintImage.getWidth() >> 1, this.height - this.hintImage.getHeight() >> 1, 0);
         graphics.drawImage(this.hintTextImage, this.width - this.hintTextImage.getWidth() >> 1, this.height - this.hintTextImage.getHeight() >> 1, 0);
         ++this.hintTick;
         if(this.hintTick % 3 == 0) {
            this.hintDone = true;
         }
      }

   }

   /**
    * Starts a fresh 60-second round in state 1. It first spends one of itemCounts[5]; when none is
    * left, the hint is loaded and shown instead, and update leaves the screen once it has been
    * painted three times.
    */
   private void resetRound() {
      this.hintDone = false;
      this.hintTick = 0;
      this.showHint = false;
      if(GameCanvas.instance.itemCounts[5] > 0) {
         GameCanvas.instance.itemCounts[5]--;
      } else {
         if(this.hintImage == null) {
            this.hintImage = GameUtil.loadImage("hint");
         }

         if(this.hintTextImage == null) {
            this.hintTextImage = GameUtil.loadImage("hintWord2");
         }

         this.showHint = true;
      }

      this.introDone = false;
      this.countdownSprite = null;
      this.countdownStep = 0;
      this.countdownTick = 0;
      this.elapsed = 0;
      this.tick = 0;
      this.timeLeft = 60;
      this.gameState = 1;
      this.spawnDone = false;
      this.holeActive = null;
      this.holeActive = new boolean[9];
      this.shrewKinds = null;
      this.shrewKinds = new byte[9];
      this.holeHittable = null;
      this.holeHittable = new boolean[9];
      this.holeTimers = null;
      this.holeTimers = new byte[9];
      this.holeUpTime = null;
      this.holeUpTime = new byte[9];
      this.holeHit = null;
      this.holeHit = new boolean[9];
      // scores is replaced rather than zeroed, so the array already handed to a SmallGame keeps
      // the finished round's counts.
      scores = null;
      scores = new byte[6];
      this.hammerActive = false;
      this.hammerFrame = 0;

      // Every hole starts empty at phase 1; holeSprite must already exist, which is why loadImages
      // allocates it before calling this method.
      for(byte hole = 0; hole < this.holePhase.length; ++hole) {
         this.holePhase[hole] = 1;
         this.holeSprite[hole] = -1;
      }

   }

   /**
    * Loads the table, board, prop, digit, hammer and shrew images, derives layout sizes from the
    * table pieces, and ends by starting the first round.
    */
   private void loadImages() {
      this.scoreImage = GameUtil.loadImage("smallGames/score");
      this.tableImages = new Image[4];

      for(byte index = 0; index < this.tableImages.length; ++index) {
         this.tableImages[index] = GameUtil.loadImage((new StringBuffer("table")).append(1 + index).toString());
      }

      this.tableTop = (byte)this.tableImages[0].getHeight();
      this.tableRightW = (byte)this.tableImages[2].getWidth();
      this.tableMidH = this.tableImages[2].getHeight();
      this.boardX = this.tableImages[1].getWidth();
      this.boardY = this.tableTop;
      this.propImage = GameUtil.loadImage("smallGames/prop");
      this.numberImage = GameUtil.loadImage("numXLarge");
      // The prop sheet holds six equal frames in a row; drawProp indexes it by shrew kind.
      this.propFrameW = (byte)(this.propImage.getWidth() / 6);
      this.propFrameH = (byte)this.propImage.getHeight();
      this.numberFrameW = (byte)(this.numberImage.getWidth() / 14);
      this.numberFrameH = (byte)this.numberImage.getHeight();
      this.background = GameUtil.loadImage("smallGames/shrew/backGround");
      this.shrewSprites = new SpritePlayer[6];
      this.holeSprite = new byte[9];
      this.hammer = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/smallGames/shrew/hammer.png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/smallGames/shrew/hammer.crd").toString());
      // Leaves the hammer at action 0 advanced once, the same rest pose selectHole and
      // updateHammer return it to.
      this.hammer.setAction(0);
      this.hammer.advance();

      for(byte kind = 0; kind < this.shrewSprites.length; ++kind) {
         // the first four kinds share the prop sheet, the others have their own image
         if(kind < 4) {
            this.shrewSprites[kind] = new SpritePlayer(this.propImage, (new StringBuffer(String.valueOf(Run.resPath))).append("/smallGames/shrew/shrew/").append(kind).append(".crd").toString());
         } else {
            this.shrewSprites[kind] = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/smallGames/shrew/shrew/").append(kind).append(".png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/smallGames/shrew/shrew/").append(kind).append(".crd").toString());
         }

         this.shrewSprites[kind].setAction(0);
      }

      this.resetRound();
   }

   /**
    * Once the result SmallGame reports finished, starts a new round and drops it, which returns
    * the screen to state 1.
    */
   private void checkPopupClosed() {
      if(this.smallGame != null) {
         if(this.smallGame.finished) {
            this.resetRound();
            this.smallGame.finished = false;
            this.smallGame = null;
         }

      }
   }

   /**
    * Routes keys to the help overlay first, then the shop, then the board in state 1, and
    * otherwise to the result SmallGame. On the board, bits 8 to 16 pick holes 1 to 9 and bits 5
    * and 6 open the shop; only the first set bit in that order is taken.
    */
   public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
      if(this.helpOverlay.active) {
         this.helpOverlay.handleKey(heldKeys, pressedKeys, releasedKeys);
      } else if(this.shop.active) {
         this.shop.handleKey(heldKeys, pressedKeys, releasedKeys);
      } else if(this.gameState == 1) {
         if(GameUtil.isBitSet(pressedKeys, 8)) {
            this.pendingHole = this.holeNumbers[0];
         } else if(GameUtil.isBitSet(pressedKeys, 9)) {
            this.pendingHole = this.holeNumbers[1];
         } else if(GameUtil.isBitSet(pressedKeys, 10)) {
            this.pendingHole = this.holeNumbers[2];
         } else if(GameUtil.isBitSet(pressedKeys, 11)) {
            this.pendingHole = this.holeNumbers[3];
         } else if(GameUtil.isBitSet(pressedKeys, 12)) {
            this.pendingHole = this.holeNumbers[4];
         } else if(GameUtil.isBitSet(pressedKeys, 13)) {
            this.pendingHole = this.holeNumbers[5];
         } else if(GameUtil.isBitSet(pressedKeys, 14)) {
            this.pendingHole = this.holeNumbers[6];
         } else if(GameUtil.isBitSet(pressedKeys, 15)) {
            this.pendingHole = this.holeNumbers[7];
         } else if(GameUtil.isBitSet(pressedKeys, 16)) {
            this.pendingHole = this.holeNumbers[8];
         } else if(GameUtil.isBitSet(pressedKeys, 5)) {
            this.shop.openMenu("0101");
         } else if(GameUtil.isBitSet(pressedKeys, 6)) {
            this.shop.openMenu("0201");
         }

         // pendingHole stays 0 when no hole key was pressed, including after a shop key.
         if(this.pendingHole == 0) {
            return;
         }

         this.targetHole = this.pendingHole;
         this.selectHole();
      } else if(this.smallGame != null) {
         this.smallGame.handleKey(heldKeys, pressedKeys, releasedKeys);
      }

   }

   /**
    * Shows what the last hit was worth: the prop frame for kinds 0-3, then frame 13 and the number
    * 3 for kind 5, or frame 12 and the number 1 for any other kind, matching computeBonus for
    * kinds 4 and 5.
    */
   private void drawProp(Graphics graphics) {
      if(this.shrewKinds[this.propHole] != 5 && this.shrewKinds[this.propHole] != 4) {
         GameUtil.drawImageClipped(graphics, this.propImage, this.shrewKinds[this.propHole], this.propX[0], this.propY - 5, this.propFrameW, this.propFrameH);
      }

      GameUtil.drawImageClipped(graphics, this.numberImage, (byte)(this.shrewKinds[this.propHole] == 5?13:12), this.propX[1], this.propY, this.numberFrameW, this.numberFrameH);
      GameUtil.drawNumber(graphics, this.numberImage, this.shrewKinds[this.propHole] == 5?3:1, this.propX[2], this.propY, this.numberFrameW, this.numberFrameH);
   }

   /**
    * Resolves a swing at pendingHole. An active, still-unhit hole scores its kind, moves to phase
    * 5 and starts the hit display; an empty hole gets a plain miss swing; an active hole already
    * hit does nothing and leaves the hammer hidden. pendingHole is cleared in every case.
    */
   private void selectHole() {
      this.hammer.setAction(0);
      this.hammer.advance();
      this.hammerFrame = 0;
      this.hammerActive = false;
      if(this.holeActive[this.pendingHole - 1]) {
         if(this.holeHittable[this.pendingHole - 1] && !this.holeHit[this.pendingHole - 1]) {
            this.propHole = (byte)(this.pendingHole - 1);
            scores[this.shrewKinds[this.propHole]]++;
            // Advances the hammer once more than a miss swing does.
            this.hammer.advance();
            this.hammerActive = true;
            this.holePhase[this.propHole] = 5;
            this.hitPending = true;
            this.holeTimers[this.propHole] = 0;
            // holeHit blocks a second score for the same shrew while it plays out phases 5 and 6.
            this.holeHit[this.propHole] = true;
         }
      } else {
         this.hammerActive = true;
      }

      this.pendingHole = 0;
   }

   /**
    * Restarts action 0 and advances it frames times, so the shown frame depends only on the count
    * given.
    */
   private static void playFrames(SpritePlayer sprite, int frames) {
      sprite.setAction(0);

      for(byte step = 0; step < frames; ++step) {
         sprite.advance();
      }

   }

   /**
    * Runs once per update while the hammer shows. Without a pending hit it hides on every fourth
    * hammerFrame; at frame index 2 it moves on every other call, and at frame index 3 it finishes
    * on a multiple of five and returns to the rest pose.
    */
   private void updateHammer() {
      if(this.hammerActive) {
         ++this.hammerFrame;
         if(!this.hitPending && this.hammerFrame % 4 == 0) {
            this.hammerActive = false;
         }

         if(this.hammer.frameIndex == 2) {
            if(this.hammerFrame % 2 == 0) {
               this.hammer.advance();
            }
         } else if(this.hammer.frameIndex == 3 && this.hammerFrame % 5 == 0) {
            this.hammer.advance();
            this.hammerActive = false;
            this.hammer.setAction(0);
            this.hammer.advance();
            this.hammerFrame = 0;
         }
      }

   }

   // phases 1-3 pop a shrew up and back down, 5-6 follow a hit; phase 4 or 7 frees the hole
   private void updateShrews() {
      for(byte hole = 0; hole < 9; ++hole) {
         // Timers run even for empty holes; spawnShrews zeroes a hole's timer when filling it.
         ++this.holeTimers[hole];
         if(this.holeActive[hole]) {
            if(this.holePhase[hole] == 1) {
               // With a length of 2 the timer reads 1 then 2, so phase 1 lasts two updates.
               if(this.holeTimers[hole] % this.phaseDurations[0] == 0) {
                  this.holeTimers[hole] = 0;
                  ++this.holePhase[hole];
               }
            } else if(this.holePhase[hole] == 2) {
               // holeUpTime is a modulus here, and spawnShrews sets it before the hole turns
               // active. Counting the spawn update, an unhit band-0 shrew stays 2 + 10 + 2 = 14
               // updates, and a band-1 or band-2 shrew stays 24.
               if(this.holeTimers[hole] % this.holeUpTime[hole] == 0) {
                  this.holeTimers[hole] = 0;
                  ++this.holePhase[hole];
               }
            } else if(this.holePhase[hole] == 3) {
               if(this.holeTimers[hole] % this.phaseDurations[2] == 0) {
                  this.holeTimers[hole] = 0;
                  ++this.holePhase[hole];
               }
            } else if(this.holePhase[hole] == 4) {
               this.holeTimers[hole] = 0;
            } else if(this.holePhase[hole] == 5) {
               // After a hit the shrew spends 10 updates in phase 5 and 2 in phase 6 before the
               // hole is freed.
               if(this.holeTimers[hole] % 10 == 0) {
                  this.holeTimers[hole] = 0;
                  ++this.holePhase[hole];
               }
            } else if(this.holePhase[hole] == 6 && this.holeTimers[hole] % this.phaseDurations[5] == 0) {
               this.holeTimers[hole] = 0;
               ++this.holePhase[hole];
            }

            // A hole is freed on the same update it reaches phase 4 or 7, so those phases are
            // never drawn.
            if(this.holePhase[hole] == 4 || this.holePhase[hole] == 7) {
               this.holeSprite[hole] = -1;
               this.lastHiddenHole = hole;
               this.holeTimers[hole] = 0;
               this.holeUpTime[hole] = 0;
               this.holeActive[hole] = false;
               this.holeHittable[hole] = false;
               this.holeHit[hole] = false;
               this.holePhase[hole] = 1;
            }
         }
      }

   }

   /**
    * Fills holes at most once per whole second. Elapsed 1 always qualifies; otherwise tick must be
    * a multiple of the band's interval, and since tick rises by 100 per update, every interval
    * from 300 to 500 is met by some update in each second.
    */
   private void spawnShrews() {
      if(this.lastSpawnSecond != this.elapsed && this.shouldSpawn() && !this.spawnDone) {
         // Each attempt tries one random hole and skips its turn if that hole is refused, so fewer
         // shrews than spawnCount can appear.
         this.spawnCount = this.pickSpawnCount();

         for(byte index = 0; index < this.spawnCount; ++index) {
            this.spawnHole = this.pickFreeHole();
            if(this.spawnHole != -1) {
               this.shrewKinds[this.spawnHole] = this.rollShrewKind();
               this.holeSprite[this.spawnHole] = this.shrewKinds[this.spawnHole];
               // Up time is fixed from the band at spawn and is not re-read later.
               this.holeUpTime[this.spawnHole] = this.upDurations[this.getTimeBand()];
               this.holeTimers[this.spawnHole] = 0;
               this.lastSpawnHole = this.spawnHole;
               this.holePhase[this.spawnHole] = 1;
               this.holeActive[this.spawnHole] = true;
               this.holeHittable[this.spawnHole] = true;
               this.holeHit[this.spawnHole] = false;
            }
         }

         this.spawnDone = true;
         this.lastSpawnSecond = this.elapsed;
      } else {
         // spawnDone is set by a wave and cleared on the next call that does not spawn.
         this.spawnDone = false;
      }

   }

   /**
    * Turns the kind 0-3 hit counts into items through Constants.tools, then saves.
    */
   private static void addScores() {
      GameCanvas.instance.itemCounts[Constants.tools[1]] += scores[0];
      GameCanvas.instance.itemCounts[Constants.tools[3]] += scores[2];
      GameCanvas.instance.itemCounts[Constants.tools[2]] += scores[1];
      GameCanvas.instance.itemCounts[Constants.tools[4]] += scores[3];
      GameCanvas.instance.saveProgress();
   }

   /**
    * Ends the round when elapsed reaches 60; because the state moves to 2, this method and
    * addScores run once per round.
    */
   private void checkGameOver() {
      if(this.elapsed >= 60) {
         addScores();

         for(byte index = 0; index < scores.length; ++index) {
            // Logs each kind's count to standard output.
            System.out.println((new StringBuffer(String.valueOf(index))).append(": ").append(scores[index]).toString());
         }

         this.smallGame = new SmallGame(scores, this.rewardCode, (byte)2);
         this.gameState = 2;
      }

   }

   /**
    * Runs nothing while paused. An active shop or help overlay takes the update; a shop that
    * finished with state 1 sends the game to screen 3. Otherwise the board or result screen runs.
    */
   public final void update() {
      if(!this.paused) {
         if(this.smallGame != null) {
            this.smallGame.update();
         }

         if(this.shop.active) {
            this.shop.update();
         } else if(this.shop.state == 1) {
            GameCanvas.instance.switchScreen(3, new String[]{"01"});
         } else if(this.helpOverlay.active) {
            this.helpOverlay.update();
         } else {
            GameCanvas.instance.resume();
            if(this.hintDone) {
               this.hintImage = null;
               this.hintTextImage = null;
               GameCanvas.instance.switchScreen(3, new String[]{this.rewardCode});
            }

            switch(this.gameState) {
            case 1:
               // Each update counts as 100 tick units, so 10 updates make one elapsed second and
               // 600 end the round. Time comes first so spawning, phases, the hammer and the end
               // check all see the same second.
               if(this.introDone) {
                  this.tick += 100;
                  this.updateTime();
                  this.spawnShrews();
                  this.updateShrews();
                  this.updateHammer();
                  this.checkGameOver();
                  break;
               }
               break;
            case 2:
               if(this.smallGame != null) {
                  this.smallGame.update();
                  this.checkPopupClosed();
               }
            // Case 2 falls through into the empty case 0.
            case 0:
            }
         }
      }

   }

   public final void pause() {
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   /**
    * If nextRandom is non-negative, the roll is 1 to 100: rolls 1-2 give kind 0, 3-5 kind 1, 6-8
    * kind 2, 9-11 kind 3, 12-71 kind 4 and 72-100 kind 5.
    */
   private byte rollShrewKind() {
      byte kind = 0;
      byte roll = (byte)(GameUtil.nextRandom() % 100 + 1);
      if(roll < this.kindThresholds[0]) {
         kind = 0;
      } else if(roll < this.kindThresholds[1]) {
         kind = 1;
      } else if(roll < this.kindThresholds[2]) {
         kind = 2;
      } else if(roll < this.kindThresholds[3]) {
         kind = 3;
      } else if(roll < this.kindThresholds[4]) {
         kind = 4;
      } else {
         kind = 5;
      }

      return kind;
   }

   /**
    * Tries a single random hole and returns it only if it is empty and is neither the last spawned
    * nor the last freed hole; otherwise returns -1, with no retry.
    */
   private byte pickFreeHole() {
      byte result = -1;
      byte hole = (byte)(GameUtil.nextRandom() % 9);
      if(hole != this.lastSpawnHole && hole != this.lastHiddenHole && !this.holeActive[hole]) {
         result = hole;
      }

      return result;
   }

   /**
    * Wanted count for the band, capped by the number of empty holes; band 2 wants 4, but with 3
    * empty holes this gives 3.
    */
   private byte pickSpawnCount() {
      byte wanted = this.spawnChance();
      byte free = this.countFreeHoles();
      if(wanted < free) {
         free = wanted;
      }

      return free;
   }

   /**
    * Elapsed 1 qualifies on every call, but the once-per-second check in spawnShrews limits it to
    * one wave.
    */
   private boolean shouldSpawn() {
      if(this.elapsed == 1) {
         return true;
      } else {
         if(this.tick % this.spawnIntervals[this.getTimeBand()] == 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   private byte countFreeHoles() {
      byte count = 0;

      for(byte hole = 0; hole < this.holeActive.length; ++hole) {
         if(!this.holeActive[hole]) {
            ++count;
         }
      }

      return count;
   }

   /**
    * timeLeft above 40 gives band 0 (elapsed 0-19), above 20 gives band 1 (elapsed 20-39), and
    * anything lower gives band 2.
    */
   private byte getTimeBand() {
      byte band;
      if(this.timeLeft > this.timeBandLimits[0]) {
         band = 0;
      } else if(this.timeLeft > this.timeBandLimits[1]) {
         band = 1;
      } else {
         band = 2;
      }

      return band;
   }

   private byte spawnChance() {
      return this.spawnCounts[this.getTimeBand()];
   }

   /**
    * timeLeft reaches 0 at elapsed 60, where checkGameOver stops the round.
    */
   private void updateTime() {
      this.updateElapsed();
      this.timeLeft = 60 - this.elapsed;
   }

   private void updateElapsed() {
      this.elapsed = this.tick / 1000;
   }

   /**
    * Maps a touch to the key bit handleKey expects: a 3x3 grid of 65-by-40 cells from x 22 and y
    * 95 gives bits 8 to 16 row by row, and the two bottom corners give 5 and 6. An active help
    * overlay, then an active shop, overrides the result; -1 means no hit.
    */
   public final int hitTest(int x, int y) {
      int result = -1;
      if(this.gameState == 1) {
         if(x >= 22 && x <= 87 && y >= 95 && y <= 135) {
            result = 8;
         } else if(x > 87 && x <= 152 && y >= 95 && y <= 135) {
            result = 9;
         } else if(x > 152 && x <= 217 && y >= 95 && y <= 135) {
            result = 10;
         } else if(x >= 22 && x <= 87 && y > 135 && y <= 175) {
            result = 11;
         } else if(x > 87 && x <= 152 && y > 135 && y <= 175) {
            result = 12;
         } else if(x > 152 && x <= 217 && y > 135 && y <= 175) {
            result = 13;
         } else if(x >= 22 && x <= 87 && y > 175 && y <= 215) {
            result = 14;
         } else if(x > 87 && x <= 152 && y > 175 && y <= 215) {
            result = 15;
         } else if(x > 152 && x <= 217 && y > 175 && y <= 215) {
            result = 16;
         } else if(x >= 0 && x <= 65 && y >= 280 && y <= 320) {
            result = 5;
         } else if(x >= 175 && x <= 240 && y >= 280 && y <= 320) {
            result = 6;
         }
      } else if(this.smallGame != null) {
         result = this.smallGame.hitTest(x, y);
      }

      if(this.helpOverlay.active) {
         result = this.helpOverlay.hitTest(x, y);
      }

      if(this.shop.active) {
         result = this.shop.hitTest(x, y);
      }

      return result;
   }
}
