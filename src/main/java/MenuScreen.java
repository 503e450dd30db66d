/*
 * Shows a two-level menu built from a comma-separated key list, lets the player move through
 * groups, and hands chosen entries to sub-screens. Three views take turns: 0 lists the current
 * group's icons with a pair of bouncing markers around the selection, 1 paints, updates and
 * forwards keys to a sub-screen, and 2 shows the selected icon alone and waits for confirm or
 * cancel. openMenu must run before painting or input, since it sets the selected node and its
 * group. update returns to view 0 once the sub-screen turns inactive.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen extends GameScreen {
    private MenuNode rootNode;
    private int view;
    private Image[] menuImages;
    /**
     * Group 01 layout: icon centre x, first row's centre y, and row spacing, so rows sit at y 100,
     * 130, 160 and so on.
     */
    private final int[] slotPos = new int[]{120, 100, 30};
    /**
     * Same layout for group 02, whose rows start at y 120 and sit 60 apart.
     */
    private final int[] slotPosAlt = new int[]{120, 120, 60};
    private Image[] hudImages = new Image[4];
    private int bounceIndex;
    /**
     * Marker offsets cycled once per paint, moving the markers in and out by up to two pixels.
     */
    private final int[] bounceOffsets = new int[]{50, 49, 48, 49};
    private MenuNode selectedNode;
    private MenuNode currentGroup;
    private GameScreen subScreen;

    /**
     * The menu images must load before buildTree, which copies those references into its icons;
     * the image used for key 0202 is loaded only when ResourceConfig.premium is set. The menu
     * starts inactive until openMenu.
     */
    public MenuScreen() {
        this.hudImages[0] = GameUtil.loadImage("challengeBG");
        this.hudImages[1] = GameUtil.loadImage("achievePoint");
        this.hudImages[2] = GameUtil.loadImage("button1");
        this.hudImages[3] = GameUtil.loadImage("button3");

        this.menuImages = new Image[6];
        this.menuImages[0] = GameUtil.loadImage("gameMenuBack");
        this.menuImages[1] = GameUtil.loadImage("gameMenuSound");
        this.menuImages[2] = GameUtil.loadImage("gameMenuHelp");
        this.menuImages[3] = GameUtil.loadImage("gameMenuAbout");
        this.menuImages[4] = GameUtil.loadImage("gameMenuExit");
        if (ResourceConfig.premium) {
            this.menuImages[5] = GameUtil.loadImage("gameMenuBag");
        }

        this.buildTree(ResourceConfig.featureFlags);
        this.active = false;
    }

    /**
     * Selects the node found for key, shows its parent group and restarts the marker bounce. If
     * the lookup gives null, reading its parent throws and the menu stays inactive.
     */
    public final void openMenu(String key) {
        try {
            this.selectedNode = this.rootNode.find(key);
            this.currentGroup = this.selectedNode.parent;
            this.active = true;
            this.state = 0;
            this.bounceIndex = 0;
            this.view = 0;
        } catch (NullPointerException e) {
            this.active = false;
        }

    }

    /**
     * Each known key becomes a MenuIcon in a PairList, from which MenuNode builds the tree; group
     * keys 01 and 02 get no image, and unknown keys are dropped. For "01,0101,0105" the list holds
     * three entries.
     */
    private void buildTree(String menuKeys) {
        PairList list = new PairList();
        String[] keys = GameUtil.splitString(menuKeys, ",");

        for (int ix = 0; ix <= keys.length - 1; ++ix) {
            String str;
            if ((str = keys[ix]).equals("01")) {
                list.put("01", new MenuIcon(this, null));
            } else if (str.equals("0101")) {
                list.put("0101", new MenuIcon(this, this.menuImages[0]));
            } else if (str.equals("0102")) {
                list.put("0102", new MenuIcon(this, this.menuImages[1]));
            } else if (str.equals("0103")) {
                list.put("0103", new MenuIcon(this, this.menuImages[2]));
            } else if (str.equals("0104")) {
                list.put("0104", new MenuIcon(this, this.menuImages[3]));
            } else if (str.equals("0105")) {
                list.put("0105", new MenuIcon(this, this.menuImages[4]));
            } else if (str.equals("02")) {
                list.put("02", new MenuIcon(this, null));
            } else if (str.equals("0201")) {
                list.put("0201", new MenuIcon(this, this.menuImages[0]));
            } else if (str.equals("0202")) {
                list.put("0202", new MenuIcon(this, this.menuImages[5]));
            }
        }

        this.rootNode = new MenuNode((Pair) null, list);
    }

    public final void paint(Graphics g) {
        switch (this.view) {
            case 0:
                g.drawImage(this.hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.hudImages[2], 5, this.height - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(this.hudImages[3], this.width - 5, this.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
                // Markers are placed from the screen width while icons sit at the fixed x 120, so
                // the two line up on a 240-pixel-wide screen.
                if (this.currentGroup.name.first.equals("01")) {
                    for (int ix = 0; ix <= this.currentGroup.children.length - 1; ++ix) {
                        g.drawImage(((MenuIcon) this.currentGroup.children[ix].name.second).image, this.slotPos[0], this.slotPos[1] + this.currentGroup.children[ix].index * this.slotPos[2], Graphics.HCENTER | Graphics.VCENTER);
                    }

                    // The left marker ends offset pixels short of the icon's left edge, and a
                    // mirrored copy does the same on the right: width 240, icon width 100 and
                    // offset 50 start the left marker at x 20 and end the right one at x 220.
                    g.drawImage(this.hudImages[1], (this.width - ((MenuIcon) this.selectedNode.name.second).image.getWidth()) / 2 - this.bounceOffsets[this.bounceIndex], this.slotPos[1] + this.slotPos[2] * this.selectedNode.index, Graphics.VCENTER | Graphics.LEFT);
                    g.drawRegion(this.hudImages[1], 0, 0, this.hudImages[1].getWidth(), this.hudImages[1].getHeight(), Sprite.TRANS_MIRROR, this.width - (this.width - ((MenuIcon) this.selectedNode.name.second).image.getWidth()) / 2 + this.bounceOffsets[this.bounceIndex], this.slotPos[1] + this.slotPos[2] * this.selectedNode.index, Graphics.VCENTER | Graphics.RIGHT);
                    // The bounce advances on every paint, so its speed follows the repaint rate.
                    ++this.bounceIndex;
                    if (this.bounceIndex > this.bounceOffsets.length - 1) {
                        this.bounceIndex = 0;
                    }
                } else if (this.currentGroup.name.first.equals("02")) {
                    for (int ix = 0; ix <= this.currentGroup.children.length - 1; ++ix) {
                        g.drawImage(((MenuIcon) this.currentGroup.children[ix].name.second).image, this.slotPosAlt[0], this.slotPosAlt[1] + this.currentGroup.children[ix].index * this.slotPosAlt[2], Graphics.HCENTER | Graphics.VCENTER);
                    }

                    g.drawImage(this.hudImages[1], (this.width - ((MenuIcon) this.selectedNode.name.second).image.getWidth()) / 2 - this.bounceOffsets[this.bounceIndex], this.slotPosAlt[1] + this.slotPosAlt[2] * this.selectedNode.index, Graphics.VCENTER | Graphics.LEFT);
                    g.drawRegion(this.hudImages[1], 0, 0, this.hudImages[1].getWidth(), this.hudImages[1].getHeight(), Sprite.TRANS_MIRROR, this.width - (this.width - ((MenuIcon) this.selectedNode.name.second).image.getWidth()) / 2 + this.bounceOffsets[this.bounceIndex], this.slotPosAlt[1] + this.slotPosAlt[2] * this.selectedNode.index, Graphics.VCENTER | Graphics.RIGHT);
                    ++this.bounceIndex;
                    if (this.bounceIndex > this.bounceOffsets.length - 1) {
                        this.bounceIndex = 0;
                    }
                }
                break;
            case 1:
                if (this.subScreen != null) {
                    this.subScreen.paint(g);
                }
                break;
            case 2:
                // Confirmation view: the same background and soft-key buttons, with the selected
                // entry's icon just above the centre.
                g.drawImage(this.hudImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.hudImages[2], 5, this.height - 4, Graphics.BOTTOM | Graphics.LEFT);
                g.drawImage(this.hudImages[3], this.width - 5, this.height - 4, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0x7790);
                g.drawImage(((MenuIcon) this.selectedNode.name.second).image, this.width / 2, this.height / 2 - 5, Graphics.BOTTOM | Graphics.HCENTER);
        }

    }

    /**
     * The move tests run before the activate test, so a call with both bits set acts on the newly
     * selected entry.
     */
    public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys) {
        switch (this.view) {
            case 0:
                // Bits 0 or 9 move up, wrapping from the first entry to the last: in a five-entry
                // group index 0 goes to 4. Bits 9, 15 and 12 match the indices keyToDigit gives
                // for KEY_NUM2, KEY_NUM8 and KEY_NUM5.
                if (GameUtil.isBitSet(pressedKeys, 0) || GameUtil.isBitSet(pressedKeys, 9)) {
                    int prevIndex;
                    if ((prevIndex = this.selectedNode.index) <= 0) {
                        prevIndex = this.currentGroup.children.length - 1;
                    } else {
                        --prevIndex;
                    }

                    this.selectedNode = this.currentGroup.children[prevIndex];
                }

                // Bits 1 or 15 move down, wrapping from the last entry back to index 0.
                if (GameUtil.isBitSet(pressedKeys, 1) || GameUtil.isBitSet(pressedKeys, 15)) {
                    int nextIndex;
                    if ((nextIndex = this.selectedNode.index) >= this.currentGroup.children.length - 1) {
                        nextIndex = 0;
                    } else {
                        ++nextIndex;
                    }

                    this.selectedNode = this.currentGroup.children[nextIndex];
                }

                if (GameUtil.isBitSet(pressedKeys, 4) || GameUtil.isBitSet(pressedKeys, 5) || GameUtil.isBitSet(pressedKeys, 12)) {
                    // An entry with children is entered at its first child; leaf keys open a
                    // sub-screen in view 1, switch to confirmation view 2, or close the menu.
                    if (this.selectedNode.children.length > 0) {
                        this.currentGroup = this.selectedNode;
                        this.selectedNode = this.selectedNode.children[0];
                    } else if (this.selectedNode.name.first.equals("0102")) {
                        this.view = 1;
                        this.subScreen = new SoundPromptScreen(true);
                    } else if (this.selectedNode.name.first.equals("0103")) {
                        this.view = 1;
                        this.subScreen = new GameIntroPanel((byte) 1);
                    } else if (this.selectedNode.name.first.equals("0104")) {
                        this.view = 1;
                        this.subScreen = new GameIntroPanel((byte) 0);
                    } else if (this.selectedNode.name.first.equals("0105")) {
                        this.view = 2;
                    } else if (this.selectedNode.name.first.equals("0101")) {
                        this.active = false;
                    } else if (this.selectedNode.name.first.equals("0201")) {
                        this.active = false;
                    } else if (this.selectedNode.name.first.equals("0202")) {
                        this.view = 1;
                        this.subScreen = new PurchaseScreen((byte) 1);
                    }
                }

                // Back climbs one level while the current group's depth exceeds 1, returning at
                // once so the menu stays open; at the top it closes the menu.
                if (GameUtil.isBitSet(pressedKeys, 6)) {
                    if (this.selectedNode.parent.depth > 1) {
                        this.selectedNode = this.currentGroup;
                        this.currentGroup = this.currentGroup.parent;
                        return;
                    }

                    this.active = false;
                }
                break;
            case 1:
                if (this.subScreen != null) {
                    this.subScreen.handleKey(heldKeys, pressedKeys, releasedKeys);
                }
                break;
            case 2:
                // In the confirmation view, bit 5 closes the menu with state 1 and bit 6 returns
                // to the list.
                if (GameUtil.isBitSet(pressedKeys, 5)) {
                    this.active = false;
                    this.state = 1;
                } else if (GameUtil.isBitSet(pressedKeys, 6)) {
                    this.view = 0;
                }
        }

    }

    /**
     * Every path into view 1 sets subScreen, so it is not null here. Once it turns inactive the
     * menu goes back to the list, drops it and calls GameCanvas.instance.resume.
     */
    public final void update() {
        if (this.view == 1) {
            if (!this.subScreen.active) {
                this.view = 0;
                this.subScreen = null;
                GameCanvas.instance.resume();
            } else {
                this.subScreen.update();
            }
        }

    }

    /**
     * In view 0 a touch selects the row whose band holds y, each band 30 pixels tall around a row
     * centre: y 140 in group 01 falls in 115 to 145 and picks the second entry. All five group 01
     * bands assume five children.
     */
    public final int hitTest(int x, int y) {
        int result = -1;
        if (this.view == 0 && this.selectedNode.parent.name.first.equals("01")) {
            if (y >= 85 && y <= 115) {
                this.selectedNode = this.selectedNode.parent.children[0];
            } else if (y > 115 && y <= 145) {
                this.selectedNode = this.selectedNode.parent.children[1];
            } else if (y > 145 && y <= 175) {
                this.selectedNode = this.selectedNode.parent.children[2];
            } else if (y > 175 && y <= 205) {
                this.selectedNode = this.selectedNode.parent.children[3];
            } else if (y > 205 && y <= 235) {
                this.selectedNode = this.selectedNode.parent.children[4];
            }
        } else if (this.view == 0 && this.selectedNode.parent.name.first.equals("02")) {
            // Group 02 bands, 105 to 135 and 165 to 195, surround its row centres at 120 and 180.
            if (y >= 105 && y <= 135) {
                this.selectedNode = this.selectedNode.parent.children[0];
            } else if (y >= 165 && y <= 195) {
                this.selectedNode = this.selectedNode.parent.children[1];
            }
        }

        // soft-key areas at the bottom corners
        if (x >= 0 && x <= 65 && y >= 280 && y <= 320) {
            // 5 and 6 match the bits handleKey treats as activate or confirm and as back or
            // cancel; a tap at (30, 300) returns 5.
            result = 5;
        } else if (x >= 175 && x <= 240 && y >= 280 && y <= 320) {
            result = 6;
        }

        // An active sub-screen's own result replaces the soft-key value, whatever view is showing.
        if (this.subScreen != null && this.subScreen.active) {
            result = this.subScreen.hitTest(x, y);
        }

        return result;
    }
}
