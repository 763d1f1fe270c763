/*
 * Builds the explicit Intents that move between the app's screens and keeps static, process-wide
 * state that screens share: the latest decode result, the image waiting to be decoded, a
 * saving-in-progress flag and one flag per divided code part. This data travels through static
 * fields rather than Intent extras, so a value has to be set before the screen that reads it
 * starts, and it stays until it is overwritten. Main, for example, calls setCCCData and only then
 * starts the decode-wait screen.
 */
package jp.co.sydetia.cctmobile.src.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * 画面遷移等制御用
 */
public class ControlManager {
	
	//アプリのパッケージ名
	public static final String PACKAGE_PATH = "jp.co.sydetia.cctmobile.src";
	//ViewのパッケージPATH
	public static final String PACKAGE_PATH_VIEW = PACKAGE_PATH + ".view";
	
	//View名
	public static final String VIEW_NAME_CAMERA = "CameraView";
	public static final String VIEW_NAME_FILE_LIST = "FileListView";
	public static final String VIEW_NAME_FILE_READ = "FileReadView";
	public static final String VIEW_NAME_HTML = "HTMLView";
	public static final String VIEW_NAME_IMAGE = "CCTImageView";
	public static final String VIEW_NAME_DECODE_WAIT = "DecodeWaitView";
	public static final String VIEW_NAME_HELP = "HelpView";
	public static final String VIEW_NAME_SOUND = "SoundView";
	public static final String VIEW_NAME_TEXT = "CCTTextView";
	
	//定数定義
	public static final int M_MAX_DIVIDE_NUM = 8;
	public static final int M_CURRENT_MENU = 0;
	public static final int M_CURRENT_CAMERA = 1;
	public static final int M_CURRENT_CAMERA_RETRY = 2;
	public static final int M_CURRENT_FILEREAD = 3;
	public static final int M_CURRENT_MEDIAVIEWER = 4;
	
	public static final int M_CURRENT_TEXTVIEWER = 5;
	public static final int M_CURRENT_HTMLVIEWER = 6;
	public static final int M_CURRENT_CRMVIEWER = 7;
	public static final int M_CURRENT_HELPVIEWER = 8;
	public static final int M_CURRENT_BROWSER = 9;
	public static final int M_DECODE_WAIT_VIEW = 10;
	public static final int M_CURRENT_SOUNDVIEWER = 11;
	public static final int M_CURRENT_IMAGEVIEWER = 12;
	public static final int M_CURRENT_FILE_LIST_VIEWER = 13;

	int dialogRet = 0;
	
	/**
	 * 起動時事前処理（処理なし）
	 */
	public static void startInit(){
	}

	/**
	 * ブラウザ起動Intentの取得
	 * @param url 対象URL
	 */
	public static Intent getIntentBrowser(String url){
		// Implicit ACTION_VIEW Intent; the system chooses an installed app that handles the URI's
		// scheme.
		Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return intentBrowser;
	}


	/**
	 * 起動Intentの取得
	 * @param mode 画面モード
	 * @return Intent
	 */
	public static Intent getIntent(int mode){
		// Each handled mode maps to one component. Camera and camera-retry both open CameraView,
		// and the CRM viewer and decode-wait modes both open DecodeWaitView. The menu, media
		// viewer and browser modes, and any unlisted value, fall through and return a new Intent
		// with no component set.
		Intent intent = new Intent();

		if(M_CURRENT_MENU == mode){
			// メニューは遷移先の指定なし
		}else if(M_CURRENT_CAMERA == mode){
			// The class name is the view package plus the simple name, so this resolves to
			// jp.co.sydetia.cctmobile.src.view.CameraView inside the app package
			// jp.co.sydetia.cctmobile.src.
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_CAMERA);
		}else if(M_CURRENT_CAMERA_RETRY == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_CAMERA);
		}else if(M_CURRENT_FILEREAD == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_FILE_READ);
		}else if(M_CURRENT_SOUNDVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_SOUND);
		}else if(M_CURRENT_IMAGEVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_IMAGE);
		}else if(M_CURRENT_TEXTVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_TEXT);
		}else if(M_CURRENT_HTMLVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_HTML);

		}else if(M_CURRENT_CRMVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_DECODE_WAIT);

		}else if(M_CURRENT_HELPVIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_HELP);
		}else if(M_DECODE_WAIT_VIEW == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_DECODE_WAIT);
		}else if(M_CURRENT_FILE_LIST_VIEWER == mode){
			intent.setClassName(ControlManager.PACKAGE_PATH, ControlManager.PACKAGE_PATH_VIEW + "." + VIEW_NAME_FILE_LIST);
		}

		return intent;
	}

	/**
	 * デコード結果の格納用
	 */
	private static DecodeResultData mDecodeResultData = null;

	/**
	 * CCC画像データ用
	 */
	private static Bitmap mCCCData = null;

	/**
	 * 保存中フラグ
	 * trueの場合、保存処理中を示す
	 */
	private static boolean mSavingFlg = false;


	/**
	 * 分割コード格納
	 */
	private static boolean[] decodeDivideFlg = new boolean[M_MAX_DIVIDE_NUM];

	/**
	 * 分割コードをクリアする
	 */
	public static void clearDecodeDivideFlg(){
		// Sets all eight part flags to false so none left from an earlier decode remain set.
		for(int i=0;i<decodeDivideFlg.length;i++){
			decodeDivideFlg[i] = false;
		}
	}

	/**
	 * 分割コードを格納する
	 * @param idx インデックス
	 * @param val 値
	 */
	public static void setDecodeDivideFlg(int idx,boolean val){
		// Only the upper bound is checked: an index of 8 or more is ignored without error, while a
		// negative index throws ArrayIndexOutOfBoundsException.
		if(idx < decodeDivideFlg.length){
			decodeDivideFlg[idx] = val;
		}
	}

	/**
	 * 分割コードを取得する
	 * @param idx インデックス
	 * @return boolean 該当値
	 */
	public static boolean getDecodeDivideFlg(int idx){
		boolean rc = false;
		// An index of 8 or more reads as false, the same as an unset part, so a caller cannot tell
		// the two apart.
		if(idx < decodeDivideFlg.length){
			rc = decodeDivideFlg[idx];
		}

		return rc;
	}


	/**
	 * ブラウザ起動（処理なし）
	 * @param url 遷移先URL文字列
	 */
	public static void startBrowser(String url){
	}

	/**
	 * デコード結果の取得
	 * @return DecodeResultData デコード結果のオブジェクト
	 */
	public static DecodeResultData getDecodeResultData() {
		return mDecodeResultData;
	}
	/**
	 * デコード結果のセット
	 * @param decodeResultData デコード結果のオブジェクト
	 */
	public static void setDecodeResultData(DecodeResultData decodeResultData) {
		mDecodeResultData = decodeResultData;
	}

	/**
	 * CCC画像データの取得
	 */
	public static Bitmap getCCCData(){
		return mCCCData;
	}

	/**
	 * CCC画像データのセット
	 * @param cccData CCC画像データ
	 */
	public static void setCCCData(Bitmap cccData){
		mCCCData = cccData;
	}

	/**
	 * 保存中フラグの取得。
	 * @return 保存中フラグ
	 */
	public static boolean getSavingFlg() {
		// Main reads this before opening the camera or the file list, and shows a toast instead of
		// opening them while it is true.
		return mSavingFlg;
	}

	/**
	 * 保存中フラグをセットする
	 * @param flg 保存中フラグ
	 */
	public static void setSavingFlg(boolean flg) {
		// Static, so the flag stays set for the whole process until false is passed; nothing in
		// this class clears it.
		mSavingFlg = flg;
	}

}
