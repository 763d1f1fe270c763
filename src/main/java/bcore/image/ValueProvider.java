package bcore.image;

/**
 * Contract for objects that compare themselves against an arbitrary value, returning an int
 * result.
 */
public interface ValueProvider
	{
	public int compareTo(Object value);
	}
