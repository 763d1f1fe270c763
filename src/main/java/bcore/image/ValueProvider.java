package bcore.image;

public interface ValueProvider
	{
	public int computeKey(Object value);
	}
