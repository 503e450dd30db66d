/**
 * Holds two object references in public, reassignable fields.
 */
public final class Pair 
{	
	public Object first;
	public Object second;
	
	public Pair(Object first, Object second)
	{
		this.first = first;
		this.second = second;
	}
}
