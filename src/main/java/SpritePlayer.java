/*
 * Loads a sprite image and a binary animation sheet, unpacking the sheet with LZSS when its header
 * asks for it, then plays the sheet's animations. setAction picks and rewinds a sequence, advance
 * steps frames once per tick, and draw or drawAll render the current frame's cells from the image.
 * frame stays null, and nothing is drawn, until advance first sets it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpritePlayer{
	public Image image=null;
	public SpriteSheet tiles=null;
	public Rect bounds=new Rect();

	public AnimationData frame=null;
	public Rect[][] frameCells;
	public AnimIndex sequence;
	public AnimationData[] frames;
	public AnimIndex[] sequences;
	public int frameWidth, frameHeight;
	public int frameIndex, currentFrame, frameCount;
	/**
	 * With loopsLeft -1 the sequence repeats forever; a value n plays it n+1 times and then stops.
	 * ticksPerFrame is the number of advance calls per frame step.
	 */
	public byte tickCounter=0, ticksPerFrame=1, loopsLeft=(byte)-1;
	public byte action, restartIndex;

	/**
	 * The two headers share their first three bytes; only the fourth byte decides whether
	 * readCompressed unpacks.
	 */
	public static final byte[] headerSigLzss=new byte[]{10,11,12,33};
	public static final byte[] headerSigPlain=new byte[]{10,11,12,46};
	private static final byte[] headerSigTiles=new byte[]{80,76,84,69};

	public SpritePlayer(){
		super();
	}

	private static Image loadImage(String name,String prefix){
		try{
			return Image.createImage(prefix==null?name:prefix+name);
		}catch(Exception _ex){
			return null;
		}
	}

	public static SpriteSheet loadTiles(String path){
		byte[] buffer=readCompressed(path,"");
		SpriteSheet sheet=new SpriteSheet(buffer);

		return sheet;
	}

	/**
	 * An LZSS header has the bytes after it unpacked and returned without the header; any other
	 * header returns the raw bytes with the header included. On error it prints the name and
	 * returns null.
	 */
	private static byte[] readCompressed(String name,String prefix){
		try{
			if(prefix!=null){
				name=prefix+name;
			}
			InputStream stream="o".getClass().getResourceAsStream(name);//读取指定资源
			int length=stream.available();//获取其字节大小
			byte[] buffer=new byte[length];//存放字节数组
			new DataInputStream(stream).readFully(buffer);

			//下面的圈圈是为了解压缩
			byte verify=0;
			ByteArrayInputStream input=new ByteArrayInputStream(buffer);
			ByteArrayOutputStream output=new ByteArrayOutputStream();
			byte fileType[]=new byte[4];
			input.read(fileType);
			for(int p=2;p>=0;p--)
			if(fileType[p]!=headerSigLzss[p]) verify=1;
			if(verify==0 && fileType[3]!=headerSigLzss[3]){
				if(fileType[3]==headerSigPlain[3])
					verify=2;
				else
					verify=1;
			}

			if(verify==0){
				decompress(input,output,0);
				buffer=output.toByteArray();
			}

			output.close();
			input.close();
			stream.close();
			return buffer;
		}catch(Exception e){
			System.out.println(name+"!!");
		}
		return null;
	}

	//LZSS解压：4096字节环形缓冲区，每个标志位决定读取原始字节还是回溯复制
	private static int decompress(ByteArrayInputStream src,ByteArrayOutputStream dst,int maxBytes){
		int mode=0;//0:初始，1:原始字节，2:复制模式
		int i=0,j=0,k=0;
		int copied=0;
		int len=0;
		int c=0;
		byte[] text_buf=new byte[4113];
		int byteCounter=0;//计数已经写入的字节
		int r=4078;
		// flag keeps the control byte in its low bits with ones above; each right shift uses one
		// bit, and when bit 8 comes up zero all eight are spent and a new byte is read.
		int flag=0;
		while(true){
			if(mode==2 && copied<=len){
				// The + binds tighter than &, so c+copied wraps round the window.
				byte b=text_buf[c+copied&0xfff];
				text_buf[r++]=b;
				dst.write(b);
				r&=0xfff;
				copied++;
				byteCounter++;
				continue;
			}
			if(((flag>>>=1)&0x100)==0){
				int value;
				if((value=src.read())==-1) break;
				flag=value|0xff00;
			}
			if((flag&1)==1){
				int value;
				if((value=src.read())!=-1){
					text_buf[r++]=(byte)value;
					r&=0xfff;
					dst.write((byte)value);
					byteCounter++;
					mode=1;
					continue;
				}
			}else{
				int value;
				int next_byte_value;
				if((value=src.read())!=-1 && (next_byte_value=src.read())!=-1){
					// A pair holds a 12-bit window position (the first byte plus the second byte's
					// high nibble) and a length nibble. Because the copy runs while copied<=len,
					// it emits len+1 bytes, 3 to 18: 0x34,0x25 copies 8 bytes from 0x234.
					c=value|(next_byte_value&0xf0)<<4;
					len=(next_byte_value&0xf)+2;
					copied=0;
					mode=2;
					continue;
				}
			}
			break;
		}
		if(byteCounter==0){
			return -1;
		}else{
			return byteCounter;
		}
	}

	public SpritePlayer(String imagePath,String sheetPath){
		image=loadImage(imagePath,"");
		tiles=loadTiles(sheetPath);
		applyTiles(tiles);
	}

	public SpritePlayer(Image sheetImage,String sheetPath){
		image=sheetImage;
		tiles=loadTiles(sheetPath);
		applyTiles(tiles);
	}

	/**
	 * Shares the sheet's arrays and takes bounds and frame size from frame 0's hit box; a null
	 * sheet leaves them unset.
	 */
	private void applyTiles(SpriteSheet sheet){
		if(sheet==null) return;

		frameCells=sheet.frameCells;
		frames=sheet.frames;
		sequences=sheet.sequences;

		bounds.left=frames[0].hitBox.left;
		bounds.top=frames[0].hitBox.top;
		bounds.width=frames[0].hitBox.width;
		bounds.height=frames[0].hitBox.height;
		frameWidth=frames[0].hitBox.width;
		frameHeight=frames[0].hitBox.height;
	}

	/**
	 * The caller's clip is saved first, each cell is clipped to its on-screen rectangle, and the
	 * saved clip is restored after the last cell.
	 */
	public final void draw(Graphics g,int x,int y){
		try{
			if(frame==null || image==null)
			return;
			int cx=g.getClipX();
			int cy=g.getClipY();
			int cw=g.getClipWidth();
			int ch=g.getClipHeight();

			for(int l=0;l<frame.count;l++){
				short cellSet=frame.cellSets[l];
				short cellIndex=frame.cells[l];
				Rect cell=frameCells[cellSet][cellIndex];

				g.setClip(x+frame.offsetX[l],y+frame.offsetY[l],cell.width,cell.height);
				drawCell(g,image,cell.left,cell.top,cell.width,cell.height,frame.transforms[l],x+frame.offsetX[l],y+frame.offsetY[l]);
			}
			g.setClip(cx,cy,cw,ch);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public final void drawAll(Graphics g,int x,int y){
		try{
			if(frame==null||image==null) return;

			for(int l=0;l<frame.count;l++){
				short cellSet=frame.cellSets[l];
				short cellIndex=frame.cells[l];
				Rect cell=frameCells[cellSet][cellIndex];

				drawRegion(g,image,
					cell.left,cell.top,cell.width,cell.height,frame.transforms[l],
					x+frame.offsetX[l],y+frame.offsetY[l]);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private static void drawCell(Graphics g,Image img,int srcX,int srcY,int w,int h,int transform,int destX,int destY){
		// MIDP transforms 4 to 7 turn the region by 90 or 270 degrees, so the drawn area is h wide
		// and w tall.
		if(transform<4){//destX,destY为目标
			g.setClip(destX,destY,w,h);
			g.clipRect(destX,destY,w,h);
		}else{//旋转后宽高互换
			g.setClip(destX,destY,h,w);
			g.clipRect(destX,destY,h,w);
		}

		drawRegion(g,img,srcX,srcY,w,h,transform,destX,destY);

		// Leaves a fixed 176x208 clip, which draw replaces with its saved clip afterwards.
		g.setClip(0,0,176,208);
	}

	private static void drawRegion(Graphics g,Image img,int srcX,int srcY,int w,int h,int transform,int destX,int destY){
		if(img==null){
			return;
		}
		// A region running past the image's right or bottom edge is skipped; anchor 0 puts
		// destX,destY at the top-left.
		if(!(srcX+w<=img.getWidth() &&
			srcY+h<=img.getHeight())){
		return;
		}
		g.drawRegion(img,
			srcX,
			srcY,
			w,
			h,
			transform,
			destX,
			destY,
			0
		);
	}

	/**
	 * Shows the frame at frameIndex, then steps it every ticksPerFrame calls. Past the end it
	 * restarts at restartIndex; once loopsLeft runs out, frameIndex is parked at count so the last
	 * shown frame stays. With loopsLeft 1, the first end drops it to 0 and restarts, and the
	 * second end drops it below 0 and stops.
	 */
	public final void advance(){
		selectSequence(action);

		if(sequence!=null){
			if(frameIndex<sequence.values.length){
				currentFrame=sequence.values[frameIndex];
				frame=frames[currentFrame];
				frameCount=sequence.count;
			}

			tickCounter++;
			if(tickCounter%ticksPerFrame==0){
				frameIndex++;
				tickCounter=0;
			}

			if(frameIndex>=sequence.count){
				if(loopsLeft!=-1){
					loopsLeft--;
					if(loopsLeft<0){
						loopsLeft=0;
						frameIndex=(byte)sequence.count;		//Stop the action.
						return;
					}
				}
				resetToRestart();
			}
		}
	}

	/**
	 * Out-of-range indexes fall back to sequence 0; only frameIndex is rewound, and tickCounter
	 * and loopsLeft carry over.
	 */
	public final void setAction(int index){
		if(index>=0 && index<sequences.length)
		action=(byte)index;
		else
		action=0;

		frameIndex=0;
	}

	private void selectSequence(int index){
		if(sequences==null) return;
		
		if(index<0||index>=sequences.length)
		index=0;

		sequence=sequences[index];
	}

	/**
	 * A restartIndex at or past the end becomes count, so the next advance treats the sequence as
	 * finished again.
	 */
	private void resetToRestart(){
		if(restartIndex>=sequence.count) restartIndex=(byte)sequence.count;
		frameIndex=restartIndex;
	}
}
