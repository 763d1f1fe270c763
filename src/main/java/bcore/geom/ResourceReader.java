package bcore.geom;

import java.io.InputStream;

public class ResourceReader 
{
	/**
	 * Returns null when the resource is missing; caller closes the stream.
	 */
	public InputStream openResource(String res)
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
}
