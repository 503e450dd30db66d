/*
 * Shows the result screen of one of three mini-games, picked by mode, from a shared count array.
 * The constructor records play statistics on GameCanvas.instance and saves them. After that, paint
 * runs once per frame: it reveals the item rows one by one and draws either the score or the
 * gift-pack stage, with all stage delays driven by the shared tick counter. handleKey moves the
 * screen on, paying rewards through collectReward or settle and replaying the reveal from
 * visibleSlots -1. update opens the achievement popup once the result is final.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SmallGame extends GameScreen{
	/**
	 * Indexes 0 to 3 are the four item counts listed as rows and paid into itemCounts; indexes 4
	 * and 5 feed the score in modes 2 and 3, and in mode 1 a slot 5 of exactly 1 unlocks the gift
	 * pack. This is the caller's array, written in place.
	 */
	private byte[] slots=null;
	private Image propImage=null, digitImage=null;
	private byte cellWidth, cellHeight, digitWidth, digitHeight;
	private String nextPage;
	/**
	 * Shared by every staged delay in paint and by the blinking prompt, so its value when a stage
	 * starts affects how long that stage lasts.
	 */
	private int tick;
	private Image anyKeyImage=null;
	private boolean revealed;
	public boolean finished;
	private boolean retrying, done;
	private int timeout=10;
	/**
	 * Mode 2 uses the shrew tables and mode 3 the gold tables; visibleSlots counts how many of the
	 * first four slots are listed, and -1 restarts that reveal.
	 */
	private byte mode, visibleSlots;
	/**
	 * Level and reward pairs are read only at tiers 1 to 3; index 0 is never used, since tier
	 * searches stop above 0 and the pass mark is level 1.
	 */
	private final byte[] goldRewards={0,1,3,5};
	private final byte[] goldLevels={0,70,75,80};
	private final byte[] shrewLevels={0,50,55,60};
	private final byte[] shrewRewards={0,1,3,5};
	private boolean showResult, stageA, stageB, stageC;
	private Image scoreImage=null,hintImage=null, button1Image=null, button3Image=null;
	private Image bonusImage=null;
	private byte cycle;
	private final int[] origin=new int[]{50,75};
	private int anyKeyY=225;
	private AchievePopup overlay=null;
	private boolean resultShown;

	public SmallGame(byte[] scores,String nextPage,byte mode){
		this.mode=mode;
		this.nextPage=nextPage;
		overlay=new AchievePopup();
		resultShown=false;

		slots=scores;
		propImage=GameUtil.loadImage("smallGames/prop");
		digitImage=GameUtil.loadImage("numXLarge");
		scoreImage=GameUtil.loadImage("smallGames/score");
		hintImage=GameUtil.loadImage("scoreHint");
		cellWidth=(byte)(propImage.getWidth()/6);
		cellHeight=(byte)propImage.getHeight();
		digitWidth=(byte)(digitImage.getWidth()/14);
		digitHeight=(byte)digitImage.getHeight();
		anyKeyImage=GameUtil.loadImage("anyKey");

		//记录各类小游戏的进度
		switch(mode){
			// Any slot of exactly 1 extends the current run and may raise the longest run; any
			// other result resets the run to zero.
			case 1:
				GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[1]]++;
				if(hasPicked()){
					GameCanvas.instance.worstPrizeRun++;
					if(GameCanvas.instance.longestWorstPrizeRun<GameCanvas.instance.worstPrizeRun){
						GameCanvas.instance.longestWorstPrizeRun=GameCanvas.instance.worstPrizeRun;
					}
				}else{
					GameCanvas.instance.worstPrizeRun=0;
				}
				if(slots[5]!=0){
					GameCanvas.instance.giftPackSpins++;
				}
				break;
			case 2:
				GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[2]]++;
				// Shrew score weighs slot 4 by 1 and slot 5 by -3, so 60 and 3 give 60-9=51, which
				// can set both the best and the worst.
				int temp=slots[4]*getMultiplierX()+slots[5]*getMultiplierY();
				if(GameCanvas.instance.bestShrewScore<temp){
					GameCanvas.instance.bestShrewScore=temp;
				}
				if(GameCanvas.instance.worstShrewScore>temp){
					GameCanvas.instance.worstShrewScore=temp;
				}
				break;
			case 3:
				GameCanvas.instance.miniGamePlays[Constants.miniGameSlots[3]]++;

				// Gold score weighs slot 4 by 3 and slot 5 by 1, so 20 and 15 give 75.
				int bonusMark=slots[4]*getMultiplierX()+slots[5]*getMultiplierY();
				if(GameCanvas.instance.bestGoldScore<bonusMark){
					GameCanvas.instance.bestGoldScore=bonusMark;
				}

				if(slots[4]==0 && slots[5]==0){
					GameCanvas.instance.caughtNothing=true;
				}
				break;
		}
		GameCanvas.instance.saveProgress();
		loadHintImage(0);
	}

	/**
	 * 通过游戏类型获取相应倍率
	 */
	private byte getMultiplierX(){
		// Modes other than 2 and 3 get 0 from both multipliers, so their score is always 0.
		switch(mode){
			case 2:
				return 1;
			case 3:
				return 3;
		}
		return 0;
	}

	/**
	 * 通过游戏类型获取相应倍率
	 */
	private byte getMultiplierY(){
		switch(mode){
			case 2:
				return -3;
			case 3:
				return 1;
		}
		return 0;
	}

	/**
	 * The left button is always drawn at the bottom-left, loaded on first use; only type 2 adds
	 * the right button at the bottom-right.
	 */
	private void drawButton(Graphics g,byte type){
		if(button1Image==null)
			button1Image=GameUtil.loadImage("button1");
		g.drawImage(button1Image,
			5,
			height-4,
			Graphics.BOTTOM|Graphics.LEFT);

		switch(type){
			case 0:
				break;
			case 1:
				break;
			case 2:
				if(button3Image==null)
					button3Image=GameUtil.loadImage("button3");
				g.drawImage(button3Image,
					width-5,
					height-4,
					Graphics.BOTTOM|Graphics.RIGHT);
				break;
		}
	}

	private boolean hasPicked(){
		for(byte cc=0;cc<slots.length;cc++){
			if(slots[cc]==1) return true;
		}

		return false;
	}

	/**
	 * Period of 21 calls: after cycle passes 15 it drops to -5, the five calls at -5 to -1 return
	 * false and the sixteen at 0 to 15 return true.
	 */
	private boolean tickCycle(){
		cycle++;
		if(cycle>15){
			cycle=-5;
		}

		//闪烁效果
		if(cycle>=0) return true;
		else return false;
	}

	public final void paint(Graphics g){
		if(sumBets()!=0||mode==1)
		g.drawImage(hintImage,
			(width-hintImage.getWidth())>>1,
			40,
			0);
		byte cc=0;
		// Zero slots are skipped and cc counts only drawn rows, so items pack together and cc
		// names the next free row for the stages below.
		if(!done){
			for(byte c=0;c<visibleSlots;c++){
				if(slots[c]==0)continue;
				GameUtil.drawImageClipped(g,
					propImage,
					c,
					origin[0],
					origin[1]+30*cc,
					cellWidth,
					cellHeight
				);
				GameUtil.drawImageClipped(g,
					digitImage,
					(byte)11,
					110,
					origin[1]+30*cc+6,
					digitWidth,
					digitHeight
				);
				GameUtil.drawNumber(g,
					digitImage,
					slots[c],
					180,
					origin[1]+30*cc+6,
					digitWidth,
					digitHeight
				);
				cc++;
			}

			// One more row every third frame; from -1 there is an extra empty step before slot 0
			// shows.
			if(visibleSlots<4){
				tick++;
				if(tick%3==0){
					tick=0;
					visibleSlots++;
					if(visibleSlots==4) tick=0;
				}
			}
		}

		switch(mode){
			case 1:
				// Gift-pack stage entered after collectReward: a bonus cell is centred on the
				// first row and the refilled item rows are listed one row lower, revealed again
				// from visibleSlots -1.
				if(stageC){
					GameUtil.drawImageClipped(g,
						bonusImage,
						(byte)1,
						(width-bonusImage.getWidth()/2)>>1,
						origin[1],
						cellWidth,
						cellHeight
					);

					//所有图标
					byte cd=0;
					for(byte c=0;c<visibleSlots;c++){
						if(slots[c]==0)continue;
						//别搞混了此处是cd!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
						GameUtil.drawImageClipped(g,
							propImage,
							c,
							origin[0],
							origin[1]+30*(cd+1),
							cellWidth,
							cellHeight
						);
						GameUtil.drawImageClipped(g,
							digitImage,
							(byte)11,
							110,
							origin[1]+30*(cd+1)+6,
							digitWidth,
							digitHeight
						);
						GameUtil.drawNumber(g,
							digitImage,
							slots[c],
							180,
							origin[1]+30*(cd+1)+6,
							digitWidth,
							digitHeight
						);
						cd++;
					}

					//继续逐个显示物品
					if(visibleSlots<4){
						tick++;
						if(tick%3==0){
							tick=0;
							visibleSlots++;
							if(visibleSlots==4) tick=0;
						}
					}
					if(visibleSlots==4 && !revealed){
						if(++tick%timeout==0) revealed=true;
					}

					// This advanceTick plus the one inside isAnyKeyVisible moves tick two steps
					// per frame, so this prompt blinks twice as fast as the others.
					if(revealed) {
						advanceTick();
						if(isAnyKeyVisible())
							g.drawImage(anyKeyImage,
								(width-anyKeyImage.getWidth())>>1,
								anyKeyY,
								0);
					}
				}else{
					// After the list completes, slot 4's row appears three frames later (stageB)
					// and slot 5's row with the bonus icon three frames after that (stageA); a
					// zero count skips its row.
					if(visibleSlots==4){
						if(!stageB){
							if(++tick%3==0){
								tick=0;
								stageB=true;
							}
						}else{
							if(++tick%3==0){
								stageA=true;
							}
						}

						if(stageB && slots[4]!=0){
							GameUtil.drawImageClipped(g,
								propImage,
								(byte)4,
								origin[0],
								origin[1]+30*cc,
								cellWidth,
								cellHeight
							);
							GameUtil.drawImageClipped(g,
								digitImage,
								(byte)11,
								110,
								origin[1]+30*cc+6,
								digitWidth,
								digitHeight
							);
							GameUtil.drawNumber(g,
								digitImage,
								slots[4],
								180,
								origin[1]+30*cc+6,
								digitWidth,
								digitHeight
							);
							cc++;
						}

						if(stageA && slots[5]!=0){
							if(bonusImage==null)
								loadHintImage(0);
							GameUtil.drawImageClipped(g,
								bonusImage,
								(byte)0,
								origin[0],
								origin[1]+30*cc,
								cellWidth,
								cellHeight
							);

							GameUtil.drawImageClipped(g,
								digitImage,
								(byte)11,
								110,
								origin[1]+30*cc+6,
								digitWidth,
								digitHeight
							);
							GameUtil.drawNumber(g,
								digitImage,
								slots[5],
								180,
								origin[1]+30*cc+6,
								digitWidth,
								digitHeight
							);
						}

						if(stageA && !revealed){
							if(++tick%(timeout/2)==0){
								revealed=true;
							}
						}
						if(revealed){
							if(isAnyKeyVisible())
								g.drawImage(anyKeyImage,
									(width-anyKeyImage.getWidth())>>1,
									anyKeyY,
									0);
						}
					}
				}
				break;
			case 2:
			case 3:
				// Reward view after settle: done hides the first list for good, and slots 0 to 3,
				// now holding the payout, are listed under the tier's bonus cell.
				if(retrying){
					done=true;

					GameUtil.drawImageClipped(g,
						bonusImage,
						(byte)1,
						(width-bonusImage.getWidth()/2)>>1,
						origin[1],
						cellWidth,
						cellHeight
					);

					//所有图标
					byte cd=0;
					for(byte c=0;c<visibleSlots;c++){
						if(slots[c]==0)continue;
						//别搞混了此处是cd!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
						GameUtil.drawImageClipped(g,
							propImage,
							c,
							origin[0],
							origin[1]+30*(cd+1),
							cellWidth,
							cellHeight
						);
						GameUtil.drawImageClipped(g,
							digitImage,
							(byte)11,
							110,
							origin[1]+30*(cd+1)+6,
							digitWidth,
							digitHeight
						);
						GameUtil.drawNumber(g,
							digitImage,
							slots[c],
							180,
							origin[1]+30*(cd+1)+6,
							digitWidth,
							digitHeight
						);
						cd++;
					}

					//继续逐个显示物品
					if(visibleSlots<4){
						tick++;
						if(tick%3==0){
							tick=0;
							visibleSlots++;
							if(visibleSlots==4) tick=0;
						}
					}
					// visibleSlots never exceeds 4, so this waits for tick to reach a multiple of
					// timeout and then makes the result final; afterwards only the prompt blinks.
					if(visibleSlots<=4 && !revealed){
						if(++tick%timeout==0){
							revealed=true;
							showResult=true;
						}
					}else{
						advanceTick();
						if(isAnyKeyVisible())
							g.drawImage(anyKeyImage,
								(width-anyKeyImage.getWidth())>>1,
								anyKeyY,
								0);
					}
				}else{
					// Three frames after the list completes, the score is shown against the mode's
					// level 1 pass mark: 50 in mode 2, 70 in mode 3.
					if(visibleSlots==4){
						byte threshold;
						if(!stageA){
							if(++tick%3==0){
								stageA=true;
							}
						}
						if(stageA){
							if(mode!=3) threshold=shrewLevels[1];
							else threshold=goldLevels[1];

							int r=0;
							if(computeScore()<threshold)
								r=30;
							else
								r=0;

							int kx,ky;
							// With no items the score sits near mid-screen, moved 15 pixels left
							// when negative to make room for glyph 13; otherwise it takes the row
							// after the last item, 30 pixels further right when failing.
							if(sumBets()==0){//无
								kx=((width-scoreImage.getWidth()*2)/2);
								if(computeScore()<0)
									kx-=15;
								ky=height/2-scoreImage.getHeight();
							}else{//有
								kx=origin[0]-30+r;
								ky=origin[1]+30*cc;
							}
							g.drawImage(scoreImage,
								kx,
								ky,
								0);

							if(computeScore()<0)
							GameUtil.drawImageClipped(g,
								digitImage,
								(byte)13,
								kx+scoreImage.getWidth(),
								ky+digitHeight/3,
								digitWidth,
								digitHeight
							);

							// The x position adds one digit width per decimal digit, so 51 lands
							// 2*digitWidth+5 past the label.
							int p=Math.abs(computeScore());
							GameUtil.drawNumber(g,
								digitImage,
								(byte)p,
								kx+scoreImage.getWidth()+(computeScore()<0?30:0)+digitWidth*new StringBuffer().append(p).toString().length()+5,
								ky+6-3,
								digitWidth,
								digitHeight
							);

							// A passing score blinks the hint and the tier's bonus icon at the
							// right edge, and updateHint reloads that icon on each visible frame.
							if(computeScore()>=threshold && tickCycle()){
								if(hintImage==null)
									hintImage=GameUtil.loadImage("scoreHint");
								r=30*(computeScore()<threshold?3:0);
								GameUtil.drawImageClipped(g,
									hintImage,
									(byte)0,
									width-(45+bonusImage.getWidth()),
									origin[1]+30*cc+r,
									45,
									27);
								updateHint();

								//bonusImage
								GameUtil.drawImageClipped(g,
									bonusImage,
									(byte)0,
									width-bonusImage.getWidth()+3,
									origin[1]+30*cc-4+r,
									cellWidth,
									cellHeight
								);
							}
							if(computeScore()<threshold){
								showResult=true;
							}

							if(!revealed){
								if(++tick%(timeout/2)==0){
									revealed=true;
								}
							}else{
								advanceTick();
								if(isAnyKeyVisible())
									g.drawImage(anyKeyImage,
										(width-anyKeyImage.getWidth())>>1,
										anyKeyY,
										0);
							}
						}
					}
				}
				break;
		}

		// Same condition that lets showResultOnce run the achievement check.
		if(showResult && revealed)
		drawButton(g,(byte)2);

		if(overlay.active) overlay.paint(g);
	}

	//按照当前滚动的结果给予玩家所有项目物品
	private boolean collectReward(){
		// Pays only when slot 5 is exactly 1. Every slot becomes 7, so each of the four tools
		// gains 7 and slot 5 stops matching, and a second call returns false.
		if(slots[5]==1){
			for(byte cc=0;cc<slots.length;cc++){
				slots[cc]=7;
			}
			/**
			*	功能:处理游戏内物品
			*/
			GameCanvas.instance.itemCounts[Constants.tools[1]]+=slots[0];
			GameCanvas.instance.itemCounts[Constants.tools[2]]+=slots[1];
			GameCanvas.instance.itemCounts[Constants.tools[3]]+=slots[2];
			GameCanvas.instance.itemCounts[Constants.tools[4]]+=slots[3];
			GameCanvas.instance.saveProgress();
			revealed=false;
			visibleSlots=-1;
			done=true;
			showResult=true;

			return true;
		}
		return false;
	}

	/**
	 * Runs the achievement check on the first update where the result is final and revealed; the
	 * popup opens at (120,150) only if something unlocked.
	 */
	private void showResultOnce(){
		if(!resultShown && showResult && revealed){
			int[] unlocked=GameCanvas.instance.checkAchievements();
			if(unlocked.length>0){
				overlay.show(unlocked,120,150);
			}
			resultShown=true;
		}
	}

	/**
	 * Bit 6 leaves to screen 3 with nextPage, but only once showResult is set; other keys advance
	 * the stage. A break reaches finished=true, a return keeps the screen running.
	 */
	public final void handleKey(int heldKeys,int pressedKeys,int releasedKeys){
		if(overlay.active){
			overlay.handleKey(heldKeys,pressedKeys,releasedKeys);
			return;
		}

		switch(mode){
			// Without a gift pack the result is final at once and the next non-exit key finishes.
			// With one, the first key pays it and enters stageC; the next key finds slot 5 at 7,
			// collectReward fails and the screen finishes.
			case 1:
				if(revealed){
					if(slots[5]!=1)
					showResult=true;

					if(GameUtil.isBitSet(pressedKeys,6)){
						if(showResult)
						GameCanvas.instance.switchScreen(3,new String[]{nextPage});
						return;
					}else if(pressedKeys!=0){
						if(collectReward()){
							if(!stageC){
								revealed=false;
								stageC=true;
								return;
							}
							finished=true;
							return;
						}
						break;
					}
				}
				return;
			// A key before the result is final runs settle: a passing score opens the reward view
			// through retrying, a failing one finishes. Once the result is final, any non-exit key
			// finishes.
			case 2:
				if(revealed){
					byte threshold=0;
					if(mode!=3) threshold=shrewLevels[1];
					else threshold=goldLevels[1];

					if(GameUtil.isBitSet(pressedKeys,6)){
						if(showResult)
						GameCanvas.instance.switchScreen(3,new String[]{nextPage});
						return;
					}else if(pressedKeys!=0){
						if(showResult){
							retrying=false;
							break;
						}
						tick=0;
						revealed=false;

						settle();//结算

						visibleSlots=-1;

						if(computeScore()>=threshold){
							retrying=true;
						}else{
							finished=true;
						}
					}
				}
				return;
			// Same flow as mode 2, but a failing settle finishes by breaking out of the switch.
			case 3:
				if(revealed){
					byte threshold=0;
					if(mode!=3) threshold=shrewLevels[1];
					else threshold=goldLevels[1];

					if(GameUtil.isBitSet(pressedKeys,6)){
						if(showResult)
						GameCanvas.instance.switchScreen(3,new String[]{nextPage});
						return;
					}else if(pressedKeys!=0){
						if(showResult){
							retrying=false;
							break;
						}
						tick=0;

						settle();//结算

						visibleSlots=-1;

						revealed=false;
						if(computeScore()>=threshold){
							retrying=true;
							return;
						}
						break;
					}
				}
				return;
			default:
				return;
		}
		finished=true;
	}

	/**
	 * Pays the highest tier the score reaches, searching from tier 3 down: slots 0 to 3 are
	 * zeroed, each gets that tier's reward, and the rewards are added to itemCounts and saved. A
	 * gold score of 77 misses 80 but meets 75 at tier 2, so each item gets 3 and smallGames/1
	 * loads. Below the pass mark it pays nothing and makes the result final.
	 */
	private void settle(){
		byte[] levels=null,rewards=null;
		switch(mode){
			case 2:
				levels=shrewLevels;
				rewards=shrewRewards;
				break;
			case 3:
				levels=goldLevels;
				rewards=goldRewards;
				break;
		}

		byte threshold=0;
		if(mode==2) threshold=shrewLevels[1];
		else threshold=goldLevels[1];

		int max;
		if((max=computeScore())<threshold){
			showResult=true;
			return;
		}
		for(byte c=0;c<4;c++){
			slots[c]=0;
		}
		for(byte c=(byte)(levels.length-1);c>0;c--){
			if(max>=levels[c]){
				//获取Tips图标
				loadHintImage(c-1);
				slots[0]+=rewards[c];
				slots[1]+=rewards[c];
				slots[2]+=rewards[c];
				slots[3]+=rewards[c];

				//物品种类
				GameCanvas.instance.itemCounts[Constants.tools[1]]+=slots[0];
				GameCanvas.instance.itemCounts[Constants.tools[3]]+=slots[2];
				GameCanvas.instance.itemCounts[Constants.tools[2]]+=slots[1];
				GameCanvas.instance.itemCounts[Constants.tools[4]]+=slots[3];

				GameCanvas.instance.saveProgress();
				return;
			}
		}
	}

	/**
	 * Same weighting as the constructor's statistics: slot4-3*slot5 in mode 2, 3*slot4+slot5 in
	 * mode 3.
	 */
	private int computeScore(){
		byte p=slots[4];
		byte q=slots[5];
		return p*getMultiplierX()+q*getMultiplierY();
	}
	private int sumBets(){
		return slots[2]+slots[1]+slots[0]+slots[3];
	}

	private void loadHintImage(int c){
		bonusImage=GameUtil.loadImage("smallGames/"+c);
	}

	/**
	 * Chooses the bonus artwork for the score's tier as settle does, without paying; in mode 2 a
	 * failing score also makes the result final.
	 */
	private void updateHint(){
		byte[] levels=null;
		switch(mode){
			case 2:
				levels=shrewLevels;
				break;
			case 3:
				levels=goldLevels;
				break;
		}
		byte threshold=0;
		if(mode==3) threshold=goldLevels[1];
		else threshold=shrewLevels[1];

		int max;
		if((max=computeScore())>=threshold){
			for(byte b=(byte)(levels.length-1);b>0;b--){
				if(max>=levels[b]){
					loadHintImage(b-1);
					return;
				}
			}
		}else{
			if(mode==2){
				showResult=true;
			}
		}
	}

	public final void update(){
		showResultOnce();
		if(overlay.active) overlay.update();
	}

	/**
	 * Advances tick through its -4 to 5 cycle and shows the prompt on the five positive values, so
	 * it is visible 5 frames in 10.
	 */
	private boolean isAnyKeyVisible(){
		advanceTick();
		if(tick>0) return true;
		return false;
	}

	private void advanceTick(){
		tick++;
		if(tick>5) tick=-4;
	}

	//点击事件响应
	public final int hitTest(int x,int y){
		// Bottom-left box (x 0-65) gives 5, bottom-right box (x 175-240) gives 6, both for y
		// 280-320; anything else gives -1.
		int t=-1;

		if(x>=0 && x<=65){
			if(y>=280 && y<=320)
			t=5;
		}else if(x>=175 && x<=240){
			if(y>=280 && y<=320)
			t=6;
		}

		return t;
	}
}
