/*
 * Shows one story as a scrolling page. The constructor loads the frame images, and buildContent
 * renders every text block and picture of the chosen story once into a tall off-screen image.
 * update moves that image by a small step each tick between a top limit of 0 and a bottom limit
 * derived from the frame and the line count. handleKey and hitTest set the scroll direction and
 * speed, and paint clips the image into the frame and draws the frame, exit button and title over
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextScrollScreen extends GameScreen {
    private DotFont textRenderer = null;
    private Image[] tableImages = null;
    private int tableWidth;
    private byte tableHeight;
    private byte tableRightWidth;
    private int tableBottomHeight;
    private Image buttonImage = null;
    private byte selectedIndex;
    private int textHeight;
    private int lineCount;
    private int picHeight;
    private int contentHeight;
    private Image[] picImages = null;
    private Image contentBuffer = null;
    private int picWidth;
    private int scrollOffset;
    private boolean scrollDown;
    private boolean scrollFast;
    private Image titleImage = null;
    /**
     * Extra font lines per story, indexed by selectedIndex, added to the lower scroll limit in
     * update.
     */
    private int[] scrollSpeeds = new int[]{0, 0, 1, 0, 0, 0, 0};

    public TextScrollScreen(int index) {
        LoadingScreen.setTargetPercent(20);
        this.selectedIndex = (byte)index;
        this.textRenderer = new DotFont(8);
        LoadingScreen.setTargetPercent(30);
        this.tableImages = new Image[4];

        for(byte tableIndex = 0; tableIndex < this.tableImages.length; ++tableIndex) {
            this.tableImages[tableIndex] = GameUtil.loadImage(new StringBuffer("table").append(1 + tableIndex).toString());
        }

        LoadingScreen.setTargetPercent(60);
        this.buttonImage = GameUtil.loadImage("button3");
        this.titleImage = GameUtil.loadImage("menu14");
        LoadingScreen.setTargetPercent(70);
        this.buildContent();
        LoadingScreen.setTargetPercent(100);
    }

    // Renders all text blocks and pictures once into an off-screen image that is scrolled later.
    private void buildContent() {
        this.scrollFast = false;
        this.tableWidth = this.tableImages[0].getWidth();
        this.tableHeight = (byte)this.tableImages[0].getHeight();
        this.tableRightWidth = (byte)this.tableImages[2].getWidth();
        this.tableBottomHeight = this.tableImages[2].getHeight();
        this.lineCount = Constants.storyPicCounts[this.selectedIndex];
        // Height is measured with the same wrapping used for drawing, plus the closing text block,
        // so the buffer fits all the text.
        this.textHeight = this.measureLines(Constants.storyTexts[this.selectedIndex]) + this.measureTextHeight("\n完...");
        this.picImages = new Image[this.lineCount];

        for(byte picIndex = 0; picIndex < this.picImages.length; ++picIndex) {
            this.picImages[picIndex] = GameUtil.loadImage(new StringBuffer("pic/").append(Constants.storyPicNames[this.selectedIndex][picIndex]).append("-1").toString());
        }

        // The first picture's size is used for all pictures of the story; it sets the buffer width
        // and the per-picture height.
        this.picHeight = this.picImages[0].getHeight();
        this.picWidth = this.picImages[0].getWidth();
        // Each picture adds its height plus one font line on top of the total text height.
        this.contentHeight = this.textHeight + (this.picHeight + this.textRenderer.fontHeight) * this.lineCount;
        this.contentBuffer = Image.createImage(this.picWidth, this.contentHeight);
        Graphics graphics;
        (graphics = this.contentBuffer.getGraphics()).setColor(16513004);
        graphics.fillRect(0, 0, this.picWidth, this.contentHeight);
        graphics.setColor(0);
        int y = 0;

        // Each block is padded with newlines and drawn, then followed by its picture; y advances
        // by the measured text height and then by the picture height.
        for(byte line = 0; line < this.lineCount; ++line) {
            String text = new StringBuffer("\n").append(Constants.storyTexts[this.selectedIndex][line]).append("\n").toString();
            this.textRenderer.draw(graphics, text, 195, 5, y);
            y += this.measureTextHeight(text);
            graphics.drawImage(this.picImages[line], 0, y, 0);
            y += this.picHeight;
        }

        this.textRenderer.draw(graphics, "\n完...", 195, 5, y);
        y += this.measureTextHeight("\n完...");
        // The pictures are needed only while the buffer is being built.
        this.picImages = null;
    }

    /**
     * Presses on bits 9 or 0 set scrolling down, and bits 1 or 15 set it up. Otherwise, a held bit
     * 4 or 12 turns on fast scrolling, a held bit 6 returns to screen 3 with a code ending in the
     * story number plus one, and no key turns fast scrolling off. The direction persists after
     * release.
     */
    public final void handleKey(int keyStates, int keyPresses, int releasedKeys) {
        if (!GameUtil.isBitSet(keyPresses, 9) && !GameUtil.isBitSet(keyPresses, 0)) {
            if (!GameUtil.isBitSet(keyPresses, 1) && !GameUtil.isBitSet(keyPresses, 15)) {
                if (!GameUtil.isBitSet(keyStates, 4) && !GameUtil.isBitSet(keyStates, 12)) {
                    if (GameUtil.isBitSet(keyStates, 6)) {
                        GameCanvas.instance.switchScreen(3, new String[]{new StringBuffer("01050").append(this.selectedIndex + 1).toString()});
                    } else {
                        this.scrollFast = false;
                    }
                } else {
                    this.scrollFast = true;
                }
            } else {
                this.scrollDown = false;
            }
        } else {
            this.scrollDown = true;
        }
    }

    public final void paint(Graphics graphics) {
        // Clipping to the frame's inner area keeps the scrolled content off the frame edges, which
        // are drawn after it.
        graphics.setClip(this.tableRightWidth, this.tableHeight, this.tableWidth + 3, this.tableBottomHeight);
        graphics.drawImage(this.contentBuffer, this.tableRightWidth, this.tableHeight + this.scrollOffset, 0);
        graphics.setClip(0, 0, this.width, this.height);
        graphics.drawImage(this.tableImages[0], 0, 0, 0);
        graphics.drawImage(this.tableImages[1], 0, this.tableHeight, 0);
        graphics.drawImage(this.tableImages[2], this.width - this.tableRightWidth, this.tableHeight, 0);
        graphics.drawImage(this.tableImages[3], 0, this.tableHeight + this.tableBottomHeight, 0);
        graphics.drawImage(this.buttonImage, this.width - this.buttonImage.getWidth(), this.height - this.buttonImage.getHeight(), 0);
        graphics.drawImage(this.titleImage, this.width - this.titleImage.getWidth() >> 1, 5, 0);
    }

    /**
     * scrollOffset stays between 0 and a negative bottom limit of tableBottomHeight plus the extra
     * font lines, minus contentHeight. If the content is short enough that this limit is above 0,
     * the first test is true at offset 0 and the page never moves. Each tick moves 1 pixel, or 6
     * when fast, positive while scrollDown is set; a result past either limit is clamped to it.
     */
    public final void update() {
        if (this.contentHeight + this.scrollOffset < this.tableBottomHeight + (this.lineCount - 4 + this.scrollSpeeds[this.selectedIndex]) * this.textRenderer.fontHeight || this.scrollOffset > 0) {
            return;
        }

        this.scrollOffset += (1 + (this.scrollFast ? 5 : 0)) * (this.scrollDown ? 1 : -1);
        if (this.contentHeight + this.scrollOffset <= this.tableBottomHeight + (this.lineCount - 4 + this.scrollSpeeds[this.selectedIndex]) * this.textRenderer.fontHeight) {
            this.scrollOffset = this.tableBottomHeight + (this.lineCount - 4 + this.scrollSpeeds[this.selectedIndex]) * this.textRenderer.fontHeight - this.contentHeight;
        }

        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }

    }

    /**
     * Each line gets a newline before and after it, matching how buildContent pads each block, so
     * the measured height matches what is drawn.
     */
    private int measureLines(String[] lines) {
        String text = "";

        for(byte index = 0; index < lines.length; ++index) {
            text = new StringBuffer(String.valueOf(text)).append("\n").append(lines[index]).append("\n").toString();
        }

        return this.measureTextHeight(text);
    }

    private int measureTextHeight(String text) {
        // Height is the number of wrapped lines at width 200 times the font height.
        return this.textRenderer.wrap(text, 200).length * this.textRenderer.fontHeight;
    }

    /**
     * Tapping the upper part of the text area sets scrolling down and the lower part sets it up,
     * both returning 4, the value handleKey treats as the fast-scroll key. The bottom-right button
     * returns 6, the exit key.
     */
    public final int hitTest(int x, int y) {
        int result = -1;
        if (x >= 0 && x <= 240 && y >= 33 && y <= 135) {
            this.scrollDown = true;
            result = 4;
        } else if (x >= 0 && x <= 240 && y > 135 && y <= 244) {
            this.scrollDown = false;
            result = 4;
        } else if (x >= 175 && x <= 240 && y >= 280 && y <= 320) {
            result = 6;
        }

        return result;
    }
}
