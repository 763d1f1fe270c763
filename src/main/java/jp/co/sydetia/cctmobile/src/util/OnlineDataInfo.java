/*
 * Holds one online record: the first line split on tabs, the second line, the request method, the
 * target URL, the data's extension and the data bytes. setFirstLine stores and splits in one step,
 * while the second line's pieces arrive already split through setSpSecondStr. The URL starts as
 * the empty string, so getUrl returns "" until setUrl is called.
 */
package jp.co.sydetia.cctmobile.src.util;

/*
 * オンライン（CRM）データの情報
 * 1行目：タブ区切り（4つ目がURL）、2行目：拡張子とデータ
 */
public class OnlineDataInfo {
	/** 1行目 */
	private String mFirstLine;
	/** 2行目 */
	private String mSecondLine;
	/** 1行目のタブ区切り */
	public String[] mSpFirstStr;
	/** 2行目のタブ区切り */
	public String[] mSpSecondStr;
	/** リクエストメソッド */
	private String mReqMethod;
	/** アクセス先URL */
	private String mUrl = "";
	/** データの拡張子 */
	private String mExt;
	/** データ */
	public byte[] mDataByte;

	public void setFirstLine(String firstLine) {
		mFirstLine = firstLine;
		// String.split keeps inner empty fields but drops trailing ones, so a line ending in tabs
		// gives fewer pieces.
		mSpFirstStr = firstLine.split("\t");
	}

	public void setSecondLine(String secondLine) {
		mSecondLine = secondLine;
	}

	public void setReqMethod(String reqMethod) {
		mReqMethod = reqMethod;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setSpSecondStr(String[] spSecondStr) {
		mSpSecondStr = spSecondStr;
	}

	public void setExt(String ext) {
		mExt = ext;
	}

	public void setDataByte(byte[] dataByte) {
		mDataByte = dataByte;
	}

	public byte[] getDataByte() {
		return mDataByte;
	}
}
