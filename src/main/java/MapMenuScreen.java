/*
 * Runs a map menu screen: a tree of keyed entries is built once from a comma-separated key list,
 * and the parent of the current entry decides which layout paint draws. There are four layouts: a
 * sliding carousel at the top level, an animated walk scene under "01", a three-row chapter list
 * under "0104", and numbered level rows under "0101", "0103" and "0105". handleKey moves between
 * siblings, descends, backs out or launches other screens through
 * GameCanvas.instance.switchScreen, while refused choices start a short bouncing hint popup.
 * Setting mode to 1 hands paint, keys, taps and update to a StageScreen dialog or an overlay
 * screen, and update returns to mode 0 once both are finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The width and height read in paint are inherited instance fields, since this class declares
 * neither.
 */
public final class MapMenuScreen extends GameScreen {

    /**
     * Root of the entry tree, keyed by the empty string and holding the main background; its
     * children are the carousel entries, and update jumps back to children[0] after some overlays
     * close.
     */
    private MenuNode menuRoot;

    /**
     * Loops action 7 while idle; handleKey switches it to action 8 on each move in the walk scene,
     * and paint returns it to 7 once action 8 reaches its last frame.
     */
    private SpritePlayer boyAnim;

    /**
     * Draws the ticket label and ticket count on the chapter list; its fontHeight is halved there
     * to centre the text on the ticket row.
     */
    private DotFont fontRenderer;

    /**
     * Selected entry. paint, handleKey and hitTest all read currentNode.parent, so this must never
     * be the root; back only climbs while the parent's depth is above 0.
     */
    private MenuNode currentNode;

    /**
     * Indexed by use: 0 root background, 1 background of the deeper screens, 2 sparkle, 3 and 4
     * bottom-corner buttons, 5 and 6 row pieces, 7 marker, 8 sheet holding the ticket icon, 9 to
     * 11 hint popup frame and its two texts, 12 carousel pointer.
     */
    private Image[] uiImages;

    /**
     * Plays action 1 while travelling along walkPath and is set back to action 0 when it arrives.
     */
    private SpritePlayer cloudAnim;

    /**
     * Drawn on the chapter list at ticketLayout; the constructor advances it once and paint only
     * draws it.
     */
    private SpritePlayer hintAnim;

    /**
     * Tutorial and story dialog, opened through setStage; while its active flag is set it takes
     * priority over overlay in paint, handleKey, hitTest and update.
     */
    private StageScreen dialog;

    /**
     * Screen opened by a top-level leaf ("02" to "09"); update drops it once it is no longer
     * active.
     */
    private GameScreen overlay;

    public MapMenuScreen()
    {
        // Starts on entry "01".
        this("01");
    }

    /**
     * Fills the layout tables, loads every image while raising the loading percentage, creates the
     * animations, font and dialog, then builds the tree and selects nodeKey. paint dereferences
     * currentNode.parent on the first frame, so nodeKey must name an entry that menuRoot.find
     * locates below the root.
     */
    public MapMenuScreen(String nodeKey) {
        // Nine slots along a curve. Slot 4 (120,217) is where the selected entry rests, and slots
        // 1 and 7 hold its neighbours; the slots in between are used only while an entry slides
        // three slots to the centre after a move.
        this.carouselPositions = new int[][]{{70, 183}, {50, 197}, {60, 207}, {78, 213}, {120, 217}, {160, 213}, {180, 207}, {190, 197}, {170, 183}};
        // Two nine-point cloud paths, [0] after moving to the previous entry and [1] after moving
        // to the next. Path 0 drifts right to x 280, reappears off the left edge at x -40 and
        // comes in to (120,150); path 1 is its mirror. Both end at (120,150), where the entry icon
        // appears.
        this.walkPath = new int[][][]{{{160, 130}, {200, 110}, {240, 90}, 
            {280, 80}, {-40, 80}, {0, 90}, {40, 110}, {80, 130}, {120, 150}}, {{80, 130}, {40, 110}, {0, 90}, 
            {-40, 80}, {280, 80}, {240, 90}, {200, 110}, {160, 130}, {120, 150}}};
        this.boyOrigin = new int[]{120, 265};
        // Sparkle positions per frame on the walk scene: [0] for the mirrored copy on the left,
        // [1] for the right. x moves 1 pixel out and back over four frames, e.g. 30, 29, 28, 29.
        this.sparkleLeft = new int[][][]{{{30, 140}, {29, 140}, {28, 140}, {29, 140}}, {{190, 140}, {191, 140}, {192, 140}, {191, 140}}};
        // Pointer arrow positions per frame on the carousel, [0] left (mirrored) and [1] right,
        // with the same four-frame 1-pixel jiggle.
        this.pointerPositions = new int[][][]{{{10, 195}, {9, 195}, {8, 195}, {9, 195}}, {{225, 195}, {226, 195}, {227, 195}, {226, 195}}};
        // Chapter list x, first row top y and row spacing: row n has its top at 100 + 40n, so row
        // 2 sits at 180.
        this.levelLayout = new int[]{120, 100, 40};
        this.titleOrigin = new int[]{120, 30};
        // hintAnim position (120,250), then the x and y where the ticket label row starts
        // (57,250).
        this.ticketLayout = new int[]{120, 250, 57, 250};
        // Source x, y, width and height of the ticket icon inside the tools image.
        this.ticketIconRegion = new int[]{88, 0, 22, 25};
        // Like sparkleLeft, but the second value is a y offset added to the selected row's y
        // rather than an absolute y.
        this.sparkleOffsets = new int[][][]{{{30, 0}, {29, 0}, {28, 0}, {29, 0}}, {{190, 0}, {191, 0}, {192, 0}, {191, 0}}};
        // Centre of the parent's header image on the numbered row screens.
        this.coinOrigin = new int[]{120, 20};
        // Row x, first row centre y, column gap and row spacing: row n is centred at 50 + 35n,
        // with pieces at x 80, 110 and 140; row 3 is at y 155.
        this.rowLayout = new int[]{80, 50, 30, 35};
        // vertical offsets of the hint popup; the final 0 hides it
        this.bounceOffsets = new int[]{1, -1, 1, -1, 1, -1, 0};
        // Cell width and height in the digit strips; cell n starts at source x 21n.
        this.iconSize = new int[]{21, 30};
        this.mode = 0;
        // Progress reported to LoadingScreen rises in steps as each group of resources loads and
        // reaches 100 only after the tree is built.
        LoadingScreen.setTargetPercent(5);
        this.uiImages = new Image[13];
        this.uiImages[0] = GameUtil.loadImage("mainBG");
        this.uiImages[1] = GameUtil.loadImage("challengeBG");
        this.uiImages[2] = GameUtil.loadImage("achievePoint");
        this.uiImages[3] = GameUtil.loadImage("button1");
        this.uiImages[4] = GameUtil.loadImage("button3");
        LoadingScreen.setTargetPercent(10);
        this.uiImages[5] = GameUtil.loadImage("word1");
        this.uiImages[6] = GameUtil.loadImage("word2");
        this.uiImages[7] = GameUtil.loadImage("menuNew");
        this.uiImages[8] = GameUtil.loadImage("tools");
        this.uiImages[9] = GameUtil.loadImage("hint");
        this.uiImages[10] = GameUtil.loadImage("hintWord");
        this.uiImages[11] = GameUtil.loadImage("hintWord2");
        this.uiImages[12] = GameUtil.loadImage("menuPointer2");
        LoadingScreen.setTargetPercent(20);
        // Local icons used only through the ImageTags made in buildMenu: 0 to 6 carousel icons
        // with their selected versions 7 positions later, 14 to 19 second-level headers, 20 to 22
        // and 25 to 27 the two states of the chapter icons, 23 and 24 the grey and coloured digit
        // strips.
        Image[] iconImages = new Image[28];
        iconImages[0] = GameUtil.loadImage("menu1");
        iconImages[1] = GameUtil.loadImage("menu2");
        iconImages[2] = GameUtil.loadImage("menu3");
        iconImages[3] = GameUtil.loadImage("menu4");
        iconImages[4] = GameUtil.loadImage("menu5");
        iconImages[5] = GameUtil.loadImage("menu6");
        iconImages[6] = GameUtil.loadImage("menu9");
        iconImages[7] = GameUtil.loadImage("menu1S");
        iconImages[8] = GameUtil.loadImage("menu2S");
        iconImages[9] = GameUtil.loadImage("menu3S");
        iconImages[10] = GameUtil.loadImage("menu4S");
        iconImages[11] = GameUtil.loadImage("menu5S");
        iconImages[12] = GameUtil.loadImage("menu6S");
        iconImages[13] = GameUtil.loadImage("menu9S");
        LoadingScreen.setTargetPercent(30);
        iconImages[14] = GameUtil.loadImage("menu11");
        iconImages[15] = GameUtil.loadImage("menu12");
        iconImages[16] = GameUtil.loadImage("menu13");
        iconImages[17] = GameUtil.loadImage("menu14");
        iconImages[18] = GameUtil.loadImage("menu15");
        iconImages[19] = GameUtil.loadImage("menu16");
        LoadingScreen.setTargetPercent(40);
        iconImages[20] = GameUtil.loadImage("menu31");
        iconImages[21] = GameUtil.loadImage("menu32");
        iconImages[22] = GameUtil.loadImage("menu33");
        LoadingScreen.setTargetPercent(50);
        iconImages[24] = GameUtil.loadImage("numXXLarge");
        iconImages[23] = GameUtil.loadImage("numXXLargeGray");
        LoadingScreen.setTargetPercent(60);
        iconImages[25] = GameUtil.loadImage("menu41");
        iconImages[26] = GameUtil.loadImage("menu42");
        iconImages[27] = GameUtil.loadImage("menu43");
        LoadingScreen.setTargetPercent(65);
        // Each SpritePlayer is built from an image and a matching .crd file under Run.resPath; all
        // three are set to loopsLeft -1 after choosing their first action.
        this.boyAnim = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/boy.png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/boy.crd").toString());
        this.boyAnim.setAction(7);
        this.boyAnim.loopsLeft = -1;
        this.cloudAnim = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/cloud.png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/cloud.crd").toString());
        this.cloudAnim.setAction(0);
        this.cloudAnim.loopsLeft = -1;
        LoadingScreen.setTargetPercent(70);
        this.hintAnim = new SpritePlayer((new StringBuffer(String.valueOf(Run.resPath))).append("/achieveHint.png").toString(), (new StringBuffer(String.valueOf(Run.resPath))).append("/achieveHint.crd").toString());
        this.hintAnim.setAction(2);
        this.hintAnim.loopsLeft = -1;
        // The one advance hintAnim gets, so the chapter list shows the frame reached here.
        this.hintAnim.advance();
        this.fontRenderer = new DotFont((new StringBuffer(String.valueOf(Run.resPath))).append("/fontMenu.df").toString(), 2);
        LoadingScreen.setTargetPercent(80);
        this.dialog = new StageScreen();
        LoadingScreen.setTargetPercent(85);
        // Must come after uiImages and the icons are loaded, because the ImageTags capture those
        // images.
        this.buildMenu(ResourceConfig.mapMenuKeys, iconImages);
        LoadingScreen.setTargetPercent(90);
        // cursorIndex 4 and walkIndex at the path end below mean the first frame shows the entry
        // at rest, with no slide or walk.
        this.currentNode = this.menuRoot.find(nodeKey);
        this.cursorIndex = 4;
        this.pointerFrame = 0;
        this.offsetFrame = this.sparkleFrame = 0;
        this.rowFrame = 0;
        this.walkDirection = 0;
        // Last point of the path, so the walk scene opens with the cloud parked at (120,150) and
        // the icon visible.
        this.walkIndex = this.walkPath[this.walkDirection].length - 1;
        // Points at the final 0 offset, which keeps the hint popup hidden until a refused confirm
        // resets the index to 0.
        this.bounceIndex = this.bounceOffsets.length - 1;
        this.bounceState = 0;
        LoadingScreen.setTargetPercent(100);
    }

    /**
     * Turns each key into an ImageTag in the order given; keys not matched below are skipped.
     * Carousel keys carry an Image[] {normal, selected} pair because paint indexes [0] or [1], and
     * deeper keys carry one Image that paint casts directly. The second argument is the
     * background, read only through an entry's children, so only entries with children get one.
     * Lock states are read from GameCanvas once here and not refreshed later.
     */
    private void buildMenu(String menuKeys, Image[] iconImages) {
        PairList childList = new PairList();
        String[] parts = GameUtil.splitString(menuKeys, ",");
        for (int i = 0; i <= parts.length - 1; i++) {
            String key;
            if((key = parts[i]).equals("01"))
            {
                childList.put("01", new ImageTag(this, this.uiImages[1], new Image[]{iconImages[0], iconImages[7]}));
            } else if(key.equals("02"))
            {
                childList.put("02", new ImageTag(this, null, new Image[]{iconImages[1], iconImages[8]}));
            } else if(key.equals("03"))
            {
                childList.put("03", new ImageTag(this, null, new Image[]{iconImages[2], iconImages[9]}));
            } else if(key.equals("04"))
            {
                childList.put("04", new ImageTag(this, null, new Image[]{iconImages[3], iconImages[10]}));
            } else if(key.equals("05"))
            {
                childList.put("05", new ImageTag(this, null, new Image[]{iconImages[4], iconImages[11]}));
            } else if(key.equals("09"))
            {
                childList.put("09", new ImageTag(this, null, new Image[]{iconImages[6], iconImages[13]}));
            } else if(key.equals("0101"))
            {
                childList.put("0101", new ImageTag(this, this.uiImages[1], iconImages[14]));
            } else if(key.equals("010101"))
            {
                // >> binds tighter than &, so this tests bit levelIds[0] of unlockedLevels. If
                // unlockedLevels is 5 (binary 101) and levelIds[0] is 0, the result is 1 and the
                // coloured strip 24 is used; otherwise the grey strip 23.
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[0]) != 1)
                {
                    childList.put("010101", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010101", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010102"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[1]) != 1)
                {
                    childList.put("010102", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010102", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010103"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[2]) != 1)
                {
                    childList.put("010103", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010103", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010104"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[3]) != 1)
                {
                    childList.put("010104", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010104", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010105"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[4]) != 1)
                {
                    childList.put("010105", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010105", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010106"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[5]) != 1)
                {
                    childList.put("010106", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010106", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010107"))
            {
                if((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[6]) != 1)
                {
                    childList.put("010107", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010107", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("0102"))
            {
                childList.put("0102", new ImageTag(this, null, iconImages[15]));
            } else if(key.equals("0103"))
            {
                childList.put("0103", new ImageTag(this, this.uiImages[1], iconImages[16]));
            } else if(key.equals("010301"))
            {
                // The same bit test, against clearedLevels, decides grey or coloured digits for
                // the "0103" rows.
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[0]) != 1)
                {
                    childList.put("010301", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010301", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010302"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[1]) != 1)
                {
                    childList.put("010302", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010302", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010303"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[2]) != 1)
                {
                    childList.put("010303", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010303", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010304"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[3]) != 1)
                {
                    childList.put("010304", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010304", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010305"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[4]) != 1)
                {
                    childList.put("010305", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010305", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010306"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[5]) != 1)
                {
                    childList.put("010306", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010306", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("010307"))
            {
                if((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[6]) != 1)
                {
                    childList.put("010307", new ImageTag(this, null, iconImages[23]));
                } else
                {
                    childList.put("010307", new ImageTag(this, null, iconImages[24]));
                }
            } else if(key.equals("0104"))
            {
                childList.put("0104", new ImageTag(this, this.uiImages[1], iconImages[18]));
            } else if(key.equals("010401"))
            {
                // Chapters use bits 1 to 3 of clearedChapters; a set bit picks icons 20 to 22, a
                // clear bit icons 25 to 27.
                if((1 & GameCanvas.instance.clearedChapters >> 1) == 1)
                {
                    childList.put("010401", new ImageTag(this, null, iconImages[20]));
                } else
                {
                    childList.put("010401", new ImageTag(this, null, iconImages[25]));
                }
            } else if(key.equals("010402"))
            {
                if((1 & GameCanvas.instance.clearedChapters >> 2) == 1)
                {
                    childList.put("010402", new ImageTag(this, null, iconImages[21]));
                } else
                {
                    childList.put("010402", new ImageTag(this, null, iconImages[26]));
                }
            } else if(key.equals("010403"))
            {
                if((1 & GameCanvas.instance.clearedChapters >> 3) == 1)
                {
                    childList.put("010403", new ImageTag(this, null, iconImages[22]));
                } else
                {
                    childList.put("010403", new ImageTag(this, null, iconImages[27]));
                }
            } else if(key.equals("0105"))
            {
                childList.put("0105", new ImageTag(this, this.uiImages[1], iconImages[17]));
            } else if(key.equals("010501"))
            {
                // Progress rows turn coloured only at 100 percent or more.
                if(GameCanvas.instance.progressPercent[0] >= 100)
                {
                    childList.put("010501", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010501", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010502"))
            {
                if(GameCanvas.instance.progressPercent[1] >= 100)
                {
                    childList.put("010502", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010502", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010503"))
            {
                if(GameCanvas.instance.progressPercent[2] >= 100)
                {
                    childList.put("010503", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010503", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010504"))
            {
                if(GameCanvas.instance.progressPercent[3] >= 100)
                {
                    childList.put("010504", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010504", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010505"))
            {
                if(GameCanvas.instance.progressPercent[4] >= 100)
                {
                    childList.put("010505", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010505", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010506"))
            {
                if(GameCanvas.instance.progressPercent[5] >= 100)
                {
                    childList.put("010506", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010506", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("010507"))
            {
                if(GameCanvas.instance.progressPercent[6] >= 100)
                {
                    childList.put("010507", new ImageTag(this, null, iconImages[24]));
                } else
                {
                    childList.put("010507", new ImageTag(this, null, iconImages[23]));
                }
            } else if(key.equals("0106"))
            {
                childList.put("0106", new ImageTag(this, null, iconImages[19]));
            }
        }

        // Root node: its mainBG is the background whenever the current entry is top-level, and its
        // extra stays null because the root is never drawn as an icon.
        this.menuRoot = new MenuNode(new Pair("",
        new ImageTag(this, this.uiImages[0], null)), childList);
    }

    /**
     * Draws one frame and also advances the animation counters (cursorIndex, pointerFrame,
     * walkIndex, the sparkle frames and bounceIndex), so motion speed follows how often paint is
     * called. The background is always the parent's ImageTag image drawn top-left (anchor 20).
     */
    public final void paint(Graphics g) {
        g.drawImage(((ImageTag) (this.currentNode.parent.name.second)).image, 0, 0, 20);
        if (this.currentNode.parent.name.first.equals("")) {
            // cursorIndex differs from 4 only during the three frames after a move, while the
            // carousel slides.
            if (this.cursorIndex != 4) {
				// Neighbours sit every third slot left of the cursor: slot cursor−3 shows the
				// previous entry, cursor−6 the one before it. With cursorIndex 7, index 0 and five
				// children, slot 4 shows child 4 and slot 1 child 3.
				for(int i = this.cursorIndex - 1; i >= 0; i--)
				{
					if((this.cursorIndex - i) % 3 == 0)
					{
						int selectedIndex = this.currentNode.index - (this.cursorIndex - i) / 3;
						if(selectedIndex < 0)
							selectedIndex = this.currentNode.parent.children.length + selectedIndex;
						g.drawImage(((Image[])((ImageTag)(this.currentNode.parent.children[selectedIndex].name.second)).extra)[0], this.carouselPositions[i][0], this.carouselPositions[i][1], 3);
					}
				}
				// Following entries sit every third slot to the right. With cursorIndex 1, index 4
				// and five children, slot 4 shows child 0 and slot 7 child 1.
				for(int i = this.cursorIndex + 1; i <= this.carouselPositions.length - 1; i++)
				{
					if((i - this.cursorIndex) % 3 == 0)
					{
						int selectedIndex = this.currentNode.index + (i - this.cursorIndex) / 3;
						if(selectedIndex > this.currentNode.parent.children.length - 1)
							selectedIndex = selectedIndex - this.currentNode.parent.children.length;
						g.drawImage(((Image[])((ImageTag)(this.currentNode.parent.children[selectedIndex].name.second)).extra)[0], this.carouselPositions[i][0], this.carouselPositions[i][1], 3);
					}
				}
				// The moving entry is drawn last, unselected image [0], so it lies on top of its
				// neighbours.
				g.drawImage(((Image[])((ImageTag)(this.currentNode.name.second)).extra)[0], this.carouselPositions[this.cursorIndex][0], this.carouselPositions[this.cursorIndex][1], 3);
                // Steps one slot toward the centre each frame; from 7 or 1 it reaches 4 in three
                // frames.
                if (this.cursorIndex < 4) {
                    this.cursorIndex++;
                } else if (this.cursorIndex > 4) {
                    this.cursorIndex--;
                }
            } else {
                // At rest the selected image [1] is centred, the next entry sits at slot 7 and the
                // previous at slot 1, both wrapping around the ends.
                g.drawImage(((Image[]) (((ImageTag) (this.currentNode.name.second)).extra))[1], this.carouselPositions[this.cursorIndex][0], this.carouselPositions[this.cursorIndex][1], 3);
                g.drawImage(((Image[]) (((ImageTag) (this.currentNode.parent.children[this.currentNode.index == this.currentNode.parent.children.length - 1 ? 0 : this.currentNode.index + 1].name.second)).extra))[0], this.carouselPositions[7][0], this.carouselPositions[7][1], 3);
                g.drawImage(((Image[]) (((ImageTag) (this.currentNode.parent.children[this.currentNode.index == 0 ? this.currentNode.parent.children.length - 1 : this.currentNode.index - 1].name.second)).extra))[0], this.carouselPositions[1][0], this.carouselPositions[1][1], 3);
            }
            // Right pointer drawn as is, left pointer mirrored with TRANS_MIRROR; both share
            // pointerFrame, which cycles 0 to 3.
            g.drawImage(this.uiImages[12], this.pointerPositions[1][this.pointerFrame][0], this.pointerPositions[1][this.pointerFrame][1], 20);
            g.drawRegion(this.uiImages[12], 0, 0, this.uiImages[12].getWidth(), this.uiImages[12].getHeight(), Sprite.TRANS_MIRROR, this.pointerPositions[0][this.pointerFrame][0], this.pointerPositions[0][this.pointerFrame][1], 20);
            this.pointerFrame++;
            if (this.pointerFrame > this.pointerPositions[0].length - 1) {
                this.pointerFrame = 0;
            }
        } else if (this.currentNode.parent.name.first.equals("01")) {
            // Each animation is drawn at its current frame, then advanced for the next paint.
            this.boyAnim.draw(g, this.boyOrigin[0], this.boyOrigin[1]);
            this.cloudAnim.draw(g, this.walkPath[this.walkDirection][this.walkIndex][0], this.walkPath[this.walkDirection][this.walkIndex][1]);
            this.boyAnim.advance();
            this.cloudAnim.advance();
            // Restores a whole-screen clip so the icon, sparkles and buttons below are not cut by
            // whatever clip was in place.
            g.setClip(0, 0, this.width, this.height);
            // Action 8 plays once per move; at its last frame the boy goes back to the idle action
            // 7.
            if ((this.boyAnim.action == 8) && (this.boyAnim.frameIndex >= this.boyAnim.sequences[8].count - 1)) {
                this.boyAnim.setAction(7);
            }
            // The icon and controls appear only once the cloud has passed its last point. After a
            // move walkIndex is 0; frames draw points 0 to 8, and on the frame drawing point 8 the
            // index reaches 9, is clamped back to 8, and the icon branch runs from then on.
            if (++this.walkIndex > this.walkPath[this.walkDirection].length - 1) {
                this.walkIndex = this.walkPath[this.walkDirection].length - 1;
                // Returns the cloud to its resting action on arrival.
                if (this.cloudAnim.action != 0) {
                    this.cloudAnim.setAction(0);
                }
                // Entry icon centred (anchor 3) on the cloud's resting point (120,150).
                g.drawImage((Image) ((ImageTag) (this.currentNode.name.second)).extra, this.walkPath[this.walkDirection][this.walkIndex][0], this.walkPath[this.walkDirection][this.walkIndex][1], 3);
                g.drawImage(this.uiImages[2], this.sparkleLeft[1][this.sparkleFrame][0], this.sparkleLeft[1][this.sparkleFrame][1], 20);
                g.drawRegion(this.uiImages[2], 0, 0, this.uiImages[2].getWidth(), this.uiImages[2].getHeight(), Sprite.TRANS_MIRROR, this.sparkleLeft[0][this.sparkleFrame][0], this.sparkleLeft[0][this.sparkleFrame][1], 20);
                this.sparkleFrame++;
                if (this.sparkleFrame > this.sparkleLeft[0].length - 1) {
                    this.sparkleFrame = 0;
                }
                // Corner buttons: anchor 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT), 5 pixels in from
                // the sides and 4 up from the bottom.
                g.drawImage(this.uiImages[3], 5, this.height - 4, 36);
                g.drawImage(this.uiImages[4], this.width - 5, this.height - 4, 40);
            }
        } else if (this.currentNode.parent.name.first.equals("0104")) {
            // The parent's own icon serves as the title, anchored TOP|HCENTER (17).
            g.drawImage((Image) ((ImageTag) (this.currentNode.parent.name.second)).extra, this.titleOrigin[0], this.titleOrigin[1], 17);
            for (int i = 0; i <= this.currentNode.parent.children.length - 1; i++) {
                // y comes from each child's index, giving rows 100, 140 and 180 for three
                // chapters.
                g.drawImage((Image) ((ImageTag) (this.currentNode.parent.children[i].name.second)).extra, this.levelLayout[0], this.levelLayout[1] + this.levelLayout[2] * this.currentNode.parent.children[i].index, 17);
            }
            // Sparkles mark the selected chapter row, using the row's top y plus the offset 0.
            g.drawImage(this.uiImages[2], this.sparkleOffsets[0][this.offsetFrame][0], this.levelLayout[1] + this.levelLayout[2] * this.currentNode.index + this.sparkleOffsets[0][this.offsetFrame][1], 20);
            g.drawRegion(this.uiImages[2], 0, 0, this.uiImages[2].getWidth(), this.uiImages[2].getHeight(), Sprite.TRANS_MIRROR, this.sparkleOffsets[1][this.offsetFrame][0], this.levelLayout[1] + this.levelLayout[2] * this.currentNode.index + this.sparkleOffsets[1][this.offsetFrame][1], 20);
            this.offsetFrame++;
            if (this.offsetFrame > this.sparkleOffsets[0].length - 1) {
                this.offsetFrame = 0;
            }
            this.hintAnim.draw(g, this.ticketLayout[0], this.ticketLayout[1]);
            // Fixed label shown before the ticket count.
            String textToPaint = "\u5f53\u524d\u6e38\u4e50\u5238";
            // itemCounts[5] is the same count handleKey requires to be above 0 before opening a
            // chapter.
            String countText = (new StringBuffer(" X ")).append(GameCanvas.instance.itemCounts[5]).toString();
            // Half the font height, so text drawn with a top-left anchor is centred on y 250.
            int textY = this.fontRenderer.fontHeight / 2;
            this.fontRenderer.draw(g, textToPaint, 0, -1, this.ticketLayout[2], this.ticketLayout[3] - textY, 20);
            // Cuts the 22 by 25 icon at (88,0) from the tools image and draws it VCENTER|LEFT
            // (anchor 6) at x 57 + 70 = 127, y 247.
            g.drawRegion(this.uiImages[8], this.ticketIconRegion[0], this.ticketIconRegion[1], this.ticketIconRegion[2], this.ticketIconRegion[3], 0, this.ticketLayout[2] + 70, this.ticketLayout[3] - 3, 6);
            // The count starts at x 57 + 70 + 25 = 152, right of the icon.
            this.fontRenderer.draw(g, countText, 0, -1, this.ticketLayout[2] + 70 + this.ticketIconRegion[3], this.ticketLayout[3] - textY, 20);
            g.drawImage(this.uiImages[3], 5, this.height - 4, 36);
            g.drawImage(this.uiImages[4], this.width - 5, this.height - 4, 40);
        } else if (this.currentNode.parent.name.first.equals("0101") || this.currentNode.parent.name.first.equals("0103") || this.currentNode.parent.name.first.equals("0105")) {
            for (int i = 0; i <= this.currentNode.parent.children.length - 1; i++) {
                ImageTag challengeTag;
                challengeTag = (ImageTag) this.currentNode.parent.children[i].name.second;
                // Row piece at x 80, anchored VCENTER|LEFT (6) on the child's row centre.
                g.drawImage(this.uiImages[5], this.rowLayout[0], this.rowLayout[1] + this.rowLayout[3] * this.currentNode.parent.children[i].index, 6);
                // Digit cell from the strip chosen in buildMenu: source x is 21(i + 1), so row i
                // shows cell i + 1. For i = 2 that is source x 63, a 21 by 30 cell drawn at x 110.
                g.drawRegion((Image) challengeTag.extra, this.iconSize[0] * (i + 1), 0, this.iconSize[0], this.iconSize[1], 0, this.rowLayout[0] + this.rowLayout[2], this.rowLayout[1] + this.rowLayout[3] * this.currentNode.parent.children[i].index, 6);
                // Closing piece at x 80 + 2·30 = 140.
                g.drawImage(this.uiImages[6], this.rowLayout[0] + this.rowLayout[2] * 2, this.rowLayout[1] + this.rowLayout[3] * this.currentNode.parent.children[i].index, 6);
            }
            // Sparkles centred on the selected row, y 50 + 35·index.
            g.drawImage(this.uiImages[2], this.sparkleOffsets[0][this.rowFrame][0], this.rowLayout[1] + this.rowLayout[3] * this.currentNode.index + this.sparkleOffsets[0][this.rowFrame][1], 6);
            g.drawRegion(this.uiImages[2], 0, 0, this.uiImages[2].getWidth(), this.uiImages[2].getHeight(), Sprite.TRANS_MIRROR, this.sparkleOffsets[1][this.rowFrame][0], this.rowLayout[1] + this.rowLayout[3] * this.currentNode.index + this.sparkleOffsets[1][this.rowFrame][1], 6);
            this.rowFrame++;
            if (this.rowFrame > this.sparkleOffsets[0].length - 1) {
                this.rowFrame = 0;
            }
            if (this.currentNode.parent.name.first.equals("0101")) {
                // Marks at most one row: cleared levels are skipped, locked uncleared ones are
                // passed over, and the first level that is unlocked but not cleared gets the
                // marker. Row i uses bit i of each mask.
                for (int i = 0; i <= Constants.levelIds.length - 1; i++) {
                    if ((1 & GameCanvas.instance.clearedLevels >> i) == 1) {
                        continue;
                    }
                    if ((1 & GameCanvas.instance.unlockedLevels >> i) == 1) {
                        // Anchor 10 (VCENTER|RIGHT) puts the marker's right edge at x 80, just
                        // left of the row.
                        g.drawImage(this.uiImages[7], this.rowLayout[0], this.rowLayout[1] + this.rowLayout[3] * i, 10);
                        break;
                    }
                }

                // Header image of the list, centred at (120,20).
                g.drawImage((Image) ((ImageTag) (this.currentNode.parent.name.second)).extra, this.coinOrigin[0], this.coinOrigin[1], 3);
            } else if (this.currentNode.parent.name.first.equals("0103")) {
                // Marks every row whose level is cleared but whose progress is not exactly 100.
                for (int i = 0; i <= GameCanvas.instance.progressPercent.length - 1; i++) {
                    if (GameCanvas.instance.progressPercent[i] != 100 && (1 & GameCanvas.instance.clearedLevels >> i) == 1) {
                        g.drawImage(this.uiImages[7], this.rowLayout[0], this.rowLayout[1] + this.rowLayout[3] * i, 10);
                    }
                }

                g.drawImage((Image) ((ImageTag) (this.currentNode.parent.name.second)).extra, this.coinOrigin[0], this.coinOrigin[1], 3);
            } else if (this.currentNode.parent.name.first.equals("0105")) {
                for (int i = 0; i <= GameCanvas.instance.progressPercent.length - 1; i++) {
                    // Marks every row at 100 percent whose storiesRead bit is still clear;
                    // handleKey sets that bit when the story is opened, which removes the marker.
                    if (GameCanvas.instance.progressPercent[i] == 100 && (1 & GameCanvas.instance.storiesRead >> i) != 1) {
                        g.drawImage(this.uiImages[7], this.rowLayout[0], this.rowLayout[1] + this.rowLayout[3] * i, 10);
                    }
                }

                g.drawImage((Image) ((ImageTag) (this.currentNode.parent.name.second)).extra, this.coinOrigin[0], this.coinOrigin[1], 3);
            }
            g.drawImage(this.uiImages[3], 5, this.height - 4, 36);
            g.drawImage(this.uiImages[4], this.width - 5, this.height - 4, 40);
        }
        // Popup shown while the current offset is non-zero. After a reset to 0 it shows six frames
        // jittering 1 pixel up and down, then the index stops at 6, where the offset is 0, and
        // stays there.
        if (this.bounceOffsets[this.bounceIndex] != 0) {
            g.drawImage(this.uiImages[9], this.width / 2, this.height / 2 + this.bounceOffsets[this.bounceIndex], 3);
            // State 0 text follows a refusal for a locked or unmet entry; state 1 text follows a
            // chapter refused for lack of tickets.
            switch (this.bounceState) {
                case 0:
                    g.drawImage(this.uiImages[10], this.width / 2, this.height / 2 + this.bounceOffsets[this.bounceIndex], 3);
                    break;
                case 1:
                    g.drawImage(this.uiImages[11], this.width / 2, this.height / 2 + this.bounceOffsets[this.bounceIndex], 3);
                    break;
                default:
                    break;
            }
            this.bounceIndex++;
            if (this.bounceIndex > this.bounceOffsets.length - 1) {
                this.bounceIndex = this.bounceOffsets.length - 1;
            }
        }
        // Drawn last so the dialog or overlay covers the menu; the dialog wins while it is active.
        if (this.mode == 1) {
            if (this.dialog.active) {
                this.dialog.paint(g);
            } else if (this.overlay != null) {
                this.overlay.paint(g);
            }
        }
    }

    /**
     * Reads only pressedKeys in mode 0, tested bit by bit through GameUtil.isBitSet. The previous,
     * next, confirm and back checks are separate ifs in that order, so several bits in one call
     * all apply, each acting on the entry the previous check left.
     */
    public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
        if (this.mode == 0) {
            // previous entry
            if (GameUtil.isBitSet(pressedKeys, 0) || GameUtil.isBitSet(pressedKeys, 9) || GameUtil.isBitSet(pressedKeys, 2) || GameUtil.isBitSet(pressedKeys, 11)) {
                int j;
                // Moving back from the first sibling wraps to the last.
                if ((j = this.currentNode.index) <= 0) {
                    j = this.currentNode.parent.children.length - 1;
                } else {
                    j--;
                }
                this.currentNode = this.currentNode.parent.children[j];
                if (this.currentNode.parent.name.first.equals("")) {
                    // Slot 1 makes the new entry slide in from the left over the next three
                    // frames.
                    this.cursorIndex = 1;
                } else if (this.currentNode.parent.name.first.equals("01")) {
                    // Restarts cloud path 0 from its first point and plays the boy's one-shot
                    // action 8.
                    this.walkIndex = 0;
                    this.walkDirection = 0;
                    this.boyAnim.setAction(8);
                    this.cloudAnim.setAction(1);
                }
                
            }
            // next entry
            if (GameUtil.isBitSet(pressedKeys, 1) || GameUtil.isBitSet(pressedKeys, 15) || GameUtil.isBitSet(pressedKeys, 3) || GameUtil.isBitSet(pressedKeys, 13)) {
                int j;
                // Moving on from the last sibling wraps to the first.
                if ((j = this.currentNode.index) >= this.currentNode.parent.children.length - 1) {
                    j = 0;
                } else {
                    j++;
                }
                this.currentNode = this.currentNode.parent.children[j];
                if (this.currentNode.parent.name.first.equals("")) {
                    // Slot 7 makes the new entry slide in from the right.
                    this.cursorIndex = 7;
                } else if (this.currentNode.parent.name.first.equals("01")) {
                    this.walkIndex = 0;
                    this.walkDirection = 1;
                    this.boyAnim.setAction(8);
                    this.cloudAnim.setAction(1);
                }
                
            }
            // confirm
            if (GameUtil.isBitSet(pressedKeys, 4) || GameUtil.isBitSet(pressedKeys, 5) || GameUtil.isBitSet(pressedKeys, 12)) {
                // Entries with children always descend to the first child. For "01" and "0104" the
                // first time (tutorial bit 7 or 30 clear) a dialog also opens; the descent still
                // happens, so the dialog covers the child screen.
                if (this.currentNode.children.length > 0) {
                    if (this.currentNode.name.first.equals("01") && (1L & GameCanvas.instance.tutorialFlags >> 7) != 1L) {
                        this.mode = 1;
                        this.dialog.setStage((byte) 7);
                    }
                    if (this.currentNode.name.first.equals("0104") && (1L & GameCanvas.instance.tutorialFlags >> 30) != 1L) {
                        this.mode = 1;
                        this.dialog.setStage((byte) 30);
                    }
                    this.currentNode = this.currentNode.children[0];
                } else if (this.currentNode.name.first.equals("02")) {
                    this.overlay = new SoundPromptScreen(true);
                    this.mode = 1;
                } else if (this.currentNode.name.first.equals("03")) {
                    this.overlay = new GameIntroPanel((byte) 1);
                    this.mode = 1;
                } else if (this.currentNode.name.first.equals("04")) {
                    this.overlay = new GameIntroPanel((byte) 0);
                    this.mode = 1;
                } else if (this.currentNode.name.first.equals("05")) {
                    this.overlay = new ConfirmScreen(0);
                    this.mode = 1;
                } else if (this.currentNode.name.first.equals("09")) {
                    this.overlay = new ConfirmScreen(1);
                    this.mode = 1;
                } else if (this.currentNode.name.first.equals("010401")) {
                    if ((1 & GameCanvas.instance.clearedChapters >> 1) == 1) {
                        if (GameCanvas.instance.itemCounts[5] > 0) {
                            GameCanvas.instance.switchScreen(10, null);
                        } else {
                            this.bounceIndex = 0;
                            this.bounceState = 1;
                        }
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010402")) {
                    if ((1 & GameCanvas.instance.clearedChapters >> 2) == 1) {
                        if (GameCanvas.instance.itemCounts[5] > 0) {
                            GameCanvas.instance.switchScreen(11, null);
                        } else {
                            this.bounceIndex = 0;
                            this.bounceState = 1;
                        }
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010403")) {
                    if ((1 & GameCanvas.instance.clearedChapters >> 3) == 1) {
                        if (GameCanvas.instance.itemCounts[5] > 0) {
                            GameCanvas.instance.switchScreen(12, null);
                        } else {
                            this.bounceIndex = 0;
                            this.bounceState = 1;
                        }
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010101")) {
                    // The first level entry switches without testing its unlock bit; the other six
                    // test it. The first argument is 0 for these entries and 2 for the "0103"
                    // entries below.
                    GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[0])});
                } else if (this.currentNode.name.first.equals("010102")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[1]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[1])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010103")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[2]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[2])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010104")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[3]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[3])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010105")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[4]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[4])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010106")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[5]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[5])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010107")) {
                    if ((1 & GameCanvas.instance.unlockedLevels >> Constants.levelIds[6]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(0), new Integer(Constants.levelIds[6])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("0102")) {
                    // Screen 5 opens only when highestProgress is strictly greater than
                    // challengeProgress[0].
                    if (GameCanvas.instance.highestProgress > Constants.challengeProgress[0]) {
                        GameCanvas.instance.switchScreen(5, null);
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010301")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[0]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[0])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010302")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[1]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[1])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010303")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[2]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[2])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010304")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[3]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[3])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010305")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[4]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[4])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010306")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[5]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[5])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010307")) {
                    if ((1 & GameCanvas.instance.clearedLevels >> Constants.levelIds[6]) == 1) {
                        GameCanvas.instance.switchScreen(4, new Integer[]{new Integer(2), new Integer(Constants.levelIds[6])});
                    } else {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("0106")) {
                    GameCanvas.instance.switchScreen(13, null);
                } else if (this.currentNode.name.first.equals("010501")) {
                    // Requires exactly 100, while buildMenu colours the row at 100 or more. Sets
                    // bit k of storiesRead (1, 2, 4 up to 64 for entries 1 to 7) and saves before
                    // switching, so the flag is stored before screen 14 takes over.
                    if(GameCanvas.instance.progressPercent[0] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 1;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[0])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010502"))
                {
                    if(GameCanvas.instance.progressPercent[1] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 2;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[1])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if(this.currentNode.name.first.equals("010503"))
                {
                    if(GameCanvas.instance.progressPercent[2] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 4;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[2])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010504"))
                {
                    if(GameCanvas.instance.progressPercent[3] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 8;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[3])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010505"))
                {
                    if(GameCanvas.instance.progressPercent[4] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 16;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[4])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010506"))
                {
                    if(GameCanvas.instance.progressPercent[5] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 32;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[5])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                } else if (this.currentNode.name.first.equals("010507"))
                {
                    if(GameCanvas.instance.progressPercent[6] == 100)
                    {
                        GameCanvas.instance.storiesRead |= 64;
                        GameCanvas.instance.saveProgress();
                        GameCanvas.instance.switchScreen(14, new Integer[]{new Integer(Constants.levelIds[6])});
                    } else
                    {
                        this.bounceIndex = 0;
                        this.bounceState = 0;
                    }
                }
                
            }
            // back
            if (GameUtil.isBitSet(pressedKeys, 6) && this.currentNode.parent.depth > 0) {
                this.currentNode = this.currentNode.parent;
                return;
            }
        } else if (this.mode == 1) {
            // In mode 1 the dialog takes every key while active; the overlay gets keys only after
            // that.
            if (this.dialog.active) {
                this.dialog.handleKey(heldKeys, pressedKeys, releasedKeys);
                return;
            }
            if (this.overlay != null) {
                this.overlay.handleKey(heldKeys, pressedKeys, releasedKeys);
            }
        }
    }

    /**
     * In mode 0, checks one-time dialogs in a fixed order: cleared bits 0 to 6 against tutorial
     * bits 34 to 40, then progress 100 on levels 0 to 6 against bits 41 to 47. The first match
     * opens that stage and returns, so at most one dialog starts per update. The test runs again
     * on every update in mode 0, and only the tutorial bit stops a stage from opening again.
     */
    public final void update() {
        if (this.mode == 0) {
            // clearedLevels is shifted as an int and tutorialFlags as a long; comparing the long
            // result with 1 widens the int literal.
            if ((1 & GameCanvas.instance.clearedLevels >> 0) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 34) != 1) {
                this.dialog.setStage((byte) 34);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 1) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 35) != 1) {
                this.dialog.setStage((byte) 35);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 2) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 36) != 1) {
                this.dialog.setStage((byte) 36);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 3) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 37) != 1) {
                this.dialog.setStage((byte) 37);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 4) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 38) != 1) {
                this.dialog.setStage((byte) 38);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 5) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 39) != 1) {
                this.dialog.setStage((byte) 39);
                this.mode = 1;
                return;
            }
            if ((1 & GameCanvas.instance.clearedLevels >> 6) == 1 && (1L & GameCanvas.instance.tutorialFlags >> 40) != 1) {
                this.dialog.setStage((byte) 40);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[0] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 41) != 1) {
                this.dialog.setStage((byte) 41);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[1] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 42) != 1) {
                this.dialog.setStage((byte) 42);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[2] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 43) != 1) {
                this.dialog.setStage((byte) 43);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[3] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 44) != 1) {
                this.dialog.setStage((byte) 44);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[4] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 45) != 1) {
                this.dialog.setStage((byte) 45);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[5] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 46) != 1) {
                this.dialog.setStage((byte) 46);
                this.mode = 1;
                return;
            }
            if (GameCanvas.instance.progressPercent[6] == 100 && (1L & GameCanvas.instance.tutorialFlags >> 47) != 1) {
                this.dialog.setStage((byte) 47);
                this.mode = 1;
                return;
            }
        }
        if (this.mode == 1) {
            // Returning here keeps mode 1 until the dialog reports inactive.
            if (this.dialog.active) {
                this.dialog.update();
                return;
            }
            if (this.overlay != null) {
                this.overlay.update();
                // The overlay keeps mode 1 for as long as it stays active after its own update.
                if (this.overlay.active) {
                    return;
                }
                // A finished overlay with state 1 while sfxVolume is not 2 sends the selection
                // back to the first top-level entry.
                if (this.overlay.state == 1 && GameCanvas.instance.sfxVolume != 2) {
                    this.currentNode = this.menuRoot.children[0];
                }
                this.overlay = null;
            }
            // Reached once the dialog is inactive and any overlay has been dropped: input goes
            // back to the menu and GameCanvas.resume is called.
            this.mode = 0;
            GameCanvas.instance.resume();
        }
    }

    /**
     * Maps a tap to a code, or -1 for none; the boxes use 240 by 320 screen coordinates. 2 and 3
     * are the left and right areas, 4 the centre slot, and 5 and 6 the bottom-corner buttons. On
     * the row and chapter screens a tap on a row changes currentNode directly and returns -1. Mode
     * 1 defers to the dialog or overlay.
     */
    public final int hitTest(int x, int y) {
        int result = -1;
        if (this.mode == 0) {
            if (this.currentNode.parent.name.first.equals("")) {
                // The side boxes cover the pointer arrows near y 195; the centre box covers slot 4
                // at (120,217).
                if (x >= 0 && x <= 50 && y >= 185 && y <= 210) {
                    result = 2;
                } else if (x >= 190 && x <= 240 && y >= 185 && y <= 210) {
                    result = 3;
                } else if (x >= 70 && x <= 170 && y >= 200 && y <= 230) {
                    result = 4;
                }
            } else if (this.currentNode.parent.name.first.equals("01")) {
                // Side boxes around the cloud's path at mid height, and corner boxes where paint
                // draws the two buttons.
                if (x >= 0 && x <= 60 && y >= 125 && y <= 170) {
                    result = 2;
                } else if (x >= 180 && x <= 240 && y >= 125 && y <= 170) {
                    result = 3;
                } else if (x >= 0 && x <= 65 && y >= 280 && y <= 320) {
                    result = 5;
                } else if (x >= 175 && x <= 240 && y >= 280 && y <= 320) {
                    result = 6;
                }
            } else if (this.currentNode.parent.name.first.equals("0101") || this.currentNode.parent.name.first.equals("0103") || this.currentNode.parent.name.first.equals("0105")) {
                // Boxes 30 pixels tall at a 35-pixel spacing from y 35, matching row centres 50 +
                // 35n; row n selects child n, for up to seven rows.
                if (x >= 60 && x <= 180 && y >= 35 && y <= 65) {
                    this.currentNode = this.currentNode.parent.children[0];
                } else if (x >= 60 && x <= 180 && y >= 70 && y <= 100) {
                    this.currentNode = this.currentNode.parent.children[1];
                } else if (x >= 60 && x <= 180 && y >= 105 && y <= 135) {
                    this.currentNode = this.currentNode.parent.children[2];
                } else if (x >= 60 && x <= 180 && y >= 140 && y <= 170) {
                    this.currentNode = this.currentNode.parent.children[3];
                } else if (x >= 60 && x <= 180 && y >= 175 && y <= 205) {
                    this.currentNode = this.currentNode.parent.children[4];
                } else if (x >= 60 && x <= 180 && y >= 210 && y <= 240) {
                    this.currentNode = this.currentNode.parent.children[5];
                } else if (x >= 60 && x <= 180 && y >= 245 && y <= 275) {
                    this.currentNode = this.currentNode.parent.children[6];
                } else if (x >= 0 && x <= 70 && y >= 280 && y <= 320) {
                    result = 5;
                } else if (x >= 170 && x <= 240 && y >= 280 && y <= 320) {
                    result = 6;
                }
            } else if (this.currentNode.parent.name.first.equals("0104")) {
                // Boxes at the 40-pixel chapter spacing, around the rows drawn from y 100, 140 and
                // 180.
                if (x >= 60 && x <= 180 && y >= 95 && y <= 125) {
                    this.currentNode = this.currentNode.parent.children[0];
                } else if (x >= 60 && x <= 180 && y >= 135 && y <= 165) {
                    this.currentNode = this.currentNode.parent.children[1];
                } else if (x >= 60 && x <= 180 && y >= 175 && y <= 205) {
                    this.currentNode = this.currentNode.parent.children[2];
                } else if (x >= 0 && x <= 70 && y >= 280 && y <= 320) {
                    result = 5;
                } else if (x >= 170 && x <= 240 && y >= 280 && y <= 320) {
                    result = 6;
                }
            }
        } else if (this.mode == 1) {
            if (this.dialog.active) {
                result = this.dialog.hitTest(x, y);
            } else if (this.overlay != null) {
                result = this.overlay.hitTest(x, y);
            }
        }
        return result;
    }


    private final int carouselPositions[][];


    private final int walkPath[][][];

    private final int boyOrigin[];

    /**
     * Sparkle frame for the chapter list, cycling 0 to 3.
     */
    private int offsetFrame;

    private final int sparkleLeft[][][];

    private final int pointerPositions[][][];

    /**
     * 0 while the menu takes input; 1 while a dialog or overlay is shown.
     */
    private int mode;

    private final int levelLayout[];

    private final int titleOrigin[];

    private final int ticketLayout[];

    private final int ticketIconRegion[];

    private final int sparkleOffsets[][][];

    private final int coinOrigin[];

    private final int rowLayout[];

    private final int bounceOffsets[];

    private final int iconSize[];

    /**
     * Carousel slot of the moving entry; 4 at rest, 1 or 7 straight after a move.
     */
    private int cursorIndex;

    /**
     * Frame of the carousel pointer jiggle, cycling 0 to 3.
     */
    private int pointerFrame;

    /**
     * Point index into walkPath[walkDirection]; reset to 0 on a move and held at 8 after arrival.
     */
    private int walkIndex;

    /**
     * 0 after moving to the previous entry, 1 after moving to the next.
     */
    private int walkDirection;

    /**
     * Sparkle frame for the walk scene, advanced only after the cloud has arrived.
     */
    private int sparkleFrame;

    /**
     * Sparkle frame for the numbered row screens.
     */
    private int rowFrame;

    /**
     * Index into bounceOffsets; set to 0 to start the popup, held at the last index once it is
     * hidden.
     */
    private int bounceIndex;

    /**
     * Chooses the popup text: 0 or 1, as set by handleKey.
     */
    private int bounceState;

}
