/*
 * Runs a prize-wheel mini-game in which a cursor travels around 16 prop cells on the border of a 4
 * by 6 grid. The cursor speeds up after the player starts it, then slows to a random stop that
 * awards the landed prop and opens a SmallGame result screen. update drives it all from a timer
 * that grows by 100 per call: advanceTimer picks spin or stop mode, updateState moves position,
 * and paint reads position, phase and the light cycle. Phase 1 shows the wheel and phase 2 the
 * result screen, and checkResultDone returns to phase 1. A help overlay and a shop menu, when
 * active, take input, updates, painting and hit tests ahead of the wheel.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TurnTableGame extends GameScreen
{

    /**
     * Blink cycles for spinIndex, the first used while highlighted. Highlighted it runs -1, 0, 1,
     * 2 and repeats, so spinHit is true two paints in four; otherwise it runs -9 to 10, true ten
     * paints in twenty, a slower blink.
     */
    private final byte[] cycleLimits = new byte[] {2, 10};
    private final byte[] cycleResets = new byte[] {-1, -9};
    private boolean alternate;
    private boolean highlighted;
    private Image midImage;
    private Image numberImage;
    private byte digitWidth;
    private byte digitHeight;
    private Image propImage;
    private byte propWidth;
    private byte propHeight;
    /**
     * One entry per ring cell in drawing order: the 1-based frame of the six-frame prop strip.
     */
    private final byte[] propIndexes = new byte[] {
        4, 1, 5, 2, 3, 1, 2, 6, 5, 3, 
        3, 4, 4, 2, 1, 5
    };
    /**
     * Per-cell amount, drawn as one digit and granted by awardPrize.
     */
    private final byte[] propValues = new byte[] {
        7, 1, 3, 7, 1, 3, 1, 1, 7, 3, 
        7, 3, 1, 3, 7, 1
    };
    /**
     * Maps cursor position 0 to 15 to a 1-based cell in drawing order, so the cursor goes
     * clockwise: along the top row (1 to 4), down the right column (6, 8, 10, 12), back along the
     * bottom (16 to 13) and up the left column (11, 9, 7, 5).
     */
    private final byte[] rewardSteps = new byte[] {
        1, 2, 3, 4, 6, 8, 10, 12, 16, 15, 
        14, 13, 11, 9, 7, 5
    };
    private byte cellIndex;
    private byte position;
    private byte spinState;
    private byte phase;
    private boolean spinning;
    private boolean spinActive;
    /**
     * Gates the spin key: handleKey ignores it while false, and it turns true again only at full
     * speed or when a result screen is created.
     */
    private boolean dirty;
    private byte[] prizeCounts;
    private SmallGame resultScreen;
    private String progressCode;
    private byte spinCount;
    private Image[] tableImages;
    private byte tableTop;
    private byte tableRightWidth;
    private int tableBottomY;
    private byte cellWidth;
    private byte cellHeight;
    private Image tileA;
    private Image tileB;
    private int animOffset;
    private Image[] rectImages;
    private Image cursorImage;
    private byte spinIndex;
    private StageScreen helpOverlay;
    private boolean showKey;
    private SpritePlayer keySprite;
    private Image[] redLights;
    private Image[] yellowLights;
    private Image[] backImages;
    private byte lightWidth;
    private byte lightHeight;
    private int[] lightX = new int[] {24, 190};
    private int lightY1 = 120;
    private int lightY2 = 149;
    private int[] backX = new int[] {25, 34, 179, 59};
    private int[] backY = new int[] {33, 54, 54, 225};
    private int[] midPosition = new int[] {88, 78};
    private int timer;
    /**
     * Step period in stopping mode, drawn once per stop as timerBase plus a random multiple of 50.
     */
    private int timerLimit;
    private int timerBase = 800;
    /**
     * Speed level: climbs to 20 while spinning, then counts down as the cursor slows.
     */
    private int extraSpins;
    private Image button1Image;
    private Image button3Image;
    private Image tableMenuImage;
    private Image tableShopImage;

    private void drawTiles(Graphics gfx)
    {
        // Tiles slide one pixel right and down per paint, wrapping after two cell heights so the
        // two-colour checker lines up again.
        animOffset++;
        if(animOffset >= 2 * cellHeight)
            animOffset = 0;
        int gridRow = 0;
        for(int posY = 0; posY <= 220; posY += cellHeight)
        {
            int gridCol = 0;
            for(int posX = 0; posX <= 210; posX += cellWidth)
            {
                Image tileImg = gridCol % 2 == 0 && gridRow % 2 == 0 || gridCol % 2 != 0 && gridRow % 2 != 0 ? tileA : tileB;
                gfx.drawImage(tileImg, 15 + gridCol * cellWidth + animOffset, 10 + gridRow * cellHeight + animOffset, 0);
                gridCol++;
            }

            gridRow++;
        }

        gridRow = 0;
        // only the first row starts two columns left of the board, later rows start at 0
        int startX = -2 * cellWidth;
        // These two loops add tiles of opposite parity in the two rows above and two columns left
        // of the board, so edge tiles exist to slide into view.
        for(int posY = -2 * cellHeight; posY <= 220; posY += cellHeight)
        {
            int gridCol = 0;
            for(int posX = startX; posX <= 210; posX += cellWidth)
            {
                boolean sameParity = gridCol % 2 == 0 && gridRow % 2 == 0 || gridCol % 2 != 0 && gridRow % 2 != 0;
                gfx.drawImage(sameParity ? tileB : tileA, 15 + gridCol * cellWidth - 2 * cellWidth + animOffset, 10 - cellHeight + animOffset, 0);
                gfx.drawImage(sameParity ? tileA : tileB, 15 + gridCol * cellWidth - 2 * cellWidth + animOffset, 10 - 2 * cellHeight + animOffset, 0);
                gridCol++;
            }

            startX = 0;
            gridRow++;
        }

        int gridCol = 0;
        for(int posX = -2 * cellWidth; posX < 0; posX += cellWidth)
        {
            gridRow = 0;
            for(int posY = -2 * cellHeight; posY <= 220; posY += cellHeight)
            {
                boolean sameParity = gridCol % 2 == 0 && gridRow % 2 == 0 || gridCol % 2 != 0 && gridRow % 2 != 0;
                gfx.drawImage(sameParity ? tileB : tileA, 15 + gridCol * cellWidth - 2 * cellWidth + animOffset, 10 - cellHeight + gridRow * cellHeight + animOffset, 0);
                gfx.drawImage(sameParity ? tileA : tileB, 15 + gridCol * cellWidth - 2 * cellWidth + animOffset, 10 - 2 * cellHeight + gridRow * cellHeight + animOffset, 0);
                gridRow++;
            }

            gridCol++;
        }

    }

    public final void paint(Graphics graphics)
    {
        drawTiles(graphics);
        // Frame pieces: top at the origin, left and right below it, and bottom under the left
        // piece's height.
        graphics.drawImage(tableImages[0], 0, 0, 0);
        graphics.drawImage(tableImages[1], 0, tableTop, 0);
        graphics.drawImage(tableImages[2], width - tableRightWidth, tableTop, 0);
        graphics.drawImage(tableImages[3], 0, tableTop + tableBottomY, 0);
        switch(phase)
        {
        case 1:
            for(byte backIdx = 0; backIdx < backImages.length; backIdx++)
                graphics.drawImage(backImages[backIdx], backX[backIdx], backY[backIdx], 0);

            drawPrizeGrid(graphics);
            graphics.drawImage(midImage, midPosition[0], midPosition[1], 0);
            if(showKey)
            {
                keySprite.draw(graphics, 110, 130);
                keySprite.advance();
            }
            // spinHit advances the blink cycle once per paint, so blink speed follows the paint
            // rate; lit lamps use frame 0, and the right side draws the left images mirrored.
            boolean isHighlighted = spinHit();
            graphics.drawImage(redLights[!isHighlighted ? 1 : 0], lightX[0], lightY1, 0);
            graphics.drawImage(yellowLights[!isHighlighted ? 1 : 0], lightX[0], lightY2, 0);
            graphics.drawRegion(redLights[!isHighlighted ? 1 : 0], 0, 0, lightWidth, lightHeight, Sprite.TRANS_MIRROR, lightX[1], lightY1, 0);
            graphics.drawRegion(yellowLights[!isHighlighted ? 1 : 0], 0, 0, lightWidth, lightHeight, Sprite.TRANS_MIRROR, lightX[1], lightY2, 0);
            drawMenuButton(graphics, (byte)0);
            break;

        case 2:
            resultScreen.paint(graphics);
            break;
        }
        drawHintWord(graphics);
        // The help overlay wins over the shop; either draws above the wheel and the hint.
        if(helpOverlay.active)
            helpOverlay.paint(graphics);
        else
        if(shop.active)
            shop.paint(graphics);
        
    }

    private void drawMenuButton(Graphics gfx, byte btnId)
    {
        switch(btnId)
        {
            case 1:
                if(button1Image == null)
                    button1Image = GameUtil.loadImage("button1");
                gfx.drawImage(button1Image, 5, 272 + 12, 0);
                break;

            case 2:
                if(button3Image == null)
                    button3Image = GameUtil.loadImage("button3");
                break;

            // The menu button sits at the bottom left; the shop button at the bottom right appears
            // only when premium is set.
            case 0:
                if(tableMenuImage == null)
                    tableMenuImage = GameUtil.loadImage("tableMenu");
                gfx.drawImage(tableMenuImage, 5, 272 + 12, 0);
                if(ResourceConfig.premium)
                {
                    if(tableShopImage == null)
                        tableShopImage = GameUtil.loadImage("tableShop");
                    gfx.drawImage(tableShopImage, 179, 272 + 12, 0);
                }
                return;

            default:
                return;
        }
        gfx.drawImage(button3Image, 179, 272 + 12, 0);
    }

    private MenuScreen shop;
    private boolean needHint;

    public TurnTableGame()
    {
        resultScreen = null;
        showKey = false;
        button1Image = null;
        button3Image = null;
        tableMenuImage = null;
        tableShopImage = null;
        LoadingScreen.setTargetPercent(30);
        helpOverlay = new StageScreen();
        LoadingScreen.setTargetPercent(50);
        shop = new MenuScreen();
        LoadingScreen.setTargetPercent(60);
        progressCode = "010401";
        loadResources();
        LoadingScreen.setTargetPercent(80);
        // Shows help stage 31 until bit 31 of the tutorial flags is set.
        if((GameCanvas.instance.tutorialFlags >> 31 & 1L) != 1L)
            helpOverlay.setStage((byte)31);
        LoadingScreen.setTargetPercent(100);
    }

    private void checkResultDone()
    {
        if(resultScreen == null)
            return;
        // After the result screen finishes, the wheel returns with a fresh zeroed prize array and
        // the key prompt. needHint is also set, so the next spin checks the item again.
        if(resultScreen.finished)
        {
            needHint = true;
            showKey = true;
            phase = 1;
            prizeCounts = null;
            prizeCounts = new byte[6];
            resultScreen = null;
        }
    }

    private void loadResources()
    {
        midImage = null;
        numberImage = null;
        propImage = null;
        needHint = true;
        phase = 1;
        tableImages = new Image[4];
        for(byte idx = 0; idx < tableImages.length; idx++)
            tableImages[idx] = GameUtil.loadImage((new StringBuffer()).append("table").append(1 + idx).toString());

        tableTop = (byte)tableImages[0].getHeight();
        tableRightWidth = (byte)tableImages[2].getWidth();
        tableBottomY = tableImages[1].getHeight();
        prizeCounts = new byte[6];
        spinning = false;
        spinActive = false;
        dirty = true;
        propImage = GameUtil.loadImage("smallGames/prop");
        // The prop image is a strip of six equal frames and the digit image one of ten, so a
        // frame's width is the total divided by the count.
        propWidth = (byte)(propImage.getWidth() / 6);
        propHeight = (byte)propImage.getHeight();
        tileA = GameUtil.loadImage("smallGames/turnTable/0");
        tileB = GameUtil.loadImage("smallGames/turnTable/1");
        cellWidth = (byte)tileA.getWidth();
        cellHeight = (byte)tileA.getHeight();
        rectImages = new Image[2];
        for(byte idx = 0; idx < rectImages.length; idx++)
            rectImages[idx] = GameUtil.loadImage((new StringBuffer()).append("smallGames/turnTable/rect").append(idx).toString());

        cursorImage = GameUtil.loadImage("smallGames/turnTable/cursor");
        midImage = GameUtil.loadImage("smallGames/turnTable/mid");
        numberImage = GameUtil.loadImage("numXXSmall");
        digitWidth = (byte)(numberImage.getWidth() / 10);
        digitHeight = (byte)numberImage.getHeight();
        keySprite = new SpritePlayer((new StringBuffer()).append(Run.resPath).append("/5key.png").toString(), (new StringBuffer()).append(Run.resPath).append("/5key.crd").toString());
        keySprite.setAction(0);
        keySprite.loopsLeft = -1;
        keySprite.advance();
        redLights = new Image[2];
        yellowLights = new Image[2];
        for(byte idx = 0; idx < redLights.length; idx++)
        {
            redLights[idx] = GameUtil.loadImage((new StringBuffer()).append("smallGames/turnTable/redLight").append(idx).toString());
            yellowLights[idx] = GameUtil.loadImage((new StringBuffer()).append("smallGames/turnTable/yellowLight").append(idx).toString());
        }

        lightWidth = (byte)redLights[0].getWidth();
        lightHeight = (byte)redLights[0].getHeight();
        backImages = new Image[4];
        for(byte bgIdx = 0; bgIdx < backImages.length; bgIdx++)
            backImages[bgIdx] = GameUtil.loadImage((new StringBuffer()).append("smallGames/turnTable/back").append(bgIdx).toString());

        showKey = true;
    }

    private void updateState(byte mode)
    {
        switch(mode)
        {
        case 1:
            // Stopping mode: the threshold rises as extraSpins falls, so the cursor slows. With
            // timerLimit 800 and extraSpins 20 the threshold is -600 and the cursor steps every
            // update. At 5 it is 450, so it steps every fifth update.
            if(timer > timerLimit - extraSpins * 70)
            {
                timer = 0;
                // If nextRandom gives a non-negative value, stepJump is -4 to 3, so stepping
                // continues while extraSpins exceeds a random cut of -3 to 4.
                int stepJump = 3 - GameUtil.nextRandom() % 8;
                if(extraSpins > -stepJump)
                {
                    position++;
                    if(position >= 16)
                        position = 0;
                    extraSpins--;
                } else
                {
                    // Payout happens on every second pass through here; between passes a positive
                    // stepJump can still move the cursor a further cell.
                    extraSpins = 0;
                    spinCount++;
                    if(spinCount % 2 == 0)
                    {
                        spinCount = 0;
                        // Gives a 0-based cell in drawing order: position 4 maps to cell 6, index
                        // 5, whose prop frame 1 fills prizeCounts[0] with 3.
                        byte reward = (byte)(getReward(position) - 1);
                        awardPrize(reward);
                        resultScreen = new SmallGame(prizeCounts, progressCode, (byte)1);
                        phase = 2;
                        dirty = true;
                        spinActive = false;
                    }
                }
            }
            break;

        case 0:
            // Clearing timerRunning makes the next stop draw a fresh timerLimit.
            if(timerRunning)
                timerRunning = false;
            // Spinning mode: the threshold drops 50 per speed level, capped at 20; at 20 with
            // timerLimit 800 it is -200, so the cursor moves every update.
            if(timer > timerLimit - (extraSpins <= 20 ? extraSpins : 20) * 50)
            {
                timer = 0;
                position++;
                if(position >= 16)
                {
                    position = 0;
                    return;
                }
            }
            break;
        }
    }

    private byte getReward(byte cell)
    {
        return rewardSteps[cell];
    }

    private void drawPrizeGrid(Graphics gfx)
    {
        cellIndex = 0;
        // Walks the 4-column by 6-row grid but draws only its 16 border cells; cellIndex counts
        // them from 1 after each increment, matching getReward.
        for(byte rowIdx = 0; rowIdx < 6; rowIdx++)
        {
            for(byte colIdx = 0; colIdx < 4; colIdx++)
                if(rowIdx == 0 || colIdx == 0 || rowIdx == 5 || colIdx == 3)
                {
                    // Flipping alternate after each cell and inverting the choice on odd rows
                    // gives neighbouring ring cells different frames; 16 flips per pass leave
                    // alternate as it started.
                    switch(rowIdx)
                    {
                    case 0:
                    case 2:
                    case 4:
                        gfx.drawImage(rectImages[alternate ? 0 : 1], 44 + colIdx * propWidth + propWidth / 2, 33 + rowIdx * propHeight + propHeight / 2, 0);
                        break;

                    case 1:
                    case 3:
                    case 5:
                        gfx.drawImage(rectImages[!alternate ? 0 : 1], 44 + colIdx * propWidth + propWidth / 2, 33 + rowIdx * propHeight + propHeight / 2, 0);
                        break;
                    }
                    alternate = !alternate;
                    GameUtil.drawImageClipped(gfx, propImage, (byte)(propIndexes[cellIndex] - 1), 44 + colIdx * propWidth + propWidth / 2, 33 + rowIdx * propHeight + propHeight / 2, propWidth, propHeight);
                    GameUtil.drawImageClipped(gfx, numberImage, propValues[cellIndex], (44 + colIdx * propWidth + propWidth / 2 + propWidth) - (digitWidth * 3) / 2, (33 + rowIdx * propHeight + propHeight / 2 + propHeight) - (digitHeight * 3) / 2, digitWidth, digitHeight);
                    cellIndex++;
                    if(spinActive && getReward(position) == cellIndex)
                        gfx.drawImage(cursorImage, 44 + propWidth / 2 + colIdx * propWidth, 33 + propHeight / 2 + rowIdx * propHeight, 0);
                }

        }

    }

    private byte hintFrame;
    private boolean hintReady;
    private boolean showHintWord;
    private Image hintImage;
    private Image hintWord2Image;

    private void drawHintWord(Graphics gfx)
    {
        if(!showHintWord)
            return;
        // The shift binds after the minus, so this is (width - w) / 2, centring each picture.
        gfx.drawImage(hintImage, width - hintImage.getWidth() >> 1, height - hintImage.getHeight() >> 1, 0);
        gfx.drawImage(hintWord2Image, width - hintWord2Image.getWidth() >> 1, height - hintWord2Image.getHeight() >> 1, 0);
        hintFrame++;
        // hintReady first turns true on the third painted frame; update then drops the images and
        // switches screens.
        if(hintFrame % 3 == 0)
            hintReady = true;
    }

    public final void handleKey(int heldKeys, int pressed, int released)
    {
        // Input goes to the help overlay, else the shop, else the wheel in phase 1, else the
        // result screen; in phase 1, pressed bits 5 and 6 open the shop with different codes.
        if(helpOverlay.active)
            helpOverlay.handleKey(heldKeys, pressed, released);
        else
        if(shop.active)
            shop.handleKey(heldKeys, pressed, released);
        else
        if(phase == 1)
        {
            // Bit 12 held or bit 4 pressed starts or stops the spin, but only while dirty is set.
            if(GameUtil.isBitSet(heldKeys, 12) || GameUtil.isBitSet(pressed, 4))
            {
                if(!dirty)
                    return;
                // The first spin of a round spends one of item 5. With none left, the hint
                // pictures are put up and a few frames later update switches to screen 3.
                if(needHint)
                {
                    hintReady = false;
                    hintFrame = 0;
                    showHintWord = false;
                    if(GameCanvas.instance.itemCounts[5] <= 0)
                    {
                        if(hintImage == null)
                            hintImage = GameUtil.loadImage("hint");
                        if(hintWord2Image == null)
                            hintWord2Image = GameUtil.loadImage("hintWord2");
                        showHintWord = true;
                    } else
                    {
                        GameCanvas.instance.itemCounts[5]--;
                        needHint = false;
                    }
                }
                spinActive = true;
                showKey = false;
                spinning = !spinning;
                if(spinning)
                    highlighted = true;
                else
                    highlighted = false;
                dirty = false;
            } else
            if(GameUtil.isBitSet(pressed, 5))
                shop.openMenu("0101");
            else
            if(GameUtil.isBitSet(pressed, 6))
                shop.openMenu("0201");
        } else
        if(resultScreen != null)
            resultScreen.handleKey(heldKeys, pressed, released);
    }

    private void advanceTimer()
    {
        // While spinning, speed climbs by one per update up to 20, and hitting the cap re-enables
        // the key and prompt, so a stop is only possible at full speed. When not spinning, the
        // stop period is drawn once: 800 plus 0 to 450 if nextRandom is non-negative.
        if(spinning)
        {
            extraSpins++;
            if(extraSpins > 20)
            {
                extraSpins = 20;
                dirty = true;
                showKey = true;
            }
            spinState = 0;
        } else
        {
            if(!timerRunning)
            {
                timerRunning = true;
                timerLimit = timerBase + GameUtil.nextRandom() % 10 * 50;
            }
            spinState = 1;
        }
    }

    private void awardPrize(byte cell)
    {
        // Only one prize slot is set per spin; slots 0 to 4 are then added to the item counts
        // through Constants.tools entries 1 to 5, and progress is saved.
        prizeCounts[propIndexes[cell] - 1] = propValues[cell];
        GameCanvas.instance.itemCounts[Constants.tools[1]] += prizeCounts[0];
        GameCanvas.instance.itemCounts[Constants.tools[2]] += prizeCounts[1];
        GameCanvas.instance.itemCounts[Constants.tools[3]] += prizeCounts[2];
        GameCanvas.instance.itemCounts[Constants.tools[4]] += prizeCounts[3];
        GameCanvas.instance.itemCounts[Constants.tools[5]] += prizeCounts[4];
        GameCanvas.instance.saveProgress();
    }

    private boolean timerRunning;
    private boolean paused;

    public final void update()
    {
        if(paused)
            return;
        if(helpOverlay.active)
        {
            helpOverlay.update();
            return;
        }
        // Resume is called on each update that gets past the paused flag and the help overlay.
        GameCanvas.instance.resume();
        if(shop.active)
        {
            shop.update();
            return;
        }
        // Shop state 1 sends the game to screen 3 with code 01 and closes the shop.
        if(shop.state == 1)
        {
            GameCanvas.instance.switchScreen(3, new String[] {
                "01"
            });
            shop.active = false;
            return;
        }
        if(hintReady)
        {
            hintReady = false;
            hintImage = null;
            hintWord2Image = null;
            GameCanvas.instance.switchScreen(3, new String[] {
                progressCode
            });
        }
        if(resultScreen != null)
            resultScreen.update();
        timer += 100;
        if(spinActive)
        {
            // advanceTimer must run first, since it sets the spinState and timerLimit that
            // updateState reads.
            advanceTimer();
            updateState(spinState);
        } else
        {
            checkResultDone();
        }
    }

    public final void pause()
    {
        paused = true;
    }

    public final void resume()
    {
        paused = false;
    }

    private boolean spinHit()
    {
        advanceSpinIndex();
        if(spinIndex > 0)
            return true;
        else
            return false;
    }

    private void advanceSpinIndex()
    {
        spinIndex++;
        if(spinIndex > cycleLimits[highlighted ? 0 : 1])
            spinIndex = cycleResets[highlighted ? 0 : 1];
    }

    /**
     * Touch zones return key-bit numbers handleKey understands: the centre area gives 4 (spin),
     * the bottom left 5 and the bottom right 6. The shop and then the help overlay replace the
     * result, so help wins when both are active.
     */
    public final int hitTest(int x, int y)
    {
        int result = -1;
        if(phase == 1)
        {
            if(x >= 90 && x <= 145 && y >= 80 && y <= 80 + 115)
                result = 4;
            else
            if(x >= 0 && x <= 65 && y >= 280 && y <= 320)
                result = 5;
            else
            if(x >= 175 && x <= 175 + 65 && y >= 280 && y <= 320)
                result = 6;
        } else
        if(resultScreen != null)
            result = resultScreen.hitTest(x, y);
        if(shop.active)
            result = shop.hitTest(x, y);
        if(helpOverlay.active)
            result = helpOverlay.hitTest(x, y);
        return result;
    }

  
}
