/**
 * 动画索引
 * @see SpritePlayer
 */
public final class AnimIndex{
	public int count;
	public short[] values;

	/**
	 * Negative x throws NegativeArraySizeException; otherwise values start zero-filled.
	 */
	public AnimIndex(int x){
		count=x;
		values=new short[x];
	}
}
