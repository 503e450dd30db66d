/*
 * Runs one play session of a spot-the-difference level. It loads the level's pictures and sprites,
 * then moves through intro text, a slide-in, timed play, stage transitions and a win or loss
 * screen; challenge levels end on an animated score board. The host calls update, paint and
 * handleKey each frame, and all three switch on the integer state; setState is where per-state
 * entry work runs. Overlays (prompt panel, achievement popup, menu, fly swat bar) store the state
 * they interrupt in savedState and restore it with a resume flag, so the stage is not reloaded.
 * Statistics gathered in markFound and registerMiss feed the challenge scores and the ability
 * values kept on GameCanvas.instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AimGameScreen
  extends GameScreen
{
  /**
   * Time of the last frame that advanced the clocks. update subtracts it from the current time to
   * drain timeLeft, and the end-of-stage checks compare against it to hold a one-second pause
   * before moving on.
   */
  private long lastFrameTime;
  /**
   * Screen state: 1 intro text, 2 slide-in, 3 play, 4 stage transition, 5 finishGame(false), 6
   * finishGame(true), 8 challenge score board, 11 prompt panel, 31 fly swat bar, 32 achievement
   * popup, 99 menu. paint, update, handleKey and hitTest all switch on it.
   */
  private int state;
  /**
   * State to return to when an overlay closes, or -1 when none is pending. update restores it
   * through setState with a true resume flag, so play continues without loadStage running again.
   */
  private int savedState;
  private AchievePopup achievePopup;
  private StageScreen promptPanel;
  private MenuScreen menuPanel;
  /**
   * Picture panel rectangles as {x, y, width, height}, indexed by layout and then panel. Layout 0
   * places two 97x212 panels side by side and layout 1 stacks two 200x103 panels. Panel 0 shows
   * only the base picture; panel 1 also gets the difference patches, the pointer, the flies and
   * the darkness.
   */
  private final int[][][] layouts = {{{20, 33, 97, 212}, {121, 33, 97, 212}}, {{20, 33, 200, 103}, {20, 142, 200, 103}}};
  /**
   * Top-left corner of the tool icon in each of the four tool slots. badgePos gives the slot frame
   * and digitPos the bottom-right anchor of the slot's item count.
   */
  private final int[][] labelPos = {{85, 261}, {127, 261}, {84, 290}, {129, 290}};
  private final int[][] badgePos = {{81, 260}, {124, 260}, {81, 289}, {124, 289}};
  /**
   * Cell sizes used to cut frame i out of the tools and toolHint strips, where frame i starts at x
   * = i * width.
   */
  private final int[] iconSize = {22, 25};
  private final int[] hintSize = {7, 10};
  private final int[][] digitPos = {{115, 285}, {158, 285}, {115, 314}, {158, 314}};
  /**
   * Top-left positions of the four table border images drawn by drawTable.
   */
  private int[][] tablePos;
  private int[] clockPos;
  private int[] errCountPos;
  private final int[] timerPos;
  private final int[] countPos;
  /**
   * Width and height of one glyph in the large and extra-small digit strips; digit d starts at x =
   * d * width. drawTimer and drawScoreBoard also use glyphs 10 and 11 of the large strip.
   */
  private final int[] digitSize;
  private final int[] smallDigitSize;
  /**
   * Splitter position per layout. Layout 1 puts it at y 136, in the gap between the stacked
   * panels: the top panel ends at 33 + 103 = 136 and the bottom one starts at 142.
   */
  private final int[][] splitterPos;
  /**
   * Vertical offsets for the three frames in which each countdown number is shown. countDownStep
   * counts how many of them each second has used.
   */
  private final int[] countDownOffsets;
  /**
   * Horizontal offsets replayed one per frame by drawSlideIn, one row per layout. Each row starts
   * far to the left (-97 or -195) and ends at 0, the resting position.
   */
  private final int[][] shakeOffsets;
  /**
   * Vertical jitter applied to the whole win or loss frame. After the fifth frame the index stays
   * on the final 0.
   */
  private final int[] shakeY;
  /**
   * Half-size of the clear window left around the pointer in a darkness stage: 39 pixels each way,
   * so the window is 78x78.
   */
  private final int[] fireGap;
  private final int[] flashPos;
  /**
   * Blink pattern for the any-key image: shown for four frames, then hidden for four.
   */
  private final boolean[] flashFlags;
  private final int[] flyPos;
  private int flyDir;
  /**
   * Extra pixels accepted on each side of a difference's rectangle when a press is tested.
   */
  private int[] hitTolerance;
  private int[] overlayPos;
  private int[] titlePos;
  private int[][] scoreLabelPos;
  private int[][] scoreValuePos;
  private int[] sumPos;
  private int[] hintPos;
  /**
   * Frames shown so far for each countdown second, indexed by the second number 0, 1 or 2.
   */
  private int[] countDownStep;
  private int shakeIndex;
  private int flashIndex;
  private Image[] tableImages;
  private Image tableClockImage;
  private Image menuImage;
  private Image shopImage;
  private Image errCountImage;
  private Image errCycleLarge;
  private Image errCycleMedium;
  private Image errCycleSmall;
  private Image splitterImage;
  private Image toolsImage;
  private Image toolRectImage;
  private Image toolHintImage;
  private Image picBackImage;
  private Image picFrontImage;
  private Image numXLargeImage;
  private Image numXXSmallImage;
  private Image anyKeyImage;
  private Image flyImage;
  private Image flyBarImage;
  private Image flyBallImage;
  private Image challengeBGImage;
  private Image scoreTitleImage;
  private Image[] scoreItemImages;
  private Image scoreSumImage;
  private Image scoreHintImage;
  private Image button3Image;
  private SpritePlayer pointSprite;
  private SpritePlayer point2Sprite;
  private SpritePlayer[] errCycleSprites;
  private SpritePlayer starSprite;
  private SpritePlayer findWrongSprite;
  private SpritePlayer gameFinishSprite;
  private SpritePlayer fireSprite;
  private SpritePlayer fireBurnSprite;
  private SpritePlayer clockSprite;
  private SpritePlayer countDownSprite;
  private SpritePlayer keySprite;
  private SpritePlayer clockHandSprite;
  private SpriteSheet picData;
  private AnimationData picFrame;
  private DotFont textRenderer;
  /**
   * Pointer position in screen coordinates, kept inside the right panel. drawLeftPointer mirrors
   * it into the left panel.
   */
  private int aimX;
  private int aimY;
  /**
   * Pixels the pointer moves this frame. It grows while a direction is held, is capped at 25 and
   * drops back to 1 when no direction is held.
   */
  private int aimStep;
  private long lastMoveTime;
  private boolean timerRunning;
  private MenuData level;
  /**
   * Milliseconds left, drained only while timerRunning. timeElapsed rises at the same rate and is
   * capped at 999999; drawTimer shows one or the other depending on level.timerMode.
   */
  private long timeLeft;
  private long timeElapsed;
  private int stageIndex;
  /**
   * Differences found in the current stage; also the next free slot in this stage's hitLog row.
   */
  private int hitCount;
  private boolean[] targetHit;
  private int layoutIndex;
  /**
   * Set once any difference is found in the current stage. recordStageTime breaks the streak when
   * a stage ends without one.
   */
  private boolean wasHit;
  private boolean fireUsed;
  /**
   * Pairs of a Rect position and a fly sprite in fly-mode stages. flyTargets holds each fly's
   * destination at the same index.
   */
  private Vector flyItems;
  /**
   * Ball offset from the centre of the swat bar, kept between -50 and 49. handleFlySwat turns it
   * into a swat count.
   */
  private int flyOffset;
  private int[][] flyTargets;
  /**
   * Centre of the difference last found with a tool; drawStar draws the clock hand sprite there.
   */
  private int[] hitPos;
  private int[] hitsPerStage;
  private int[] attemptsPerStage;
  /**
   * Time used per stage, written by recordStageTime and read by the challenge deviation
   * calculation.
   */
  private long[] stageTimes;
  /**
   * Consecutive finds without a miss. streakActive is false after a miss or after a stage with no
   * find, so the next find restarts streak at 1; maxStreak feeds the challenge streak score.
   */
  private int streak;
  private boolean streakActive;
  private int maxStreak;
  /**
   * Per stage, the difference ids in the order they were found; unfilled slots hold -1.
   * computeChallengeResult reads only each stage's first slot.
   */
  private int[][] hitLog;
  /**
   * Milliseconds of timeLeft spent between successive presses, hits and misses alike, stored as
   * Long values.
   */
  private Vector hitIntervals;
  private long lastHitTime;
  /**
   * Manhattan distance the pointer travelled between successive presses, stored as Integer values.
   */
  private Vector hitDistances;
  private int prevAimX;
  private int prevAimY;
  /**
   * Set by enterNextStage and enterSlideIn when they have already done the work the next
   * enterIntro or enterPlay would repeat. Those methods clear it after checking.
   */
  private boolean skipNext;
  /**
   * Shared by two transitions: in state 2 it indexes shakeOffsets, and in state 4 it is the
   * revealed width in pixels. Both exits reset it to 0.
   */
  private int slideX;
  private Image slideImage;
  /**
   * Stage text pre-rendered line by line. textLines holds the wrapped lines and textWidth the wrap
   * width.
   */
  private Image textImage;
  private String[] textLines;
  private int textWidth;
  /**
   * How far finishGame has got: 0 not started, 1 achievements handled, 2 prompt handled, 3 rewards
   * recorded. Repeated setState(5) or setState(6) calls resume from here after a popup or prompt
   * closes.
   */
  private int overlayStage;
  private int baseScore;
  private int accuracy;
  private int speedScore;
  private int streakScore;
  /**
   * Score board counters. animValue is the running total on the sum line, animCount the value of
   * the line being counted, animDelta its per-frame step, and animStep the line index, where 4
   * means every line is final.
   */
  private int animValue;
  private int animStep;
  private int animDelta;
  private int animCount;
  /**
   * Pixels of the current text line revealed per frame: 5 normally, 25 while a confirm key is
   * held.
   */
  private int textSpeed;
  private int textLine;
  private int textCol;
  /**
   * Touch-down point in play. A drag moves the pointer only after it leaves 10 pixels of this
   * point, and only in darkness stages.
   */
  private int downX;
  private int downY;
  private boolean dragging;

  /**
   * Loads the level and every asset up front, reporting loading percentages, then calls resetGame,
   * which enters state 1. type picks the level family and also which extra assets load: 1 loads
   * the score board images, 0 the clock sprites.
   */
  public AimGameScreen(int type, int index)
  {
    tablePos = new int[][]{new int[2], {0, 33}, {220, 33}, {0, 245}};
    clockPos = new int[]{8, 1};
    errCountPos = new int[]{123, 1};
    timerPos = new int[]{45, 20};
    countPos = new int[]{195, 20};
    digitSize = new int[]{13, 19};
    smallDigitSize = new int[]{5, 7};
    splitterPos = new int[][]{new int[2], {20, 136}};
    countDownOffsets = new int[]{-20, 0, -20};
    shakeOffsets = new int[][]{{-97, -50, -10, 30, 50, 20, -10, -30, -10, 10, -5, 5, -3, 3, 0}, {-195, -100, 5, -5, 0}};
    shakeY = new int[]{-2, 2, -2, 2, 0};
    fireGap = new int[]{39, 39};
    flashPos = new int[]{75, 200};
    flashFlags = new boolean[]{true, true, true, true, false, false, false, false};
    flyPos = new int[]{120, 100};
    flyDir = 5;
    hitTolerance = new int[]{3, 3};
    overlayPos = new int[]{180, 225};
    titlePos = new int[]{68, 16};
    scoreLabelPos = new int[][]{{18, 73}, {18, 109}, {18, 145}, {32, 181}};
    scoreValuePos = new int[][]{{145, 73}, {145, 110}, {145, 146}, {145, 181}, {145, 235}};
    sumPos = new int[]{54, 226};
    hintPos = new int[]{40, 300};
    // Text wraps to the width spanned by the stacked layout minus 20: 20 + 200 - 20 - 20 = 180
    // pixels.
    textWidth = layouts[1][1][0] + layouts[1][1][2] - layouts[1][0][0] - 20;
    LoadingScreen.setTargetPercent(5);
    level = Constants.loadLevel(type, index);
    // Every later step reads level, so a level that fails to load ends the application here.
    if (level == null) {
      Run.quit();
    }
    tableImages = new Image[4];
    tableImages[0] = GameUtil.loadImage("table1");
    tableImages[1] = GameUtil.loadImage("table2");
    tableImages[2] = GameUtil.loadImage("table3");
    tableImages[3] = GameUtil.loadImage("table4");
    splitterImage = GameUtil.loadImage("splitterH");
    LoadingScreen.setTargetPercent(10);
    errCycleLarge = GameUtil.loadImage("errCycleL");
    errCycleMedium = GameUtil.loadImage("errCycleM");
    errCycleSmall = GameUtil.loadImage("errCycleS");
    tableClockImage = GameUtil.loadImage("tableClock");
    menuImage = GameUtil.loadImage("tableMenu");
    // The shop soft-key image exists only under ResourceConfig.premium; drawSoftKeys and
    // handlePlayKeys check the same flag before using it.
    if (ResourceConfig.premium) {
      shopImage = GameUtil.loadImage("tableShop");
    }
    errCountImage = GameUtil.loadImage("tableErrCount");
    LoadingScreen.setTargetPercent(15);
    toolsImage = GameUtil.loadImage("tools");
    toolHintImage = GameUtil.loadImage("toolHint");
    toolRectImage = GameUtil.loadImage("toolRect");
    LoadingScreen.setTargetPercent(20);
    numXLargeImage = GameUtil.loadImage("numXLarge");
    numXXSmallImage = GameUtil.loadImage("numXXSmall");
    anyKeyImage = GameUtil.loadImage("anyKey");
    // Scans every stage's mode so that the fly and fire assets load once, and only if some stage
    // uses that mode.
    for (int i = 0; i <= level.flags.length - 1; i++) {
      if (level.flags[i] == Constants.modes[1])
      {
        if (flyBarImage == null) {
          flyBarImage = GameUtil.loadImage("flyBar");
        }
        if (flyBallImage == null) {
          flyBallImage = GameUtil.loadImage("flyBall");
        }
        if (flyImage == null) {
          flyImage = GameUtil.loadImage("fly");
        }
      }
      else if (level.flags[i] == Constants.modes[2])
      {
        if (fireSprite == null)
        {
          fireSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/fire.png").toString(), new StringBuffer().append(Run.resPath).append("/fire.crd").toString());
          fireSprite.setAction(0);
          fireSprite.loopsLeft = -1;
        }
        if (fireBurnSprite == null)
        {
          fireBurnSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/fireBurn.png").toString(), new StringBuffer().append(Run.resPath).append("/fireBurn.crd").toString());
          fireBurnSprite.setAction(0);
          fireBurnSprite.loopsLeft = 0;
        }
      }
    }
    // The countdown sprite exists only when level.showCountDown is set; drawCountDown checks the
    // same flag before using it.
    if (level.showCountDown)
    {
      countDownSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/countDown.png").toString(), new StringBuffer().append(Run.resPath).append("/countDown.crd").toString());
      countDownSprite.loopsLeft = -1;
      countDownSprite.setAction(0);
    }
    LoadingScreen.setTargetPercent(25);
    if (type == 1)
    {
      challengeBGImage = GameUtil.loadImage("challengeBG");
      scoreTitleImage = GameUtil.loadImage("scoreTitle");
      scoreItemImages = new Image[4];
      scoreItemImages[0] = GameUtil.loadImage("scoreItem1");
      scoreItemImages[1] = GameUtil.loadImage("scoreItem2");
      scoreItemImages[2] = GameUtil.loadImage("scoreItem3");
      scoreItemImages[3] = GameUtil.loadImage("scoreItem4");
      scoreSumImage = GameUtil.loadImage("scoreSum");
      scoreHintImage = GameUtil.loadImage("scoreHint");
      button3Image = GameUtil.loadImage("button3");
    }
    else if (type == 0)
    {
      // Both clock sprites share one image and frame file but play actions 0 and 1. They are
      // advanced 21 frames before play, so neither starts at its first frame until useTool or
      // markFound restart an action.
      Image clockImage = GameUtil.loadImage("clock");
      clockSprite = new SpritePlayer(clockImage, new StringBuffer().append(Run.resPath).append("/clock.crd").toString());
      clockSprite.setAction(0);
      clockSprite.loopsLeft = 0;
      clockHandSprite = new SpritePlayer(clockImage, new StringBuffer().append(Run.resPath).append("/clock.crd").toString());
      clockHandSprite.setAction(1);
      clockHandSprite.loopsLeft = 0;
      for (int i = 0; i <= 20; i++)
      {
        clockSprite.advance();
        clockHandSprite.advance();
      }
    }
    LoadingScreen.setTargetPercent(30);
    pointSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/point.png").toString(), new StringBuffer().append(Run.resPath).append("/point.crd").toString());
    pointSprite.setAction(0);
    pointSprite.loopsLeft = -1;
    point2Sprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/point2.png").toString(), new StringBuffer().append(Run.resPath).append("/point2.crd").toString());
    point2Sprite.setAction(0);
    point2Sprite.loopsLeft = -1;
    LoadingScreen.setTargetPercent(35);
    starSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/star.png").toString(), new StringBuffer().append(Run.resPath).append("/star.crd").toString());
    starSprite.setAction(0);
    starSprite.loopsLeft = 0;
    findWrongSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/findWrong.png").toString(), new StringBuffer().append(Run.resPath).append("/findWrong.crd").toString());
    findWrongSprite.setAction(0);
    findWrongSprite.loopsLeft = 0;
    LoadingScreen.setTargetPercent(40);
    gameFinishSprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/gameFinish.png").toString(), new StringBuffer().append(Run.resPath).append("/gameFinish.crd").toString());
    LoadingScreen.setTargetPercent(45);
    keySprite = new SpritePlayer(new StringBuffer().append(Run.resPath).append("/5key.png").toString(), new StringBuffer().append(Run.resPath).append("/5key.crd").toString());
    keySprite.loopsLeft = -1;
    keySprite.setAction(0);
    // The star and wrong-mark sprites are advanced the same way; markFound and a miss in
    // handlePlayKeys restart them with setAction(0).
    for (int i = 0; i <= 20; i++)
    {
      starSprite.advance();
      findWrongSprite.advance();
    }
    LoadingScreen.setTargetPercent(60);
    textRenderer = new DotFont(8);
    LoadingScreen.setTargetPercent(65);
    achievePopup = new AchievePopup();
    LoadingScreen.setTargetPercent(70);
    long flags64;
    // The prompt panel is built only when at least one of bits 0, 1, 8, 9, 10 or 11 of
    // tutorialFlags is clear. Those are the bits update and finishGame test before they open state
    // 11.
    if (((((flags64 = GameCanvas.instance.tutorialFlags) >> 9 & 1L) != 1L) || ((flags64 >> 10 & 1L) != 1L) || ((flags64 >> 8 & 1L) != 1L) || ((flags64 >> 11 & 1L) != 1L) || ((flags64 >> 0 & 1L) != 1L) || ((flags64 >> 1 & 1L) != 1L)))
    {
      promptPanel = new StageScreen();
    }
    LoadingScreen.setTargetPercent(75);
    menuPanel = new MenuScreen();
    lastFrameTime = System.currentTimeMillis();
    LoadingScreen.setTargetPercent(80);
    resetGame();
    LoadingScreen.setTargetPercent(100);
  }

  /**
   * Clears all per-session statistics and sizes the per-stage arrays from level.stageCount, then
   * enters state 1. It must run after level is loaded.
   */
  private void resetGame()
  {
    savedState = -1;
    stopTimer();
    timeLeft = level.timeLimit;
    timeElapsed = level.timeLimit;
    stageIndex = 0;
    hitCount = 0;
    hitsPerStage = new int[level.stageCount];
    attemptsPerStage = new int[level.stageCount];
    stageTimes = new long[level.stageCount];
    streak = 0;
    streakActive = true;
    maxStreak = 0;
    hitLog = new int[level.stageCount][];
    hitIntervals = new Vector();
    // The first hit interval is measured from the starting time.
    lastHitTime = timeLeft;
    hitDistances = new Vector();
    // Each stage gets a hitLog row sized by its difference count and filled with -1, so slots not
    // found yet can be told apart from id 0.
    for (int i = 0; i <= level.stageCount - 1; i++)
    {
      hitLog[i] = new int[level.differenceCounts[i]];
      for (int j = 0; j <= hitLog[i].length - 1; j++) {
        hitLog[i][j] = -1;
      }
    }
    skipNext = false;
    countDownStep = new int[3];
    shakeIndex = 0;
    flashIndex = 0;
    baseScore = 0;
    accuracy = 0;
    speedScore = 0;
    streakScore = 0;
    overlayStage = 0;
    hitPos = new int[2];
    setState(1, null);
  }

  /**
   * Loads the current stage's two pictures and cell data, builds one ring sprite per difference,
   * picks the layout from the picture's shape and centres the pointer in the right panel. Called
   * from enterPlay and enterSlideIn.
   */
  private void loadStage()
  {
    // Both panels show the -1 image; the -2 image supplies the difference patches cut out by
    // frameCells.
    picBackImage = GameUtil.loadImage(new StringBuffer("pic/").append(level.pictures[stageIndex]).append("-1").toString());
    picFrontImage = GameUtil.loadImage(new StringBuffer("pic/").append(level.pictures[stageIndex]).append("-2").toString());
    picData = SpritePlayer.loadTiles(new StringBuffer(String.valueOf(Run.resPath)).append("/pic/").append(level.pictures[stageIndex]).append(".crd").toString());
    picFrame = picData.frames[0];
    int count = level.differences[stageIndex].length;
    errCycleSprites = new SpritePlayer[count];
    targetHit = new boolean[count];
    // Ring size depends on the difference id: below 3 gets the large ring, 3 to 6 the medium one,
    // 7 and above the small one. For example, id 5 gets the medium ring.
    for (int i = 0; i <= count - 1; i++)
    {
      if (level.differences[stageIndex][i] < 3) {
        errCycleSprites[i] = new SpritePlayer(errCycleLarge, new StringBuffer(String.valueOf(Run.resPath)).append("/errCycleL.crd").toString());
      } else if (level.differences[stageIndex][i] >= 3 && level.differences[stageIndex][i] < 7) {
        errCycleSprites[i] = new SpritePlayer(errCycleMedium, new StringBuffer(String.valueOf(Run.resPath)).append("/errCycleM.crd").toString());
      } else {
        errCycleSprites[i] = new SpritePlayer(errCycleSmall, new StringBuffer(String.valueOf(Run.resPath)).append("/errCycleS.crd").toString());
      }
      errCycleSprites[i].setAction(0);
      errCycleSprites[i].loopsLeft = 0;
      targetHit[i] = false;
    }
    // A picture wider than tall selects layout 1 (stacked); otherwise layout 0 (side by side) is
    // used.
    layoutIndex = picBackImage.getWidth() > picBackImage.getHeight() ? 1 : 0;
    // Example for layout 0: aimX = 121 + 97 / 2 = 169 and aimY = 33 + 212 / 2 = 139.
    aimX = layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] / 2;
    aimY = layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] / 2;
    aimStep = 2;
    // The first hit distance of the stage is then measured from the panel centre.
    prevAimX = aimX;
    prevAimY = aimY;
    // Fly stages get five flies at random points inside the right panel, each starting in action 2
    // or 3.
    if (level.flags[stageIndex] == Constants.modes[1])
    {
      flyItems = new Vector(5);
      flyTargets = new int[5][];
      for (int i = 0; i <= flyTargets.length - 1; i++) {
        flyTargets[i] = new int[2];
      }
      for (int i = 0; i <= 4; i++)
      {
        flyTargets[i][0] = GameUtil.nextRandom() % layouts[layoutIndex][1][2] + layouts[layoutIndex][1][0];
        flyTargets[i][1] = GameUtil.nextRandom() % layouts[layoutIndex][1][3] + layouts[layoutIndex][1][1];
        Rect position = new Rect(flyTargets[i][0], flyTargets[i][1], 0, 0);
        SpritePlayer fly = new SpritePlayer(flyImage, new StringBuffer(String.valueOf(Run.resPath)).append("/fly.crd").toString());
        fly.setAction(GameUtil.nextRandom() % 2 + 2);
        fly.loopsLeft = -1;
        Pair item = new Pair(position, fly);
        flyItems.addElement(item);
      }
    }
    countDownStep[0] = 0;
    countDownStep[1] = 0;
    countDownStep[2] = 0;
    hitCount = 0;
    fireUsed = false;
    // Restarting the burn sequence keeps drawDarkness covering the whole panel until the fire tool
    // is used in this stage.
    if (fireBurnSprite != null) {
      fireBurnSprite.setAction(0);
    }
    wasHit = false;
    System.gc();
  }

  /**
   * Runs entry work for newState, then stores it. States 5 and 6 return early when finishGame has
   * already switched to a popup or prompt state itself, so that state is not overwritten.
   */
  private void setState(int newState, Object[] params)
  {
    switch (newState)
    {
    case 1:
      enterIntro();
      break;
    case 2:
      enterSlideIn();
      break;
    case 3:
      // With null params the stage is entered fresh and loaded; a Boolean true resumes it without
      // reloading.
      if (params == null)
      {
        enterPlay(false);
        break;
      }
      enterPlay(((Boolean) params[0]).booleanValue());
      break;
    case 4:
      enterNextStage();
      break;
    case 5:
      // Action 0 of the finish sprite goes with state 5 and action 1 with state 6.
      gameFinishSprite.setAction(0);
      gameFinishSprite.advance();
      if (!finishGame(false)) {
        return;
      }
      // Keys are cleared so a key still down from play does not dismiss the result at once.
      GameCanvas.instance.clearKeys();
      break;
    case 6:
      gameFinishSprite.setAction(1);
      gameFinishSprite.advance();
      if (!finishGame(true)) {
        return;
      }
      GameCanvas.instance.clearKeys();
      break;
    case 11:
      savedState = state;
      // The Byte param picks the prompt page, 7 when none is given; the timer stops while the
      // panel is up.
      promptPanel.setStage(params == null ? (byte) 7 : ((Byte) params[0]).byteValue());
      stopTimer();
      break;
    case 31:
      savedState = state;
      // The swat ball starts at a random offset, and update then moves it back and forth.
      flyOffset = GameUtil.nextRandom() % 100 - 50;
      break;
    case 32:
      if (params == null)
      {
        System.out.println("STATUS_ACHIEVE\u72b6\u6001\u5207\u6362\u65f6,params \u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
        break;
      }
      // params carry the state to return to, the achievement ids, and the popup's centre x and y.
      savedState = (Integer) params[0];
      achievePopup.show((int[]) params[1], ((Integer) params[2]).intValue(), ((Integer) params[3]).intValue());
      stopTimer();
      break;
    case 99:
      savedState = state;
      // The menu opens on the given path, "0101" by default.
      menuPanel.openMenu(params == null ? "0101" : params[0].toString());
      stopTimer();
      break;
    default:
      break;
    }
    state = newState;
    System.gc();
  }

  /**
   * Turns the session statistics into the four challenge scores, adjusts the five abilities on
   * GameCanvas.instance, records their total, sets the first reward count from the score, credits
   * every reward and saves. Called once, from finishGame for a won challenge. Brackets leave gaps
   * where an ability stays unchanged; for example, an average interval from 4501 to 5500 ms leaves
   * ability 0 as it is.
   */
  private void computeChallengeResult()
  {
    // Each found difference is worth 100. Accuracy is hits per attempt in thousandths, averaged
    // over stages. Example with 2 stages: 5 of 6 gives 833 and 4 of 4 gives 1000, so accuracy =
    // 1833 / 2 = 916.
    for (int i = 0; i <= level.stageCount - 1; i++)
    {
      baseScore += hitsPerStage[i] * 100;
      if (attemptsPerStage[i] == 0) {
        accuracy += 0;
      } else {
        accuracy += hitsPerStage[i] * 1000 / attemptsPerStage[i];
      }
    }
    accuracy /= level.stageCount;
    int intervalSum = 0;
    for (int i = 0; i <= hitIntervals.size() - 1; i++) {
      intervalSum = (int) (intervalSum + (Long) hitIntervals.elementAt(i));
    }
    int averageInterval;
    // With no presses at all the average becomes 999999, which lands in the lowest speed bracket.
    if (hitIntervals.size() == 0) {
      averageInterval = 999999;
    } else {
      averageInterval = intervalSum / hitIntervals.size();
    }
    // Example: intervals of 2000 and 4000 ms average 3000, giving a speed score of 800.
    if (averageInterval <= 2500) {
      speedScore = 1000;
    } else if (averageInterval <= 3000) {
      speedScore = 800;
    } else if (averageInterval <= 3500) {
      speedScore = 600;
    } else if (averageInterval <= 4500) {
      speedScore = 500;
    } else if (averageInterval <= 5000) {
      speedScore = 400;
    } else if (averageInterval <= 5500) {
      speedScore = 200;
    } else {
      speedScore = 100;
    }
    // The multiplier rises with the streak length: a best streak of 5 scores 100, 7 scores 420,
    // and 12 scores 1200.
    if (maxStreak <= 5) {
      streakScore = maxStreak * 20;
    } else if (maxStreak <= 10) {
      streakScore = maxStreak * 60;
    } else {
      streakScore = maxStreak * 100;
    }
    // The score board animation starts from zero on its first line.
    animValue = 0;
    animStep = 0;
    animDelta = 0;
    animCount = 0;
    // The abilities are copied before they change, so the earlier values stay available in
    // prevAbilities.
    for (int i = 0; i <= 4; i++) {
      GameCanvas.instance.prevAbilities[i] = GameCanvas.instance.abilities[i];
    }
    if (averageInterval <= 3500) {
      GameCanvas.instance.abilities[0] += 5;
    } else if (averageInterval <= 4000) {
      GameCanvas.instance.abilities[0] += 3;
    } else if (averageInterval <= 4500) {
      GameCanvas.instance.abilities[0]++;
    } else if (averageInterval > 5500) {
      if (averageInterval <= 6000) {
        GameCanvas.instance.abilities[0]--;
      } else if (averageInterval <= 6500) {
        GameCanvas.instance.abilities[0] -= 3;
      } else {
        GameCanvas.instance.abilities[0] -= 5;
      }
    }
    System.out.println(new StringBuffer("\u5e73\u5747\u89e3\u7b54\u6240\u7528\u65f6\u95f4:").append(averageInterval).toString());
    // Mean absolute deviation of the stage times. Example: times of 10000 and 13000 average 11500,
    // each deviates by 1500, so the deviation is 1500, which falls in the gap and leaves ability 1
    // unchanged.
    int deviationSum = 0;
    int timeSum = 0;
    for (int i = 0; i <= stageTimes.length - 1; i++) {
      timeSum = (int) (timeSum + stageTimes[i]);
    }
    int averageTime = timeSum / stageTimes.length;
    for (int i = 0; i <= stageTimes.length - 1; i++) {
      deviationSum = (int) (deviationSum + Math.abs(stageTimes[i] - averageTime));
    }
    int deviation;
    if ((deviation = deviationSum / stageTimes.length) <= 1000) {
      GameCanvas.instance.abilities[1] += 5;
    } else if (deviation <= 1200) {
      GameCanvas.instance.abilities[1] += 3;
    } else if (deviation <= 1400) {
      GameCanvas.instance.abilities[1]++;
    } else if (deviation > 1600) {
      if (deviation <= 1800) {
        GameCanvas.instance.abilities[1]--;
      } else if (deviation <= 2000) {
        GameCanvas.instance.abilities[1] -= 3;
      } else {
        GameCanvas.instance.abilities[1] -= 5;
      }
    }
    System.out.println(new StringBuffer("\u6bcf\u5f20\u56fe\u6240\u7528\u65f6\u95f4\u7684\u5e73\u5747\u5dee\u503c:").append(deviation).toString());
    // Sums a weight for the first difference found in each stage: ids 0 to 2 add 5, 3 to 6 add 10,
    // 7 to 9 add 20, and 10 or more add nothing. Example: 10 stages whose first find is id 5 give
    // 100, so ability 2 drops by 4.
    int difficulty = 0;
    for (int i = 0; i <= hitLog.length - 1; i++)
    {
      if (hitLog[i][0] >= 0 && hitLog[i][0] < 3) {
        difficulty += 5;
      } else if (hitLog[i][0] < 7) {
        difficulty += 10;
      } else if (hitLog[i][0] < 10) {
        difficulty += 20;
      }
    }
    if (difficulty <= 95) {
      GameCanvas.instance.abilities[2] -= 5;
    } else if (difficulty <= 115) {
      GameCanvas.instance.abilities[2] -= 4;
    } else if (difficulty <= 135) {
      GameCanvas.instance.abilities[2] -= 3;
    } else if (difficulty <= 155) {
      GameCanvas.instance.abilities[2] -= 2;
    } else if (difficulty <= 175) {
      GameCanvas.instance.abilities[2]--;
    } else if (difficulty > 190) {
      if (difficulty <= 200) {
        GameCanvas.instance.abilities[2]++;
      } else if (difficulty <= 220) {
        GameCanvas.instance.abilities[2] += 2;
      } else if (difficulty <= 240) {
        GameCanvas.instance.abilities[2] += 3;
      } else if (difficulty <= 260) {
        GameCanvas.instance.abilities[2] += 4;
      } else {
        GameCanvas.instance.abilities[2] += 5;
      }
    }
    System.out.println(new StringBuffer("\u627e\u51fa\u9519\u8bef\u7684\u96be\u5ea6:").append(difficulty).toString());
    // Total pointer travel over all presses, compared against fixed distance bands.
    int distance = 0;
    for (int i = 0; i <= hitDistances.size() - 1; i++) {
      distance += ((Integer) hitDistances.elementAt(i)).intValue();
    }
    if (distance <= 1000) {
      GameCanvas.instance.abilities[3] += 5;
    } else if (distance <= 1100) {
      GameCanvas.instance.abilities[3] += 3;
    } else if (distance <= 1200) {
      GameCanvas.instance.abilities[3]++;
    } else if (distance > 1400) {
      if (distance <= 1500) {
        GameCanvas.instance.abilities[3]--;
      } else if (distance <= 1600) {
        GameCanvas.instance.abilities[3] -= 3;
      } else {
        GameCanvas.instance.abilities[3] -= 5;
      }
    }
    System.out.println(new StringBuffer("\u7bad\u5934\u79fb\u52a8\u8ddd\u79bb:").append(distance).toString());
    // Accuracy is in thousandths here too, so 850 means 85 percent of presses were hits.
    if (accuracy < 600) {
      GameCanvas.instance.abilities[4] -= 5;
    } else if (accuracy < 700) {
      GameCanvas.instance.abilities[4] -= 3;
    } else if (accuracy < 800) {
      GameCanvas.instance.abilities[4]--;
    } else if (accuracy >= 850) {
      if (accuracy < 900) {
        GameCanvas.instance.abilities[4]++;
      } else if (accuracy < 950) {
        GameCanvas.instance.abilities[4] += 3;
      } else {
        GameCanvas.instance.abilities[4] += 5;
      }
    }
    System.out.println(new StringBuffer("\u56de\u7b54\u6b63\u786e\u7387:").append(accuracy).toString());
    int abilityTotal = 0;
    // Each ability is kept between 0 and 50, and the clamped sum is appended to abilityHistory.
    for (int i = 0; i <= 4; i++)
    {
      if (GameCanvas.instance.abilities[i] < 0) {
        GameCanvas.instance.abilities[i] = 0;
      } else if (GameCanvas.instance.abilities[i] > 50) {
        GameCanvas.instance.abilities[i] = 50;
      }
      abilityTotal += GameCanvas.instance.abilities[i];
    }
    GameCanvas.instance.abilityHistory.addElement(new Integer(abilityTotal));
    int total;
    // Example: 800 + 420 + 900 + 916 = 3036, which is at least 3000, so the first reward count
    // becomes 3.
    if ((total = baseScore + accuracy + speedScore + streakScore) >= 3000) {
      level.rewardCounts[0] = 3;
    } else if (total >= 2000) {
      level.rewardCounts[0] = 2;
    } else {
      level.rewardCounts[0] = 1;
    }
    // Every reward tool's count is added to the stored item counts, including the one just set
    // from the score.
    for (int i = 0; i <= level.rewardTools.length - 1; i++) {
      GameCanvas.instance.itemCounts[level.rewardTools[i]] += level.rewardCounts[i];
    }
    GameCanvas.instance.saveProgress();
  }

  /**
   * Entered with resume true, play keeps the loaded stage and only restarts the timer. Resetting
   * lastMoveTime shows the pointer for the next 3 seconds.
   */
  private void enterPlay(boolean resume)
  {
    if (!resume)
    {
      if (!skipNext) {
        loadStage();
      }
      skipNext = false;
    }
    startTimer();
    lastMoveTime = System.currentTimeMillis();
  }

  private void enterIntro()
  {
    if (!skipNext) {
      prepareStageText();
    }
    skipNext = false;
    // Marks the entry time so that update can leave a stage with no text after 100 ms.
    lastFrameTime = System.currentTimeMillis();
  }

  /**
   * Called after advanceStage, so it prepares the next stage's text and renders the whole intro
   * screen into slideImage for drawNextStage to wipe in. skipNext stops the following enterIntro
   * from preparing the text again.
   */
  private void enterNextStage()
  {
    slideX = 0;
    prepareStageText();
    skipNext = true;
    slideImage = Image.createImage(width, height);
    drawIntro(slideImage.getGraphics());
  }

  /**
   * Loads the stage and draws its right picture and difference patches into a full-screen buffer.
   * It then copies only the right panel into a panel-sized slideImage for drawSlideIn. skipNext
   * stops the following enterPlay from loading the stage again.
   */
  private void enterSlideIn()
  {
    loadStage();
    skipNext = true;
    Image image = Image.createImage(width, height);
    Graphics graphics = image.getGraphics();
    drawRightPicture(graphics);
    drawDifferences(graphics);
    slideImage = Image.createImage(layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    Graphics slideGraphics = slideImage.getGraphics();
    slideGraphics.drawRegion(image, layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3], 0, 0, 0, 20);
  }

  /**
   * Wraps the stage text to textWidth and draws it once into textImage, one fontHeight row per
   * line on the intro background colour; drawIntro then reveals it. A null or empty text leaves
   * textImage and textLines as they were, and every caller checks the text again before using
   * them.
   */
  private void prepareStageText()
  {
    if (level.texts[stageIndex] != null && !level.texts[stageIndex].equals("")) {
      textLines = textRenderer.wrap(level.texts[stageIndex], textWidth);
    }
    textLine = 0;
    textCol = 0;
    textSpeed = 5;
    if (level.texts[stageIndex] != null && !level.texts[stageIndex].equals(""))
    {
      textImage = Image.createImage(textWidth, textRenderer.fontHeight * textLines.length);
      Graphics graphics = textImage.getGraphics();
      graphics.setColor(16513004);
      graphics.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
      graphics.setColor(0);
      for (int i = 0; i <= textLines.length - 1; i++) {
        textRenderer.draw(graphics, textLines[i], -1, 0, textRenderer.fontHeight * i);
      }
    }
  }

  /**
   * Draws the current state. Overlay states first draw the screen they cover and then the overlay,
   * except the menu, which draws alone.
   */
  public final void paint(Graphics graphics)
  {
    switch (state)
    {
    case 1:
      drawIntro(graphics);
      return;
    case 2:
      drawSlideIn(graphics);
      return;
    case 3:
      drawPlay(graphics);
      return;
    case 4:
      drawNextStage(graphics);
      return;
    case 5:
      drawLose(graphics);
      return;
    case 6:
      drawWin(graphics);
      return;
    case 8:
      drawScoreBoard(graphics);
      return;
    case 11:
      drawPrompt(graphics);
      promptPanel.paint(graphics);
      return;
    case 31:
      drawFlySwat(graphics);
      break;
    case 32:
      drawAchieve(graphics);
      achievePopup.paint(graphics);
      return;
    case 99:
      menuPanel.paint(graphics);
      return;
    default:
      break;
    }
  }

  /**
   * The play screen behind the prompt panel, without pointer, flies or darkness.
   */
  private void drawPrompt(Graphics graphics)
  {
    drawLeftPicture(graphics);
    drawRightPicture(graphics);
    drawTable(graphics);
    drawSoftKeys(graphics);
    drawSplitter(graphics);
    drawDifferences(graphics);
    drawFoundMarks(graphics);
    drawRemaining(graphics);
    drawTimer(graphics);
    drawTools(graphics);
  }

  /**
   * A popup raised from the score board keeps the board behind it; any other popup shows the
   * frozen play screen.
   */
  private void drawAchieve(Graphics graphics)
  {
    switch (savedState)
    {
    case 8:
      drawScoreBoard(graphics);
      return;
    default:
      drawLeftPicture(graphics);
      drawRightPicture(graphics);
      drawTable(graphics);
      drawSoftKeys(graphics);
      drawSplitter(graphics);
      drawDifferences(graphics);
      drawFoundMarks(graphics);
      drawFlies(graphics);
      drawDarkness(graphics);
      drawRemaining(graphics);
      drawTimer(graphics);
      drawTools(graphics);
      return;
    }
  }

  /**
   * Play screen plus the swat bar; the ball is drawn flyOffset pixels from the bar's centre with a
   * top/horizontal-centre anchor.
   */
  private void drawFlySwat(Graphics graphics)
  {
    drawLeftPicture(graphics);
    drawRightPicture(graphics);
    drawTable(graphics);
    drawSoftKeys(graphics);
    drawSplitter(graphics);
    drawDifferences(graphics);
    drawFoundMarks(graphics);
    drawFlies(graphics);
    drawCountDown(graphics);
    drawRemaining(graphics);
    drawTimer(graphics);
    drawTools(graphics);
    graphics.drawImage(flyBarImage, flyPos[0], flyPos[1], 17);
    graphics.drawImage(flyBallImage, flyPos[0] + flyOffset, flyPos[1], 17);
  }

  /**
   * Splits value into decimal digits, most significant first, and draws them left to right from x.
   * For example, 305 gives 3, 0 and 5 at x, x + 13 and x + 26.
   */
  private void drawNumber(Graphics graphics, int value, int x, int y)
  {
    int[] digits = new int[String.valueOf(value).length()];
    for (int i = 0; i <= digits.length - 1; i++)
    {
      digits[digits.length - 1 - i] = value % 10;
      value /= 10;
    }
    int drawX = x;
    for (int i = 0; i <= digits.length - 1; i++)
    {
      graphics.drawRegion(numXLargeImage, digits[i] * digitSize[0], 0, digitSize[0], digitSize[1], 0, drawX, y, 20);
      drawX += digitSize[0];
    }
  }

  // Challenge result: each score line counts up in eight steps before the next one appears.
  private void drawScoreBoard(Graphics graphics)
  {
    graphics.drawImage(challengeBGImage, 0, 0, 20);
    graphics.drawImage(scoreTitleImage, titlePos[0], titlePos[1], 20);
    switch (animStep)
    {
    case 0:
      // Each frame adds one eighth of the score; when the count reaches the score, the overshoot
      // is taken back from the total. Example: a speedScore of 1000 adds 125 per frame for eight
      // frames, and a score of 0 finishes on the first frame.
      animDelta = speedScore / 8;
      if (animCount <= speedScore)
      {
        animCount += animDelta;
        animValue += animDelta;
        if (animCount >= speedScore)
        {
          animValue -= animCount - speedScore;
          animCount = speedScore;
        }
      }
      graphics.drawImage(scoreItemImages[0], scoreLabelPos[0][0], scoreLabelPos[0][1], 20);
      drawNumber(graphics, animCount, scoreValuePos[0][0], scoreValuePos[0][1]);
      graphics.drawImage(scoreSumImage, sumPos[0], sumPos[1], 20);
      drawNumber(graphics, animValue, scoreValuePos[4][0], scoreValuePos[4][1]);
      // When a line finishes, the next one is drawn from the following frame on.
      if (animCount >= speedScore)
      {
        animCount = 0;
        animStep++;
        return;
      }
      break;
    case 1:
      animDelta = streakScore / 8;
      if (animCount <= streakScore)
      {
        animCount += animDelta;
        animValue += animDelta;
        if (animCount >= streakScore)
        {
          animValue -= animCount - streakScore;
          animCount = streakScore;
        }
      }
      graphics.drawImage(scoreItemImages[0], scoreLabelPos[0][0], scoreLabelPos[0][1], 20);
      drawNumber(graphics, speedScore, scoreValuePos[0][0], scoreValuePos[0][1]);
      graphics.drawImage(scoreItemImages[1], scoreLabelPos[1][0], scoreLabelPos[1][1], 20);
      drawNumber(graphics, animCount, scoreValuePos[1][0], scoreValuePos[1][1]);
      graphics.drawImage(scoreSumImage, sumPos[0], sumPos[1], 20);
      drawNumber(graphics, animValue, scoreValuePos[4][0], scoreValuePos[4][1]);
      if (animCount >= streakScore)
      {
        animCount = 0;
        animStep++;
        return;
      }
      break;
    case 2:
      animDelta = baseScore / 8;
      if (animCount <= baseScore)
      {
        animCount += animDelta;
        animValue += animDelta;
        if (animCount >= baseScore)
        {
          animValue -= animCount - baseScore;
          animCount = baseScore;
        }
      }
      graphics.drawImage(scoreItemImages[0], scoreLabelPos[0][0], scoreLabelPos[0][1], 20);
      drawNumber(graphics, speedScore, scoreValuePos[0][0], scoreValuePos[0][1]);
      graphics.drawImage(scoreItemImages[1], scoreLabelPos[1][0], scoreLabelPos[1][1], 20);
      drawNumber(graphics, streakScore, scoreValuePos[1][0], scoreValuePos[1][1]);
      graphics.drawImage(scoreItemImages[2], scoreLabelPos[2][0], scoreLabelPos[2][1], 20);
      drawNumber(graphics, animCount, scoreValuePos[2][0], scoreValuePos[2][1]);
      graphics.drawImage(scoreSumImage, sumPos[0], sumPos[1], 20);
      drawNumber(graphics, animValue, scoreValuePos[4][0], scoreValuePos[4][1]);
      if (animCount >= baseScore)
      {
        animCount = 0;
        animStep++;
        return;
      }
      break;
    case 3:
      animDelta = accuracy / 8;
      if (animCount <= accuracy)
      {
        animCount += animDelta;
        animValue += animDelta;
        if (animCount >= accuracy)
        {
          animValue -= animCount - accuracy;
          animCount = accuracy;
        }
      }
      graphics.drawImage(scoreItemImages[0], scoreLabelPos[0][0], scoreLabelPos[0][1], 20);
      drawNumber(graphics, speedScore, scoreValuePos[0][0], scoreValuePos[0][1]);
      graphics.drawImage(scoreItemImages[1], scoreLabelPos[1][0], scoreLabelPos[1][1], 20);
      drawNumber(graphics, streakScore, scoreValuePos[1][0], scoreValuePos[1][1]);
      graphics.drawImage(scoreItemImages[2], scoreLabelPos[2][0], scoreLabelPos[2][1], 20);
      drawNumber(graphics, baseScore, scoreValuePos[2][0], scoreValuePos[2][1]);
      graphics.drawImage(scoreItemImages[3], scoreLabelPos[3][0], scoreLabelPos[3][1], 20);
      drawNumber(graphics, animCount, scoreValuePos[3][0], scoreValuePos[3][1]);
      graphics.drawImage(scoreSumImage, sumPos[0], sumPos[1], 20);
      drawNumber(graphics, animValue, scoreValuePos[4][0], scoreValuePos[4][1]);
      if (animCount >= accuracy)
      {
        animCount = 0;
        animStep++;
        return;
      }
      break;
    case 4:
      graphics.drawImage(scoreItemImages[0], scoreLabelPos[0][0], scoreLabelPos[0][1], 20);
      drawNumber(graphics, speedScore, scoreValuePos[0][0], scoreValuePos[0][1]);
      graphics.drawImage(scoreItemImages[1], scoreLabelPos[1][0], scoreLabelPos[1][1], 20);
      drawNumber(graphics, streakScore, scoreValuePos[1][0], scoreValuePos[1][1]);
      graphics.drawImage(scoreItemImages[2], scoreLabelPos[2][0], scoreLabelPos[2][1], 20);
      drawNumber(graphics, baseScore, scoreValuePos[2][0], scoreValuePos[2][1]);
      graphics.drawImage(scoreItemImages[3], scoreLabelPos[3][0], scoreLabelPos[3][1], 20);
      drawNumber(graphics, accuracy, scoreValuePos[3][0], scoreValuePos[3][1]);
      graphics.drawImage(scoreSumImage, sumPos[0], sumPos[1], 20);
      // The final total is recomputed from the four scores, so it matches even when handleKey
      // skipped the count-up.
      drawNumber(graphics, speedScore + streakScore + baseScore + accuracy, scoreValuePos[4][0], scoreValuePos[4][1]);
      graphics.drawImage(scoreHintImage, hintPos[0], hintPos[1], 36);
      // The reward line shows tool icon 4, large glyph 11 and then the digit of the first reward
      // count, placed in a row after the hint image.
      graphics.drawRegion(toolsImage, 4 * iconSize[0], 0, iconSize[0], iconSize[1], 0, hintPos[0] + scoreHintImage.getWidth(), hintPos[1], 36);
      graphics.drawRegion(numXLargeImage, 11 * digitSize[0], 0, digitSize[0], digitSize[1], 0, hintPos[0] + scoreHintImage.getWidth() + iconSize[0], hintPos[1], 36);
      graphics.drawRegion(numXLargeImage, level.rewardCounts[0] * digitSize[0], 0, digitSize[0], digitSize[1], 0, hintPos[0] + scoreHintImage.getWidth() + iconSize[0] + digitSize[0], hintPos[1], 36);
      graphics.drawImage(button3Image, width - 1, height - 1, 40);
      GameCanvas.instance.clearKeys();
      break;
    default:
      break;
    }
  }

  /**
   * Clip is reset to the full screen because the panel draw methods leave a panel-sized clip
   * behind. Anchor 20 is Graphics.TOP | Graphics.LEFT.
   */
  private void drawTable(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    graphics.drawImage(tableImages[0], tablePos[0][0], tablePos[0][1], 20);
    graphics.drawImage(tableImages[1], tablePos[1][0], tablePos[1][1], 20);
    graphics.drawImage(tableImages[2], tablePos[2][0], tablePos[2][1], 20);
    graphics.drawImage(tableImages[3], tablePos[3][0], tablePos[3][1], 20);
    graphics.drawImage(tableClockImage, clockPos[0], clockPos[1], 20);
    graphics.drawImage(errCountImage, errCountPos[0], errCountPos[1], 20);
  }

  private void drawSoftKeys(Graphics graphics)
  {
    // Anchor 36 is BOTTOM | LEFT and 40 is BOTTOM | RIGHT, keeping the soft-key images 5 pixels in
    // from the lower corners.
    graphics.drawImage(menuImage, 5, height - 4, 36);
    if (ResourceConfig.premium) {
      graphics.drawImage(shopImage, width - 5, height - 4, 40);
    }
  }

  private void drawTools(Graphics graphics)
  {
    // Story levels (type 0) show all four tool slots; other types show only the first two.
    int last = level.type == 0 ? 3 : 1;
    for (int i = 0; i <= last; i++)
    {
      graphics.drawImage(toolRectImage, badgePos[i][0], badgePos[i][1], 20);
      graphics.drawRegion(toolsImage, i * iconSize[0], 0, iconSize[0], iconSize[1], 0, labelPos[i][0], labelPos[i][1], 20);
      graphics.drawRegion(toolHintImage, i * hintSize[0], 0, hintSize[0], hintSize[1], 0, badgePos[i][0], badgePos[i][1], 20);
      int count;
      // Slot i shows itemCounts[i + 1], drawn right to left from its bottom-right anchor. For
      // example, 12 draws 2 at the anchor and 1 five pixels to its left. A zero count draws a
      // single 0.
      if ((count = GameCanvas.instance.itemCounts[i + 1]) != 0)
      {
        int digit = 0;
        while (count > 0)
        {
          graphics.drawRegion(numXXSmallImage, count % 10 * smallDigitSize[0], 0, smallDigitSize[0], smallDigitSize[1], 0, digitPos[i][0] - smallDigitSize[0] * digit, digitPos[i][1], 40);
          count /= 10;
          digit++;
        }
      }
      else
      {
        graphics.drawRegion(numXXSmallImage, 0, 0, smallDigitSize[0], smallDigitSize[1], 0, digitPos[i][0], digitPos[i][1], 40);
      }
    }
  }

  private void drawTimer(Graphics graphics)
  {
    // Timer modes 2 and 3 show the remaining time; every other mode shows the time counted up.
    long time = level.timerMode != 2 && level.timerMode != 3 ? timeElapsed : timeLeft;
    int[] seconds = new int[1];
    // Milliseconds pick how many whole-second digits to show: up to 9999 one, up to 99999 two,
    // above that three, with values over 999999 clamped. Example: 12345 gives seconds 1 and 2,
    // glyph 10 as the separator, then 3 and 4.
    if (time > 999999L)
    {
      seconds = new int[3];
      time = 999999L;
    }
    else if (time > 99999L)
    {
      seconds = new int[3];
    }
    else if (time > 9999L)
    {
      seconds = new int[2];
    }
    int[] fraction = new int[2];
    int value = (int) time / 1000;
    for (int i = 0; i <= seconds.length - 1; i++)
    {
      seconds[seconds.length - 1 - i] = value % 10;
      value /= 10;
    }
    // Each step drops one decimal place first, so the two fraction digits are hundredths: 12345
    // gives 4 and then 3, stored as 3, 4.
    for (int i = 0; i <= fraction.length - 1; i++)
    {
      fraction[fraction.length - 1 - i] = (int) (time / 10L) % 10;
      time /= 10L;
    }
    for (int i = 0; i <= seconds.length - 1; i++) {
      graphics.drawRegion(numXLargeImage, seconds[i] * digitSize[0], 0, digitSize[0], digitSize[1], 0, timerPos[0] + digitSize[0] * i, timerPos[1], 36);
    }
    graphics.drawRegion(numXLargeImage, 10 * digitSize[0], 0, digitSize[0], digitSize[1], 0, timerPos[0] + digitSize[0] * seconds.length, timerPos[1], 36);
    for (int i = 0; i <= fraction.length - 1; i++) {
      graphics.drawRegion(numXLargeImage, fraction[i] * digitSize[0], 0, digitSize[0], digitSize[1], 0, timerPos[0] + digitSize[0] * (seconds.length + 1 + i), timerPos[1], 36);
    }
  }

  private void drawSplitter(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    graphics.drawImage(splitterImage, splitterPos[layoutIndex][0], splitterPos[layoutIndex][1], 20);
  }

  /**
   * Copies a strip of slideImage that grows 40 pixels wider each frame, starting at the left
   * panel's corner and as tall as both panels span (212 in either layout). update leaves state 4
   * once the strip is wider than that span.
   */
  private void drawNextStage(Graphics graphics)
  {
    graphics.drawRegion(slideImage, layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], slideX, layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] - layouts[layoutIndex][0][1], 0, layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], 20);
    slideX += 40;
    drawTable(graphics);
    drawSoftKeys(graphics);
    drawTimer(graphics);
    drawTools(graphics);
  }

  // Reveals the stage text line by line; shows the key hint once all of it is visible.
  private void drawIntro(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    graphics.setColor(16513004);
    graphics.fillRect(0, 0, width, height);
    drawTable(graphics);
    graphics.setColor(0);
    if (level.texts[stageIndex] != null && !level.texts[stageIndex].equals(""))
    {
      // Centres the text image in the area spanned by both panels.
      int x = (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] - layouts[layoutIndex][0][0] - textImage.getWidth()) / 2 + layouts[layoutIndex][0][0];
      int y = (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] - layouts[layoutIndex][0][1] - textImage.getHeight()) / 2 + layouts[layoutIndex][0][1];
      // All completed lines are drawn in full, then the first textCol pixels of the current line.
      graphics.drawRegion(textImage, 0, 0, textImage.getWidth(), textLine * textRenderer.fontHeight, 0, x, y, 20);
      graphics.drawRegion(textImage, 0, textLine * textRenderer.fontHeight, textCol, textRenderer.fontHeight, 0, x, y + textLine * textRenderer.fontHeight, 20);
      textCol += textSpeed;
      // A line counts as done once textCol passes its character count times fontHeight or the
      // image width. For example, 10 characters finish after 10 * fontHeight pixels.
      if (textCol > textLines[textLine].length() * textRenderer.fontHeight || textCol > textImage.getWidth())
      {
        if (textLine >= textLines.length - 1)
        {
          // Clamping textCol to the image width and textLine to the last line is exactly the
          // condition handleIntroKeys waits for before it accepts a confirm key.
          textCol = textImage.getWidth();
          textLine = textLines.length - 1;
          keySprite.draw(graphics, overlayPos[0], overlayPos[1]);
          keySprite.advance();
        }
        else
        {
          textCol = 0;
          textLine++;
        }
      }
    }
    drawTimer(graphics);
  }

  /**
   * Draws both pictures shifted by the next shakeOffsets value, each clipped to its panel. slideX
   * stops at the last index, which update treats as finished. Nothing is drawn until loadStage and
   * enterSlideIn have produced both images.
   */
  private void drawSlideIn(Graphics graphics)
  {
    if (picBackImage != null && slideImage != null)
    {
      drawTable(graphics);
      drawTimer(graphics);
      graphics.setClip(layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], layouts[layoutIndex][0][2], layouts[layoutIndex][0][3]);
      graphics.drawImage(picBackImage, layouts[layoutIndex][0][0] + shakeOffsets[layoutIndex][slideX], layouts[layoutIndex][0][1], 20);
      graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
      graphics.drawImage(slideImage, layouts[layoutIndex][1][0] + shakeOffsets[layoutIndex][slideX], layouts[layoutIndex][1][1], 20);
      slideX++;
      if (slideX >= shakeOffsets[layoutIndex].length - 1) {
        slideX = shakeOffsets[layoutIndex].length - 1;
      }
      drawSplitter(graphics);
    }
  }

  /**
   * The clock sprite is created only for story levels. It sits at the right panel's centre; in
   * layout 0 that is (121 * 2 + 97) / 2 = 169 and (33 * 2 + 212) / 2 = 139.
   */
  private void drawClock(Graphics graphics)
  {
    if (clockSprite != null)
    {
      clockSprite.draw(graphics, (layouts[layoutIndex][1][0] * 2 + layouts[layoutIndex][1][2]) / 2, (layouts[layoutIndex][1][1] * 2 + layouts[layoutIndex][1][3]) / 2);
      clockSprite.advance();
    }
  }

  private void drawLeftPicture(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], layouts[layoutIndex][0][2], layouts[layoutIndex][0][3]);
    graphics.drawImage(picBackImage, layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], 20);
  }

  private void drawRightPicture(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    graphics.drawImage(picBackImage, layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], 20);
  }

  /**
   * Shows the pointer in the left panel at the same position relative to its panel, and only
   * within 3 seconds of the last move. In layout 0 it is drawn 121 - 20 = 101 pixels further left.
   */
  private void drawLeftPointer(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], layouts[layoutIndex][0][2], layouts[layoutIndex][0][3]);
    if (System.currentTimeMillis() - lastMoveTime < 3000L)
    {
      point2Sprite.draw(graphics, aimX - (layouts[layoutIndex][1][0] - layouts[layoutIndex][0][0]), aimY - (layouts[layoutIndex][1][1] - layouts[layoutIndex][0][1]));
      point2Sprite.advance();
    }
  }

  /**
   * Overlays each of the stage's difference patches, cut from picFrontImage by its frameCells
   * rectangle, onto the right panel at that cell's offset.
   */
  private void drawDifferences(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    for (int i = 0; i <= level.differences[stageIndex].length - 1; i++) {
      graphics.drawRegion(picFrontImage, picData.frameCells[0][level.differences[stageIndex][i]].left, picData.frameCells[0][level.differences[stageIndex][i]].top, picData.frameCells[0][level.differences[stageIndex][i]].width, picData.frameCells[0][level.differences[stageIndex][i]].height, 0, layouts[layoutIndex][1][0] + picFrame.offsetX[level.differences[stageIndex][i]], layouts[layoutIndex][1][1] + picFrame.offsetY[level.differences[stageIndex][i]], 20);
    }
  }

  /**
   * For each found difference, draws its ring centred on the patch in both panels, switching the
   * clip between them, then advances the ring once.
   */
  private void drawFoundMarks(Graphics graphics)
  {
    for (int i = 0; i <= targetHit.length - 1; i++) {
      if (targetHit[i])
      {
        graphics.setClip(layouts[layoutIndex][0][0], layouts[layoutIndex][0][1], layouts[layoutIndex][0][2], layouts[layoutIndex][0][3]);
        errCycleSprites[i].drawAll(graphics, layouts[layoutIndex][0][0] + picFrame.offsetX[level.differences[stageIndex][i]] + picData.frameCells[0][level.differences[stageIndex][i]].width / 2, layouts[layoutIndex][0][1] + picFrame.offsetY[level.differences[stageIndex][i]] + picData.frameCells[0][level.differences[stageIndex][i]].height / 2);
        graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
        errCycleSprites[i].drawAll(graphics, layouts[layoutIndex][1][0] + picFrame.offsetX[level.differences[stageIndex][i]] + picData.frameCells[0][level.differences[stageIndex][i]].width / 2, layouts[layoutIndex][1][1] + picFrame.offsetY[level.differences[stageIndex][i]] + picData.frameCells[0][level.differences[stageIndex][i]].height / 2);
        errCycleSprites[i].advance();
      }
    }
  }

  // Flies in action 0 crawl toward their target; actions 2..5 pick a new target when finished.
  private void drawFlies(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    if (level.flags[stageIndex] == Constants.modes[1] && flyItems != null)
    {
      for (int i = 0; i <= flyItems.size() - 1; i++)
      {
        Pair item = (Pair) flyItems.elementAt(i);
        Rect position = (Rect) item.first;
        SpritePlayer fly = (SpritePlayer) item.second;
        // Flies in action 1, the state handleFlySwat sets, take neither branch and are only drawn
        // and advanced where they are.
        if (fly.action != 2 && fly.action != 3 && fly.action != 4 && fly.action != 5)
        {
          if (fly.action == 0) {
            if (position.left == flyTargets[i][0] && position.top == flyTargets[i][1])
            {
              fly.setAction(GameUtil.nextRandom() % 4 + 2);
            }
            else
            {
              if (position.left != flyTargets[i][0])
              {
                int dx;
                // A fly moves 6 pixels per frame on each axis and snaps once within 6. Example: a
                // gap of 14 becomes 8, then 2, then 0.
                if (Math.abs(dx = position.left - flyTargets[i][0]) <= 6) {
                  position.left = flyTargets[i][0];
                } else {
                  position.left -= dx / Math.abs(dx) * 6;
                }
              }
              if (position.top != flyTargets[i][1])
              {
                int dy;
                if (Math.abs(dy = position.top - flyTargets[i][1]) <= 6) {
                  position.top = flyTargets[i][1];
                } else {
                  position.top -= dy / Math.abs(dy) * 6;
                }
              }
            }
          }
        }
        else if (fly.frameIndex >= fly.sequences[fly.action].count - 1)
        {
          fly.setAction(0);
          // New targets are inset 25 pixels from the panel's left and right edges and 10 from its
          // top and bottom.
          flyTargets[i][0] = GameUtil.nextRandom() % (layouts[layoutIndex][1][2] - 50) + layouts[layoutIndex][1][0] + 25;
          flyTargets[i][1] = GameUtil.nextRandom() % (layouts[layoutIndex][1][3] - 20) + layouts[layoutIndex][1][1] + 10;
        }
        fly.drawAll(graphics, position.left, position.top);
        fly.advance();
      }
    }
  }

  // Darkness stage: everything but a window around the pointer stays black until the burn plays.
  private void drawDarkness(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    if (level.flags[stageIndex] == Constants.modes[2])
    {
      graphics.setColor(0);
      // Until the burn sequence reaches its last frame, the whole right panel stays black.
      if (fireBurnSprite.frameIndex < fireBurnSprite.sequences[0].count - 1)
      {
        graphics.fillRect(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
        return;
      }
      // Four black bands leave a clear window from aimX - 39 to aimX + 39 and from aimY - 39 to
      // aimY + 39. Example: with the panel at x 121 and aimX 169, the left band is 169 - 121 - 39
      // = 9 pixels wide.
      graphics.fillRect(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], aimX - layouts[layoutIndex][1][0] - fireGap[0], layouts[layoutIndex][1][3]);
      graphics.fillRect(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], aimY - layouts[layoutIndex][1][1] - fireGap[1]);
      graphics.fillRect(aimX + fireGap[0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2] - (aimX - layouts[layoutIndex][1][0] + fireGap[0]), layouts[layoutIndex][1][3]);
      graphics.fillRect(layouts[layoutIndex][1][0], aimY + fireGap[1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3] - (aimY - layouts[layoutIndex][1][1] + fireGap[1]));
      fireSprite.advance();
      fireSprite.drawAll(graphics, aimX, aimY);
    }
  }

  /**
   * In a darkness stage after the fire tool has been used, the burn sequence plays at the pointer
   * in place of the pointer until it reaches its last frame. Otherwise the pointer shows for 3
   * seconds after the last move.
   */
  private void drawPointer(Graphics graphics)
  {
    graphics.setClip(layouts[layoutIndex][1][0], layouts[layoutIndex][1][1], layouts[layoutIndex][1][2], layouts[layoutIndex][1][3]);
    if (level.flags[stageIndex] == Constants.modes[2] && fireUsed && fireBurnSprite.frameIndex < fireBurnSprite.sequences[0].count - 1)
    {
      fireBurnSprite.advance();
      fireBurnSprite.draw(graphics, aimX, aimY);
      return;
    }
    if (System.currentTimeMillis() - lastMoveTime < 3000L)
    {
      pointSprite.draw(graphics, aimX, aimY);
      pointSprite.advance();
    }
  }

  private void drawCountDown(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    // In the last 3 seconds, second is 2, 1 or 0 and selects action 2 - second. Each second is
    // drawn for three frames at its countDownOffsets value; after that countDownStep blocks it.
    // The position is the centre of the area spanned by both panels.
    if (level.showCountDown && timeLeft < 3000L)
    {
      int second = (int) timeLeft / 1000;
      if (countDownStep[second] <= countDownOffsets.length - 1)
      {
        countDownSprite.setAction(2 - second);
        countDownSprite.advance();
        countDownSprite.draw(graphics, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] - layouts[layoutIndex][0][0]) / 2 + layouts[layoutIndex][1][0], (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] - layouts[layoutIndex][0][1]) / 2 + layouts[layoutIndex][0][1] + countDownOffsets[countDownStep[second]]);
        countDownStep[second]++;
      }
    }
  }

  /**
   * Draws the star at the pointer and the clock hand at the last tool-found difference on every
   * frame that calls it.
   */
  private void drawStar(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    starSprite.draw(graphics, aimX, aimY);
    starSprite.advance();
    if (clockHandSprite != null)
    {
      clockHandSprite.draw(graphics, hitPos[0], hitPos[1]);
      clockHandSprite.advance();
    }
  }

  private void drawWrongMark(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    findWrongSprite.draw(graphics, aimX, aimY);
    findWrongSprite.advance();
    // Keys are cleared when the wrong-mark sequence reaches its second-to-last frame.
    if (findWrongSprite.frameIndex == findWrongSprite.sequences[findWrongSprite.action].count - 2) {
      GameCanvas.instance.clearKeys();
    }
  }

  private void drawRemaining(Graphics graphics)
  {
    graphics.setClip(0, 0, width, height);
    int remaining;
    // Remaining differences use at most two digits. For example, 12 draws 1 and then 2 one glyph
    // to its right.
    if ((remaining = level.differenceCounts[stageIndex] - hitCount) > 9)
    {
      graphics.drawRegion(numXLargeImage, digitSize[0] * (remaining / 10), 0, digitSize[0], digitSize[1], 0, countPos[0], countPos[1], 36);
      graphics.drawRegion(numXLargeImage, digitSize[0] * (remaining % 10), 0, digitSize[0], digitSize[1], 0, countPos[0] + digitSize[0], countPos[1], 36);
      return;
    }
    graphics.drawRegion(numXLargeImage, digitSize[0] * (remaining % 10), 0, digitSize[0], digitSize[1], 0, countPos[0], countPos[1], 36);
  }

  /**
   * Order matters: the darkness is drawn after the flies so it hides them, and the pointer,
   * countdown and marks come after it so they stay visible.
   */
  private void drawPlay(Graphics graphics)
  {
    drawLeftPicture(graphics);
    drawRightPicture(graphics);
    drawTable(graphics);
    drawSoftKeys(graphics);
    drawSplitter(graphics);
    drawLeftPointer(graphics);
    drawDifferences(graphics);
    drawFoundMarks(graphics);
    drawFlies(graphics);
    drawDarkness(graphics);
    drawPointer(graphics);
    drawCountDown(graphics);
    drawStar(graphics);
    drawWrongMark(graphics);
    drawClock(graphics);
    drawRemaining(graphics);
    drawTimer(graphics);
    drawTools(graphics);
  }

  private void drawLose(Graphics graphics)
  {
    // The frame is composed offscreen so that the whole picture, table included, can be shifted by
    // shakeY.
    Image image = Image.createImage(width, height);
    Graphics buffer = image.getGraphics();
    drawLeftPicture(buffer);
    drawRightPicture(buffer);
    drawTable(buffer);
    drawSoftKeys(buffer);
    drawSplitter(buffer);
    drawDifferences(buffer);
    drawFoundMarks(buffer);
    drawStar(buffer);
    drawWrongMark(buffer);
    drawRemaining(buffer);
    drawTimer(buffer);
    drawTools(buffer);
    gameFinishSprite.draw(buffer, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] - layouts[layoutIndex][0][0]) / 2 + layouts[layoutIndex][0][0], (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] - layouts[layoutIndex][0][1]) / 2 + layouts[layoutIndex][0][1]);
    drawAnyKey(buffer);
    graphics.drawImage(image, 0, shakeY[shakeIndex], 20);
    shakeIndex++;
    if (shakeIndex > shakeY.length - 1) {
      shakeIndex = shakeY.length - 1;
    }
  }

  private void drawWin(Graphics graphics)
  {
    Image image = Image.createImage(width, height);
    Graphics buffer = image.getGraphics();
    drawLeftPicture(buffer);
    drawRightPicture(buffer);
    drawTable(buffer);
    drawSoftKeys(buffer);
    drawSplitter(buffer);
    drawDifferences(buffer);
    drawFoundMarks(buffer);
    drawStar(buffer);
    drawWrongMark(buffer);
    drawRemaining(buffer);
    drawTimer(buffer);
    drawTools(buffer);
    gameFinishSprite.draw(buffer, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] - layouts[layoutIndex][0][0]) / 2 + layouts[layoutIndex][0][0], (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] - layouts[layoutIndex][0][1]) / 2 + layouts[layoutIndex][0][1]);
    drawAnyKey(buffer);
    graphics.drawImage(image, 0, shakeY[shakeIndex], 20);
    shakeIndex++;
    if (shakeIndex > shakeY.length - 1) {
      shakeIndex = shakeY.length - 1;
    }
  }

  /**
   * Advances the blink index every frame, wrapping after eight frames.
   */
  private void drawAnyKey(Graphics graphics)
  {
    if (flashFlags[flashIndex]) {
      graphics.drawImage(anyKeyImage, flashPos[0], flashPos[1], 20);
    }
    flashIndex++;
    if (flashIndex >= flashFlags.length) {
      flashIndex = 0;
    }
  }

  /**
   * Dispatches key bits by state. In states 5 and 6 any press moves on: a challenge goes to the
   * score board, other types leave the screen.
   */
  public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys)
  {
    switch (state)
    {
    case 1:
      handleIntroKeys(heldKeys, pressedKeys);
      return;
    case 3:
      handlePlayKeys(heldKeys, pressedKeys);
      return;
    case 5:
      if (pressedKeys != 0)
      {
        if (level.type == 1)
        {
          setState(8, null);
          return;
        }
        leaveGame(false);
        return;
      }
      break;
    case 6:
      if (pressedKeys != 0)
      {
        if (level.type == 1)
        {
          setState(8, null);
          return;
        }
        leaveGame(true);
        return;
      }
      break;
    case 8:
      // While lines are still counting, confirm (bit 4) jumps straight to the final total; once
      // the board is complete, bit 6 leaves the game.
      if (animStep < 4)
      {
        if (GameUtil.isBitSet(pressedKeys, 4))
        {
          animValue = speedScore + streakScore + baseScore + accuracy;
          animStep = 4;
          return;
        }
        break;
      }
      if (GameUtil.isBitSet(pressedKeys, 6))
      {
        leaveGame(true);
        return;
      }
      break;
    case 11:
      promptPanel.handleKey(heldKeys, pressedKeys, releasedKeys);
      return;
    case 31:
      handleFlySwat(pressedKeys);
      return;
    case 32:
      achievePopup.handleKey(heldKeys, pressedKeys, releasedKeys);
      return;
    case 99:
      menuPanel.handleKey(heldKeys, pressedKeys, releasedKeys);
      break;
    default:
      break;
    }
  }

  // Held direction keys move the pointer with acceleration and wrap at the picture edges.
  private void handlePlayKeys(int heldKeys, int pressedKeys)
  {
    if (GameUtil.isBitSet(heldKeys, 2) || GameUtil.isBitSet(heldKeys, 11))
    {
      // Horizontal keys raise the step by 3 per frame, vertical ones by 1. Holding right from step
      // 2 moves 2, 5, 8 and so on up to 25. Passing a panel edge wraps the pointer to the opposite
      // edge.
      aimX -= aimStep;
      aimStep += 3;
      lastMoveTime = System.currentTimeMillis();
      if (aimStep > 25) {
        aimStep = 25;
      }
      if (aimX < layouts[layoutIndex][1][0]) {
        aimX = layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2];
      }
    }
    if (GameUtil.isBitSet(heldKeys, 3) || GameUtil.isBitSet(heldKeys, 13))
    {
      aimX += aimStep;
      aimStep += 3;
      lastMoveTime = System.currentTimeMillis();
      if (aimStep > 25) {
        aimStep = 25;
      }
      if (aimX > layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2]) {
        aimX = layouts[layoutIndex][1][0];
      }
    }
    if (GameUtil.isBitSet(heldKeys, 0) || GameUtil.isBitSet(heldKeys, 9))
    {
      aimY -= aimStep;
      aimStep++;
      lastMoveTime = System.currentTimeMillis();
      if (aimStep > 25) {
        aimStep = 25;
      }
      if (aimY < layouts[layoutIndex][1][1]) {
        aimY = layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3];
      }
    }
    if (GameUtil.isBitSet(heldKeys, 1) || GameUtil.isBitSet(heldKeys, 15))
    {
      aimY += aimStep;
      aimStep++;
      lastMoveTime = System.currentTimeMillis();
      if (aimStep > 25) {
        aimStep = 25;
      }
      if (aimY > layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3]) {
        aimY = layouts[layoutIndex][1][1];
      }
    }
    // Releasing every direction key resets the step, so the next move starts slow again.
    if (!GameUtil.isBitSet(heldKeys, 2) && !GameUtil.isBitSet(heldKeys, 11) && !GameUtil.isBitSet(heldKeys, 3) && !GameUtil.isBitSet(heldKeys, 13) && !GameUtil.isBitSet(heldKeys, 0) && !GameUtil.isBitSet(heldKeys, 9) && !GameUtil.isBitSet(heldKeys, 1) && !GameUtil.isBitSet(heldKeys, 15)) {
      aimStep = 1;
    }
    // Confirm (bit 4 or 12) is tested only while differences remain. The pointer is made relative
    // to the right panel and checked against each patch rectangle widened by 3 pixels.
    if ((GameUtil.isBitSet(pressedKeys, 4) || GameUtil.isBitSet(pressedKeys, 12)) && hitCount < level.differenceCounts[stageIndex])
    {
      int[] ids = level.differences[stageIndex];
      int touched = 0;
      for (int i = 0; i <= ids.length - 1; i++)
      {
        Rect rect = picData.frameCells[0][ids[i]];
        int dx = aimX - layouts[layoutIndex][1][0] - picFrame.offsetX[ids[i]];
        int dy = aimY - layouts[layoutIndex][1][1] - picFrame.offsetY[ids[i]];
        if (dx >= 0 - hitTolerance[0] && dy >= 0 - hitTolerance[1] && dx <= rect.width + hitTolerance[0] && dy <= rect.height + hitTolerance[1])
        {
          // A press on an already found difference sets touched but does not match it, so the loop
          // goes on to later differences; if none is new, the press counts as neither hit nor
          // miss.
          touched = 1;
          if (!targetHit[i])
          {
            markFound(i, false);
            break;
          }
        }
      }
      // A miss plays the wrong mark, vibrates and costs level.penalty milliseconds through
      // registerMiss.
      if (touched == 0)
      {
        findWrongSprite.setAction(0);
        GameCanvas.instance.vibrate();
        registerMiss();
      }
    }
    // Bits 8, 10, 14 and 16 use tools 1 to 4; hitTest returns the same codes for the touch slots.
    if (GameUtil.isBitSet(pressedKeys, 8)) {
      useTool(Constants.tools[1]);
    }
    if (GameUtil.isBitSet(pressedKeys, 10)) {
      useTool(Constants.tools[2]);
    }
    if (GameUtil.isBitSet(pressedKeys, 14)) {
      useTool(Constants.tools[3]);
    }
    if (GameUtil.isBitSet(pressedKeys, 16)) {
      useTool(Constants.tools[4]);
    }
    // Bit 5 opens the menu and bit 6, on ResourceConfig.premium only, the shop path; both remember
    // state 3 to return to.
    if (GameUtil.isBitSet(pressedKeys, 5)) {
      setState(99, new String[]{"0101"});
    }
    if (ResourceConfig.premium && GameUtil.isBitSet(pressedKeys, 6)) {
      setState(99, new String[]{"0201"});
    }
  }

  /**
   * Once all text is revealed, a confirm key starts the slide-in; before that, holding one speeds
   * up the reveal. With no text the keys are ignored and update moves on after 100 ms.
   */
  private void handleIntroKeys(int heldKeys, int pressedKeys)
  {
    if (level.texts[stageIndex] != null && !level.texts[stageIndex].equals(""))
    {
      if (textLine == textLines.length - 1 && textCol == textImage.getWidth())
      {
        if (GameUtil.isBitSet(pressedKeys, 12) || GameUtil.isBitSet(pressedKeys, 4))
        {
          setState(2, null);
          return;
        }
      }
      else
      {
        if (GameUtil.isBitSet(heldKeys, 4) || GameUtil.isBitSet(heldKeys, 12))
        {
          textSpeed = 25;
          return;
        }
        textSpeed = 5;
      }
    }
  }

  // The closer the ball is to the bar's centre, the more flies one swat hits.
  private void handleFlySwat(int pressedKeys)
  {
    if (GameUtil.isBitSet(pressedKeys, 12) || GameUtil.isBitSet(pressedKeys, 4))
    {
      int swats;
      // Example: offset 1 gives 5 swats, 10 gives 3, and -20 gives 1.
      if (flyOffset >= -15 && flyOffset < 15)
      {
        if (flyOffset >= -2 && flyOffset < 2) {
          swats = 5;
        } else {
          swats = 3;
        }
      }
      else
      {
        swats = 1;
      }
      int killed = 0;
      // Each swat switches the first fly not yet in action 1 into action 1. When fewer flies
      // remain than swats, the extra swats hit nothing.
      for (int i = 0; i <= swats - 1; i++) {
        for (int j = 0; j <= flyItems.size() - 1; j++)
        {
          SpritePlayer fly;
          if ((fly = (SpritePlayer) ((Pair) flyItems.elementAt(j)).second).action != 1)
          {
            fly.setAction(1);
            fly.loopsLeft = 0;
            killed++;
            break;
          }
        }
      }
      // Every swat counts toward the fly tool's achievement progress; hitting all five counts as a
      // perfect swat.
      GameCanvas.instance.achievementProgress[Constants.tools[1]]++;
      if (killed == 5) {
        GameCanvas.instance.perfectSwats++;
      }
      int[] achieved;
      // Play resumes directly, or through the achievement popup with state 3 saved.
      if ((achieved = GameCanvas.instance.checkAchievements()).length <= 0)
      {
        setState(3, new Boolean[]{new Boolean(true)});
        return;
      }
      setState(32, new Object[]{new Integer(3), achieved, new Integer((layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2), new Integer((layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2)});
    }
  }

  /**
   * Advances time-driven state once per frame: text and transition timing, the game clock, stage
   * and level ends, and closing overlays.
   */
  public final void update()
  {
    switch (state)
    {
    case 1:
      // With no stage text the intro lasts just over 100 ms.
      if (level.texts[stageIndex] != null && !level.texts[stageIndex].equals("") || System.currentTimeMillis() - lastFrameTime <= 100L) {
        break;
      }
      setState(2, null);
      return;
    case 2:
      if (slideX >= shakeOffsets[layoutIndex].length - 1)
      {
        slideX = 0;
        slideImage = null;
        setState(3, null);
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    case 3:
      {
        // Prompt pages are checked before the clock runs; each one opens state 11 with state 3
        // saved and returns here after the panel closes.
        if (level.type == 0 && (GameCanvas.instance.tutorialFlags >> 8 & 1L) != 1L)
        {
          setState(11, new Byte[]{new Byte((byte) 8)});
          return;
        }
        if (level.type == 2 && (GameCanvas.instance.tutorialFlags >> 11 & 1L) != 1L)
        {
          setState(11, new Byte[]{new Byte((byte) 11)});
          return;
        }
        int mode;
        if ((mode = level.flags[stageIndex]) == Constants.modes[1] && (GameCanvas.instance.tutorialFlags >> 0 & 1L) != 1L)
        {
          setState(11, new Byte[]{new Byte((byte) 0)});
          return;
        }
        if (mode == Constants.modes[2] && (GameCanvas.instance.tutorialFlags >> 1 & 1L) != 1L)
        {
          setState(11, new Byte[]{new Byte((byte) 1)});
          return;
        }
      }
      // falls through
    case 31:
      // The clock also runs in state 31 through the fall-through, so time keeps draining while the
      // swat bar is up.
      if (timerRunning)
      {
        long now = System.currentTimeMillis();
        timeLeft -= now - lastFrameTime;
        timeElapsed += now - lastFrameTime;
        if (timeElapsed >= 999999L) {
          timeElapsed = 999999L;
        }
        lastFrameTime = now;
      }
      if (state == 31)
      {
        // The ball moves 5 pixels per frame and bounces. Example: 45 becomes 50, which is past 49,
        // so the direction flips and the offset is set to 49.
        flyOffset += flyDir;
        if (flyOffset >= 49 || flyOffset <= -50)
        {
          flyDir = -flyDir;
          flyOffset = flyOffset >= 0 ? 49 : -50;
        }
      }
      if (timeLeft <= 0L)
      {
        timeLeft = 0L;
        // Timer mode 2 times each stage: running out moves to the next stage, or wins at the last
        // one. Mode 3 times the whole level, and running out loses. In other modes the time stays
        // at 0 and play continues.
        if (level.timerMode == 2 || level.timerMode == 3)
        {
          stopTimer();
          if (level.timerMode == 2)
          {
            if (stageIndex >= level.stageCount - 1)
            {
              long now = System.currentTimeMillis();
              GameCanvas.instance.vibrate();
              // lastFrameTime is not refreshed on these early returns, so the stage end waits one
              // second after the last running frame and vibrates every frame in between.
              if (now - lastFrameTime <= 1000L) {
                return;
              }
              GameCanvas.instance.clearKeys();
              recordStageTime();
              setState(6, null);
            }
            else
            {
              long now = System.currentTimeMillis();
              GameCanvas.instance.vibrate();
              if (now - lastFrameTime <= 1000L) {
                return;
              }
              GameCanvas.instance.clearKeys();
              recordStageTime();
              advanceStage();
              setState(4, null);
            }
          }
          else
          {
            long now = System.currentTimeMillis();
            GameCanvas.instance.vibrate();
            if (now - lastFrameTime <= 1000L) {
              return;
            }
            GameCanvas.instance.clearKeys();
            recordStageTime();
            setState(5, null);
          }
        }
      }
      // All differences found: the last stage wins after the same one-second pause; earlier stages
      // advance and start the state 4 wipe.
      if (hitCount >= level.differenceCounts[stageIndex])
      {
        stopTimer();
        if (stageIndex >= level.stageCount - 1)
        {
          long now = System.currentTimeMillis();
          GameCanvas.instance.vibrate();
          if (now - lastFrameTime > 1000L)
          {
            GameCanvas.instance.clearKeys();
            recordStageTime();
            setState(6, null);
            return;
          }
          return;
        }
        long now = System.currentTimeMillis();
        GameCanvas.instance.vibrate();
        if (now - lastFrameTime > 1000L)
        {
          GameCanvas.instance.clearKeys();
          recordStageTime();
          advanceStage();
          setState(4, null);
          return;
        }
        return;
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    case 4:
      // The wipe ends once the strip is wider than the span of both panels. In layout 0 that span
      // is 121 + 97 - 20 = 198, so five frames reach 200.
      if (slideX > layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] - layouts[layoutIndex][0][0])
      {
        slideX = 0;
        slideImage = null;
        setState(1, null);
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    case 8:
      // Storing animValue as the new best makes this run only once; the popup returns to state 8.
      if (animStep == 4 && animValue > GameCanvas.instance.bestScore)
      {
        GameCanvas.instance.bestScore = animValue;
        GameCanvas.instance.saveProgress();
        int[] achieved;
        if ((achieved = GameCanvas.instance.checkAchievements()).length > 0) {
          setState(32, new Object[]{new Integer(8), achieved, new Integer(width / 2), new Integer(height / 2)});
        }
      }
      break;
    case 11:
      if (promptPanel != null && promptPanel.active)
      {
        promptPanel.update();
      }
      else
      {
        // When the panel closes, page 0 removes the five flies from the front of the list and page
        // 1 marks the fire as used. The saved state is then resumed; a saved 5 or 6 lets
        // finishGame go on to its next step.
        switch (promptPanel.stage)
        {
        case 0:
          for (int i = 0; i <= 4; i++) {
            flyItems.removeElementAt(0);
          }
          break;
        case 1:
          fireUsed = true;
          break;
        default:
          break;
        }
        setState(savedState, new Boolean[]{new Boolean(true)});
        savedState = -1;
        GameCanvas.instance.clearKeys();
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    case 32:
      if (achievePopup != null && achievePopup.active)
      {
        achievePopup.update();
      }
      else
      {
        GameCanvas.instance.clearKeys();
        // A saved 6 re-enters finishGame at its next step, and a saved 3 resumes play without
        // reloading.
        setState(savedState, new Boolean[]{new Boolean(true)});
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    case 99:
      if (menuPanel != null && menuPanel.active)
      {
        menuPanel.update();
      }
      else
      {
        // Menu state 1 leaves for screen 3; any other close resumes the saved state.
        if (menuPanel.state == 1)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"01"});
          return;
        }
        setState(savedState, new Boolean[]{new Boolean(true)});
        savedState = -1;
        GameCanvas.instance.clearKeys();
      }
      lastFrameTime = System.currentTimeMillis();
      return;
    default:
      break;
    }
  }

  /**
   * Under timer mode 2 each stage starts with the full limit again. Resetting lastHitTime makes
   * the next interval count from the new stage's start, and the index never passes the last stage.
   */
  private void advanceStage()
  {
    if (level.timerMode == 2) {
      timeLeft = level.timeLimit;
    }
    lastHitTime = timeLeft;
    stageIndex++;
    if (stageIndex > level.stageCount - 1) {
      stageIndex = level.stageCount - 1;
    }
  }

  private void recordStageTime()
  {
    // Under timer mode 2 this is the stage's own duration. In other modes timeLeft carries over,
    // so the value is the total used since the level began.
    stageTimes[stageIndex] = level.timeLimit - timeLeft;
    if (!wasHit)
    {
      streakActive = false;
      streak = 0;
    }
  }

  /**
   * Records a found difference in every statistic, whether found by a press or by a tool. A press
   * plays the star at the pointer; a tool sets hitPos to the patch centre and plays the clock hand
   * there.
   */
  private void markFound(int index, boolean byTool)
  {
    if (!byTool)
    {
      targetHit[index] = true;
      hitsPerStage[stageIndex]++;
      attemptsPerStage[stageIndex]++;
      if (streakActive)
      {
        streak++;
        if (streak > maxStreak) {
          maxStreak = streak;
        }
      }
      else
      {
        streakActive = true;
        streak = 1;
      }
      // hitCount is the next free slot in this stage's row, so ids are logged in the order they
      // were found.
      hitLog[stageIndex][hitCount] = level.differences[stageIndex][index];
      hitCount++;
      hitIntervals.addElement(new Long(lastHitTime - timeLeft));
      lastHitTime = timeLeft;
      hitDistances.addElement(new Integer(Math.abs(aimX - prevAimX) + Math.abs(aimY - prevAimY)));
      prevAimX = aimX;
      prevAimY = aimY;
      starSprite.setAction(0);
      wasHit = true;
      return;
    }
    targetHit[index] = true;
    hitsPerStage[stageIndex]++;
    attemptsPerStage[stageIndex]++;
    if (streakActive)
    {
      streak++;
      if (streak > maxStreak) {
        maxStreak = streak;
      }
    }
    else
    {
      streakActive = true;
      streak = 1;
    }
    hitLog[stageIndex][hitCount] = level.differences[stageIndex][index];
    hitCount++;
    hitIntervals.addElement(new Long(lastHitTime - timeLeft));
    lastHitTime = timeLeft;
    hitDistances.addElement(new Integer(Math.abs(aimX - prevAimX) + Math.abs(aimY - prevAimY)));
    prevAimX = aimX;
    prevAimY = aimY;
    clockHandSprite.setAction(1);
    hitPos[0] = layouts[layoutIndex][1][0] + picFrame.offsetX[level.differences[stageIndex][index]] + picData.frameCells[0][level.differences[stageIndex][index]].width / 2;
    hitPos[1] = layouts[layoutIndex][1][1] + picFrame.offsetY[level.differences[stageIndex][index]] + picData.frameCells[0][level.differences[stageIndex][index]].height / 2;
    wasHit = true;
  }

  /**
   * A miss costs level.penalty milliseconds, never going below 0. It also counts as an attempt,
   * breaks the streak, and records an interval and a distance like a hit.
   */
  private void registerMiss()
  {
    timeLeft -= level.penalty;
    if (timeLeft < 0L) {
      timeLeft = 0L;
    }
    attemptsPerStage[stageIndex]++;
    streakActive = false;
    streak = 0;
    hitIntervals.addElement(new Long(lastHitTime - timeLeft));
    lastHitTime = timeLeft;
    hitDistances.addElement(new Integer(Math.abs(aimX - prevAimX) + Math.abs(aimY - prevAimY)));
    prevAimX = aimX;
    prevAimY = aimY;
  }

  /**
   * Does nothing when the tool's count is 0, and each branch spends an item only when it can act.
   * Tool 1 needs a fly not yet swatted and opens the swat bar. Tool 2 clears the darkness once per
   * stage. Tools 3 and 4 work only on story levels.
   */
  private void useTool(int tool)
  {
    if (GameCanvas.instance.itemCounts[tool] > 0) {
      if (tool == Constants.tools[1])
      {
        if (level.flags[stageIndex] == Constants.modes[1])
        {
          int flying = 0;
          for (int i = 0; i <= flyItems.size() - 1; i++) {
            if (((SpritePlayer) ((Pair) flyItems.elementAt(i)).second).action != 1) {
              flying = 1;
            }
          }
          if (flying != 0)
          {
            GameCanvas.instance.itemCounts[tool]--;
            GameCanvas.instance.saveProgress();
            setState(31, null);
            return;
          }
          return;
        }
      }
      else if (tool == Constants.tools[2])
      {
        if (level.flags[stageIndex] == Constants.modes[2] && !fireUsed)
        {
          GameCanvas.instance.itemCounts[tool]--;
          GameCanvas.instance.achievementProgress[Constants.tools[tool]]++;
          GameCanvas.instance.saveProgress();
          int[] achieved = GameCanvas.instance.checkAchievements();
          fireUsed = true;
          if (achieved.length > 0)
          {
            setState(32, new Object[]{new Integer(3), achieved, new Integer((layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2), new Integer((layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2)});
            return;
          }
        }
      }
      else if (tool == Constants.tools[3] && level.type == 0)
      {
        // Adds 5 seconds unless the result would pass 999999. lastHitTime moves by the same
        // amount, so the bonus does not shorten the next hit interval.
        if (timeLeft + 5000L <= 999999L)
        {
          timeLeft += 5000L;
          clockSprite.setAction(0);
          lastHitTime += 5000L;
          GameCanvas.instance.itemCounts[tool]--;
          GameCanvas.instance.achievementProgress[Constants.tools[tool]]++;
          GameCanvas.instance.saveProgress();
          int[] achieved;
          if ((achieved = GameCanvas.instance.checkAchievements()).length > 0)
          {
            setState(32, new Object[]{new Integer(3), achieved, new Integer((layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2), new Integer((layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2)});
            return;
          }
        }
      }
      else if (tool == Constants.tools[4] && level.type == 0)
      {
        // Tool 4 marks the first unfound difference in list order and spends one item.
        for (int i = 0; i <= targetHit.length - 1; i++) {
          if (!targetHit[i])
          {
            markFound(i, true);
            GameCanvas.instance.itemCounts[tool]--;
            GameCanvas.instance.achievementProgress[Constants.tools[tool]]++;
            GameCanvas.instance.saveProgress();
            int[] achieved;
            if ((achieved = GameCanvas.instance.checkAchievements()).length > 0)
            {
              setState(32, new Object[]{new Integer(3), achieved, new Integer((layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2), new Integer((layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2)});
              return;
            }
            return;
          }
        }
        return;
      }
    }
  }

  // Runs in stages so achievement and tutorial popups can interrupt; false means a popup took over.
  private boolean finishGame(boolean won)
  {
    prompts: {
      // Step 0 records the win and checks achievements. When some are earned, it sets state 32
      // itself with 6 saved and returns false, so setState leaves the state alone; closing the
      // popup calls setState(6) again, and this time it starts at step 1.
      switch (overlayStage)
      {
      case 0:
        overlayStage = 1;
        if (won)
        {
          if (level.type == 0)
          {
            // Each story level id sets its own bit in storyWins.
            GameCanvas.instance.storyWins |= 1 << level.id;
            int[] achieved;
            if ((achieved = GameCanvas.instance.checkAchievements()).length > 0)
            {
              state = 32;
              savedState = 6;
              achievePopup.show(achieved, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2, (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2);
              return false;
            }
            break;
          }
          if (level.type == 1)
          {
            // A won challenge also updates the stored challenge count, the best average interval
            // and the best single interval.
            int intervalSum = 0;
            for (int i = 0; i <= hitIntervals.size() - 1; i++) {
              intervalSum = (int) (intervalSum + (Long) hitIntervals.elementAt(i));
            }
            int averageInterval;
            if (hitIntervals.size() == 0) {
              averageInterval = 999999;
            } else {
              averageInterval = intervalSum / hitIntervals.size();
            }
            GameCanvas.instance.challengeCount++;
            if (averageInterval < GameCanvas.instance.bestAverage) {
              GameCanvas.instance.bestAverage = averageInterval;
            }
            for (int i = 0; i <= hitIntervals.size() - 1; i++) {
              if ((Long) hitIntervals.elementAt(i) < GameCanvas.instance.bestInterval) {
                GameCanvas.instance.bestInterval = (int) ((Long) hitIntervals.elementAt(i)).longValue();
              }
            }
            int[] achieved;
            if ((achieved = GameCanvas.instance.checkAchievements()).length > 0)
            {
              state = 32;
              savedState = 6;
              achievePopup.show(achieved, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2, (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2);
              return false;
            }
            break;
          }
          if (level.type == 2)
          {
            GameCanvas.instance.trainingWins |= 1 << level.id;
            int[] achieved;
            if ((achieved = GameCanvas.instance.checkAchievements()).length > 0)
            {
              state = 32;
              savedState = 6;
              achievePopup.show(achieved, (layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] + layouts[layoutIndex][0][0]) / 2, (layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3] + layouts[layoutIndex][0][1]) / 2);
              return false;
            }
          }
        }
        break;
      case 1:
        break;
      // Step 2 jumps past the prompt straight to the rewards.
      case 2:
        break prompts;
      default:
        return true;
      }
      // The prompt step opens page 9 after a win, or page 10 after a loss, when that bit of
      // tutorialFlags is clear, saving 6 or 5 so the same path resumes afterwards.
      overlayStage = 2;
      if (won)
      {
        if ((GameCanvas.instance.tutorialFlags >> 9 & 1L) != 1L)
        {
          state = 11;
          savedState = 6;
          promptPanel.setStage((byte) 9);
          return false;
        }
      }
      else
      {
        state = 5;
        if ((GameCanvas.instance.tutorialFlags >> 10 & 1L) != 1L)
        {
          state = 11;
          savedState = 5;
          promptPanel.setStage((byte) 10);
          return false;
        }
      }
    }
    // Rewards are recorded once. A story loss records nothing; a story win marks the pictures and
    // modes as seen, unlocks the next level id, and credits the reward tools.
    overlayStage = 3;
    if (level.type == 0)
    {
      if (!won) {
        return true;
      }
      for (int i = 0; i <= level.pictures.length - 1; i++) {
        GameCanvas.instance.seenPictures |= 1L << level.pictures[i];
      }
      for (int i = 0; i <= level.flags.length - 1; i++) {
        GameCanvas.instance.seenModes |= 1 << level.flags[i];
      }
      // The next level is unlocked only when another id follows in Constants.levelIds.
      if (level.id <= Constants.levelIds.length - 2) {
        GameCanvas.instance.unlockedLevels |= 1 << level.id + 1;
      }
      GameCanvas.instance.newUnlock = true;
      GameCanvas.instance.playedLevels |= 1 << level.id;
      if (level.progress > GameCanvas.instance.highestProgress) {
        GameCanvas.instance.highestProgress = level.progress;
      }
      GameCanvas.instance.clearedLevels |= 1 << level.id;
      GameCanvas.instance.clearedChapters |= 1 << level.chapter;
      for (int i = 0; i <= level.rewardTools.length - 1; i++) {
        GameCanvas.instance.itemCounts[level.rewardTools[i]] += level.rewardCounts[i];
      }
    }
    else
    {
      if (level.type == 1)
      {
        if (won) {
          // The challenge result saves progress itself, so this path returns without a second
          // save.
          computeChallengeResult();
        }
        return true;
      }
      if (level.type != 2) {
        return true;
      }
      int percent;
      // Training keeps the best progress percentage. Example: stageIndex 2 of 4 stages gives 3 *
      // 100 / 4 = 75; reaching 100 also stores timeElapsed as the level's time.
      if ((percent = (stageIndex + 1) * 100 / level.stageCount) > GameCanvas.instance.progressPercent[level.id])
      {
        GameCanvas.instance.progressPercent[level.id] = percent;
        if (percent >= 100) {
          GameCanvas.instance.bestTimes[level.id] = (int) timeElapsed;
        }
      }
      if (won) {
        GameCanvas.instance.trainingWins |= 1 << level.id;
      }
    }
    GameCanvas.instance.saveProgress();
    return true;
  }

  private void stopTimer()
  {
    timerRunning = false;
  }

  private void startTimer()
  {
    timerRunning = true;
  }

  /**
   * Picks the screen to show after the session. Story levels map their id to a menu path, and a
   * won level names the following slot; challenge goes to screen 5, and training maps its id to
   * its own path. An id that matches none of the first seven levelIds leaves the screen unchanged.
   */
  private void leaveGame(boolean won)
  {
    switch (level.type)
    {
    case 0:
      if (level.id == Constants.levelIds[0])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010102"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010101"});
        return;
      }
      if (level.id == Constants.levelIds[1])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010103"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010102"});
        return;
      }
      if (level.id == Constants.levelIds[2])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010104"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010103"});
        return;
      }
      if (level.id == Constants.levelIds[3])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010105"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010104"});
        return;
      }
      if (level.id == Constants.levelIds[4])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010106"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010105"});
        return;
      }
      if (level.id == Constants.levelIds[5])
      {
        if (won)
        {
          GameCanvas.instance.switchScreen(3, new String[]{"010107"});
          return;
        }
        GameCanvas.instance.switchScreen(3, new String[]{"010106"});
        return;
      }
      if (level.id == Constants.levelIds[6])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010107"});
        return;
      }
      break;
    case 1:
      GameCanvas.instance.switchScreen(5, null);
      break;
    case 2:
      if (level.id == Constants.levelIds[0])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010301"});
        return;
      }
      if (level.id == Constants.levelIds[1])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010302"});
        return;
      }
      if (level.id == Constants.levelIds[2])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010303"});
        return;
      }
      if (level.id == Constants.levelIds[3])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010304"});
        return;
      }
      if (level.id == Constants.levelIds[4])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010305"});
        return;
      }
      if (level.id == Constants.levelIds[5])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010306"});
        return;
      }
      if (level.id == Constants.levelIds[6])
      {
        GameCanvas.instance.switchScreen(3, new String[]{"010307"});
        return;
      }
      break;
    default:
      break;
    }
  }

  public final void resume()
  {
    // Only play owns a running timer; overlay states stopped it on entry and restart it when play
    // resumes.
    if (state == 3) {
      timerRunning = true;
    }
  }

  public final void pause()
  {
    if (state == 3) {
      timerRunning = false;
    }
  }

  /**
   * Maps a touch to the key code handleKey expects, or -1. In play, a touch inside the right panel
   * moves the pointer there and starts a possible drag; the confirm comes later from
   * pointerReleased. Fixed screen rectangles give the menu (5), shop (6) and tool codes 8, 10, 14
   * and 16. Active overlays override the result, with the menu checked last.
   */
  public final int hitTest(int x, int y)
  {
    int result = -1;
    switch (state)
    {
    case 1:
    case 5:
    case 6:
    case 31:
      result = 4;
      break;
    case 3:
      if (x >= layouts[layoutIndex][1][0] && x <= layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] && y >= layouts[layoutIndex][1][1] && y <= layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3])
      {
        aimX = x;
        aimY = y;
        downX = x;
        downY = y;
        dragging = false;
        break;
      }
      if (x >= 0 && x <= 65 && y >= 280 && y <= 320)
      {
        result = 5;
        break;
      }
      if (x >= 175 && x <= 240 && y >= 280 && y <= 320)
      {
        result = 6;
        break;
      }
      if (x >= 80 && x <= 120 && y >= 260 && y <= 286)
      {
        result = 8;
        break;
      }
      if (x >= 123 && x <= 163 && y >= 260 && y <= 286)
      {
        result = 10;
        break;
      }
      if (x >= 80 && x <= 120 && y >= 288 && y <= 315)
      {
        result = 14;
        break;
      }
      if (x >= 123 && x <= 163 && y >= 288 && y <= 315) {
        result = 16;
      }
      break;
    case 8:
      if (animStep < 4)
      {
        result = 4;
        break;
      }
      if (x >= 180 && x <= 240 && y >= 280 && y <= 320) {
        result = 6;
      }
      break;
    default:
      break;
    }
    if (achievePopup != null && achievePopup.active) {
      result = achievePopup.hitTest(x, y);
    }
    if (promptPanel != null && promptPanel.active) {
      result = promptPanel.hitTest(x, y);
    }
    if (menuPanel != null && menuPanel.active) {
      result = menuPanel.hitTest(x, y);
    }
    return result;
  }

  public final int pointerDragged(int x, int y)
  {
    switch (state)
    {
    case 3:
      if (x >= layouts[layoutIndex][1][0] && x <= layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] && y >= layouts[layoutIndex][1][1] && y <= layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3])
      {
        // Only darkness stages let a drag move the pointer, and only once it has left 10 pixels of
        // the touch-down point.
        if (level.flags[stageIndex] == Constants.modes[2] && (Math.abs(x - downX) > 10 || Math.abs(y - downY) > 10)) {
          dragging = true;
        }
        if (dragging)
        {
          aimX = x;
          aimY = y;
        }
      }
      break;
    default:
      break;
    }
    return -1;
  }

  public final int pointerReleased(int x, int y)
  {
    int result = -1;
    if (GameCanvas.instance.paused) {
      return -1;
    }
    switch (state)
    {
    case 3:
      // A release inside the right panel that was not a drag returns 4, the confirm code, so
      // handlePlayKeys tests for a difference at that point. Releases are ignored while the canvas
      // is paused.
      if (!dragging && x >= layouts[layoutIndex][1][0] && x <= layouts[layoutIndex][1][0] + layouts[layoutIndex][1][2] && y >= layouts[layoutIndex][1][1] && y <= layouts[layoutIndex][1][1] + layouts[layoutIndex][1][3])
      {
        aimX = x;
        aimY = y;
        result = 4;
      }
      dragging = false;
      break;
    default:
      break;
    }
    return result;
  }
}
