/*
 * Shows the player's five ability scores as coloured bars and a scrollable line chart of past
 * scores. It also runs a small popup state machine after each visit. The constructor loads the
 * images and starts the chart at the newest eight entries of GameCanvas.instance.abilityHistory.
 * handleKey scrolls that window, and paint slides the points into place over six frames. update
 * checks the tutorial flag, the new best score and any ability changes since prevAbilities. It
 * opens a StageScreen popup or an AchievePopup overlay, then waits for it to close before calling
 * resume. While either popup is active it receives keys and hit tests, and it is painted on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ChallengeScreen
  extends GameScreen
{
  private Image background, starImage, brainImage, pointImage;
  /**
   * One icon per ability row, drawn beside the five bars in index order 0 to 4.
   */
  private Image [] brainImages;
  private Image digitImage, pointIcon, leftButton, rightButton;
  private StageScreen popup;
  private AchievePopup overlay;
  private SpritePlayer chart;
  private int scrollOffset;
  /**
   * pointIndex steps through pointOffsets[direction] once per paint, and direction picks the slide
   * row; overlayState is 0 when idle, 1 while popup runs and 2 while overlay runs.
   */
  private int pointIndex, direction, overlayState;
  private int iconIndex;
  /**
   * Chart x of the first visible entry and chart y of a zero score.
   */
  private final int [] chartOrigin = { 40, 280 };
  /**
   * Horizontal pixels per history entry, and vertical pixels per 100 score units.
   */
  private final int [] cellSize = { 25, 40 };
  // slide-in offsets of the chart points, per scroll direction
  private final int [][] pointOffsets =
    {
      { -25, -17, -9, -4, -1, 0 },
      { 25, 17, 9, 4, 1, 0 }
    };
  private final int [][] iconPositions = { { 8, 275 }, { 229, 275 } };
  /**
   * Bob cycle for the two arrow icons, advanced one step per paint.
   */
  private final int [] iconOffsets = { 0, 1, 2, 1 };
  private final int [][] starPositions = { { 40, 20 }, { 200, 20 } };
  /**
   * Width and height of one digit cell in digitImage; digit d is cut from x = 5 * d.
   */
  private final int [] digitRegion = { 5, 7 };
  public ChallengeScreen()
  {
    overlayState = 0;
    // Each call raises the loading bar as the resources below finish loading.
    LoadingScreen.setTargetPercent(5);
    background = GameUtil.loadImage("challengeBG");
    starImage = GameUtil.loadImage("challengeStar");
    brainImage = GameUtil.loadImage("challengeBrain");
    pointImage = GameUtil.loadImage("coordinatePoint");
    
    LoadingScreen.setTargetPercent(10);
    
    brainImages = new Image[5]; 
    
    brainImages[0] = GameUtil.loadImage("brain1");
    brainImages[1] = GameUtil.loadImage("brain2");
    brainImages[2] = GameUtil.loadImage("brain3");
    brainImages[3] = GameUtil.loadImage("brain4");
    brainImages[4] = GameUtil.loadImage("brain5");
    
    LoadingScreen.setTargetPercent(25);
    pointIcon = GameUtil.loadImage("challengePoint");
    digitImage = GameUtil.loadImage("numXXSmall"); 
    
    LoadingScreen.setTargetPercent(50);
    leftButton = GameUtil.loadImage("button2");
    rightButton = GameUtil.loadImage("button3");
    
    LoadingScreen.setTargetPercent(60);
    chart = new SpritePlayer(Run.resPath+"/coordinate.png", Run.resPath+"/coordinate.crd");
    chart.loopsLeft = 0;
    chart.setAction(0);
    LoadingScreen.setTargetPercent(70);
    scrollOffset = 0;
    // Starts the window at the newest eight entries: with 12 entries scrollOffset is 4, showing
    // indices 4 to 11.
    if (GameCanvas.instance.abilityHistory.size() <= 8) scrollOffset = 0;
    else scrollOffset = GameCanvas.instance.abilityHistory.size() - 8;
    // Starting at the last slide step means the first frame draws with no slide.
    pointIndex = pointOffsets[0].length - 1;
    direction = 0;
    iconIndex = 0;
    LoadingScreen.setTargetPercent(80);
    popup = new StageScreen();
    LoadingScreen.setTargetPercent(90);
    overlay = new AchievePopup();
    LoadingScreen.setTargetPercent(100);
  }
  public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys)
  {
    // The overlay takes keys before the popup, and the chart only gets them when neither is
    // active.
    if (overlay.active) overlay.handleKey(heldKeys, pressedKeys, releasedKeys);
    else
    {
      if (popup.active) popup.handleKey(heldKeys, pressedKeys, releasedKeys);
      else
      {
        if (GameUtil.isBitSet(pressedKeys, 5))
        {
          GameCanvas.instance.switchScreen(4,
            new Integer[] { new Integer(1), new Integer(0) });
          // Returning here stops a scroll from also running in the frame that switches screens.
          return;
        } else if (GameUtil.isBitSet(pressedKeys, 6))
        {
          GameCanvas.instance.switchScreen(3, new String[] { "0102" });
          return;
        }
        if (GameUtil.isBitSet(pressedKeys, 2))
        {
          scrollOffset -= 1;
          // A scroll past either end is clamped and leaves direction and pointIndex unchanged, so
          // there is no slide.
          if (scrollOffset < 0) scrollOffset = 0;
          else
          {
            direction = 0;
            // Lowering scrollOffset moves every point 25 px right, so slide row 0 starts each
            // point at -25, its old position.
            pointIndex = 0;
          }
        }
        if (GameUtil.isBitSet(pressedKeys, 3))
        {
          scrollOffset += 1;
          // The largest offset is size - 8; with fewer than eight entries it is held at 0.
          if (scrollOffset > GameCanvas.instance.abilityHistory.size() - 8)
          {
            scrollOffset = GameCanvas.instance.abilityHistory.size() - 8;
            if (scrollOffset < 0) scrollOffset = 0;
          } else
          {
            direction = 1;
            pointIndex = 0;
          }
        }
      }
    }
  }
  public final void paint(Graphics graphics)
  {
    graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT); 
    graphics.drawImage(
      brainImage,
      width / 2,
      20,
      Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(starImage, starPositions[0][0], starPositions[0][1],
      Graphics.VCENTER | Graphics.LEFT);
    graphics.drawImage(starImage, starPositions[1][0], starPositions[1][1],
      Graphics.VCENTER | Graphics.RIGHT);
    
    graphics.drawImage(this.brainImages[0], 34, 44, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.brainImages[1], 34, 68, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.brainImages[2], 34, 94, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.brainImages[3], 34, 123, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(this.brainImages[4], 34, 148, Graphics.TOP | Graphics.LEFT);
    
    graphics.setColor(0x000000);
    graphics.fillRoundRect(78, 50, 124, 7, 7, 7);
    graphics.fillRoundRect(78, 75, 124, 7, 7, 7);
    graphics.fillRoundRect(78, 101, 124, 7, 7, 7);
    graphics.fillRoundRect(78, 127, 124, 7, 7, 7);
    graphics.fillRoundRect(78, 153, 124, 7, 7, 7);
    
    graphics.setColor(0xFFF000);
    // Bar length is 2.4 px per unit: a score of 50 gives 2400 * 50 / 1000 = 120 px. The score's
    // digits are drawn right-aligned at the bar's end, 5 px apart from the last digit leftward,
    // and a score of 0 draws no digits.
    graphics.fillRoundRect(80, 51, 2400 * GameCanvas.instance.abilities[0] / 1000, 5, 5, 5);
    
    int tempValue1 = GameCanvas.instance.abilities[0];
    int digitX1 = 80 + 2400 * GameCanvas.instance.abilities[0] / 1000;
  	
    while (tempValue1 != 0)
  	{
  	  graphics.drawRegion(digitImage,
  	                      digitRegion[0] * (tempValue1 % 10),
  	                      0,
  	                      digitRegion[0],
  	                      digitRegion[1],
  	                      Sprite.TRANS_NONE,
  	                      digitX1,
  	                      49,
  	                      Graphics.BOTTOM | Graphics.RIGHT);
  	  tempValue1 /= 10;
  	  digitX1 -= 5;
    }
    
    graphics.setColor(0xFA466E);
    graphics.fillRoundRect(80, 76, 2400 * GameCanvas.instance.abilities[1] / 1000, 5, 5, 5);
    
    int tempValue2 = GameCanvas.instance.abilities[1];
    int digitX2 = 80 + 2400 * GameCanvas.instance.abilities[1] / 1000;
  	
    while (tempValue2 != 0)
  	{
  	  graphics.drawRegion(digitImage,
  	                      digitRegion[0] * (tempValue2 % 10),
  	                      0,
  	                      digitRegion[0],
  	                      digitRegion[1],
  	                      Sprite.TRANS_NONE,
  	                      digitX2,
  	                      74,
  	                      Graphics.BOTTOM | Graphics.RIGHT);
  	  tempValue2 /= 10;
  	  digitX2 -= 5;
    }
    
    graphics.setColor(0xFF8C05);
    graphics.fillRoundRect(80, 102, 2400 * GameCanvas.instance.abilities[2] / 1000, 5, 5, 5);
    
    int tempValue3 = GameCanvas.instance.abilities[2];
    int digitX3 = 80 + 2400 * GameCanvas.instance.abilities[2] / 1000;
  	
    while (tempValue3 != 0)
  	{
  	  graphics.drawRegion(digitImage,
  	                      digitRegion[0] * (tempValue3 % 10),
  	                      0,
  	                      digitRegion[0],
  	                      digitRegion[1],
  	                      Sprite.TRANS_NONE,
  	                      digitX3,
  	                      100,
  	                      Graphics.BOTTOM | Graphics.RIGHT);
  	  tempValue3 /= 10;
  	  digitX3 -= 5;
    }
    
    graphics.setColor(0x37AFC8);
    graphics.fillRoundRect(80, 128, 2400 * GameCanvas.instance.abilities[3] / 1000, 5, 5, 5);
    
    int tempValue4 = GameCanvas.instance.abilities[3];
    int digitX4 = 80 + 2400 * GameCanvas.instance.abilities[3] / 1000;
  	
    while (tempValue4 != 0)
  	{
  	  graphics.drawRegion(digitImage,
  	                      digitRegion[0] * (tempValue4 % 10),
  	                      0,
  	                      digitRegion[0],
  	                      digitRegion[1],
  	                      Sprite.TRANS_NONE,
  	                      digitX4,
  	                      126,
  	                      Graphics.BOTTOM | Graphics.RIGHT);
  	  tempValue4 /= 10;
  	  digitX4 -= 5;
    }
    
    graphics.setColor(0x00C8A0);
    graphics.fillRoundRect(80, 154, 2400 * GameCanvas.instance.abilities[4] / 1000, 5, 5, 5);
    
    int tempValue5 = GameCanvas.instance.abilities[4];
    int digitX5 = 80 + 2400 * GameCanvas.instance.abilities[4] / 1000;
  	
    while (tempValue5 != 0)
  	{
  	  graphics.drawRegion(digitImage,
  	                      digitRegion[0] * (tempValue5 % 10),
  	                      0,
  	                      digitRegion[0],
  	                      digitRegion[1],
  	                      Sprite.TRANS_NONE,
  	                      digitX5,
  	                      152,
  	                      Graphics.BOTTOM | Graphics.RIGHT);
  	  tempValue5 /= 10;
  	  digitX5 -= 5;
    }
    
    // The chart animation advances once per paint.
    chart.advance();
    chart.draw(
      graphics,
      chartOrigin[0],
      chartOrigin[1]);
    
    graphics.setColor(0x37AFC8);
    // Limits drawing to the chart area: x from 30, width 195, y from 280 - 100 - 10 = 170, height
    // 110. Higher points are cut off at the top.
    graphics.setClip(
      chartOrigin[0] - 10,
      chartOrigin[1] - cellSize[1] * 250 / 100 - 10,
      cellSize[0] * 7 + 20,
      cellSize[1] * 250 / 100 + 10);
    
    // figure out which points to draw
    int start = scrollOffset;
    // end is the last visible index, scrollOffset + 7, or the last entry when fewer remain; an
    // empty history gives end -1 and no points.
    int end = (scrollOffset + 8) > GameCanvas.instance.abilityHistory.size() ?
      GameCanvas.instance.abilityHistory.size() - 1 : scrollOffset + 8 - 1;
    // While a slide runs, the point leaving the window stays drawn. Row 0 keeps one past the right
    // edge and row 1 keeps one before the left edge, and both are clamped to the history range.
    if (pointIndex < pointOffsets[direction].length - 1)
      switch (direction)
      {
        case 0: end += 1; break;
        case 1: start -= 1; break;
      }
    if (start < 0) start = 0;
    if (end > GameCanvas.instance.abilityHistory.size() - 1)
      end = GameCanvas.instance.abilityHistory.size() - 1;
    for (int i = start;i <= end;i++)
    {
      int tempValue = ((Integer) GameCanvas.instance.abilityHistory.elementAt(i)).intValue(), digitX;
      // Shifts wider labels right so that labels of two or three digits sit roughly centred over
      // the point.
      if (tempValue > 99)
        digitX = chartOrigin[0]
          + cellSize[0] * (i - scrollOffset)
          + 5;
      else if (tempValue > 9)
        digitX = chartOrigin[0]
          + cellSize[0] * (i - scrollOffset)
          + 3;
      else digitX = chartOrigin[0]
        + cellSize[0] * (i - scrollOffset);
      // A point sits 40 px higher per 100 units: a score of 150 gives 280 - 60 = 220, and its
      // label is 5 px above that.
      int digitY = chartOrigin[1]
              - cellSize[1] * ((Integer) GameCanvas.instance.abilityHistory.elementAt(i)).intValue()
                / 100 - 5;
          
      while (tempValue != 0)
      {
        graphics.drawRegion(digitImage,
          digitRegion[0] * (tempValue % 10),
          0,
          digitRegion[0],
          digitRegion[1],
          Sprite.TRANS_NONE,
          digitX + pointOffsets[direction][pointIndex],
          digitY,
          Graphics.BOTTOM | Graphics.RIGHT);
        tempValue /= 10;
        digitX -= 5;
      }
      graphics.drawImage(pointImage,
        chartOrigin[0]
          + cellSize[0] * (i - scrollOffset)
          + pointOffsets[direction][pointIndex],
        chartOrigin[1]
          - cellSize[1] * ((Integer) GameCanvas.instance.abilityHistory.elementAt(i)).intValue() / 100,
        Graphics.HCENTER | Graphics.VCENTER);
      // Lines join each point to the next one, only within the drawn range.
      if (i + 1 <= end)
        graphics.drawLine(
          chartOrigin[0]
            + cellSize[0] * (i - scrollOffset)
            + pointOffsets[direction][pointIndex],
          chartOrigin[1]
            - cellSize[1] * ((Integer) GameCanvas.instance.abilityHistory.elementAt(i)).intValue() / 100,
          chartOrigin[0]
            + cellSize[0] * (i - scrollOffset + 1)
            + pointOffsets[direction][pointIndex],
          chartOrigin[1]
            - cellSize[1] * ((Integer) GameCanvas.instance.abilityHistory.elementAt(i + 1)).intValue() / 100);
    }
    // Advances the slide and holds it at its final zero offset.
    pointIndex++;
    if (pointIndex > pointOffsets[direction].length - 1)
      pointIndex = pointOffsets[direction].length - 1;
    
    // Restores the full-screen clip before the icons and buttons.
    graphics.setClip(
      0,
      0,
      width,
      height);
    
    graphics.drawImage(pointIcon,
      iconPositions[0][0] + iconOffsets[iconIndex], iconPositions[0][1],
      Graphics.TOP | Graphics.LEFT);
    // Mirrored copy on the right, moving the opposite way to the left icon.
    graphics.drawRegion(pointIcon,
      0,
      0,
      pointIcon.getWidth(),
      pointIcon.getHeight(),
      Sprite.TRANS_MIRROR,
      iconPositions[1][0] - iconOffsets[iconIndex], iconPositions[1][1],
      Graphics.TOP | Graphics.LEFT);
    iconIndex++;
    if (iconIndex > iconOffsets.length - 1) iconIndex = 0;
    
    graphics.drawImage(leftButton, 3, height - 3,
		  Graphics.BOTTOM | Graphics.LEFT);
    graphics.drawImage(rightButton, width - 3, height - 3,
		  Graphics.BOTTOM | Graphics.RIGHT);
    
    
    // Popups are drawn last so they cover the screen, with the overlay above the popup.
    if (popup.active) popup.paint(graphics);
    if (overlay.active) overlay.paint(graphics);
  }
  public final void update()
  {
    // State 0 picks at most one popup per call, then returns.
    switch (overlayState)
    {
      case 0:
        // While tutorial flag bit 12 is clear, stage 12 is shown before any other check.
        if ((GameCanvas.instance.tutorialFlags >> 12 & 1) != 1)
        {
          overlayState = 1;
          popup.setStage((byte)12);
          return;
        }
    	// A newest history value above bestBrainIndex is recorded, and any achievements it clears
    	// are shown in the centred overlay.
    	if (((Integer) GameCanvas.instance.abilityHistory.elementAt(GameCanvas.instance.abilityHistory.size()-1)).intValue() > GameCanvas.instance.bestBrainIndex) {
    	  GameCanvas.instance.bestBrainIndex = ((Integer) GameCanvas.instance.abilityHistory.elementAt(GameCanvas.instance.abilityHistory.size()-1)).intValue();
    	  int [] tempClears = GameCanvas.instance.checkAchievements();
    	  if (tempClears.length > 0)
    	  {
    	    overlayState = 2;
            overlay.show(tempClears, width / 2, height / 2);
    	    return;
    	  }
    	}
    	boolean flag = false;
        for (int i = 0;i <= 4;i++)
        {
          // Any difference from prevAbilities counts as a change.
          if (GameCanvas.instance.abilities[i] != GameCanvas.instance.prevAbilities[i]) flag = true;
        }
        if (flag)
        {
          if(GameCanvas.instance.abilityHistory.size()<2)
        	  return;
          // If the newest score is below the one before it, the ability with the largest drop
          // picks stage 25 + index; otherwise the largest gain picks 20 + index. Because temp
          // starts at -999 and the test is strict, ties keep the lowest index. Example: prev
          // {10,20,30,40,50}, now {12,25,30,40,50} gives gains {2,5,0,0,0}, so index 1 and stage
          // 21.
          if(((Integer) GameCanvas.instance.abilityHistory.elementAt(GameCanvas.instance.abilityHistory.size()-1)).intValue()
  			< ((Integer) GameCanvas.instance.abilityHistory.elementAt(GameCanvas.instance.abilityHistory.size()-2)).intValue())
          {
            int temp = -999, index = -1;
            for (int i = 0;i <= 4;i++)
            {
              if (GameCanvas.instance.prevAbilities[i] - GameCanvas.instance.abilities[i] > temp)
              {
                temp = GameCanvas.instance.prevAbilities[i] - GameCanvas.instance.abilities[i];
                index = i;
              }
            }
            switch (index)
            {
              case 0:
                overlayState = 1;
                popup.setStage((byte)25);
                return;
              case 1:
                overlayState = 1;
                popup.setStage((byte)26);
                return;
              case 2:
                overlayState = 1;
                popup.setStage((byte)27);
                return;
              case 3:
                overlayState = 1;
                popup.setStage((byte)28);
                return;
              case 4:
                overlayState = 1;
                popup.setStage((byte)29);
                return;
            }
            return;
          }
          int temp = -999, index = -1;
          for (int i = 0;i <= 4;i++)
          {
            if (GameCanvas.instance.abilities[i] - GameCanvas.instance.prevAbilities[i] > temp)
            {
              temp = GameCanvas.instance.abilities[i] - GameCanvas.instance.prevAbilities[i];
              index = i;
            }
          }
          switch (index)
          {
            case 0:
              overlayState = 1;
              popup.setStage((byte)20);
              return;
            case 1:
              overlayState = 1;
              popup.setStage((byte)21);
              return;
            case 2:
              overlayState = 1;
              popup.setStage((byte)22);
              return;
            case 3:
              overlayState = 1;
              popup.setStage((byte)23);
              return;
            case 4:
              overlayState = 1;
              popup.setStage((byte)24);
              return;
          }
        }
        return;
      case 1:
        if (popup.active)
        {
          popup.update();
          return;
        }
        // After any stage but 12, the current abilities are copied into prevAbilities and saved,
        // so the change check does not fire again on the same values.
        if (popup.stage != 12)
    	for(int i = 0;i <= 4;i++)
    	{
	   GameCanvas.instance.prevAbilities[i] = GameCanvas.instance.abilities[i];
	   GameCanvas.instance.saveProgress();
        }
        GameCanvas.instance.resume();
        overlayState = 0;
        return;
      case 2:
        // Waits for the achievement overlay to close before resuming and returning to state 0.
        if (overlay.active) overlay.update();
        else
        {
          GameCanvas.instance.resume();
          overlayState = 0;
        }
    }
    return;
  }
  public final int hitTest(int x, int y)
  {
    int result = -1;
    // Bounds are inclusive. The bottom corners return 5 and 6, and the arrow icons at y 265 return
    // 2 and 3, the same bits handleKey tests. An active overlay or popup replaces the result, and
    // the popup wins when both are active.
    if ((x >= 0 && x <= 0 + 60) && (y >= 290 && y <= 290 + 30))
      result = 5;
    else if ((x >= 180 && x <= 180 + 60) && (y >= 290 && y <= 290 + 30))
      result = 6;
    else if ((x >= 0 && x <= 0 + 25) && (y >= 265 && y <= 265 + 24))
      result = 2;
    else if ((x >= 240 - 25 && x <= 240) && (y >= 265 && y <= 265 + 24))
      result = 3;
    if (overlay.active) result = overlay.hitTest(x, y);
    if (popup.active) result = popup.hitTest(x, y);
    return result;
  }
  
}
