/*
 * Shows completed achievements one at a time in a popup driven entirely from paint. show queues
 * the ids, and the hint sprite's action 0 plays in. The title and goal text then bounce through a
 * short offset table while a completion stamp appears. A key switches the sprite to action 1; once
 * that action reaches its last frame, paint moves to the next id and deactivates after the last.
 * GameCanvas is paused during animations and resumed when the text settles or the queue ends.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchievePopup extends GameScreen
{

    private SpritePlayer hintSprite;
    private Image completeImage;
    private int[] achieveIds;
    private int startX;
    private int startY;
    private DotFont titleFont;
    private final int[] imageSize = {
        174, 84
    };
    /**
     * Vertical offsets per painted frame: three at rest, then down 2, up 2 and rest, giving a
     * small bounce.
     */
    private final int[] offsets = new int[] {
        0, 0, 0, 2, -2, 0
    };
    private int offsetIndex;
    private int achieveIndex;

    public AchievePopup()
    {
        active = false;
        hintSprite = new SpritePlayer((new StringBuffer()).append(Run.resPath).append("/achieveHint.png").toString(), (new StringBuffer()).append(Run.resPath).append("/achieveHint.crd").toString());
        hintSprite.setAction(0);
        hintSprite.loopsLeft = 0;
        completeImage = GameUtil.loadImage("achieveComplete");
        titleFont = new DotFont((new StringBuffer()).append(Run.resPath).append("/fontAchieve.df").toString(), 2);
    }

    public final void show(int[] ids, int x, int y)
    {
        if(ids.length <= 0)
        {
            active = false;
            return;
        } else
        {
            active = true;
            startX = x;
            startY = y;
            achieveIds = ids;
            offsetIndex = 0;
            achieveIndex = 0;
            hintSprite.setAction(0);
            hintSprite.loopsLeft = 0;
            return;
        }
    }

    public final void update()
    {
    }

    public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys)
    {
        if(pressedKeys != 0)
            hintSprite.setAction(1);
    }

    public final void paint(Graphics gfx)
    {
        if(hintSprite.frameIndex < hintSprite.sequences[hintSprite.action].count - 1)
        {
            hintSprite.advance();
            hintSprite.draw(gfx, startX, startY);
            GameCanvas.instance.pause();
            return;
        }
        if(hintSprite.action == 0)
        {
            hintSprite.draw(gfx, startX, startY + offsets[offsetIndex]);
            gfx.setColor(0);
            String titleStr = (new StringBuffer()).append(AchieveScreen.titles[achieveIds[achieveIndex]]).append("(完成)").toString();
            titleFont.draw(gfx, titleStr, 0, -1, startX, (startY - 8) + offsets[offsetIndex], 33);
            titleFont.draw(gfx, (new StringBuffer()).append("目标:").append(AchieveScreen.descriptions[achieveIds[achieveIndex]]).toString(), 140, startX - 70, (startY - 3) + offsets[offsetIndex]);
            // The stamp joins from the fourth frame, at the first dip; anchor 3 centres it at
            // startX + 77 (174 / 2 - 10) and startY - 42 (84 / 2) plus the offset.
            if(offsetIndex >= 3)
            {
                gfx.drawImage(completeImage, (startX + imageSize[0] / 2) - 10, (startY - imageSize[1] / 2) + offsets[offsetIndex], 3);
            }
            offsetIndex++;
            // Past the last entry the index stays at 5, so the text rests unshifted and resume is
            // called on every later paint.
            if(offsetIndex > offsets.length - 1)
            {
                offsetIndex = offsets.length - 1;
                GameCanvas.instance.resume();
            }
        } else
        {
            // Reached only after a key has set action 1 and it has played to its last frame;
            // nothing is drawn on this pass.
            achieveIndex++;
            offsetIndex = 0;
            hintSprite.setAction(0);
            GameCanvas.instance.pause();
            if(achieveIndex > achieveIds.length - 1)
            {
                active = false;
                GameCanvas.instance.resume();
            }
        }
    }
}
