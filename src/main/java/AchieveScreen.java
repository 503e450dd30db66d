/*
 * Shows a scrollable five-row list of the 43 achievements, built from the parallel titles, targets
 * and descriptions arrays, with a highlight bar, a bobbing arrow and the selected entry's
 * description below the list. handleKey moves `selected` and keeps `scrollTop` so the selection
 * stays visible, and paint reads both values each frame. Each row reads the shared
 * GameCanvas.instance state: a set bit in achievementFlags marks an entry finished, and otherwise
 * a counter from that state is printed against the entry's target. hitTest turns touches into the
 * same bit numbers that handleKey tests.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AchieveScreen extends GameScreen
{
    
    /**
     * 成就标题
     */
    public static final String[] titles = {
        "灭蝇新手","灭蝇高手","照明高手","照明专家",
        "争分夺秒","时间管家","魔术大师","见证奇迹","剧情大王",
        "漫画大师","幽默大师","全解新手","全解高手","全解专家","爽解高手",
        "爽解专家","眼明手快","眼疾手快","专心致志","聚精会神","爽解达人",
        "爽解仙人","右脑达人","右脑名人","右脑仙人","鸿运当头","福星高照","锤人新手",
        "锤人高手","喜从天降","财从天降","灭蝇专家","灭蝇大师","锤锤不休","锤人不倦",
        "敛财高手","敛财大师","幸运星","无敌幸运星","超级大负翁","板砖收集者","两手空空",
        "快去买彩票"
    };
    
    /**
     * 成就目标
     */
    public static final int[] targets = {
        1,30,1,30,1,30,1,30,0,2,6,0,2,6,1,100,4000,2000,5000,3000,3500,5000,
        150,200,250,1,30,1,30,1,30,1,30,50,60,70,80,1,30,-80,15,0,10
    };
    /**
     * 成就描述
     */
    public static final String[] descriptions = {
        "使用苍蝇拍1次","使用苍蝇拍30次","使用火把1次",
        "使用火把30次","使用闹钟1次","使用闹钟30次","使用魔棒1次",
        "使用魔棒30次","完成剧情模式第1关",
        "完成剧情模式前3关","完成剧情模式全7关",
        "完成全解模式第1关","完成全解模式前3关",
        "完成全解模式全7关","完成爽解模式1次",
        "完成爽解模式100次","爽解模式中最快答题用时4秒",
        "爽解模式中最快答题用时2秒","爽解模式中平均答题用时5秒",
        "爽解模式中平均答题用时3秒","爽解得分3500分",
        "爽解得分5000分","右脑指数150","右脑指数200","右脑指数250",
        "玩大转盘1次","玩大转盘30次","玩打地鼠1次","玩打地鼠30次",
        "玩接金币1次","玩接金币30次","同时拍死5只苍蝇1次",
        "同时拍死5只苍蝇30次","打地鼠得到50分","打地鼠得到60分",
        "接金币得到70分","接金币得到80分","大转盘转到大礼包1次",
        "大转盘转到大礼包30次","打地鼠负80分","接金币接板砖15块",
        "接金币什么都接不到","大转盘连续转到最差奖励10次"
    };
    
    /**
     * Index 0 is the background and index 1 the arrow icon, both loaded in the constructor and
     * drawn by paint.
     */
    private Image[] images;
    
    /** 字库 */
    private DotFont textRenderer;
    
    /**
     * 选中条目的布局
     */
    private final int[] listLayout = {40, 60, 160, 30};
    
    /**
     * 成就信息的布局
     */
    private final int[] infoLayout = {30, 250, 180};
    
    /** 当前条目 */
    private int selected;
    /** 列表中显示的第一个条目 */
    private int scrollTop;
    
    /**
     * 选中条目箭头位置偏移
     */
    private final int[] iconOffsets = {24,25,26,25};
    /** 动画相关 */
    private int iconFrame; 
    
    /**
     * 构造方法
     */
    public AchieveScreen()
    {
        // Progress goes up to 30, 60, 90 and 100 percent as each loading step finishes.
        LoadingScreen.setTargetPercent(30);
        images = new Image[ 2 ];
        images[0] = GameUtil.loadImage("achieveBG");
        images[1] = GameUtil.loadImage("achievePoint");
        LoadingScreen.setTargetPercent(60);
        textRenderer = new DotFont(8);
        LoadingScreen.setTargetPercent(90);
        scrollTop = 0;
        // Starts on the third entry; with scrollTop 0 it sits on the third visible row.
        selected = 2;
        iconFrame = 0;
        LoadingScreen.setTargetPercent(100);
    }

    public final void handleKey(int heldKeys, int pressedKeys, int releasedKeys)
    {
        // Up is bit 0 or 9, held or newly pressed, so holding the key moves one entry on every
        // call.
        if ( GameUtil.isBitSet(heldKeys, 0) ||
                GameUtil.isBitSet(heldKeys, 9) ||  
                GameUtil.isBitSet(pressedKeys, 0) || 
                GameUtil.isBitSet(pressedKeys, 9))  
        {
            selected--;
            if ( selected < 0)
            {
                selected = 0;
            }
            // Keeps the selection at least one row below the top of the window; for example, with
            // selected 3 and scrollTop 3 the window scrolls to 2, but at scrollTop 0 the first
            // entry may sit on the top row.
            if (selected - scrollTop < 1)
            {
                scrollTop--;
                if ( scrollTop < 0)
                {
                    scrollTop = 0;
                }
            }
        }
        
        // Down is bit 1 or 15, again held or pressed.
        if ( GameUtil.isBitSet(heldKeys, 1) ||
                GameUtil.isBitSet(heldKeys, 15) ||  
                GameUtil.isBitSet(pressedKeys, 1) || 
                GameUtil.isBitSet(pressedKeys, 15))  
        {
            selected++;
            if ( selected > targets.length - 1)
            {
                selected = targets.length - 1;
            }
            // Scrolls once the selection passes row 3. scrollTop is capped at 43 - 5 = 38 so the
            // five drawn rows end at index 42; near the end the selection can then reach row 4.
            if (selected - scrollTop > 3)
            {
                scrollTop++;
                if ( scrollTop > targets.length - 5)
                {
                    scrollTop = targets.length - 5;
                }
            }
            
        }
        // Bit 6 only acts on a fresh press, so holding it does not switch screens again.
        if (GameUtil.isBitSet(pressedKeys, 6))
        {
            GameCanvas.instance.switchScreen(3, new String[] { "0106" });
        }
    }

    public final void paint(Graphics g)
    {
        //背景
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        //选中条目底色
        g.setColor(0x7BDFFF);
        // The bar follows the selected row's position in the window; for example, with selected 5
        // and scrollTop 3 the row is 2, so y = 60 + 30*2 - 2 = 118, width 164, and height is the
        // font height plus 4.
        g.fillRect(listLayout[0] - 2,listLayout[1] + listLayout[3] * (selected - scrollTop) - 2,listLayout[2] + 4,textRenderer.fontHeight + 4);
        
        //首先绘制列表的条目
        for(int i = 0; i <= 4; i++)
        {
            // Draws rows scrollTop to scrollTop+4. The scroll clamps in handleKey keep the last
            // index at 42 or below.
            drawItem(scrollTop + i, g,listLayout[0],listLayout[1] + listLayout[3] * i);
        }
        
        //箭头指示图标
        g.drawImage(images[1], listLayout[0] - iconOffsets[iconFrame], listLayout[1] + listLayout[3] * (selected - scrollTop), Graphics.TOP | Graphics.LEFT);
        // iconFrame cycles 0,1,2,3 once per paint, so the arrow's x shifts by offsets 24,25,26,25
        // and it moves back and forth one pixel at a time at the repaint rate.
        iconFrame++;
        if ( iconFrame > iconOffsets.length - 1)
        {
                iconFrame = 0;
        }
        //最后绘制条目的说明
        textRenderer.draw(g,"目标："+ descriptions[selected], 0x003E8B, infoLayout[2], infoLayout[0], infoLayout[1], Graphics.TOP | Graphics.LEFT);
    }
    /**
     * 绘制列表条目
     * 
     * @param index 绘制的条目索引
     * @param g 当前画笔
     * @param x 条目X
     * @param y 条目Y
     */
    private void drawItem(int index,Graphics g,int x,int y)
    {
        // The row text is the title plus a status suffix. The fourth draw argument is the suffixed
        // length times the font height.
        StringBuffer sb = new StringBuffer(titles[index]);
        
        //如果已经完成
        if ((GameCanvas.instance.achievementFlags >> index & 1L) == 1L)
        {
            // A set bit `index` in achievementFlags means finished: the row gets a "(已完成)" suffix
            // and is drawn in white instead of dark blue.
            sb.append("(已完成)");
            textRenderer.draw(g, sb.toString(), 0xFFFFFF, sb.length() * textRenderer.fontHeight, x, y, Graphics.TOP | Graphics.LEFT);
        }
        else
//          未完成的情况下与之对应的情况
        {
        	// Unfinished entries are paired or grouped by the counter they share. The shared
        	// counter is printed against each entry's own target, for example "(12/30)" for entry
        	// 1.
        	switch(index)
        	{
        		case 0:
        		case 1:
                    sb.append("(");
                    sb.append(GameCanvas.instance.achievementProgress[Constants.tools[1]]);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")");       
                    break;
        		case 2:
        		case 3:
                    sb.append("(");
                    sb.append(GameCanvas.instance.achievementProgress[Constants.tools[2]]);
                    sb.append("/");
                    sb.append(targets[index]); 
                    sb.append(")");               
                    break;
        		case 4:
        		case 5:
                    sb.append("(");
                    sb.append(GameCanvas.instance.achievementProgress[Constants.tools[3]]);
                    sb.append("/");
                    sb.append(targets[index]); 
                    sb.append(")");      
                    break;	
        		case 6:
        		case 7:
                    sb.append("(");
                    sb.append(GameCanvas.instance.achievementProgress[Constants.tools[4]]);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")");
                    break;
        		case 8:
        		case 9:
        		case 10:
                    sb.append("(");
                    int temp = 0;
                    // Counts how many low bits of storyWins are set in a row, checking at most
                    // target+1 bits. For entry 9 (target 2) with storyWins 0b011 the loop breaks
                    // at temp 2 and shows "(2/3)". If all three bits are set it runs out at temp 3
                    // and shows "(3/3)".
                    for( temp = 0; temp <= targets[index]; temp++)
                    {
                            if ((GameCanvas.instance.storyWins >> temp & 1) == 0)
                            {
                                    break;
                            }
                    }
                    sb.append(temp);
                    sb.append("/");
                    sb.append(targets[index] + 1);
                    sb.append(")");
        			break;	
        		case 11:
        		case 12:
        		case 13:
                    sb.append("(");
                    temp = 0;
                    // Same consecutive-bit count as the story group, but over trainingWins for
                    // entries 11 to 13.
                    for( temp = 0; temp <= targets[index]; temp++)
                    {
                            if ((GameCanvas.instance.trainingWins >> temp & 1) == 0)
                            {
                                    break;
                            }
                    }
                    sb.append(temp);
                    sb.append("/");
                    sb.append(targets[index] + 1);
                    sb.append(")");
        			break;	
        		case 14:
        		case 15:
                    sb.append("(");
                    sb.append(GameCanvas.instance.challengeCount);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")");
        			break;	
        		case 16:
        		case 17:
        		case 18:
        		case 19:
        		case 20:
        		case 21:
        		case 22:
        		case 23:
        		case 24:
        		case 33:
        		case 34:
        		case 35:
        		case 36:
        		case 39:
        		case 40:
        		case 41:
        		case 42:
        			// These entries keep no counter here, so only a plain unfinished label is
        			// shown.
        			sb.append("(未完成)");
        			break;	
        		case 25:
        		case 26:
                    sb.append("(");
                    // Entries 25 to 30 read play counts from miniGamePlays, using the slot taken
                    // from Constants.miniGameSlots for each pair.
                    sb.append(GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[1]]);
                    sb.append("/");
                    sb.append(targets[index]); 
                    sb.append(")");     
        			break;	
        		case 27:
        		case 28:
                    sb.append("(");
                    sb.append(GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[2]]);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")");
        			break;
        		case 29:
        		case 30:
                    sb.append("(");
                    sb.append(GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[3]]);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")"); 
        			break;
        		case 31:
        		case 32:
                    sb.append("(");
                    sb.append(GameCanvas.instance.perfectSwats);
                    sb.append("/");
                    sb.append(targets[index]);
                    sb.append(")"); 
        			break;
        		case 37:
        		case 38:
                    sb.append("(");
                    sb.append(GameCanvas.instance.giftPackSpins);
                    sb.append("/");
                    sb.append(targets[index]); 
                    sb.append(")");     
        			break;	
        	}
            textRenderer.draw(g, sb.toString(), 0x003E8B, sb.length() * textRenderer.fontHeight, x, y, Graphics.TOP | Graphics.LEFT);
        }
        sb.delete(0,sb.length() - 1);
    }

    /**
     * Nothing advances per tick; the arrow animation moves in paint instead.
     */
    public final void update()
    {

    }
    
    /**
     * 点击测试，页面坐标是：绘制的X/Y
     */
    public final int hitTest(int x, int y)
    {
        // Returns -1 when the point falls outside every region.
        int bits = -1;
        
        // The top half of the list area maps to bit 0 (up) and the lower part, y 126 to 230, to
        // bit 1 (down), matching the key bits handleKey tests.
        if (x >=  0  && x <= 240 && y >= 0 && y <= 125)
        {
            //上
            bits = 0;
        }
        else if (x >=  0  && x <= 240 && y > 125 && y <= 230)
        {
            //下
            bits = 1;
        }
        else if (x >=  175  && x <= 240 && y >= 275  && y <= 320)
        {
            // The bottom-right corner maps to bit 6, the bit that triggers the screen switch in
            // handleKey.
            bits = 6;
        }
        
        return bits;
    }

}
