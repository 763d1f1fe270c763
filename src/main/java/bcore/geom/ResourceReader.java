/*
 * Opens named resources from the class path, relative to this class, returning null when lookup
 * fails; writing always reports false.
 */
package bcore.geom;

import bcore.image.ResourceLoader;

import java.io.InputStream;
import java.io.OutputStream;

public class ResourceReader implements ResourceLoader
{
	public InputStream open(String res)
	{
		InputStream inpStr = null;
		
		try {
			inpStr = this.getClass().getResourceAsStream(res);
		}
		catch(Exception ex) {
			ex.printStackTrace();		
		}
		
		return inpStr;
	}

	/**
	 * Class path resources cannot be written.
	 */
	public boolean write(String name, OutputStream ostream)
	{
		return false;
	}
}
