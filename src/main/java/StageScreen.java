/*
 * Runs a help overlay in which a character image slides in and speech bubbles show lines from a
 * per-stage text array, advanced by key presses. setStage picks the lines and, for stages 0, 1, 8
 * and 9, prepares sprites, highlight boxes and flies. After that, each update call runs
 * advanceHint to move the character and bubble one slot at a time, handleKey moves hintIndex
 * forward, and paint draws by stage. Once a stage's last line is passed, most stages set bit
 * `stage` of GameCanvas.tutorialFlags and save. The character then slides back out and the screen
 * deactivates, or sets finished for stage 50.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class StageScreen extends GameScreen {
	/**
	 * Lines for the current stage. setStage replaces it only for the stage values it lists, so any
	 * other value keeps the previous array.
	 */
	private String[] hintTexts = null;
	
	/**
	 * Character slide-in slots indexed by loliIndex, with the last one as the resting place. The
	 * constructor fills it from screen and image size.
	 */
	private int[][] loliPos;
	/**
	 * Slots for the bubble holding the current line. They step left from x=240 to x=20, then bob
	 * to y=125, 115 and 120 before settling.
	 */
	private int[][] bubbleRightPos;
	/**
	 * Slots for the bubble holding the previous line. There are only five, so every reader clamps
	 * bubbleIndex to the last one.
	 */
	private int[][] bubbleLeftPos;
	private Image loliImage;
	private Image bubbleImage;
	private DotFont font;
	private int hintIndex;
	private int bubbleIndex;
	private int loliIndex;
	private boolean pointing;
	private int blinkTick;
	/**
	 * Offset of the ball from the bar centre, bounced between -50 and 49 by update. pickFlyCount
	 * reads it when a fly swat is confirmed.
	 */
	private int barPos;
	private int barStep = 5;
	private boolean barRunning;
	private boolean waitDone;
	private boolean errorMode;
	private int frameCounter;
	private SpritePlayer pointSprite = null;
	private SpritePlayer errCycleSprite = null;
	private SpritePlayer flySprite = null;
	private int cycleX, cycleY;
	private boolean leftHintShown, rightHintShown;
	private boolean leftHintOn, rightHintOn;
	private int[] flyXs = null;
	private int[] flyYs = null;
	private boolean flyAllActive;
	private boolean loliBlinking;
	private boolean hidden;
	/**
	 * Each row is x, y, width, height. Row 1 is the lower picture area where flies roam and that
	 * stage 1 blacks out.
	 */
	private final int[][] hintRects = { { 20, 33, 200, 103 },
			{ 20, 142, 200, 103 } };
	private Vector flies = new Vector();
	public int flyCount = 5;
	/**
	 * One destination per fly, sized for the five flies setStage creates.
	 */
	private int[][] flyTargets = new int[5][2];
	public byte stage;

	private int loliW;
	private int loliH;
	private Image tileImage = null;
	private int tileW, tileH;
	private int[] tilePixels;
	private SpritePlayer redRectSprite;
	public boolean finished;
	/**
	 * While true, paint skips the full background, because drawHighlight paints it around a
	 * cut-out instead.
	 */
	private boolean blocking;
	private Image flyBarImage = null;
	private Image flyBallImage = null;
	/**
	 * Top-centre anchor of the fly bar. The ball is drawn at barPos pixels to its right.
	 */
	private final int[] barOrigin = { 120, 100 };
	private int flyFrameCounter;

	/**
	 * Tiles the 40×40 translucent tile over the screen. The row loop uses <=, so one extra row is
	 * drawn when the height is a multiple of 40.
	 */
	private void drawBackground(Graphics g) {
		for (int i = 0; i <= height; i += tileH)
			for (int j = 0; j < width; j += tileW)
				g.drawImage(tileImage, j, i, 0);
	}

	/**
	 * Builds the background tile and the slide paths. The loaded image size fixes where the
	 * character rests: against the right and bottom edges.
	 */
	public StageScreen() {
		if (tileImage == null) {
			tileW = 40;
			tileH = 40;
			tilePixels = new int[tileW * tileH];
			// ARGB value with alpha 0xAA, so the tile is drawn semi-transparent because
			// createRGBImage is told to process alpha.
			final int col = 0xAA483D88;
			for (int j = 0; j < tilePixels.length; j++)
				tilePixels[j] = col;
			tileImage = Image.createRGBImage(tilePixels, tileW, tileH, true);
		}
		active = false;
		blocking = false;
		loliImage = GameUtil.loadImage("loli");
		bubbleImage = GameUtil.loadImage("loliSay");
		font = new DotFont(Run.resPath + "/fontLoli.df", 2);
		loliW = loliImage.getWidth();
		loliH = loliImage.getHeight();
		int ly = height - loliH;
		int lx = width - loliW;
		final int step = 30;
		// The character starts 120 px right of its rest x and moves 30 px per slot, then
		// overshoots by 10 and settles. With width 240 and a 100 px image, the x values are 260,
		// 230, 200, 170, 140, 130, 140.
		loliPos = (new int[][] { { lx + step * 4, ly }, { lx + step * 3, ly },
				{ lx + step * 2, ly }, { lx + step, ly }, { lx, ly },
				{ lx - 10, ly }, { lx, ly }, });
		bubbleRightPos = (new int[][] { { 240, 120 }, { 200, 120 },
				{ 160, 120 }, { 120, 120 }, { 80, 120 }, { 40, 120 },
				{ 20, 125 }, { 20, 115 }, { 20, 120 }, });
		bubbleLeftPos = (new int[][] { { 20, 120 }, { 20, 90 }, { 20, 60 },
				{ 20, 55 }, { 20, 60 } });
	}

	/**
	 * Resets the slide and line counters and makes the screen active, then loads that stage's
	 * lines and any sprites it needs. It must run before update, paint or handleKey do anything
	 * useful.
	 */
	public final void setStage(byte flag) {
		stage = flag;
		active = true;
		hidden = false;
		waitDone = false;
		finished = false;
		hintIndex = 0;
		bubbleIndex = 0;
		loliIndex = 0;
		switch (flag) {
		default:
			break;
		case 0:
			if (redRectSprite == null)
				redRectSprite = new SpritePlayer(Run.resPath + "/redRect.png", Run.resPath + "/redRect.crd");
			redRectSprite.setAction(1);
			redRectSprite.advance();
			hintTexts = new String[] { "讨厌的苍蝇出现了，游戏难度增加了哦！",
					"快使用“苍蝇拍”消灭它们吧！", "按“1”键使用苍蝇拍吧！", "消灭苍蝇是需要技巧的！",
					"按下“确定”或“5”键圆点停下", "圆点的位置离中点的位置越近",
					"消灭的苍蝇就越多哦！", "现在试试吧！", "很好！消灭了苍蝇就能安心“找茬”了！", };
			// Every fly starts at (30,150). The swat loop works on the Pair objects added below.
			flyXs = new int[flyCount];
			flyYs = new int[flyCount];
			for (byte j = 0; j < flyCount; j++) {
				flyXs[j] = 30;
				flyYs[j] = 150;
			}
			Image image = GameUtil.loadImage("fly");
			flySprite = new SpritePlayer(image, Run.resPath + "/fly.crd");
			flySprite.setAction(1);
			flySprite.advance();
			flySprite.loopsLeft = -1;
			// Creates five flies, each with a random target inside picture row 1. For non-negative
			// random values, x falls in 20..219 and y in 142..244.
			for (int j = 0; j <= 4; j++) {
				flyTargets[j][0] = GameUtil.nextRandom() % hintRects[1][2]
						+ hintRects[1][0];
				flyTargets[j][1] = GameUtil.nextRandom() % hintRects[1][3]
						+ hintRects[1][1];
				Rect rect = new Rect(flyTargets[j][0], flyTargets[j][1], 0, 0);
				SpritePlayer flyPlayer = new SpritePlayer(image, Run.resPath + "/fly.crd");
				// Picks action 2 or 3 at random. updateFlies treats both as the resting animation
				// shown before a fly flies to a new target.
				flyPlayer.setAction(GameUtil.nextRandom() % 2 + 2);
				flyPlayer.loopsLeft = -1;
				final Pair pair = new Pair(rect, flyPlayer);
				flies.addElement(pair);
			}
			break;
		case 1:
			if (redRectSprite == null)
				redRectSprite = new SpritePlayer(Run.resPath + "/redRect.png", Run.resPath + "/redRect.crd");
			redRectSprite.setAction(1);
			redRectSprite.advance();
			hintTexts = new String[] { "新的困难出现了！图片被黑暗笼罩了！",
					"这个时候你需要点亮“火把”！", "快按“3”键点亮火把吧！", };
			break;
		case 9:
			if (redRectSprite == null)
				redRectSprite = new SpritePlayer(Run.resPath + "/redRect.png", Run.resPath + "/redRect.crd");
			redRectSprite.setAction(1);
			redRectSprite.advance();
			hintTexts = new String[] { "对了！就是这样，很简单吧？", "“闹钟”可以延长限制的时间！",
					"使用“魔棒”可直接找出不同之处哦！", "但是每次使用只能找出一个错误", "所以要看仔细了！", };
			break;
		case 3: {
			hintTexts = new String[] { "图片被照亮了！", "虽然范围很大，但可以照亮任何你想看的地方",
					"总比看不见强，是吧？", "加油哦！时间可是很宝贵的！", };
			break;
		}
		case 7: {
			hintTexts = new String[] { "欢迎来到“美少女找茬-乐翻天”",
					"“剧情模式”中有很多有趣", "的小故事在等着你呢！", "另外，随着“剧情模式”的进行，",
					"其他模式也会逐步开放哦！", "乐趣多多，赶快进入“剧情模式”吧！" };
			break;
		}
		case 8: {
			if (redRectSprite == null)
				redRectSprite = new SpritePlayer(Run.resPath + "/redRect.png", Run.resPath + "/redRect.crd");
			redRectSprite.setAction(0);
			redRectSprite.advance();
			hintTexts = new String[] {
					"第一次玩“找茬”游戏吗？",
					"没关系，规则很简单哦！",
					"找出两张图片不同的地方",
					"把箭头移上去",
					"按下“确定”键或“5”键就可以了哦！",
					"就像这样……",
					"屏幕最上方是时间限制",
					"“剩余错误”表示剩余的不同处的个数",
					"在规定时间内把不同处全找出来",
					"就可以过关了哦！",
					"新手讲解就到此结束啦！",
					"赶快开始游戏吧！" };
			pointSprite = new SpritePlayer(Run.resPath + "/point.png",
					Run.resPath + "/point.crd");
			errCycleSprite = new SpritePlayer(Run.resPath + "/errCycleL.png",
					Run.resPath + "/errCycleL.crd");
			errCycleSprite.setAction(0);
			errCycleSprite.loopsLeft = 0;
			pointSprite.setAction(0);
			pointSprite.advance();
			errCycleSprite.advance();
			// The pointer starts at screen centre. approachCenter later walks it toward (70,155).
			cycleX = width / 2;
			cycleY = height / 2;
			break;
		}
		case 10: {
			hintTexts = new String[] { "没有及时找出所有的错误哦!", "不要气馁!",
					"按“确定”或“5”键重新来过吧！", };
			break;
		}
		case 11: {
			hintTexts = new String[] { "“全解模式”需找出每张图片上10个错误",
					"全部找出才算过关！很有难度的哦！", };
			break;
		}
		case 12: {
			hintTexts = new String[] { "欢迎来到“爽解模式”！",
					"“爽解模式”每张图只需找出一个错误！", "一定要找出最不容易发现的错误",
					"这样才能提高自己的“脑力指数”哦", "“脑力指数”只在“爽解模式”中才有哦！",
					"不断练习可以锻炼脑力，提升脑力指数！", "所以每天都要坚持练习！", };
			break;
		}
		case 20: {
			hintTexts = new String[] { "脑力指数上升的很快！尤其是反应力！",
					"越快找出不同之处，就会变得越高！", };
			break;
		}
		case 21: {
			hintTexts = new String[] { "脑力指数上升的很快！尤其是集中力",
					"每张图都能保持高度紧张的状态呢！" };
			break;
		}
		case 22: {
			hintTexts = new String[] { "脑力指数上升了！尤其是认识力还不错！",
					"一眼就能看出细小的不同之处呢！" };
			break;
		}
		case 23: {
			hintTexts = new String[] { "脑力指数又上升了！安定力很好！",
					"不要慌乱，继续保持镇定就可以了！" };
			break;
		}
		case 24: {
			hintTexts = new String[] { "哇！脑力指数上升的很快！", "判断力上升了很多！",
					"答题的正确率很高！继续保持哦！" };
			break;
		}
		case 25: {
			hintTexts = new String[] { "哎呀呀！脑力指数下降了！", "尤其是反应力，太犹豫了！",
					"找茬速度快点，这个能力就会上升啦！" };
			break;
		}
		case 26: {
			hintTexts = new String[] { "脑力指数下降了……尤其是现在的集中力",
					"每张图都要保持高度集中，解答所用", "时间越平均，分数就越高！" };
			break;
		}
		case 27: {
			hintTexts = new String[] { "哎呀！脑力指数下降了……", "尤其是认识力下降的最厉害",
					"尝试找出图中更细小的不同之处吧！" };
			break;
		}
		case 28: {
			hintTexts = new String[] { "脑力指数下降了……不要慌张",
					"找准了不同之处再出手", "安定力就会上升了！" };
			break;
		}
		case 29: {
			hintTexts = new String[] { "脑力指数又下降了呢……一定要保证正确率！",
					"正确率越高，判断力就会越高！" };
			break;
		}
		case 30: {
			hintTexts = new String[] { "“游乐场”里有三个很好玩的小游戏哦！",
					"当然，每玩一次都会消耗一张“游乐券”", "玩“爽解模式”可以得到很多游乐券哦！",
					"快选择你想玩的游戏吧！" };
			break;
		}
		case 31: {
			hintTexts = new String[] { "玩“幸运大转盘”当然要有足够的运气啦",
					"有机会获得“道具大礼包”哦！", "好了，那就开始吧，祝你好运！" };
			break;
		}
		case 32: {
			hintTexts = new String[] { "“打地鼠”玩起来很有意思的哦！",
					"记住，只能打“男生”，打中“女生”会扣分的！", "不要错过“道具”哦，打中能直接得到哦",
					"最后“总分”很高的话还有额外奖励呢！", "向更高的分数发起挑战吧！" };
			break;
		}
		case 33: {
			hintTexts = new String[] { "“接金币”当然就是要接“金币”啦！",
					"接不到“金币”接“银币”也是可以的！", "“道具”可是很少见的，一定不能错过！",
					"看见“板砖”得躲的远远的哦！", "因为“板砖”接多了会非常非常累的！",
					"最后“总分”很高的话还有额外奖励呢！", };
			break;
		}
		case 34: {
			hintTexts = new String[] { "剧情模式“第二关”已经开启了！",
					"“爽解模式”也能玩了！", "“全解模式”的第一关也可以玩了哦！",
					"“游乐场”中“幸运大转盘”游戏已经开启了！" };
			break;
		}
		case 35: {
			hintTexts = new String[] { "剧情模式“第三关”已经开启了！",
					"“爽解模式”中出现苍蝇的数量增加了！", "难度提高了哦！", "“全解模式”第二关开启了！" };
			break;
		}
		case 36: {
			hintTexts = new String[] { "剧情模式“第四关”已经开启了！", "“爽解模式”中图片数量增加了！",
					"现在难度更高了哦！", "“全解模式”的第三关开启了！" };
			break;
		}
		case 37: {
			hintTexts = new String[] {"剧情模式“第五关”已经开启了！",
			"“爽解模式”中黑暗效果出现了", "难度再次增加了哦！", "“全解模式”的第四关开启了！",
			"“游乐场”中“打地鼠”游戏已经开启了！" };
			break;
		}
		case 38: {
			hintTexts = new String[] { "剧情模式“第六关”已经开启了！",
					"“爽解模式”已经是最高难度了！", "快去挑战吧！", "“全解模式”的第五关开启了！" };
			break;
		}
		case 39: {
			hintTexts = new String[] { "剧情模式“第七关”已经开启了！",
					"“爽解模式”中加入了新图哦！", "“全解模式”的第六关开启了！" };
			break;
		}
		case 40: {
			hintTexts = new String[] { "恭喜！“剧情模式”全部完成了！",
					"“爽解模式”中加入了新图哦！", "“全解模式”全部开启了！",
					"“游乐场”中“接金币”游戏已经开启了" };
			break;
		}
		case 41: {
			hintTexts = new String[] { "“故事会”中开启了第一个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 42: {
			hintTexts = new String[] { "“故事会”中开启了第二个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 43: {
			hintTexts = new String[] { "“故事会”中开启了第三个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 44: {
			hintTexts = new String[] { "“故事会”中开启了第四个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 45: {
			hintTexts = new String[] { "“故事会”中开启了第五个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 46: {
			hintTexts = new String[] { "“故事会”中开启了第六个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 47: {
			hintTexts = new String[] { "“故事会”中开启了第七个故事！",
					"现在你可以随心所欲的看故事了哦！" };
			break;
		}
		case 50: {
			hintTexts = new String[] { "“大礼包”中所有道具都有99个，",
					"并且还附赠了“金卡游乐券”呢！", "一卡在手，无限畅玩“游乐场”啦！", "只需4元就能得到“大礼包”哦！", };
			break;
		}
		}
	}

	/**
	 * Called once per update and moves the display exactly one step. While lines remain, it first
	 * walks loliIndex to its last slot, then walks bubbleIndex to its last slot, pausing the game
	 * on each step and resuming once the bubble settles. After the last line it hides the bubbles
	 * and walks loliIndex back to 0. With seven loli slots and nine bubble slots, a new stage
	 * takes 6 updates to bring the character in and 8 more to land the bubble. Key handlers reset
	 * bubbleIndex to 0, so each new line slides in again.
	 */
	private void advanceHint(String[] texts) {
		if (hintIndex <= texts.length - 1) {
			if (loliIndex >= loliPos.length - 1) {
				loliIndex = loliPos.length - 1;
			} else {
				loliIndex++;
				GameCanvas.instance.pause();
				return;
			}
			if (bubbleIndex >= bubbleRightPos.length - 1) {
				bubbleIndex = bubbleRightPos.length - 1;
				GameCanvas.instance.resume();
				return;
			}
			bubbleIndex++;
			GameCanvas.instance.pause();
			return;
		}
		// Past the last line: bubbles stop drawing, and the character leaves one slot per call.
		hidden = true;
		if (loliIndex <= 0) {
			// Stage 50 reports finished to its owner instead of just going inactive.
			if (stage == 50)
				finished = true;
			else
				active = false;
			GameCanvas.instance.resume();
			return;
		}
		loliIndex--;
		GameCanvas.instance.pause();
	}

	/**
	 * Routes key bitmasks to the handler for the current stage's kind of help. Stages with no case
	 * ignore keys.
	 */
	public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
		if (!active)
			return;
		switch (stage) {
		default:
			return;
		case 0:
			handleFlyHit(pressedKeys);
			return;
		case 1:
			handleSelectHint(pressedKeys, hintTexts);
			return;
		case 3:
		case 7:
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 50:
			handleFinishHint(pressedKeys, hintTexts);
			return;
		case 8:
			handleChoiceHint(pressedKeys, hintTexts);
			return;
		case 9:
			handleTwoStepHint(pressedKeys, hintTexts);
			return;
		}
	}

	/**
	 * Draws nothing while inactive. Otherwise it lays down the background unless a highlight is in
	 * charge, then draws by stage.
	 */
	public final void paint(Graphics g) {
		if (!active)
			return;
		if (!blocking)
			drawBackground(g);
		g.setColor(0);
		switch (stage) {
		default:
			break;
		case 0:
			drawFlyHint(g);
			return;
		case 1:
			drawDarkHint(g, hintTexts);
			return;
		case 3:
		case 7:
		case 10:
		case 11:
			// These four stages stop drawing once handleFinishHint has set waitDone after their
			// last line.
			if (waitDone)
				return;
			drawDialog(g, hintTexts);
			break;
		case 8:
			drawTutorial(g);
			return;
		case 9:
			drawDialogWide(g, hintTexts);
			return;
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 50:
			drawDialog(g, hintTexts);
		}
	}

	/**
	 * Advances the per-frame animations. Every listed stage steps advanceHint, and stages 0, 1 and
	 * 8 also drive their own counters.
	 */
	public final void update() {
		if (!active)
			return;
		switch (stage) {
		default:
			break;
		case 0:
			if (barRunning) {
				// Bounces the ball. Starting at 0 with a step of 5, it reaches 50, is clamped to
				// 49 and reverses, then falls to -51, is clamped to -50 and reverses again.
				barPos += barStep;
				if (barPos >= 49 || barPos <= -50) {
					barStep = -barStep;
					if (barPos >= 0)
						barPos = 49;
					else {
						barPos = -50;
					}
				}
			}
			advanceHint(hintTexts);
			break;
		case 1:
			advanceHint(hintTexts);
			// Blink timer for stage 1. blinkTick cycles -4..5, and paint's drawHighlight also
			// ticks it, so both calls add to the count. It ends when the value hits 0, the only
			// multiple of 10 in that range, and then the next line is shown.
			if (loliBlinking) {
				tick();
				if (blinkTick % 10 == 0) {
					loliBlinking = false;
					blocking = false;
					hintIndex++;
				}
			}
			break;
		case 3:
		case 7:
		case 9:
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 50:
			advanceHint(hintTexts);
			break;
		case 8:
			advanceHint(hintTexts);
			// The frame count drives the 10-frame wait in drawTutorial once the demonstration line
			// is reached.
			if (errorMode || hintIndex >= 5)
				frameCounter++;
			break;
		}
	}

	private void handleSelectHint(int pressedKeys, String[] texts) {
		if (pressedKeys == 0)
			return;
		if (GameUtil.isBitSet(pressedKeys, 10) && hintIndex == 2) {
			hintIndex++;
			if (hintIndex > texts.length - 1) {
				GameCanvas.instance.tutorialFlags |= 1L << stage;
				GameCanvas.instance.saveStats();
				return;
			}
			bubbleIndex = 0;
		} else if (GameUtil.isBitSet(pressedKeys, 12)
				|| GameUtil.isBitSet(pressedKeys, 4)) {
			if (hintIndex == 2)
				return;
			hintIndex++;
			if (hintIndex == 1) {
				blocking = true;
				loliBlinking = true;
			}
			if (hintIndex > texts.length - 1) {
				GameCanvas.instance.tutorialFlags |= 1L << stage;
				GameCanvas.instance.saveStats();
			} else {
				bubbleIndex = 0;
			}
		}
	}

	/**
	 * Blacks out the picture area to show the darkness effect. While blinking, it masks everything
	 * except the button box at (123,260).
	 */
	private void drawDarkHint(Graphics g, String[] texts) {
		g.setColor(0);
		g.fillRect(hintRects[1][0], hintRects[1][1], hintRects[1][2],
				hintRects[1][3]);
		if (loliBlinking) {
			drawHighlight(g, 123, 260, 29, 28);
		}
		drawDialog(g, texts);
	}

	/**
	 * Draws the character at its current slot. Unless hidden, it draws the previous line in the
	 * left bubble and, once the character has settled, the current line in the right bubble. Text
	 * is placed 14 px right and 17 px down from the bubble's corner.
	 */
	private void drawDialog(Graphics g, String[] texts) {
		g.drawImage(loliImage, loliPos[loliIndex][0], loliPos[loliIndex][1],
				Graphics.TOP | Graphics.LEFT);
		if (hidden)
			return;
		int prev;
		if ((prev = hintIndex - 1) >= 0) {
			// hintIndex equals texts.length in the gap after the last key press and before
			// advanceHint sets hidden. Returning here keeps texts[hintIndex] from being read out
			// of range.
			if (hintIndex == texts.length)
				return;
			g.drawImage(
					bubbleImage,
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][0],
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][1], Graphics.TOP | Graphics.LEFT);
			font.draw(
					g,
					texts[prev],
					90,
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][0]
							+ 10 + 4,
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][1] + 17);
		}
		if (loliIndex >= loliPos.length - 1) {
			g.drawImage(bubbleImage, bubbleRightPos[bubbleIndex][0],
					bubbleRightPos[bubbleIndex][1], Graphics.TOP
							| Graphics.LEFT);
			font.draw(g, texts[hintIndex], 90, bubbleRightPos[bubbleIndex][0]
					+ 10 + 4, bubbleRightPos[bubbleIndex][1] + 17);
		}
	}

	// Mirrored variant of drawDialog.
	private void drawDialogWide(Graphics g, String[] texts) 
	{
		// X positions are mirrored around the half-screen. For the character this is width − x −
		// width/2, so with width 240 a slot x of 140 draws at −20.
		final int mirror = Sprite.TRANS_MIRROR;
		if (leftHintOn) {
			drawHighlight(g, 80, 290, 29, 28);
		} else if (rightHintOn) {
			drawHighlight(g, 123, 290, 29, 28);
		}
		g.drawRegion(loliImage, 0, 0, loliImage.getWidth(), loliImage
				.getHeight(), mirror,
				hintIndex == 5 ? loliPos[loliPos.length - loliIndex - 1][0] - width
						: -1 * (loliPos[loliIndex][0] - width) - width / 2,
				loliPos[loliIndex][1],
				Graphics.TOP | Graphics.LEFT);
		if (hidden)
			return;
		int prev;
		if ((prev = hintIndex - 1) >= 0) {
			g.drawRegion(
					bubbleImage,
					0,
					0,
					bubbleImage.getWidth(),
					bubbleImage.getHeight(),
					mirror,
					width
							/ 2
							- bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][0] + 10,
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][1], Graphics.TOP | Graphics.LEFT);
			font.draw(
					g,
					texts[prev],
					90,
					width
							/ 2
							- bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][0]
							+ 20 + 5 + 4,
					bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
							: bubbleIndex][1] + 17);
		}
		if (loliIndex >= loliPos.length - 1) {
			g.drawRegion(bubbleImage, 0, 0, bubbleImage.getWidth(), bubbleImage
					.getHeight(), mirror, width
					- bubbleRightPos[bubbleIndex][0] - width / 2,
					bubbleRightPos[bubbleIndex][1], Graphics.TOP
							| Graphics.LEFT);
			font.draw(g, texts[hintIndex], 90, width
					- bubbleRightPos[bubbleIndex][0] - width / 2 + 10 + 5 + 4,
					bubbleRightPos[bubbleIndex][1] + 17);
		}
	}

	private void handleTwoStepHint(int pressedKeys, String[] texts) {
		if (pressedKeys != 0) {
			if (GameUtil.isBitSet(pressedKeys, 12)
					|| GameUtil.isBitSet(pressedKeys, 4)) {
				hintIndex++;
				if (hintIndex == 1) {
					blocking = true;
					leftHintOn = true;
				} else if (hintIndex == 2) {
					leftHintOn = false;
					rightHintOn = true;
				} else if (hintIndex == 3) {
					rightHintOn = false;
					blocking = false;
				}
				if (hintIndex > texts.length - 1) {
					GameCanvas.instance.tutorialFlags |= 1L << stage;
					GameCanvas.instance.saveStats();
				} else {
					bubbleIndex = 0;
				}
			}
		}
	}

	/**
	 * Steps through plain dialogs. After the last line it sets waitDone. For listed stages it also
	 * resumes the game and records bit `stage` in tutorialFlags, which fits because every stage
	 * value is below 64. Stages 20–29 and 50 only set waitDone here.
	 */
	private void handleFinishHint(int pressedKeys, String[] texts) {
		if (pressedKeys == 0)
			return;
		if (GameUtil.isBitSet(pressedKeys, 12)
				|| GameUtil.isBitSet(pressedKeys, 4)) {
			hintIndex++;
			if (hintIndex > texts.length - 1) {
				waitDone = true;
				if (hintIndex > hintTexts.length - 1) {
					switch (stage) {
					case 0:
					case 1:
					case 3:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 30:
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 39:
					case 40:
					case 41:
					case 42:
					case 43:
					case 44:
					case 45:
					case 46:
					case 47:
						GameCanvas.instance.resume();
						GameCanvas.instance.tutorialFlags |= 1L << stage;
						GameCanvas.instance.saveStats();
						break;
					default:
						break;
					}

				}
			} else {
				bubbleIndex = 0;
			}
		}
	}

	/**
	 * Stage 8 draws either the demonstration or the dialog. In the demonstration, the pointer
	 * walks to the target, the error-circle animation plays to its end, and the next line follows
	 * after frameCounter reaches a multiple of 10. Otherwise it highlights one of two boxes in the
	 * top bar and draws the dialog.
	 */
	private void drawTutorial(Graphics g) {
		if (errorMode) {
			pointSprite.draw(g, cycleX, cycleY);
			// approachCenter runs a second time when the target is not yet reached, so the pointer
			// moves up to 6 px per paint.
			if (!approachCenter()) {
				approachCenter();
				return;
			}
			errCycleSprite.draw(g, cycleX, cycleY);
			// frameCounter is held at 0 while the animation plays, so the 10-frame wait starts
			// only after the last frame.
			if (errCycleSprite.frameIndex != errCycleSprite.frameCount) {
				errCycleSprite.advance();
				frameCounter = 0;
				return;
			}
			if (frameCounter % 10 == 0) {
				hintIndex++;
				errorMode = false;
			}
		} else {
			if (leftHintShown) {
				drawHighlight(g, 10, 2, 115, 20);
			} else if (rightHintShown) {
				drawHighlight(g, 125, 2, 95, 20);
			}
			drawDialog(g, hintTexts);
		}
	}

	/**
	 * Moves the pointer 3 px left and 3 px down per call until x ≤ 70 and y ≥ 155. Starting at
	 * x=120, it takes 17 calls to reach 69.
	 */
	private boolean approachCenter() {
		if (cycleX <= 70 && cycleY >= 155)
			return true;
		if (cycleX > 70)
			cycleX -= 3;
		if (cycleY < 155)
			cycleY += 3;
		return false;
	}

	private void handleChoiceHint(int pressedKeys, String[] texts) {
		if (pressedKeys != 0) {
			if (GameUtil.isBitSet(pressedKeys, 12)
					|| GameUtil.isBitSet(pressedKeys, 4)) {
				if (hintIndex == 5) {
					blocking = true;
					errorMode = true;
					leftHintShown = true;
				} else {
					if (hintIndex == 6) {
						leftHintShown = false;
						rightHintShown = true;
						redRectSprite.setAction(2);
						redRectSprite.advance();
					} else if (hintIndex == 7) {
						blocking = false;
						rightHintShown = false;
					}
					hintIndex++;
				}
				if (hintIndex > texts.length - 1) {
					GameCanvas.instance.tutorialFlags |= 1L << stage;
					GameCanvas.instance.saveStats();
				} else {
					bubbleIndex = 0;
				}
			}
		}
	}

	private void handleFlyHit(int pressedKeys) {
		if (pressedKeys == 0)
			return;
		if (hintIndex == 2) {
			if (GameUtil.isBitSet(pressedKeys, 8)) {
				barRunning = true;
				pointing = false;
				blocking = false;
				bubbleIndex = 0;
				hintIndex++;
				return;
			}
		} else {
			if (flyAllActive && hintIndex == 8) {
				if (!GameUtil.isBitSet(pressedKeys, 12))
					if (!GameUtil.isBitSet(pressedKeys, 4))
						return;
				// Marks as hit up to pickFlyCount flies, each time the first one not already
				// showing action 1, which is the hit state. With count 3 and two flies left, only
				// those two are marked.
				final byte count = pickFlyCount();
				for (byte j = 0; j < count; j++) {
					for (byte i = 0; i < flies.size(); i++) {
						if (((SpritePlayer) ((Pair) flies.elementAt(i)).second).action != 1) {
							((SpritePlayer) ((Pair) flies.elementAt(i)).second)
									.setAction(1);
							((SpritePlayer) ((Pair) flies.elementAt(i)).second).loopsLeft = 0;
							break;
						}
					}
				}
				return;
			}
			if (hintIndex >= 2 && hintIndex <= 2)
				return;
			hintIndex++;
			if (hintIndex == 2) {
				pointing = true;
				blocking = true;
			} else if (hintIndex == 8)
				flyAllActive = true;
			if (hintIndex > hintTexts.length - 1) {
				GameCanvas.instance.tutorialFlags |= 1L << this.stage;
				GameCanvas.instance.saveStats();
			} else {
				bubbleIndex = 0;
			}
		}
	}

	/**
	 * True when every fly shows action 1, including when there are no flies.
	 */
	private boolean allFliesCaught() {
		for (byte j = 0; j < flies.size(); j++) {
			if (((SpritePlayer) ((Pair) flies.elementAt(j)).second).action != 1)
				return false;
		}
		return true;
	}

	/**
	 * Scores the stop position: barPos in [-2,2) gives 5, in [-15,15) gives 3, and anything else
	 * gives 1. For example, -1 gives 5, 10 gives 3 and -20 gives 1.
	 */
	private byte pickFlyCount() // 拍苍蝇个数
	{
		int count = 0;
		if (barPos >= -15 && barPos < 15)
			if (barPos >= -2 && barPos < 2)
				count = 5;
			else
				count = 3;
		else
			count = 1;
		return (byte) count;
	}

	/**
	 * Draws the stage 0 scene. While the bar runs, the flies move and the ball sits on the bar.
	 * The bar images load on the first such frame, which also recentres barPos.
	 */
	private void drawFlyHint(Graphics g) {
		if (barRunning) {
			updateFlies(g);
			if (flyBarImage == null) {
				flyBarImage = GameUtil.loadImage("flyBar");
				flyBallImage = GameUtil.loadImage("flyBall");
				barPos = 0;
			}
			g.drawImage(flyBarImage, barOrigin[0], barOrigin[1], Graphics.TOP
					| Graphics.HCENTER);
			g.drawImage(flyBallImage, barOrigin[0] + barPos, barOrigin[1],
					Graphics.TOP | Graphics.HCENTER);
		}
		// After every fly is hit, the bar and swat phase end on the next 7th counted frame, and
		// the dialog returns.
		if (allFliesCaught()) {
			flyFrameCounter++;
			if (flyFrameCounter % 7 == 0) {
				barRunning = false;
				flyAllActive = false;
			}
		}
		if (pointing) {
			drawHighlight(g, 80, 260, 29, 28);
		}
		// The dialog is hidden during the swat phase. Unlike drawDialog, both bubbles wait until
		// the character has settled.
		if (!flyAllActive) {
			g.drawImage(loliImage, loliPos[loliIndex][0], loliPos[loliIndex][1],
					Graphics.TOP | Graphics.LEFT);
			if (hidden)
				return;
			if (loliIndex >= loliPos.length - 1) {
				int prev;
				if ((prev = hintIndex - 1) >= 0) {
					g.drawImage(
							bubbleImage,
							bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][0],
							bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][1],
							Graphics.TOP | Graphics.LEFT);
					font.draw(
							g,
							hintTexts[prev],
							90,
							bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][0]
									+ 10 + 4,
							bubbleLeftPos[(bubbleIndex > bubbleLeftPos.length - 1) ? (bubbleLeftPos.length - 1)
									: bubbleIndex][1] + 17);
				}
				g.drawImage(bubbleImage, bubbleRightPos[bubbleIndex][0],
						bubbleRightPos[bubbleIndex][1], Graphics.TOP
								| Graphics.LEFT);
				font.draw(g, hintTexts[hintIndex], 90,
						bubbleRightPos[bubbleIndex][0] + 10 + 4,
						bubbleRightPos[bubbleIndex][1] + 17);
			}
		}
	}

	/**
	 * Ticks the blink timer and reports whether it is in its off half, 1..5. During that half
	 * drawHighlight skips the red box.
	 */
	private boolean tickAndCheck() {
		tick();
		if (blinkTick > 0)
			return true;
		return false;
	}

	/**
	 * Counts -4..5 and wraps, a 10-tick cycle.
	 */
	private void tick() {
		blinkTick++;
		if (blinkTick > 5)
			blinkTick = -4;
	}

	// Covers the whole screen with the background except the given rectangle.
	private void paintMasked(Graphics g, int x, int y, int w, int h) {
		// The strips are: everything above the box, the left of the box down to the bottom, below
		// the box from its left edge, and right of the box beside it. The clip is then reset to
		// the full screen.
		g.setClip(0, 0, width, y);
		drawBackground(g);
		g.setClip(0, y, x, height - y);
		drawBackground(g);
		g.setClip(x, y + h, width - x, height - h - y);
		drawBackground(g);
		g.setClip(x + w, y, width - x - w, h);
		drawBackground(g);
		g.setClip(0, 0, width, height);
	}

	/**
	 * Paints the background around the box, then, on the blink's on half, draws redRectSprite
	 * offset into it. Stage 8's top-bar boxes use their own offsets.
	 */
	private void drawHighlight(Graphics g, int x, int y, int w, int h) {
		paintMasked(g, x, y, w, h);
		if (tickAndCheck())
			return;
		int offsetX = 15, offsetY = 13;
		if (stage == 8) {
			if (leftHintShown) {
				offsetX = 55;
				offsetY = 10;
			} else if (rightHintShown) {
				offsetX = 46;
				offsetY = 10;
			}
		}
		redRectSprite.draw(g, x + offsetX, y + offsetY);
	}

	/**
	 * Moves and draws the flies, clipped to picture row 1, then restores the caller's clip.
	 * Actions 2 and 3 rest at a target until the animation ends, then switch to action 0 with a
	 * new random target. Action 0 moves at most 6 px per axis per frame and snaps when within 6,
	 * so left=100 toward 87 goes 94, 88, 87. A fly in action 1 is only drawn.
	 */
	private void updateFlies(Graphics g) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.setClip(hintRects[1][0], hintRects[1][1], hintRects[1][2],
				hintRects[1][3]);
		Rect rec = null;
		SpritePlayer spriteP = null;
		Pair pair = null;
		for (int j = 0; j <= flies.size() - 1; j++) {
			pair = (Pair) flies.elementAt(j);
			rec = (Rect) pair.first;
			spriteP = (SpritePlayer) pair.second;
			if (spriteP.action == 2 || spriteP.action == 3) {
				if (spriteP.frameIndex >= spriteP.sequences[spriteP.action].count - 1) {
					spriteP.setAction(0);
					flyTargets[j][0] = GameUtil.nextRandom()
							% hintRects[1][2] + hintRects[1][0];
					flyTargets[j][1] = GameUtil.nextRandom()
							% hintRects[1][3] + hintRects[1][1];
				}
			} else if (spriteP.action == 0) {
				if (rec.left == flyTargets[j][0] && rec.top == flyTargets[j][1]) {
					spriteP.setAction(GameUtil.nextRandom() % 2 + 2);
				} else {
					if (rec.left != flyTargets[j][0]) {
						final int l = rec.left - flyTargets[j][0];
						if (Math.abs(l) <= 6)
							rec.left = flyTargets[j][0];
						else
							rec.left -= 6 * (l / Math.abs(l));
					}
					if (rec.top != flyTargets[j][1]) {
						final int d = rec.top - flyTargets[j][1];
						if (Math.abs(d) <= 6)
							rec.top = flyTargets[j][1];
						else
							rec.top -= 6 * (d / Math.abs(d));
					}
				}
			}
			spriteP.drawAll(g, rec.left, rec.top);
			spriteP.advance();
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Maps a touch point to the key bit its stage's handler expects, or returns -1. Outside the
	 * button phases every listed stage returns 4, one of the bits that advances a line.
	 */
	public final int hitTest(int x, int y) {
		switch (stage) {
		default:
			return -1;
		case 1:
			if (hintIndex == 2) {
				if (x >= 123 && x <= 160 && y >= 260 && y <= 286)
					return 10;
				return -1;
			}
			return 4;
		case 0:
			if (hintIndex == 2) {
				if (x >= 80 && x <= 120 && y >= 260 && y <= 286)
					return 8;
				return -1;
			}
			if (flyAllActive && hintIndex == 8) {
				return 4;
			}
			if (hintIndex >= 2 && hintIndex <= 2)
				return -1;
			return 4;
		case 3:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 50:
			return 4;
		}
	}
}
