package jp.co.sydetia.cctmobile.src.util;

public class CommonUtil {

	/**
	 * 描画領域の上部の高さ
	 */
	private static final int M_DRAW_AREA_TOP_HEIGHT = 80;

	/**
	 * 描画領域の下部の高さ
	 */
	private static final int M_DRAW_AREA_BOTTOM_HEIGHT = 80;

	/**
	 * 描画領域の最上部Y座標の取得<br>
	 * ここで取得できるのは規定値
	 * @return int
	 */
	public static int getDrawAreaTopPosY(){
		return M_DRAW_AREA_TOP_HEIGHT;
	}

	/**
	 * 数字のフォーマット変換。ゼロ追加
	 * @param targetNum 数字
	 * @param zeroNum ゼロ追加後の桁
	 * @return ゼロ埋めした文字列
	 */
	public static String numberFormatZero(String targetNum, int zeroNum) {
		String retStr = targetNum;
		// Negative when the input is already long enough; nothing is added or cut, e.g. ("7",3)
		// gives "007", ("1234",3) gives "1234".
		int addZeroNum = zeroNum - targetNum.length();
		
		for(int i=0; i < addZeroNum; i++) {
			retStr = "0" + retStr;
		}
		return retStr;
	}
}
