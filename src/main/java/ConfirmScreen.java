/*
 * Confirm dialog that can open an external link and quit the program. Mode 0 asks once. Mode 1
 * first asks to confirm quitting, then shows a second prompt. Key bits 5 and 6 are the two
 * choices, and hitTest maps the bottom screen corners to them. Closing without quitting sets
 * active to false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ConfirmScreen extends GameScreen {
	private Image background;
	/**
	 * step is used only in mode 1: 0 asks to confirm the quit and 1 shows the link prompt.
	 */
	private int mode, step;

	private DotFont textView;

	public ConfirmScreen(int mode) {
		this.active = true;
		this.mode = mode;

		this.step = 0;

		this.textView = new DotFont(8);
		background = GameUtil.loadImage("confirmBG");
	}

	public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
		switch (this.mode) {
		case 0:
			if (GameUtil.isBitSet(pressedKeys, 5)) {
				Run.openUrl("http://portal.example/go");
				Run.quit();
				return;
			}
			if (GameUtil.isBitSet(pressedKeys, 6)) {
				this.active = false;
				return;
			}
			break;
		case 1:
			// Confirming at step 0 moves to step 1, and the second prompt also quits on either
			// choice.
			if (this.step == 0) {
				if (GameUtil.isBitSet(pressedKeys, 5)) {
					this.step = 1;
					return;
				}
				if (GameUtil.isBitSet(pressedKeys, 6)) {
					this.active = false;
					return;
				}
				break;
			}
			if (this.step == 1) {
				if (GameUtil.isBitSet(pressedKeys, 5)) {
					Run.openUrl("http://portal.example/go");
					Run.quit();
					return;
				}
				if (GameUtil.isBitSet(pressedKeys, 6))
					Run.quit();
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);

		switch (this.mode) {
		case 0:
			// 16777215 is white (0xFFFFFF). The anchor values 33, 36 and 40 equal Graphics BOTTOM
			// with HCENTER, LEFT and RIGHT.
			this.textView.draw(
					g,
					"你确定要访问\n游戏频道并退\n出游戏吗？",
					16777215, -1, this.width / 2, this.height / 3, 33);
			this.textView.draw(g, "确定", 16777215, -1, 3,
					this.height - 3, 36);
			this.textView.draw(g, "返回", 16777215, -1, this.width - 3,
					this.height - 3, 40);
			return;
		case 1:
			if (this.step == 0) {
				this.textView.draw(g, "确认退出", 16777215, -1, this.width / 2,
						this.height / 3, 33);
				this.textView.draw(g, "确定", 16777215, -1, 3,
						this.height - 3, 36);
				this.textView.draw(g, "返回", 16777215, -1, this.width - 3,
						this.height - 3, 40);
				return;
			}
			if (this.step == 1) {
				this.textView.draw(
						g,
						"更多精彩游戏\n尽在游戏频道\nwap.channel.example",
						16777215, -1, this.width / 2, this.height / 3, 33);
				this.textView.draw(g, "确定", 16777215, -1, 3,
						this.height - 3, 36);
				this.textView.draw(g, "退出", 16777215, -1, this.width - 3,
						this.height - 3, 40);
			}
			break;
		}
	}

	public final void update() {
	}

	/**
	 * Bottom-left 60x40 returns 5 and bottom-right returns 6, with inclusive bounds on a 240x320
	 * layout.
	 */
	public final int hitTest(int x, int y) {
		int res = -1;
		if (x >= 0 && x <= 0 + 60 && y >= 280 && y <= 280 + 40) {
			res = 5;
		} else if (x >= 240 - 60 && x <= 240 && y >= 280 && y <= 280 + 40) {
			res = 6;
		}
		return res;
	}
}
