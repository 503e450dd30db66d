/*
 * Parses a sprite byte array in three sections, in a fixed order: cell rectangles grouped in sets,
 * then frames built from layered cell references with offsets and a hit box, then sequences of
 * frame numbers. Each section and each group starts with a big-endian short count, which sizes its
 * array before the entries are read into it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 精灵数据(.crd)，全部为大端 short：
 * 图块组数 {图块数 {x y 宽 高}}
 * 帧数 {层数 {图块组 图块 翻转 x偏移 y偏移} 碰撞框x y 宽 高}
 * 动作数 {帧数 {帧号}}
 * @see SpritePlayer
 */
public final class SpriteSheet {
	public Rect[][] frameCells;
	public AnimationData[] frames;
	public AnimIndex[] sequences;

	/**
	 * The stream is read strictly in order, so every count must match the entries after it. On an
	 * IOException the stack trace is printed and reading stops: arrays filled so far stay set, and
	 * the later fields stay null.
	 */
	public SpriteSheet(byte[] data) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			frameCells = new Rect[in.readShort()][];
			for (int s = 0; s < frameCells.length; s++) {
				frameCells[s] = new Rect[in.readShort()];
				for (int c = 0; c < frameCells[s].length; c++) {
					frameCells[s][c] = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
				}
			}
			frames = new AnimationData[in.readShort()];
			for (int f = 0; f < frames.length; f++) {
				// The layer count sizes the frame's five parallel arrays, all indexed by layer.
				AnimationData frame = new AnimationData(in.readShort());
				for (int l = 0; l < frame.count; l++) {
					frame.cellSets[l] = in.readShort();
					frame.cells[l] = in.readShort();
					frame.transforms[l] = in.readShort();
					frame.offsetX[l] = in.readShort();
					frame.offsetY[l] = in.readShort();
				}
				frame.hitBox = new Rect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
				frames[f] = frame;
			}
			sequences = new AnimIndex[in.readShort()];
			for (int q = 0; q < sequences.length; q++) {
				AnimIndex sequence = new AnimIndex(in.readShort());
				for (int i = 0; i < sequence.count; i++) {
					sequence.values[i] = in.readShort();
				}
				sequences[q] = sequence;
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
