/*
 * Holds the shared constants the app reads: media kind and playback state codes, key-hold wait
 * times, image resource paths, CCC header check results, a text spacing value, vCard property
 * names and lowercase file extensions. Nothing here is computed. Every value is a primitive or
 * String compile-time constant, so Java copies it into each class that uses it, and changing one
 * means recompiling those classes too.
 */
package jp.co.sydetia.cctmobile.src.util;

public class CommonProperty {
	// メディア種別フラグ
	public static final int M_MEDIA_MODE_IMAGE = 1; // IMAGE
	/**
	 * Media kind codes run from 1 to 4.
	 */
	public static final int M_MEDIA_MODE_TEXT = 2; // TEXT
	public static final int M_MEDIA_MODE_SOUND = 3; // SOUND
	public static final int M_MEDIA_MODE_FLASH = 4; // FLASH
	// 再生状態フラグ
	public static final int M_MEDIA_STATUS_PLAY = 1; // 再生中
	/**
	 * Playback state codes run from 1 to 3, overlapping the media kind codes, so a value only has
	 * meaning together with the set it came from.
	 */
	public static final int M_MEDIA_STATUS_STOP = 2; // 停止
	public static final int M_MEDIA_STATUS_COMP = 3; // 完了

	// 音声ファイル関連
	public static final int M_KEY_HOLD_WAIT_TIME_FIRST = 300; // 音声再生時の音量変化に微調整する時の待ち時間(長)
	public static final int M_KEY_HOLD_WAIT_TIME = 100; // 音声再生時の音量変化に微調整する時の待ち時間(短)

	// 共通（画像関連）
	public static final String M_IMG_BACKGROUND = "resource:///bk.gif"; // 背景画像
	public static final String M_IMG_TITLE = "resource:///header.gif"; // タイトル画像
	public static final String M_IMG_SAMPLE = "resource:///point.gif"; // ポイント画像
	public static final String M_IMG_ERROR = "resource:///error.gif"; // ERROR表示ボタン画像
	public static final String M_IMG_DOWN_ARROW = "resource:///downArrow.gif"; // 下ボタン画像
	public static final String M_IMG_UP_ARROW = "resource:///upArrow.gif"; // 上ボタン画像
	public static final String M_IMG_COMPANY_BTN = "resource:///footer.gif"; // 会社名画像
	// CameraView関連
	public static final String M_IMG_START_BTN = "resource:///start.gif"; // 読み取り開始ボタン画像
	public static final String M_IMG_DECODE_WAIT_BTN = "resource:///decoding.gif"; // デコード待ち画像
	// MediaPlayer関連
	public static final String M_IMG_MUSIC_BG = "resource:///music_m.gif"; // 音声プレイヤー背景画像
	public static final String M_IMG_MUSIC_ONPU = "resource:///onpu.gif"; // 音符画像
	public static final String M_IMG_MUSIC_PLAY = "resource:///music_play.gif"; // 音声再生ボタン画像
	public static final String M_IMG_MUSIC_STOP = "resource:///music_stop.gif"; // 音声停止ボタン画像
	public static final String M_IMG_MUSIC_VOL0 = "resource:///music_f_0.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_VOL1 = "resource:///music_f_1.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_VOL2 = "resource:///music_f_2.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_VOL3 = "resource:///music_f_3.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_VOL4 = "resource:///music_f_4.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_VOL5 = "resource:///music_f_5.gif"; // 音量バー画像
	public static final String M_IMG_MUSIC_OL_BG = "resource:///music_m_online.gif"; // 音声プレイヤー背景画像(オンライン)
	
	// サイト接続ボタン
	public static final String M_JAMP_BUTTON_IMG_ADDR = "resource:///access_site.gif"; // サイト接続ボタン画像


	// CCCヘッダチェック結果
	public static final short M_SUCCESS = 0;
	/**
	 * M_HEADER_VERSION is a header version value rather than a check result, so its 1 equals
	 * M_HEADER_ERR_CCC; compare check results only against M_SUCCESS and the M_HEADER_ERR_ codes.
	 */
	public static final short M_HEADER_VERSION = 1;				// ヘッダバージョン
	public static final short M_HEADER_ERR_CCC = 1;
	public static final short M_HEADER_ERR_KIKAKU = 2;
	public static final short M_HEADER_ERR_VERSION = 3;
	public static final short M_HEADER_ERR_DIVID = 4;

	// テキスト関連
	public static final int M_TEXT_X_SPACE = 30;

	// vCard関連
	public static final String M_ELEMENT_BEGIN = "BEGIN";
	/**
	 * Names follow the vCard property format, with any parameters after a semicolon; several carry
	 * CHARSET=SHIFT_JIS, so their values are marked as Shift_JIS text. X-NO and X-CLASS use the
	 * vCard X- prefix for extension properties.
	 */
	public static final String M_ELEMENT_VERSION = "VERSION";
	public static final String M_ELEMENT_NAME = "N;CHARSET=SHIFT_JIS";
	public static final String M_ELEMENT_NAMEKANA = "SOUND;X-IRMC-N;CHARSET=SHIFT_JIS";
	public static final String M_ELEMENT_NO = "X-NO";
	public static final String M_ELEMENT_CLASS = "X-CLASS";
	public static final String M_ELEMENT_TEL = "TEL";
	public static final String M_ELEMENT_MAIL = "EMAIL";
	public static final String M_ELEMENT_ADDRESS = "ADR;CHARSET=SHIFT_JIS";
	public static final String M_ELEMENT_BIRTH = "BDAY";
	public static final String M_ELEMENT_MEMO = "NOTE;CHARSET=SHIFT_JIS";
	public static final String M_ELEMENT_END = "END";

	//HTML拡張子
	public static final String M_EXT_HTML = "html";
	/**
	 * Extensions are lowercase with no leading dot. html/htm, jpg/jpeg and mid/midi are separate
	 * entries, so a match against a file name has to lowercase it and accept either spelling.
	 */
	public static final String M_EXT_HTM = "htm";
	//TEXT拡張子
	public static final String M_EXT_TEXT = "txt";
	//VCF拡張子
	public static final String M_EXT_VCF = "vcf";
	//MP3拡張子
	public static final String M_EXT_MP3 = "mp3";
	//3GP拡張子
	public static final String M_EXT_3GP = "3gp";
	//BMP拡張子
	public static final String M_EXT_BMP = "bmp";
	//GIF拡張子
	public static final String M_EXT_GIF = "gif";
	//JPG拡張子
	public static final String M_EXT_JPG = "jpg";
	//JPEG拡張子
	public static final String M_EXT_JPEG = "jpeg";
	//MID拡張子
	public static final String M_EXT_MID = "mid";
	//MIDI拡張子
	public static final String M_EXT_MIDI = "midi";
	//SPX拡張子
	public static final String M_EXT_SPX = "spx";
}
