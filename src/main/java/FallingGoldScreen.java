/*
 * Runs a 60-second catching round: an item dropper sweeps across the top of the play area and
 * releases items at its x position, and the player slides a boy sprite along the bottom to catch
 * them. update advances the game in 100 ms ticks once paint has finished the intro countdown, and
 * paint layers the table frame, game, countdown, hint and overlays. handleKey and hitTest route
 * input to the shop, then the help overlay, then the game, then the result screen. Catches are
 * counted per item type. At time-up they are added to the shared GameCanvas inventory and a
 * SmallGame result screen takes over; when it finishes, resetGame starts the next round.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FallingGoldScreen extends GameScreen {
    private Image smallPropImage = null;
    private Image bigPropImage = null;
    private int propWidth;
    private int propHeight;
    /**
     * 0 while the round is playing and 1 while resultScreen is shown; paint, update, handleKey and
     * hitTest all branch on it.
     */
    private byte phase;
    /**
     * Remaining-seconds limits for difficulty: above 40 gives level 0, above 20 gives level 1,
     * otherwise level 2.
     */
    private final byte[] difficultyThresholds = new byte[]{40, 20};
    /**
     * Seconds left, recomputed each tick as 60 minus elapsedSeconds.
     */
    private int countdown;
    private int elapsedSeconds;
    /**
     * Game clock advanced by a fixed 100 per tick rather than read from a real timer, so it only
     * runs while update runs the game branch.
     */
    private int elapsedMillis;
    private int spawnTimer;
    private boolean santaMovingLeft;
    /**
     * Each element is an int[] of {item type, x, y}.
     */
    private Vector fallingItems = new Vector();
    /**
     * Spawn weights in percent for item types 0 to 6.
     */
    private final byte[] itemWeights = new byte[]{3, 3, 3, 3, 25, 30, 33};
    private byte difficultyLevel;
    private int playerX;
    private int playerWidth;
    /**
     * Catch count per item type, indexed by the type stored in each falling item; resetGame
     * recreates it with seven zeros.
     */
    private byte[] scoreCounts = null;
    private int lastDirection;
    private SmallGame resultScreen = null;
    private String resultCode;
    private Image[] tableImages = null;
    private byte tableTopY;
    private byte tableRightWidth;
    private int tableSideHeight;
    private byte brickCount;
    /**
     * Pixels the boy moves per tick; starts at 12, loses 1 per type-6 catch and never goes below
     * 2.
     */
    private byte moveStep;
    private Image santaImage = null;
    private byte santaWidth;
    private byte santaHeight;
    /**
     * santaSpeeds and fallSpeeds are pixels per tick, indexed by difficultyLevel.
     */
    private final byte[] santaSpeeds = new byte[]{10, 12, 15};
    private final byte[] fallSpeeds = new byte[]{10, 12, 15};
    private Image backImage = null;
    private Image numberImage = null;
    private byte digitWidth;
    private byte digitHeight;
    private boolean showingHit;
    private byte hitItemType;
    private byte hitFrameCount;
    private boolean santaFlipped;
    private SpritePlayer starEffect = null;
    private int starX;
    private SpritePlayer boySprite = null;
    /**
     * Set when a type-6 item is caught while moveStep is already 9 or less; it switches the
     * movement actions from 0 and 1 to 4 and 5.
     */
    private boolean tired;
    private boolean introDone;
    private SpritePlayer countDownSprite = null;
    private byte countDownStep;
    /**
     * Paint frames counted within the current countdown step, wrapping at 13.
     */
    private byte countDownFrame;
    private Image clockDigits = null;
    private Image tableClockImage = null;
    private byte clockHeight;
    private byte clockDigitWidth;
    private final int[] scoreBoxPos = new int[]{15, 2};
    private final int[] scorePos;
    private Image scoreImage;
    private Image menuButtonImage;
    private Image button3Image;
    private Image tableMenuImage;
    private Image tableShopImage;
    private StageScreen helpOverlay;
    private int countDownX;
    private int countDownY;
    /**
     * x positions of the three parts of the catch feedback.
     */
    private final int[] propColumns;
    private int groundY;
    private int santaX;
    private MenuScreen shop;
    private Image hintImage;
    private Image hintWordImage;
    private boolean showHint;
    private byte hintTimer;
    /**
     * Set by drawHint; update consumes it and leaves the screen.
     */
    private boolean hintReady;
    private boolean paused;

    /**
     * Advances one frame per paint call. Within each 13-frame step the sprite is drawn only on the
     * first 10 frames, and every 13th frame selects the next action. From step 0, frames 13, 26,
     * 39 and 52 set actions 0 to 3, after which countDownStep is 4 and the method returns false,
     * so the intro lasts 52 paints. The sprite is built lazily, so nulling it in resetGame replays
     * the countdown.
     */
    private boolean drawCountDown(Graphics g) {
        if (this.countDownSprite == null) {
            this.countDownSprite = new SpritePlayer(new StringBuffer(String.valueOf(Run.resPath)).append("/countDown.png").toString(), new StringBuffer(String.valueOf(Run.resPath)).append("/countDown.crd").toString());
            this.countDownSprite.setAction(0);
            this.countDownSprite.loopsLeft = -1;
        }

        if (this.countDownStep <= 3 && this.countDownFrame < 10) {
            this.countDownSprite.draw(g, this.countDownX, this.countDownY);
        }

        ++this.countDownFrame;
        if (this.countDownFrame % 13 == 0) {
            this.countDownFrame = 0;
            this.countDownSprite.setAction(this.countDownStep++);
            this.countDownSprite.advance();
        }

        if (this.countDownStep > 3) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Arguments are evaluated left to right, so the loadClockImage() call runs before
     * tableClockImage.getWidth() is read, and this loads that image on first use.
     */
    private void drawTimer(Graphics g, int timeLeft) {
        GameUtil.drawNumber(g, this.loadClockImage(), timeLeft, this.scoreBoxPos[0] + this.tableClockImage.getWidth() * 2, this.scoreBoxPos[1], this.clockDigitWidth, this.clockHeight);
        g.drawImage(this.tableClockImage, this.scoreBoxPos[0], this.scoreBoxPos[1], 0);
        g.drawImage(this.scoreImage, this.scorePos[0], this.scorePos[1], 0);
        int score = this.getScore();
        // The score's x moves right by one digit width per digit, plus one more; a score of 11
        // starts at scorePos[0] + the score label width + 3 digit widths.
        GameUtil.drawNumber(g, this.loadClockImage(), score, this.scorePos[0] + this.scoreImage.getWidth() + this.clockDigitWidth * (1 + ("" + score).length()), this.scorePos[1], this.clockDigitWidth, this.clockHeight);
    }

    /**
     * Only item types 4 and 5 earn points, 3 and 1 each; for example two type-4 and five type-5
     * catches give 2*3 + 5*1 = 11.
     */
    private int getScore() {
        return this.scoreCounts[4] * 3 + this.scoreCounts[5] * 1;
    }

    /**
     * Loads the digit strip and the clock box once. The strip holds 14 equally wide glyphs, so its
     * width divided by 14 is one digit's width.
     */
    private Image loadClockImage() {
        if (this.clockDigits == null) {
            this.clockDigits = GameUtil.loadImage("numXLarge");
            this.tableClockImage = GameUtil.loadImage("tableClock");
            this.clockDigitWidth = (byte)(this.clockDigits.getWidth() / 14);
            this.clockHeight = (byte)this.clockDigits.getHeight();
        }

        return this.clockDigits;
    }

    /**
     * Reports loading progress while building the screen. loadImages ends by calling resetGame, so
     * the first round is ready when construction finishes.
     */
    public FallingGoldScreen() {
        this.scorePos = new int[]{120, 0};
        this.scoreImage = null;
        this.menuButtonImage = null;
        this.button3Image = null;
        this.tableMenuImage = null;
        this.tableShopImage = null;
        this.helpOverlay = null;
        this.countDownX = 130;
        this.countDownY = 130;
        this.propColumns = new int[]{75, 110, 160};
        this.shop = null;
        this.hintImage = null;
        this.hintWordImage = null;
        LoadingScreen.setTargetPercent(30);
        this.resultCode = "010403";
        this.loadImages();
        LoadingScreen.setTargetPercent(60);
        this.helpOverlay = new StageScreen();
        LoadingScreen.setTargetPercent(80);
        this.shop = new MenuScreen();
        LoadingScreen.setTargetPercent(90);
        // The help stage 33 opens only while bit 33 of the shared tutorialFlags is clear.
        if ((GameCanvas.instance.tutorialFlags >> 33 & 1L) != 1L) {
            this.helpOverlay.setStage((byte)33);
        }

        LoadingScreen.setTargetPercent(100);
    }

    /**
     * Draws the catch feedback a quarter of the way down the screen: the caught item's icon, frame
     * 12 of the number strip, and the number 1, followed by the star effect at the boy's centre on
     * the ground line. Item types 0 to 3 use smallPropImage frames 0 to 3, and types 4 to 6 use
     * bigPropImage frames 0 to 2.
     */
    private void drawHitEffect(Graphics g) {
        GameUtil.drawImageClipped(g, this.hitItemType > 3 ? this.bigPropImage : this.smallPropImage, (byte)(this.hitItemType > 3 ? this.hitItemType - 3 - 1 : this.hitItemType), this.propColumns[0], this.height / 4 - 5, this.propWidth, this.propHeight);
        GameUtil.drawImageClipped(g, this.numberImage, (byte)12, this.propColumns[1], this.height >> 2, this.digitWidth, this.digitHeight);
        GameUtil.drawNumber(g, this.numberImage, 1, this.propColumns[2], this.height >> 2, this.digitWidth, this.digitHeight);
        this.starEffect.draw(g, this.starX, this.groundY);
        this.starEffect.advance();
    }

    /**
     * Draw order sets the layering: table frame and background first, then the game or the result
     * screen, then the intro countdown and the hint, and finally the shop or, when the shop is
     * closed, the help overlay on top.
     */
    public final void paint(Graphics g) {
        g.drawImage(this.tableImages[0], 0, 0, 0);
        g.drawImage(this.tableImages[1], 0, this.tableTopY, 0);
        g.drawImage(this.tableImages[2], this.width - this.tableRightWidth, this.tableTopY, 0);
        g.drawImage(this.tableImages[3], 0, this.tableTopY + this.tableSideHeight, 0);
        g.drawImage(this.backImage, 20, 33, 0);
        switch(this.phase) {
        case 0:
            // santaFlipped is set while moving right, so the image is mirrored for that direction.
            if (this.santaFlipped) {
                g.drawRegion(this.santaImage, 0, 0, this.santaWidth, this.santaHeight, Sprite.TRANS_MIRROR, this.santaX, 38, 0);
            } else {
                g.drawImage(this.santaImage, this.santaX, 38, 0);
            }

            for(byte index = 0; index < this.fallingItems.size(); ++index) {
                int itemType = ((int[])this.fallingItems.elementAt(index))[0];
                int itemX = ((int[])this.fallingItems.elementAt(index))[1];
                int itemY = ((int[])this.fallingItems.elementAt(index))[2];
                GameUtil.drawImageClipped(g, itemType > 3 ? this.bigPropImage : this.smallPropImage, (byte)(itemType > 3 ? itemType - 1 - 3 : itemType), itemX, itemY, this.propWidth, this.propHeight);
            }

            // The boy's animation advances once per paint, so its speed follows the paint rate.
            this.boySprite.draw(g, this.playerX + this.boySprite.frameWidth, this.groundY + this.boySprite.frameHeight);
            this.boySprite.advance();
            // The catch feedback stays up for five paints before showingHit clears.
            if (this.showingHit) {
                this.drawHitEffect(g);
                ++this.hitFrameCount;
                if (this.hitFrameCount % 5 == 0) {
                    this.hitFrameCount = 0;
                    this.showingHit = false;
                }
            }

            this.drawTableButtons(g, (byte)0);
            if (!this.helpOverlay.active) {
                this.drawTimer(g, (byte)this.countdown);
            }
            break;
        case 1:
            this.resultScreen.paint(g);
        }

        // The countdown is advanced here in paint, and introDone gates the game logic in update.
        // The round's clock therefore starts only after the countdown has been painted through,
        // and it stays held while the help overlay shows.
        if (!this.helpOverlay.active) {
            if (!this.introDone) {
                if (!this.drawCountDown(g)) {
                    this.introDone = true;
                }
            }
        }

        this.drawHint(g);
        if (this.shop.active) {
            this.shop.paint(g);
        } else {
            if (this.helpOverlay.active) {
                this.helpOverlay.paint(g);
            }

        }
    }

    /**
     * Mode 0, the only mode used here, draws the menu button and, when premium is on, the shop
     * button. Images load on first use.
     */
    private void drawTableButtons(Graphics g, byte mode) {
        switch(mode) {
        case 0:
            if (this.tableMenuImage == null) {
                this.tableMenuImage = GameUtil.loadImage("tableMenu");
            }

            g.drawImage(this.tableMenuImage, 5, 284, 0);
            if (ResourceConfig.premium) {
                if (this.tableShopImage == null) {
                    this.tableShopImage = GameUtil.loadImage("tableShop");
                }

                g.drawImage(this.tableShopImage, 179, 284, 0);
            }

            return;
        case 1:
            if (this.menuButtonImage == null) {
                this.menuButtonImage = GameUtil.loadImage("button1");
            }

            g.drawImage(this.menuButtonImage, 5, 284, 0);
            break;
        case 2:
            if (this.button3Image == null) {
                this.button3Image = GameUtil.loadImage("button3");
            }
            break;
        default:
            return;
        }

        g.drawImage(this.button3Image, 179, 284, 0);
    }

    /**
     * The table images' sizes fix the frame layout: table1's height is the top of the side pieces,
     * table3's width is the right inset, and table2's height is the side length. propWidth treats
     * bigPropImage as three frames side by side.
     */
    private void loadImages() {
        this.scoreImage = GameUtil.loadImage("smallGames/score");
        this.tableImages = new Image[4];

        for(byte index = 0; index < this.tableImages.length; ++index) {
            this.tableImages[index] = GameUtil.loadImage(new StringBuffer("table").append(1 + index).toString());
        }

        this.tableTopY = (byte)this.tableImages[0].getHeight();
        this.tableRightWidth = (byte)this.tableImages[2].getWidth();
        this.tableSideHeight = this.tableImages[1].getHeight();
        this.smallPropImage = GameUtil.loadImage("smallGames/prop");
        this.bigPropImage = GameUtil.loadImage("smallGames/fallingGold/prop");
        this.propWidth = (byte)(this.bigPropImage.getWidth() / 3);
        this.propHeight = (byte)this.bigPropImage.getHeight();
        this.santaImage = GameUtil.loadImage("smallGames/fallingGold/santa");
        this.santaWidth = (byte)this.santaImage.getWidth();
        this.santaHeight = (byte)this.santaImage.getHeight();
        this.backImage = GameUtil.loadImage("smallGames/fallingGold/back");
        this.numberImage = GameUtil.loadImage("numXLarge");
        this.digitWidth = (byte)(this.numberImage.getWidth() / 14);
        this.digitHeight = (byte)this.numberImage.getHeight();
        this.starEffect = new SpritePlayer(new StringBuffer(String.valueOf(Run.resPath)).append("/star.png").toString(), new StringBuffer(String.valueOf(Run.resPath)).append("/star.crd").toString());
        this.starEffect.setAction(0);
        this.starEffect.advance();
        this.boySprite = new SpritePlayer(new StringBuffer(String.valueOf(Run.resPath)).append("/smallGames/fallingGold/boy.png").toString(), new StringBuffer(String.valueOf(Run.resPath)).append("/smallGames/fallingGold/boy.crd").toString());
        this.playerWidth = this.boySprite.frameWidth;
        this.boySprite.setAction(0);
        this.boySprite.loopsLeft = -1;
        // resetGame reads santaWidth and playerWidth, so it must run after both are loaded.
        this.resetGame();
    }

    /**
     * Moves every item down by the current fall speed. Once an item's y reaches the boy's catch
     * line, it is tested for a catch; a caught item is counted and removed. An uncaught item is
     * removed once it is more than 5 pixels below groundY. After each removal the index steps
     * back, so the element that slid into that slot is not skipped.
     */
    private void updateFallingItems() {
        for(byte index = 0; index < this.fallingItems.size(); ++index) {
            int[] item;
            (item = (int[])this.fallingItems.elementAt(index))[2] += this.fallSpeeds[this.difficultyLevel];
            if ((item = (int[])this.fallingItems.elementAt(index))[2] >= this.groundY - this.boySprite.frameHeight + this.boySprite.bounds.height) {
                int itemX = item[1];
                // Horizontal overlap test between the boy's bounds, which start at playerX +
                // bounds.left + frameWidth, and the item's span from itemX to itemX + propWidth.
                if (this.playerX + this.boySprite.bounds.left + this.boySprite.frameWidth + this.boySprite.bounds.width > itemX && this.playerX + this.boySprite.bounds.left + this.boySprite.frameWidth - itemX - this.propWidth < 0) {
                    this.hitItemType = (byte)((int[])this.fallingItems.elementAt(index))[0];
                    this.showingHit = true;
                    this.starEffect.setAction(0);
                    this.starEffect.advance();
                    this.starX = this.playerX + this.boySprite.frameWidth / 2;
                    if (((int[])this.fallingItems.elementAt(index))[0] == 6) {
                        // moveStep starts at 12 and drops by one per type-6 catch, so the fourth
                        // such catch sees 9, sets tired and leaves moveStep at 8.
                        if (this.moveStep <= 9) {
                            this.tired = true;
                        }

                        // Type-6 catches are also counted in brickCount for the best-record check
                        // in saveScores.
                        ++this.brickCount;
                        ++this.scoreCounts[((int[])this.fallingItems.elementAt(index))[0]];
                        this.slowDown();
                    } else {
                        ++this.scoreCounts[((int[])this.fallingItems.elementAt(index))[0]];
                    }

                    this.fallingItems.removeElementAt(index);
                    --index;
                    continue;
                }
            }

            if (item[2] > this.groundY + 5) {
                this.fallingItems.removeElementAt(index);
                --index;
            }
        }

    }

    private void slowDown() {
        --this.moveStep;
        if (this.moveStep < 2) {
            this.moveStep = 2;
        }

    }

    /**
     * Once the result screen reports finished, the round is reset, which also sets phase back to
     * 0.
     */
    private void updateResult() {
        if (this.resultScreen != null) {
            if (this.resultScreen.finished) {
                this.resetGame();
                this.resultScreen = null;
            }

        }
    }

    /**
     * Centres both hint images. Every third paint sets hintReady, and update then switches away,
     * so the hint is shown only briefly.
     */
    private void drawHint(Graphics g) {
        if (this.showHint) {
            g.drawImage(this.hintImage, this.width - this.hintImage.getWidth() >> 1, this.height - this.hintImage.getHeight() >> 1, 0);
            g.drawImage(this.hintWordImage, this.width - this.hintWordImage.getWidth() >> 1, this.height - this.hintWordImage.getHeight() >> 1, 0);
            ++this.hintTimer;
            if (this.hintTimer % 3 == 0) {
                this.hintReady = true;
            }

        }
    }

    /**
     * Starts a round. If GameCanvas.instance.itemCounts[5] is above zero, one is consumed and play
     * proceeds; otherwise the hint images are loaded and showHint is set, which leads update to
     * leave the screen soon after.
     */
    private void resetGame() {
        this.hintReady = false;
        this.hintTimer = 0;
        this.showHint = false;
        if (GameCanvas.instance.itemCounts[5] > 0) {
            GameCanvas.instance.itemCounts[5]--;
        } else {
            if (this.hintImage == null) {
                this.hintImage = GameUtil.loadImage("hint");
            }

            if (this.hintWordImage == null) {
                this.hintWordImage = GameUtil.loadImage("hintWord2");
            }

            this.showHint = true;
        }

        this.introDone = false;
        // Nulling the countdown sprite makes drawCountDown rebuild it and replay the intro.
        this.countDownSprite = null;
        this.countDownStep = 0;
        this.countDownFrame = 0;
        this.moveStep = 12;
        this.brickCount = 0;
        this.elapsedSeconds = 0;
        this.elapsedMillis = 0;
        this.countdown = 60;
        this.phase = 0;
        this.scoreCounts = null;
        this.scoreCounts = new byte[7];
        this.santaMovingLeft = false;
        this.difficultyLevel = 0;
        // The play area spans x 20 to 210, which is 190 wide; centring a 50-pixel-wide image, for
        // example, gives 20 + (190 - 50) / 2 = 90.
        this.santaX = 20 + (190 - this.santaWidth) / 2;
        this.spawnTimer = 0;
        this.fallingItems = null;
        this.fallingItems = new Vector();
        this.playerX = 20 + (190 - this.playerWidth) / 2;
        // groundY is derived from playerWidth, not from a height.
        this.groundY = 245 - this.playerWidth;
        this.showingHit = false;
        this.hitFrameCount = 0;
    }

    /**
     * 600 ticks of 100 ms reach 60 s. Setting phase to 1 stops update from calling this again, so
     * scores are saved once per round.
     */
    private void checkTimeUp() {
        if (this.elapsedSeconds >= 60) {
            for(byte index = 0; index < this.scoreCounts.length; ++index) {
                System.out.println(new StringBuffer("scoreList : ").append(index).append(" ").append(this.scoreCounts[index]).toString());
            }

            this.saveScores();
            this.resultScreen = new SmallGame(this.scoreCounts, this.resultCode, (byte)3);
            this.phase = 1;
        }
    }

    /**
     * Caught types 0 to 3 are added to the inventory slots named by Constants.tools[1] to
     * tools[4]. brickCount raises the best record if it is higher, and then progress is saved.
     */
    private void saveScores() {
        GameCanvas.instance.itemCounts[Constants.tools[1]] += this.scoreCounts[0];
        GameCanvas.instance.itemCounts[Constants.tools[2]] += this.scoreCounts[1];
        GameCanvas.instance.itemCounts[Constants.tools[3]] += this.scoreCounts[2];
        GameCanvas.instance.itemCounts[Constants.tools[4]] += this.scoreCounts[3];
        if (GameCanvas.instance.mostBricks < this.brickCount) {
            GameCanvas.instance.mostBricks = this.brickCount;
        }

        GameCanvas.instance.saveProgress();
    }

    /**
     * Reverses direction when the dropper is within 10 pixels of the right limit 210 - santaWidth
     * or at or left of x 30, then moves it by the current speed.
     */
    private void moveSanta() {
        if (this.santaX + 10 >= 210 - this.santaWidth || this.santaX <= 30) {
            this.santaMovingLeft = !this.santaMovingLeft;
        }

        if (!this.santaMovingLeft) {
            this.santaFlipped = true;
            this.santaX += this.santaSpeeds[this.difficultyLevel];
        } else {
            this.santaFlipped = false;
            this.santaX -= this.santaSpeeds[this.difficultyLevel];
        }

    }

    /**
     * Example: a countdown of 35 is not above 40 but is above 20, giving level 1.
     */
    private void updateDifficulty() {
        if (this.countdown > this.difficultyThresholds[0]) {
            this.difficultyLevel = 0;
        } else if (this.countdown > this.difficultyThresholds[1]) {
            this.difficultyLevel = 1;
        } else {
            this.difficultyLevel = 2;
        }

    }

    /**
     * Example: elapsedMillis of 12300 gives 12 seconds and a countdown of 48.
     */
    private void updateElapsed() {
        this.updateSeconds();
        this.countdown = 60 - this.elapsedSeconds;
    }

    private void updateSeconds() {
        this.elapsedSeconds = this.elapsedMillis / 1000;
    }

    /**
     * Left keys (bits 11 or 2) take priority over right keys (bits 13 or 3). The right clamp keeps
     * the boy within x 210. The left clamp snaps to 20 only once playerX + 5 drops below 20, so
     * values from 15 to 19 are kept.
     */
    private void moveBoy(int keyStates) {
        if (!GameUtil.isBitSet(keyStates, 11) && !GameUtil.isBitSet(keyStates, 2)) {
            if (GameUtil.isBitSet(keyStates, 13) || GameUtil.isBitSet(keyStates, 3)) {
                this.playerX += this.moveStep;
                if (this.playerX + this.playerWidth > 210) {
                    this.playerX = 210 - this.playerWidth;
                }
            }

        } else {
            this.playerX -= this.moveStep;
            if (this.playerX + 5 < 20) {
                this.playerX = 20;
            }

        }
    }

    // Weighted random choice over itemWeights (weights sum to 100).
    private byte pickItemType() {
        // Walks the types from highest to lowest, lowering the threshold by each weight. A roll of
        // 80 meets the first threshold of 67, so type 6 is chosen. A roll of 50 falls through to
        // 37, giving type 5. Only rolls 1 and 2 reach type 0.
        byte threshold = 100;
        int roll = GameUtil.nextRandom() % 100 + 1;

        for(byte type = (byte)(this.itemWeights.length - 1); type >= 0; --type) {
            threshold = (byte)(threshold - this.itemWeights[type]);
            if (roll >= threshold) {
                return type;
            }
        }

        return 0;
    }

    /**
     * spawnTimer grows by 100 per tick and resets on each spawn, so at least five ticks pass
     * between items. After that, each tick spawns an item with 31 chances in 100 (rolls 0 to 30).
     * New items start at the dropper's x and y 38, its drawing height.
     */
    private void maybeSpawnItem() {
        if (this.spawnTimer > 400) {
            int roll;
            if ((roll = GameUtil.nextRandom() % 100) <= 30) {
                this.spawnTimer = 0;
                this.fallingItems.addElement(new int[]{this.pickItemType(), this.santaX, 38});
            }

        }
    }

    /**
     * In play, presses on bits 5 and 6 open the shop with different menu codes. The held direction
     * picks the boy's action: 0 (or 4 when tired) moving left, 1 (or 5) moving right, and 2 or 3
     * with no direction, according to lastDirection.
     */
    public final void handleKey(int keyStates, int keyPresses, int releasedKeys) {
        if (this.shop.active) {
            this.shop.handleKey(keyStates, keyPresses, releasedKeys);
        } else if (this.helpOverlay.active) {
            this.helpOverlay.handleKey(keyStates, keyPresses, releasedKeys);
        } else if (this.phase == 0) {
            if (GameUtil.isBitSet(keyPresses, 5)) {
                this.shop.openMenu("0101");
            } else if (GameUtil.isBitSet(keyPresses, 6)) {
                this.shop.openMenu("0201");
            }

            if (GameUtil.isBitSet(keyStates, 11) || GameUtil.isBitSet(keyStates, 2)) {
                this.lastDirection = 0;
            } else if (GameUtil.isBitSet(keyStates, 13) || GameUtil.isBitSet(keyStates, 3)) {
                this.lastDirection = 1;
            }

            if (!GameUtil.isBitSet(keyStates, 2) && !GameUtil.isBitSet(keyStates, 11)) {
                if (!GameUtil.isBitSet(keyStates, 3) && !GameUtil.isBitSet(keyStates, 13)) {
                    switch(this.lastDirection) {
                    case 0:
                        // setAction is called only when the action changes, so a held key does not
                        // call it every tick.
                        if (this.boySprite.action != 2) {
                            System.out.println(this.boySprite.action);
                            this.boySprite.setAction(2);
                        }
                    default:
                        break;
                    case 1:
                        if (this.boySprite.action != 3) {
                            this.boySprite.setAction(3);
                        }
                    }
                } else if (this.tired) {
                    if (this.boySprite.action != 5) {
                        this.boySprite.setAction(5);
                    }
                } else if (this.boySprite.action != 1) {
                    this.boySprite.setAction(1);
                }
            } else if (this.tired) {
                if (this.boySprite.action != 4) {
                    this.boySprite.setAction(4);
                }
            } else if (this.boySprite.action != 0) {
                this.boySprite.setAction(0);
            }

            this.moveBoy(keyStates);
        } else {
            if (this.resultScreen != null) {
                this.resultScreen.handleKey(keyStates, keyPresses, releasedKeys);
            }

        }
    }

    /**
     * Tick order matters: difficulty is taken from the previous tick's countdown before the
     * dropper and the items move. A spawn follows, and the time check runs last on the refreshed
     * countdown.
     */
    public final void update() {
        if (!this.paused) {
            if (this.resultScreen != null) {
                this.resultScreen.update();
            }

            // Clearing the hint images and the flag before switching keeps this branch from firing
            // again.
            if (this.hintReady) {
                this.hintImage = null;
                this.hintWordImage = null;
                this.hintReady = false;
                GameCanvas.instance.switchScreen(3, new String[]{this.resultCode});
            }

            if (this.shop.active) {
                this.shop.update();
            } else if (this.shop.state == 1) {
                GameCanvas.instance.switchScreen(3, new String[]{"01"});
            } else if (this.helpOverlay.active) {
                this.helpOverlay.update();
            } else if (this.phase == 0) {
                if (this.introDone) {
                    this.elapsedMillis += 100;
                    this.updateDifficulty();
                    this.moveSanta();
                    this.updateFallingItems();
                    this.spawnTimer += 100;
                    this.maybeSpawnItem();
                    this.updateElapsed();
                    this.checkTimeUp();
                }
            } else {
                this.updateResult();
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
     * During play, the left and right halves of the play field return 2 and 3, and the bottom
     * buttons return 5 and 6. These are the same numbers handleKey tests as key bits for left,
     * right and the two menu presses.
     */
    public final int hitTest(int x, int y) {
        int result = -1;
        if (this.shop.active) {
            result = this.shop.hitTest(x, y);
        } else if (this.helpOverlay.active) {
            result = this.helpOverlay.hitTest(x, y);
        } else if (this.phase == 0) {
            if (x >= 0 && x <= 120 && y >= 33 && y <= 244) {
                result = 2;
            } else if (x > 120 && x <= 240 && y >= 33 && y <= 244) {
                result = 3;
            } else if (x >= 0 && x <= 65 && y >= 275 && y <= 320) {
                result = 5;
            } else if (x >= 175 && x <= 240 && y >= 275 && y <= 320) {
                result = 6;
            }
        } else if (this.resultScreen != null) {
            result = this.resultScreen.hitTest(x, y);
        }

        return result;
    }
}
