/*
 * Forwards each DecodeImage call to one Decoder1DCCC created by the constructor.
 */
package bcore.api;

import bcore.decoder.Decoder1DCCC;

public class BCDecoder1DCCC {
	public BCDecoder1DCCC() {
		decoder = new Decoder1DCCC();
	}

	public BCCode1DCCC[] DecodeImage(BCImage srcImg) {
		return decoder.DecodeImage(srcImg);
	}

	Decoder1DCCC decoder = null;
}
