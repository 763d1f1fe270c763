package bcore.decoder;

import bcore.align.CodeDetector;
import bcore.api.BCCode1DCCC;
import bcore.api.BCImage;

/**
 * Finds and reads codes, trying the error-correction levels 1 to 3 in turn.
 */
public class Decoder1DCCC {

	public BCCode1DCCC[] DecodeImage(BCImage srcImg) {
		for (int level = 1; level <= 3; level++) {
			CodeDetector detector = new CodeDetector();
			// Room for the largest payload the grid holds: three bits per cell.
			detector.decodedChars = new char[detector.gridCols * detector.gridRows * 3 / 8];
			detector.errorCapacity = level;
			int found = detector.decodeImage(srcImg);
			if (found > 0 && detector.decodedLength >= 2) {
				BCCode1DCCC code = new BCCode1DCCC();
				code._numFiles = detector.decodedChars[0];
				code._fileIdx = detector.decodedChars[1];
				code._data = new char[detector.decodedLength - 2];
				System.arraycopy(detector.decodedChars, 2, code._data, 0, code._data.length);
				code._rslevel = (char) level;
				return new BCCode1DCCC[] {code};
			}
		}
		return new BCCode1DCCC[0];
	}
}
