/*
 * Shows a loading screen while a background thread builds the next game screen picked by a numeric
 * type. start resets progress, stores the type and arguments, and launches run on a new thread,
 * which sets nextScreen. update moves the drawn progress toward the shared target in fixed steps,
 * and paint draws a sprite at that position with a line trailing it. ready becomes true only after
 * progress reaches maxProgress and nextScreen has been set.
 */
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends GameScreen implements Runnable {
	public static int maxProgress;
	private SpritePlayer loadingSprite = new SpritePlayer(new StringBuffer(String.valueOf(Run.resPath)).append("/loading.png").toString(), new StringBuffer(String.valueOf(Run.resPath)).append("/loading.crd").toString());
	private DotFont dotFont;
	private int progressStep;
	private int progress;
	/**
	 * Static so setTargetPercent can change it without a reference to the screen; start resets it
	 * to 0.
	 */
	private static int targetProgress;
	private Thread loaderThread;
	private int screenType;
	private Object[] args;
	public boolean ready;
	public GameScreen nextScreen;

	public LoadingScreen() {
		this.loadingSprite.setAction(0);
		this.loadingSprite.loopsLeft = -1;
		// About width/20 pixels per update; for width 240: 240000/2000 = 120, times 100 is 12000,
		// divided by 1000 gives 12.
		this.progressStep = this.width * 1000 / 2000 * 100 / 1000;
		//进度条前进步长
		this.dotFont = new DotFont(8);
		this.active = false;
	}

	public static void setTargetPercent(int percent) {
		// Scales a percentage to pixels of progress, e.g. maxProgress 200 and 50 percent give 100.
		targetProgress = maxProgress * percent / 100;
	}

	public final void start(int screenType, Object[] args) {
		this.progress = 0;
		targetProgress = 0;
		this.screenType = screenType;
		this.args = args;
		this.active = true;
		this.ready = false;
		this.nextScreen = null;
		this.loaderThread = new Thread(this);
		this.loaderThread.start();
	}

	public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
	}//没有按键侦听

	public final void paint(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, this.width, this.height);
		this.loadingSprite.advance();		
		this.loadingSprite.draw(graphics, this.progress, this.height / 2 + 15);
		graphics.setColor(16777215);
		graphics.drawLine(0, this.height / 2 + 12, this.progress - 15, this.height / 2 + 12);
		// Width -1 keeps the text on one line; anchor 17 is HCENTER plus TOP, centring it
		// horizontally.
		this.dotFont.draw(graphics, "加载中...", 16777215, -1, this.width / 2, this.height / 2 - 25, 17);
		
	}

	public final void update() {
		// Steps forward while a full step still fits, then snaps to the target so progress never
		// overshoots it.
		if (this.progress <= targetProgress - this.progressStep) {
			this.progress += this.progressStep;
		} else {
			this.progress = targetProgress;
		}
		if (this.progress >= maxProgress && this.nextScreen != null) {
			this.ready = true;
		}
	}

	public final void run() {
		// A type not listed leaves nextScreen null, so update never sets ready for it.
		switch (this.screenType) {
			case 3:// 选关界面
				if (this.args == null) {
					this.nextScreen = new MapMenuScreen();
					break;
				}
				String name = this.args[0].toString();
				this.nextScreen = new MapMenuScreen(name);
				break;
			case 4:// 进入游戏界面
				if (this.args == null) {
					this.nextScreen = new AimGameScreen(0, Constants.levelIds[0]);
					break;
				}
				// Both arguments must be Integer objects; they are unboxed for the AimGameScreen
				// constructor.
				this.nextScreen = new AimGameScreen(((Integer) this.args[0]), (Integer) this.args[1]);
				break;
			case 5:// 测试关卡界面
				this.nextScreen = new ChallengeScreen();
				break;
			case 10:// 老鼠大战幸运大转盘
				this.nextScreen = new TurnTableGame();
				break;
			case 11:// 老鼠大战老鼠
				this.nextScreen = new ShrewGameScreen();
				break;
			case 12:// 老鼠大战金币
				this.nextScreen = new FallingGoldScreen();
				break;
			case 13:// 查看成就界面
				this.nextScreen = new AchieveScreen();
				break;
			case 14:// 进行文本巡航界面
				if (this.args == null) {
					this.nextScreen = new TextScrollScreen(Constants.levelIds[0]);
					break;
				}
				this.nextScreen = new TextScrollScreen((Integer) this.args[0]);
				break;
		}
		this.loaderThread.interrupt();
		this.loaderThread = null;
	}
}
