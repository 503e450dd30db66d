/*
 * Shows a sound on/off question, then a short logo animation, and finally starts the game's first
 * load. In phase 0 handleKey waits for input bit 5 (sound on) or bit 6 (off) and moves to phase 1;
 * in phase 1 each paint advances a frame counter, and once it reaches 60 update starts looping
 * music if chosen and asks GameCanvas for screen 3. The counter moves in paint rather than update,
 * so the animation's speed follows the repaint rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends GameScreen {
    private int phase;
    private Image background;
    private Image logo;
    private Image logoBadge;
    private Image[] frames;
    private DotFont textRenderer;
    private boolean soundOn = false;
    private int frame = 0;

    public SplashScreen() {
        phase = 0;
        // Reports 80 percent to the loading overlay before decoding images and 100 once done.
        LoadingScreen.setTargetPercent(80);
        try {
            frame = 0;
            background = Image.createImage("/logo/bg.png");
            logo = Image.createImage("/logo/gameLogo.png");
            frames = new Image[8];
            logoBadge = Image.createImage("/logo/logo3.png");
            for (int i = 0; i <= frames.length - 1; i++) {
                frames[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        textRenderer = new DotFont(8);
        LoadingScreen.setTargetPercent(100);
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        if (phase == 0) {
            if (logo != null && logoBadge != null) {
                // Anchor 17 centres the logo horizontally at the top, 3 centres the badge on
                // screen, and 36 and 40 pin the two choices to the bottom-left and bottom-right
                // corners.
                graphics.drawImage(logo, width / 2, 10, 17);
                graphics.drawImage(logoBadge, width / 2, height / 2, 3);
            }
            textRenderer.draw(graphics, "是否开启声音", 0xffffff, -1, width / 2, height / 2 + 40, 17);
            textRenderer.draw(graphics, "是", 0xffffff, -1, 3, height - 3, 36);
            textRenderer.draw(graphics, "否", 0xffffff, -1, width - 3, height - 3, 40);
            return;
        }
        // Clamps the counter once the animation ends; at 60 no range below matches, so only the
        // background is drawn.
        if (frame > 60) {
            frame = 60;
        }
        int dx = 0;
        int dy = 0;
        if (background != null) {
            dx = (width - background.getWidth()) / 2;
            dy = (height - background.getHeight()) / 2;
            graphics.drawImage(background, dx, dy, 0);
        }
        if (frames != null && frames[0] != null && frames[1] != null && frames[2] != null) {
            if (frame < 10) {
                for (int idx = 1; idx < 3; idx++) {
                    graphics.drawImage(frames[idx], dx + 36 + idx * 52, dy + 103, 3);
                }
                graphics.drawImage(frames[3], dx + 36, dy + 103, 3);
            } else if (frame >= 10 && frame < 11) {
                for (int idx = 0; idx < 3; idx++) {
                    graphics.drawImage(frames[idx], dx + 36 + idx * 52, dy + 112, 3);
                }
            } else if (frame >= 11 && frame < 30) {
                // Frames 11 to 29 cycle images 5 to 7 across the three slots, e.g. frame 12 gives
                // 5, 6, 7 and frame 13 gives 6, 7, 5.
                graphics.drawImage(frames[5 + frame % 3], dx + 35 + 0, dy + 103, 3);
                graphics.drawImage(frames[5 + (frame + 1) % 3], dx + 35 + 52, dy + 103, 3);
                graphics.drawImage(frames[5 + (frame + 2) % 3], dx + 35 + 104, dy + 103, 3);
            } else if (frame >= 30 && frame < 31) {
                // Frames 30 to 32 each raise one slot 5 pixels above the row, left to right,
                // before the final row settles.
                graphics.drawImage(frames[0], dx + 36 + 0, dy + 98, 3);
                graphics.drawImage(frames[5 + (frame + 1) % 3], dx + 35 + 52, dy + 103, 3);
                graphics.drawImage(frames[5 + (frame + 2) % 3], dx + 35 + 104, dy + 103, 3);
            } else if (frame >= 31 && frame < 32) {
                graphics.drawImage(frames[0], dx + 36 + 0, dy + 103, 3);
                graphics.drawImage(frames[3], dx + 36 + 52, dy + 98, 3);
                graphics.drawImage(frames[5 + (frame + 2) % 3], dx + 35 + 104, dy + 103, 3);
            } else if (frame >= 32 && frame < 33) {
                graphics.drawImage(frames[0], dx + 36 + 0, dy + 103, 3);
                graphics.drawImage(frames[3], dx + 36 + 52, dy + 103, 3);
                graphics.drawImage(frames[4], dx + 36 + 104, dy + 98, 3);
            } else if (frame >= 33 && frame < 60) {
                graphics.drawImage(frames[0], dx + 36 + 0, dy + 103, 3);
                graphics.drawImage(frames[3], dx + 36 + 52, dy + 103, 3);
                graphics.drawImage(frames[4], dx + 36 + 104, dy + 103, 3);
            }
        }
        frame++;
    }

    public final void handleKey(int held, int pressed, int released) {
        if (phase == 0) {
            if (GameUtil.isBitSet(pressed, 5)) {
                soundOn = true;
                phase = 1;
            } else if (GameUtil.isBitSet(pressed, 6)) {
                soundOn = false;
                phase = 1;
            }
        }
    }

    public final void update() {
        if (phase == 1) {
            // Once the animation has run its 60 frames, music starts only if sound was chosen, and
            // switchScreen(3) hands over to the loading overlay.
            if (frame >= 60) {
                if (soundOn) {
                    GameCanvas.instance.music = new SoundPlayer(new StringBuffer().append(Run.resPath).append("/main.mid").toString(), "audio/midi", true);
                    GameCanvas.instance.music.setVolume(100);
                    GameCanvas.instance.music.start();
                }
                GameCanvas.instance.switchScreen(3, null);
            }
        }
    }
}
