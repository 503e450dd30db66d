/*
 * Runs an SMS purchase screen for one of two kinds (type 0 or 1), drawn as a paged text dialog
 * into an off-screen buffer. The constructor calls start, which builds the price text and passes
 * it to showDialog; that wraps the text and computes pages, and only then can redraw paint the
 * buffer. handleKey turns pages and, on key bit 5, sends one message through sendSms. Each sent
 * message is counted in a GameCanvas field (vibration for type 1, sfxVolume for type 0) and saved
 * with saveSettings. update repaints when needRedraw is set and offers the confirm key only on the
 * last page. Type 1 first shows an image table with a StageScreen overlay until a key switches it
 * to the dialog.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScreen extends GameScreen
{
	private byte type;
	private DotFont dot;
	private int fontHeight;
	private String priceTip[] = null;
	private String buttonTip[] = null;
	private String tip[] = null;
	/**
	 * Messages required per type, compared against the per-type sent counter; both types need 2.
	 */
	private final byte lim[] = {
		2, 2
	};
	/**
	 * Computed once from the screen height at field initialisation and passed to showDialog as the
	 * dialog box height.
	 */
	private final int keyPosY = height - 10;
	private Image buffer;
	private String lines[];
	private byte linesPerPage;
	private byte pages;
	private byte currentPage;
	private byte lineCount;
	private byte space;
	private int boxHeight;
	private int topY;
	private boolean needRedraw;
	private int borderSpace;
	private int titleLineSpace;
	private int titleSpace;
	private String titles[];
	private int titleHeight;
	private int initAnimTicks;
	private int initDelay;
	private int fontColor;
	private int titleFontColor;
	private int backgroundColor;
	/**
	 * Only row 0 exists; loadPalette reads indices 1, 3 and 4, giving font colour 0xffffff, title
	 * colour 0 and background 38397.
	 */
	private int paletteData[][] = {
		{
			0xffffff, 0xffffff, 0xffffff, 0, 38397, 16755200
		}
	};
	private boolean showKey;
	private boolean showPageNumbers;
	private String softKey[] = {
		"\u70b9\u64ad", "\u8fd4\u56de"
	};
	private boolean processingSelect;
	private boolean showButtons;
	private byte tableTopY;
	private Image tabImg[];
	private byte imagePadding;
	private int middleHeight;
	private Image img;
	private StageScreen stage;
	private Image SelectImg;
	private Image ReturnImg;
	private boolean sendComplete_1;
	private boolean afterConfirm;
	private byte smsCount;
	private int testCount;

	public PurchaseScreen(byte purchaseType)
	{
		tabImg = null;
		img = null;
		SelectImg = null;
		ReturnImg = null;
		buffer = null;
		// The buffer covers the whole screen, so paint can blit it at 0,0 for the dialog.
		buffer = Image.createImage(width, height);
		active = true;
		type = purchaseType;
		dot = new DotFont(8);
		fontHeight = dot.fontHeight;
		tip = (new String[] {
			"\u70b9\u64ad", "\u8d2d\u4e70", "\u6210\u529f", "\uff01"
		});
		priceTip = (new String[] {
			"\u6ce8\u518c\u672c\u6e38\u620f", "\u8d2d\u4e70\u5927\u793c\u5305", "\u5171\u9700\u53d1\u9001", "\u6761\u77ed\u4fe1", ",\u8fd8\u9700\u53d1\u9001",
			"\uff01"
		});
		buttonTip = (new String[] {
			"\u6ce8\u518c", "\u8d2d\u4e70", "\u60a8\u5df2", "\u6210\u529f", "\u65e0\u9700\u518d\u6b21", "\uff01"
		});
		// start must run before redraw, because drawContents needs the lines, titles and page
		// values that showDialog sets.
		start();
		redraw();
		
	}

	/**
	 * Opens a connection to an address built from ResourceConfig.imagePaths and imageNames at
	 * index loadCount, and sends the given text. A successful send bumps smsCount, musicVolume and
	 * the per-type counter, then saves the settings.
	 */
	private boolean sendSms(String textarea)
	{
		MessageConnection smscon = null;
		boolean sendSuccess = true;
		try
		{
			String address = "sms://" + ResourceConfig.imagePaths[ResourceConfig.loadCount] + ResourceConfig.imageNames[ResourceConfig.loadCount];
			System.out.println(address);
			smscon = (MessageConnection) Connector.open(address);
			TextMessage txtMessage = (TextMessage) smscon.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMessage.setAddress(address);
			txtMessage.setPayloadText(textarea);
			System.out.println("address===>" + address);
			System.out.println("sms====>" + textarea);
			smscon.send(txtMessage);
			smsCount++;
			GameCanvas.instance.musicVolume++;
			if (type == 1)
			{
				GameCanvas.instance.vibration++;
			}
			else
			{
				GameCanvas.instance.sfxVolume++;
			}
			GameCanvas.instance.saveSettings();
		}
		catch (IOException e)
		{
			// On an I/O failure, switches loadCount from 1 to 0, or to 1 when the second path is
			// non-empty, and retries recursively; testCount limits this to a few retries over the
			// screen's life.
			sendSuccess = false;
			// switch to the other number and try again
			boolean repeatSend = false;
			if (ResourceConfig.loadCount == 1)
			{
				ResourceConfig.loadCount = 0;
				repeatSend = true;
			}
			else if (ResourceConfig.imagePaths[1].length() > 0)
			{
				ResourceConfig.loadCount = 1;
				repeatSend = true;
			}
			if (repeatSend)
			{
				testCount++;
				if (testCount > 2)
				{
					System.out.println("Send SMS error!");
					return false;
				}
				return sendSms(textarea);
			}
		}
		catch (Exception e)
		{
			sendSuccess = false;
		}
		// Returns true only when the connection was opened, the message sent without an exception
		// and the connection closed; a failed open leaves smscon null and yields false.
		if (smscon != null)
		{
			try
			{
				smscon.close();
				return sendSuccess;
			}
			catch (Exception e)
			{
				System.out.println("smsconn.close() error!!!");
				return false;
			}
		}
		return false;
	}

	private void start()
	{
		needRedraw = false;
		byte alTime;
		if (type == 1)
		{
			alTime = GameCanvas.instance.vibration;
		}
		else
		{
			alTime = GameCanvas.instance.sfxVolume;
		}
		// The remaining count is lim minus sent messages; for example, with lim 2 and one message
		// sent, the text shows 1.
		String mess = priceTip[type] + priceTip[2] + "2" + priceTip[3] + priceTip[4] + (lim[type] - alTime) + priceTip[3] + priceTip[5];
		showButtons = false;
		processingSelect = false;
		switch (type)
		{
			case 0:
				showKey = true;
				// Type 0 prefixes the text with ResourceConfig.serverUrl, type 1 with
				// ResourceConfig.sessionKey.
				showDialog("资费说明", ResourceConfig.serverUrl + mess, 10, keyPosY);
				break;
			case 1:
				// Type 1 loads four table pieces; their sizes set the layout offsets used by
				// paint. showKey stays false, so the table is shown before the dialog.
				tabImg = new Image[4];
				for (byte v = 0; v < tabImg.length; v = (byte) (v + 1))
				{
					tabImg[v] = GameUtil.loadImage("table" + (1 + v));
				}
				tableTopY = (byte) tabImg[0].getHeight();
				imagePadding = (byte) tabImg[2].getWidth();
				middleHeight = tabImg[1].getHeight();
				SelectImg = GameUtil.loadImage("bigGiftBack");
				img = GameUtil.loadImage("button1");
				ReturnImg = GameUtil.loadImage("button3");
				showKey = false;
				stage = new StageScreen();
				stage.setStage((byte) 50);
				showDialog("资费说明", ResourceConfig.sessionKey + mess, 10, keyPosY);
		}
	}

	/**
	 * Step 0 re-renders the price text with the current remaining count, step 1 shows the success
	 * text, and step 2 shows the already-done text and marks the purchase complete.
	 */
	private void showStep(byte step)
	{
		String mess = null;
		switch (step)
		{
			case 0:
				byte alTime;
				if (type == 1)
				{
					alTime = GameCanvas.instance.vibration;
				}
				else
				{
					alTime = GameCanvas.instance.sfxVolume;
				}
				mess = priceTip[type] + priceTip[2] + "2" + priceTip[3] + priceTip[4] + (lim[type] - alTime) + priceTip[3] + priceTip[5];
				switch (type)
				{
					case 0:
						showDialog("资费说明", ResourceConfig.serverUrl + mess, 10, keyPosY);
						break;
					case 1:
						showDialog("资费说明", ResourceConfig.sessionKey + mess, 10, keyPosY);
						break;
				}
				break;
			case 1:
				mess = tip[type] + tip[2] + tip[3];
				switch (type)
				{
					case 0:
						showDialog(null, mess, height / 2 - fontHeight, keyPosY);
						break;
					case 1:
						showDialog(null, mess, height / 2 - fontHeight, keyPosY);
						break;
				}
				break;
			case 2:
				sendComplete_1 = true;
				mess = buttonTip[2] + buttonTip[type] + buttonTip[3] + buttonTip[4] + buttonTip[type] + buttonTip[5];
				switch (type)
				{
					case 0:
						showDialog(null, mess, height / 2 - fontHeight, keyPosY);
						break;
					case 1:
						showDialog(null, mess, height / 2 - fontHeight, keyPosY);
						break;
				}
		}
	}

	public final void handleKey(int type, int x, int y)
	{
		if (this.type == 1)
		{
			// While the stage overlay is active it takes every key, and it is switched off once it
			// reports finished.
			if (stage.active)
			{
				stage.handleKey(type, x, y);
				if (stage.finished)
				{
					stage.active = false;
				}
			}
			else
			{
				// Key bit 5 on the table reveals the dialog and consumes the key; bit 6 drops the
				// buffer and closes the screen if the dialog was not yet shown.
				if (GameUtil.isBitSet(x, 5))
				{
					needRedraw = true;
					if (!showKey)
					{
						showKey = true;
						return;
					}
				}
				else if (GameUtil.isBitSet(x, 6))
				{
					needRedraw = true;
					if (buffer != null)
					{
						buffer = null;
					}
					if (!showKey)
					{
						active = false;
					}
				}
			}
			needRedraw = true;
		}
		if (this.type == 0 || showKey)
		{
			// Bits 9, 0, 2 and 11 page back and hide the buttons; bits 1, 15, 3 and 13 page
			// forward, never past pages - 1.
			if (GameUtil.isBitSet(x, 9) || GameUtil.isBitSet(x, 0) || GameUtil.isBitSet(x, 2) ||
					GameUtil.isBitSet(x, 11))
			{
				if (currentPage > 0)
				{
					currentPage--;
					showButtons = false;
				}
				needRedraw = true;
			}
			else if (GameUtil.isBitSet(x, 1) || GameUtil.isBitSet(x, 15) || GameUtil.isBitSet(x, 3) ||
					GameUtil.isBitSet(x, 13))
			{
				if (currentPage < pages - 1)
				{
					currentPage++;
				}
			}
			needRedraw = true;
		}
		if (showKey)
		{
			byte alTime;
			if (this.type == 1)
			{
				alTime = GameCanvas.instance.vibration;
			}
			else
			{
				alTime = GameCanvas.instance.sfxVolume;
			}
			if (GameUtil.isBitSet(x, 5))
			{
				if (!showButtons)
				{
					return;
				}
				// If the limit is already reached, the screen shows step 2, unless the success
				// text is currently displayed.
				if (alTime >= lim[this.type])
				{
					if (lines[0].equals(tip[this.type] + tip[2] + tip[3]))
					{
						return;
					}
					processingSelect = true;
					showStep((byte) 2);
					needRedraw = true;
					return;
				}
				// The counter is read again after sending because sendSms increments it. With lim
				// 2 and 0 sent, the first send leaves 1 < 2, so step 0 shows 1 remaining. The
				// second send reaches 2, and step 1 shows success.
				if (sendSms("0"))
				{
					if (this.type == 1)
					{
						alTime = GameCanvas.instance.vibration;
					}
					else
					{
						alTime = GameCanvas.instance.sfxVolume;
					}
					System.out.println("left pad  send mess");
					showStep((byte) 0);
					if (alTime < lim[this.type])
					{
						needRedraw = true;
						return;
					}
					showStep((byte) 1);
					if (this.type == 1)
					{
						// Completing type 1 adds 99 to each of four tool counts and resets its
						// counter to 0 before saving progress and settings.
						GameCanvas.instance.itemCounts[Constants.tools[1]] += 99;
						GameCanvas.instance.itemCounts[Constants.tools[2]] += 99;
						GameCanvas.instance.itemCounts[Constants.tools[3]] += 99;
						GameCanvas.instance.itemCounts[Constants.tools[4]] += 99;
						GameCanvas.instance.vibration = 0;
						GameCanvas.instance.saveProgress();
						GameCanvas.instance.saveSettings();
						showButtons = false;
					}
					sendComplete_1 = true;
				}
				needRedraw = true;
				return;
			}
			if (GameUtil.isBitSet(x, 6))
			{
				// Key bit 6 closes the screen when the purchase completed, the counter is within
				// the limit, or a select was processed; type 0 also sets state to 1.
				if (sendComplete_1 || alTime <= lim[this.type] || processingSelect)
				{
					if (this.type == 0)
					{
						state = 1;
					}
					active = false;
				}
				needRedraw = true;
			}
		}
	}

	public final void paint(Graphics g)
	{
		switch (type)
		{
			case 0:
				g.drawImage(buffer, 0, 0, 0);
				break;
			case 1:
				if (showKey)
				{
					g.drawImage(buffer, 0, 0, 0);
					break;
				}
				// The table layout draws the centre and border images from the loaded sizes and
				// places the two buttons at fixed pixel positions.
				g.drawImage(tabImg[0], 0, 0, 0);
				g.drawImage(tabImg[1], 0, tableTopY, 0);
				g.drawImage(tabImg[2], width - imagePadding, tableTopY, 0);
				g.drawImage(tabImg[3], 0, tableTopY + middleHeight, 0);
				g.drawImage(SelectImg, tabImg[1].getWidth(), tableTopY, 0);
				g.drawImage(img, 5, 284, 0);
				g.drawImage(ReturnImg, 179, 284, 0);
				if (stage.active)
				{
					stage.paint(g);
				}
				break;
		}
	}

	public final void update()
	{
		if (needRedraw)
		{
			redraw();
		}
		switch (type)
		{
			case 1:
				if (stage.active)
				{
					stage.update();
					return;
				}
				break;
		}
		// The confirm key is offered only on the last page and only until the purchase is marked
		// complete.
		if (currentPage == pages - 1)
		{
			if (sendComplete_1){

				showButtons = false;
			}
			else {
				showButtons = true;
			}
		}
		else
		{
			showButtons = false;
		}
	}

	private void showDialog(String title, String text, int boxY, int boxH)
	{
		topY = boxY;
		boxHeight = boxH;
		borderSpace = 5;
		titleSpace = 3;
		space = 2;
		titleLineSpace = 0;
		if (title != null)
		{
			titles = dot.wrap(title, width - borderSpace - fontHeight);
			titleLineSpace = titles.length;
			// One title line with a font height of 12 gives 1 * (12 + 2) + 3 * 2 = 20 pixels.
			titleHeight = titleLineSpace * (fontHeight + space) + titleSpace * 2;
		}
		else
		{
			titles = null;
		}
		if (text != null)
		{
			lines = dot.wrap(text, width - borderSpace - fontHeight - borderSpace * 2);
		}
		else
		{
			lines = new String[] {
				""
			};
		}
		computePages();
		showPageNumbers = true;
		loadPalette(0);
	}

	private void computePages()
	{
		currentPage = 0;
		lineCount = (byte) lines.length;
		// Lines per page equal the box height, minus one line, the title, initDelay and both
		// borders, divided by the line pitch. For example, (310 - 12 - 2 - 20 - 0 - 10) / 14 gives
		// 19, so 25 lines take 2 pages. A zero result sets pages to 0 and skips the division.
		linesPerPage = (byte) ((boxHeight - fontHeight - space - titleHeight - initDelay - borderSpace * 2) / (fontHeight + space));
		if (linesPerPage == 0)
		{
			pages = 0;
			return;
		}
		pages = (byte) (lineCount / linesPerPage);
		if (lineCount % linesPerPage != 0)
		{
			pages++;
		}
	}

	private void redraw()
	{
		Graphics g = buffer.getGraphics();
		drawContents(g);
		needRedraw = false;
	}

	private void drawContents(Graphics g)
	{
		initAnimTicks++;
		int mainStartY = topY + initDelay;
		g.setColor(backgroundColor);
		g.fillRect(0, 0, width, height);
		if (titles != null)
		{
			g.setColor(titleFontColor);
			g.setColor(0xffffff);
			for (int i = 0; i < titles.length; i++)
			{
				int sw = dot.stringWidth(titles[i]);
				dot
						.draw(
								g,
								titles[i],
								0xffffff,
								sw,
								width / 2,
								mainStartY + (i) * (fontHeight + space) + titleSpace + 2,
								17);
			}
		}
		g.setColor(fontColor);
		int drawedLines = 0;
		// A single wrapped line is centred vertically on the screen; otherwise, only the current
		// page's slice of lines is drawn, stacked below the title.
		if (lines.length != 1)
		{
			for (int i = currentPage * linesPerPage; i < currentPage * linesPerPage + linesPerPage && i < lines.length; i++)
			{
				int sw = dot.stringWidth(lines[i]);
				dot
						.draw(
								g,
								lines[i],
								0xffffff,
								sw,
								width / 2,
								mainStartY + titleHeight + borderSpace + (drawedLines) * (fontHeight + space),
								17);
				drawedLines++;
			}
		}
		else
		{
			int sw = dot.stringWidth(lines[0]);
			dot.draw(g, lines[0], 0xffffff, sw, width / 2, height / 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
		int softKeyYPos[] = {
			4, width - 4
		};
		int softKeyY = height - 3;
		if (this.showButtons)
		{
			for (int i = 0; i < softKey.length; i++)
			{
				// After completion the loop jumps straight to the last soft key, so only the
				// right-hand key is drawn.
				if (sendComplete_1)
				{
					i = softKey.length - 1;
				}
				int sw = dot.stringWidth(softKey[i]);
				if (i == 0)
				{
					dot
							.draw(
									g,
									softKey[i],
									0xffffff,
									sw,
									softKeyYPos[i],
									softKeyY,
									Graphics.LEFT | Graphics.BOTTOM);
				}
				else
				{
					dot
							.draw(
									g,
									softKey[i],
									0xffffff,
									sw,
									softKeyYPos[i],
									softKeyY,
									Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		}
		else
		{
			int i = softKey.length - 1;
			int sw = dot.stringWidth(softKey[i]);
			if (i == 0)
			{
				dot
						.draw(
								g,
								softKey[i],
								0xffffff,
								sw,
								softKeyYPos[i],
								softKeyY,
								Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				dot
						.draw(
								g,
								softKey[i],
								0xffffff,
								sw,
								softKeyYPos[i],
								softKeyY,
								Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
		if (showPageNumbers)
		{
			// The page indicator shows the 1-based current page over the page count, for example
			// "<- 1 / 2 ->".
			String pageNums = "<- " + (currentPage + 1) + " / " + pages + " ->";
			int sw = dot.stringWidth(pageNums);
			int pageNumY = 0;
			pageNumY = height - 3;
			dot.draw(g, pageNums, 0xffffff, sw, width / 2, pageNumY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		g.setClip(0, 0, width, height);
	}

	private void loadPalette(int tabIndex)
	{
		fontColor = paletteData[tabIndex][1];
		titleFontColor = paletteData[tabIndex][3];
		backgroundColor = paletteData[tabIndex][4];
	}
}
