/*
 * Pairs a folder with a displayed file name and reads that file's modification time and length
 * from disk on each call. The full path is rebuilt from dir and the current text, so after setText
 * every method refers to the file under its new name.
 */
package jp.co.sydetia.cctmobile.src.util;

import java.io.File;
import java.util.Calendar;

/*
 * ファイルリストの項目（フォルダとファイル名）
 */
public class TextArrayItem {
	private String dir;		//フォルダ
	private String text;	//表示するファイル名

	public TextArrayItem(String dir, String text) {
		this.dir = dir;
		this.text = text;
	}

	/**
	 * フルパスの取得（名前変更後も今の名前）
	 */
	public String getFileName() {
		return dir + "/" + text;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDir() {
		return dir;
	}

	/**
	 * 更新日時 yyyy/MM/dd HH:mm
	 */
	public String toDateString() {
		Calendar cal = Calendar.getInstance();
		// File.lastModified returns 0 for a missing file, so the date then shows the epoch in the
		// local time zone.
		cal.setTimeInMillis(new File(getFileName()).lastModified());
		// Calendar.MONTH counts from 0 for January, hence the +1 before formatting.
		return cal.get(Calendar.YEAR) + "/"
				+ CommonUtil.numberFormatZero(String.valueOf(cal.get(Calendar.MONTH) + 1), 2) + "/"
				+ CommonUtil.numberFormatZero(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)), 2) + " "
				+ CommonUtil.numberFormatZero(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2) + ":"
				+ CommonUtil.numberFormatZero(String.valueOf(cal.get(Calendar.MINUTE)), 2);
	}

	/**
	 * ファイルサイズ（バイト）
	 */
	public String getSizetoString() {
		// File.length returns 0 for a missing file, so that case reads "0 bytes".
		return new File(getFileName()).length() + " bytes";
	}
}
