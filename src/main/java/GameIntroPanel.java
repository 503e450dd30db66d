/*
 * Shows a paged, full-screen text panel: the about page for type 0, or the game intro and help for
 * type 1. initContent picks the text and calls layoutText, which wraps it; paginate then splits
 * the lines into pages. redraw renders the background and the current page into an offscreen
 * buffer, and paint only copies that buffer. handleKey changes the page or closes the panel and
 * sets needsRepaint, so update rebuilds the buffer on its next call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameIntroPanel extends GameScreen {

    private byte type;
    private DotFont font;
    private String description;
    private String title;
    private String[] lines;
    private String[] titleLines;
    private byte pageCount;
    private byte pageIndex;
    private byte linesPerPage;
    private byte lineCount;
    private byte lineGap;
    private int textTop;
    private int boxHeight;
    private int margin;
    private int padding;
    private int titleHeight;
    private int contentHeight;
    private int frame;
    private int textColor;
    private boolean laidOut;
    private Image background;
    private Image buffer;
    private String backLabel;
    private boolean needsRepaint;

    public GameIntroPanel(byte panelType) {
        background = null;
        textColor = 0x7790;
        needsRepaint = false;
        type = panelType;
        // initContent must run first because it creates the buffer that redraw draws into.
        initContent();
        redraw();
    }

    private void redraw() {
        if (background == null) {
            background = GameUtil.loadImage("challengeBG");
        }

        buffer.getGraphics().drawImage(background, 0, 0, 0);
        drawText(buffer.getGraphics());
        needsRepaint = false;
    }

    private void initContent() {
        needsRepaint = false;
        buffer = Image.createImage(width, height);
                    backLabel = "返回";
        // Only types 0 and 1 set a title, text and font; both use a 300-pixel box starting 15
        // pixels down.
        switch (type) {
            case 0:
                title = "游戏关于\n";
                description = "PUBLISHER \n互联网在线集团\n明日在线今日再现\nwww.publisher.example\n客服电话：\n010-00000000\nservice@publisher\n.example\n";
                font = new DotFont(8);
                layoutText(title, description, 15, 300);
                break;

            case 1:
                title = "游戏介绍\n";
                description = "爆笑的剧情，简洁的操作，独创的道具，丰富的内容，让您轻松享受到找茬游戏的乐趣！找出四幅图的不同就能完成一个幽默故事，过关后还可以在“故事会”中欣赏完整的故事哦！\n\n\n游戏帮助\n\n方向键上/2键：向上移动\n方向键左/4键：向左移动\n方向键右/6键：向右移动\n方向键下/8键：向下移动\n确定键/5键：选择\n1键：使用苍蝇拍\n3键：使用火把\n7键：使用闹钟\n9键：使用魔棒\n左软键：确定/游戏菜单\n右软键：返回";
                font = new DotFont(8);
                layoutText(title, description, 15, 300);
                break;
        }
        active = true;
    }

    public final void handleKey(int heldKeys, int pressed, int released) {
        // Bit 6 closes the panel; the other two bit groups step one page back or forward, stopping
        // at the first and last page.
        if (GameUtil.isBitSet(pressed, 6)) {
            needsRepaint = true;
            active = false;
        } else if (GameUtil.isBitSet(pressed, 9) || GameUtil.isBitSet(pressed, 0) || GameUtil.isBitSet(pressed, 2) || GameUtil.isBitSet(pressed, 11)) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            needsRepaint = true;
        } else if (GameUtil.isBitSet(pressed, 1) || GameUtil.isBitSet(pressed, 15) || GameUtil.isBitSet(pressed, 3) || GameUtil.isBitSet(pressed, 13)) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            needsRepaint = true;
        }
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(buffer, 0, 0, 0);
    }

    public final void update() {
        if (needsRepaint) {
            redraw();
        }
    }

    private void layoutText(String heading, String body, int top, int boxH) {
        textTop = top;
        boxHeight = boxH;
        margin = 5;
        padding = 3;
        // Rows are spaced 16 + lineGap = 18 pixels apart.
        lineGap = 3 - 1;
        titleHeight = 0;
        if (heading != null) {
            // The wrap width leaves out the margin plus 16, so a 240-wide screen gives 219;
            // contentHeight is set only here, and one title line gives 1 * 18 + 2 * 3 = 24.
            titleLines = font.wrap(heading, width - margin - 16);
            titleHeight = titleLines.length;
            contentHeight = titleHeight * (16 + lineGap) + padding * 2;
        } else {
            titleLines = null;
        }
        if (body != null) {
            lines = font.wrap(body, width - margin - 16);
        } else {
            // With no body a single empty line is used, so lines is never null.
            lines = (new String[] {
                ""
            });
        }
        paginate();
        laidOut = true;
    }

    private void paginate() {
        pageIndex = 0;
        lineCount = (byte) lines.length;
        // Body rows that fit after the title block, a bottom row and both margins: with boxH 300
        // and contentHeight 24, (300 - 16 - 2 - 24 - 10) / 18 = 13 lines per page.
        linesPerPage = (byte) ((boxHeight - 16 - lineGap - contentHeight - margin * 2) / (16 + lineGap));
        // A zero row count gives zero pages and skips the division; otherwise the count rounds up,
        // so 30 lines at 13 per page make 3 pages. These counts live in bytes, which hold up to
        // 127.
        if (linesPerPage == 0) {
            pageCount = 0;
        } else {
            pageCount = (byte) (lineCount / linesPerPage);
            if (lineCount % linesPerPage != 0) {
                pageCount++;
            }
        }
    }

    private void drawText(Graphics graphics) {
        frame++;
        int xTop = textTop;
        if (titleLines != null) {
            graphics.setColor(textColor);
            for (int i = 0; i < titleLines.length; i++) {
                int titleWidth = font.stringWidth(titleLines[i]);
                font.draw(graphics, titleLines[i], textColor, titleWidth, width / 2, xTop + i * (16 + lineGap) + padding + 2, 17);
            }

        }
        int row = 0;
        for (int lineIdx = pageIndex * linesPerPage; lineIdx < pageIndex * linesPerPage + linesPerPage && lineIdx < lines.length; lineIdx++) {
            int lineWidth = font.stringWidth(lines[lineIdx]);
            font.draw(graphics, lines[lineIdx], textColor, lineWidth + (type == 0 ? 16 : 0), width / 2, xTop + contentHeight + margin + row * (16 + lineGap), 17);
            row++;
        }

        int bottomY = height - 3;
        int backWidth = font.stringWidth(backLabel);
        font.draw(graphics, backLabel, textColor, backWidth, width - 4, bottomY, 40);
        if (laidOut) {
            // The indicator is 1-based, e.g. "<- 2 / 3 ->", while pageIndex starts at 0.
            String s = (new StringBuffer()).append("<- ").append(pageIndex + 1).append(" / ").append(pageCount).append(" ->").toString();
            int pageWidth = font.stringWidth(s);
            int pageY = height - 3;
            font.draw(graphics, s, textColor, pageWidth, width / 2, pageY, 33);
        }
        // Leaves the clip covering the whole buffer.
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Touch zones in the bottom strip (y 290 to 320) return the numbers handleKey tests as key
     * bits: 2 goes back a page, 3 forward and 6 closes; any other point gives -1.
     */
    public final int hitTest(int x, int y) {
        int result = -1;
        if (x >= 50 && x <= 100 && y >= 290 && y <= 320)
        {
            result = 2;
        } else if ((x >= 140 && x <= 180 && y >= 290 && y <= 320))
        {
            result = 3;
        } else if (x >= 190 && x <= 240 && y >= 290 && y <= 320)
        {
            result = 6;
        }
        return result;
    }

}
