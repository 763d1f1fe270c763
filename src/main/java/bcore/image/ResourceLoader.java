package bcore.image;

import java.io.InputStream;
import java.io.OutputStream;

public interface ResourceLoader
	{
	/**
	 * General purpose resource loader. Takes in a resourceName and returns the
	 * open stream representing the resource.
	 */
	InputStream open(String name);

	/**
	 * Support for file writing
	 */
	boolean write(String name, OutputStream ostream);
	}
