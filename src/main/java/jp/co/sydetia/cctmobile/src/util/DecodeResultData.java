/*
 * Holds the chunks of a split payload and parses them into header fields and a decoded body.
 * Callers store chunks with addData, set the count with setNumFiles, and then call
 * startAnalyze(Context). That method joins the chunks and reads a 6-char fixed header as bits. It
 * then reads the file name, an optional header area and, for internal version 1, password and
 * validity-date blocks. The body is then either unzipped or copied, and setOnlineData parses it
 * when the online bit is set. The check methods then turn the parsed flags into result codes.
 */
package jp.co.sydetia.cctmobile.src.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DecodeResultData implements Serializable {


	private static final long serialVersionUID = 1L;

	/** 復号値 */
	private int mDecodeResultVal;

	/** ヘッダ解釈上のバージョン */
	private int mHeaderInternalVersion;

	/** 分割数 */
	private int mNumFiles;

	/** 分割フラグ */
	private boolean mDividedFlag;

	/** 公開フラグ  */
	private boolean mPublicFlag;

	/** ZIPフラグ */
	private boolean mZipFlag;

	/** ファイル名長 */
	private int mFileNameSize;

	/** ヘッダフラグ */
	private boolean mHeaderFlag;

	/** ファイル名 */
	public String mFileName = "";

	/** ヘッダサイズ */
	private int mHeaderSize;

	/** ヘッダエリア */
	private byte[] mHeaderArea;

	/** ヘッダバージョン */
	private int mHeaderVersion;

	/** 復号されたデータ */
	private byte[] mDecodeData;

	/** オンライン情報 */
	private OnlineDataInfo mOnlineDataInfo = null;

	/** コンテキスト */
	Context mContext;

	/** 位置・サイズ：バージョン */
    private final int M_HEADER_INTERNAL_VERSION_POINT = 29;
    /**
     * Together with the point above, this selects digits 29–33 of the 48-digit header string.
     * Because bytes 0–3 are laid out in reverse, digits 29–32 are the low four bits of byte 0 and
     * digit 33 is the top bit of byte 4.
     */
    private final int M_HEADER_INTERNAL_VERSION_SIZE = 5;

	/** 位置・サイズ：分割フラグ */
    private final int M_DIVIDED_FLG_POINT  		   = 34;
    private final int M_DIVIDED_FLG_SIZE         	   = 1;

    /** 位置・サイズ：公開フラグ */
    private final int M_PUBLIC_FLG_POINT  		   = 40;
    private final int M_PUBLIC_FLG_SIZE         	   = 1;

  	/** 位置・サイズ：ZIPフラグ */
    private final int M_ZIP_FLG_POINT  		       = 41;
    private final int M_ZIP_FLG_SIZE         	   = 1;

  	/** 位置・サイズ：ファイル名長 */
    private final int M_FILESIZ_POINT  	       = 42;
    /**
     * Digits 42–47 (six bits), so the file name length is 0–63 chars.
     */
    private final int M_FILESIZ_SIZE         	   = 6;

  	/** 位置：ヘッダーフラグ */
    private final int M_HEADER_FLG_POINT  	   = 48;

  	/** ZIPファイル名長を格納している位置 */
    private final int M_ZIP_FILENAMELEN_POINT = 24 + 3;

  	/** ZIPファイル名長のサイズ */
    private final int M_ZIP_FILENAMELEN_SIZE  =  2;

  	/** ZIPファイル名が格納している位置 */
    private final int M_ZIP_FILENAME_POINT    = 31;

  	/** 分割最大数 */
    private int MAX_DIVIED_NUM = 8;

    /** バージョン2追加項目 */
    private int mPasswordSize = 0;
    /**
     * Each date is the unsigned value assembled from four little-endian chars after the password
     * block.
     */
    private long mAvailableStartDate = 0;
    private long mAvailableEndDate = 0;


	/** ヘッダバージョン2 */
    private final int M_HEADER_VERSION_2 = 1;

	/** 位置・サイズ：パスワードフラグ */
    private final int M_PASSWARD_FLG_POINT = 36 - 1;
    /**
     * The password, date and CRM flags sit at digits 35, 36 and 37, which are bits of byte 4 next
     * to the divided flag at 34.
     */
    private final int M_PASSWARD_FLG_SIZE  = 1;

  	/** 有効期限フラグ */
    private final int M_AVAILABLE_DATE_FLG_POINT = 37 - 1;
    private final int M_AVAILABLE_DATE_FLG_SIZE  = 1;

  	/** 有効期限開始日 */
    private final int M_AVAILABLE_START_DATE_SIZE = 32;

  	/** 有効期限終了日 */
    private final int M_AVAILABLE_END_DATE_SIZE = 32;

    /** CRMフラグ */
    private final int M_CRM_FLG_POINT = 38 - 1;
    private final int M_CRM_FLG_SIZE  = 1;

	/** パスワード使用フラグ */
	private boolean mPasswordFlg = false;

    /** 有効期限使用フラグ */
	private boolean mAvailableDateFlg = false;

    /** CRM使用フラグ */
    private boolean mOnlineFlg = false;

	/**
	 * Bytes copied from the chars that follow the password size char.
	 */
	private byte[] mPasswordArea;

	/** 復号前の元データ */
	private Vector<char[]> mDataVec;

	public DecodeResultData() {

		mDataVec = new Vector<char[]>();
		// Padding with null slots lets addData call setElementAt for any index 0–7 without first
		// appending.
		mDataVec.setSize(MAX_DIVIED_NUM);

		clearData();
	}

	/**
	 * The three-argument startAnalyze has an empty body, so this constructor sets nothing beyond
	 * the field initializers.
	 */
	public DecodeResultData(char[] data, int fileIdx,
			int numFiles) {

		startAnalyze(data, fileIdx, numFiles);
	}

	/**
	 * Resets the counts, name, header area, body and chunk slots; the flag fields keep their
	 * values until startAnalyze overwrites them.
	 */
	public void clearData() {
		mHeaderInternalVersion = 0;
		mNumFiles = 0;
		mDividedFlag = false;
		mFileName = "";
		mHeaderArea = null;
		mDecodeData = null;

		mDataVec.removeAllElements();
		// Restores the eight empty slots so addData works again after a clear.
		mDataVec.setSize(MAX_DIVIED_NUM);

		if(mOnlineDataInfo != null) {
			mOnlineDataInfo.mDataByte = null;
			mOnlineDataInfo.mSpFirstStr = null;
			mOnlineDataInfo.mSpSecondStr = null;
			mOnlineDataInfo = null;
		}
	}

	// 分割データの格納
	public void addData(char[] data, int fileIdx) {
		// fileIdx is 1-based, so values 1–8 fill slots 0–7; other values make Vector throw
		// ArrayIndexOutOfBoundsException.
		mDataVec.setElementAt(data, fileIdx - 1);
	}

	public void startAnalyze(char[] data, int fileIdx,
			int numFiles) {
	}

	/**
	 * 取り出した情報から、決定版である復号情報を取得<br>
	 * データヘッダの解析を行う。<br>
	 */
	public void startAnalyze(Context context) {

		// Requires that setNumFiles was called and that a chunk was added for every index up to
		// it. Each bounds check below returns early, leaving fields parsed so far set and later
		// ones unchanged.
		String headerData = "";
		String workData = "";		// すべて結合済みのファイルデータ(バイナリ)
		String workStr = "";
		char[] dataArray = null;
		String workBit;

		mContext = context;

		// Headerサイズ ⇒ ヘッダ固定領域サイズ(bit) 実際は6Byte → 6 * 8 = 48
    	int headerBaseSize = M_HEADER_FLG_POINT;
    	// 48 bits / 8 = 6 chars of fixed header.
    	int headerBaseArraySzie = headerBaseSize / 8;
    	// Headerフラグサイズ ⇒ ヘッダ任意領域サイズ(Byte)
    	int headerOpSize = 0;

    	// 分割データを結合
		int i, n;
		// Only the first getNumFiles() slots are joined, in index order.
		for (n=0;n < getNumFiles(); n++) {
			workData += String.valueOf(mDataVec.elementAt(n));
		}

		dataArray = workData.toCharArray();
		// Fewer than 6 chars means no fixed header, so nothing is parsed.
		if (dataArray.length < headerBaseArraySzie) {
			return;
		}


		// ヘッダの数値表現をBIT表現に変更
		for (i=0; i < headerBaseArraySzie; i++) {

			workStr = java.lang.Integer.toBinaryString(dataArray[i]);
			// Left-pads to 8 binary digits so every byte takes exactly 8 positions; for example, 5
			// becomes "00000101".
			if(8 != workStr.length()) {
				int loopNum = workStr.length();
				for(int j=0; j < (8 - loopNum);++j) {
					workStr = "0" + workStr;
				}
			}
			// Chars 0–3 are prepended, so the string starts with byte 3 and forms a little-endian
			// 32-bit value; chars 4 and 5 follow in order. For bytes b0..b5 the layout is b3 b2 b1
			// b0 b4 b5.
			if(i <= 3) {
				headerData = workStr + headerData;
			} else {
				headerData += workStr;
			}
		}

    	// 内部バージョンの取得
		workBit = getBitData(headerData, M_HEADER_INTERNAL_VERSION_POINT, M_HEADER_INTERNAL_VERSION_SIZE);
		mHeaderInternalVersion = java.lang.Integer.valueOf(workBit,2);

    	// 分割可能フラグの取得
		workBit = getBitData(headerData, M_DIVIDED_FLG_POINT, M_DIVIDED_FLG_SIZE);
		if("1".equals(workBit)) {
			mDividedFlag = true;
		} else {
			mDividedFlag = false;
		}

    	// 公開フラグの取得
		workBit = getBitData(headerData, M_PUBLIC_FLG_POINT, M_PUBLIC_FLG_SIZE);
		if("1".equals(workBit)) {
			mPublicFlag = true;
		} else {
			mPublicFlag = false;
		}

    	// ZIPフラグの取得
		workBit = getBitData(headerData, M_ZIP_FLG_POINT, M_ZIP_FLG_SIZE);
		if("1".equals(workBit)) {
			mZipFlag = true;
		} else {
			mZipFlag = false;
		}

    	// ファイル名長の取得
		workBit = getBitData(headerData, M_FILESIZ_POINT, M_FILESIZ_SIZE);
		try {
			// The field is six binary digits, so the result is 0–63.
			mFileNameSize = java.lang.Integer.valueOf(workBit,2);
		} catch(Exception e) {
			e.printStackTrace();
		}

    	// ヘッダフラグの取得
		workBit = getBitData(headerData, M_HEADER_FLG_POINT, 1);
		if("1".equals(workBit)) {
			mHeaderFlag = true;
		} else {
			mHeaderFlag = false;
		}

		// ファイル名の取得
		if (headerBaseArraySzie + getFileNameSize() > dataArray.length) {
			return;
		}
		byte[] fileNameByte = new byte[getFileNameSize()];
		for (i=0; i<getFileNameSize(); i++) {
			// Each char is cast to byte, keeping its low 8 bits, before the platform default
			// charset builds the name.
			fileNameByte[i] = (byte)dataArray[headerBaseArraySzie + i];
		}
    	mFileName = new String(fileNameByte);

    	// ヘッダフラグ有効時
    	int pointPreviusFlg = headerBaseArraySzie + getFileNameSize();
    	if(mHeaderFlag) {

    		// 任意ヘッダー領域のサイズの取得
    		if (pointPreviusFlg >= dataArray.length) {
    			return;
    		}
			// The char right after the name holds the header area length, and the area follows it.
			mHeaderSize = new Integer(dataArray[getFileNameSize() + headerBaseArraySzie]).intValue();
			if (mHeaderSize < 0 || pointPreviusFlg + 1 + mHeaderSize > dataArray.length) {
				return;
			}

			// 任意ヘッダー領域の取得
			mHeaderArea = new byte[mHeaderSize];
    		for (i=0; i<mHeaderSize; i++) {

				mHeaderArea[i] = (byte)dataArray[getFileNameSize() + headerBaseArraySzie + 1 + i];
    		}


    		// The +1 counts the size char itself, so headerOpSize is the total length of the
    		// optional blocks read so far.
    		headerOpSize = headerOpSize + mHeaderSize + 1;
    	}

		// 共通ヘッダ情報から論理的な情報に変換
		header2logic(headerData);

		// ヴァージョン2で拡張されたヘッダーを読み込む処理
		if(M_HEADER_VERSION_2 == mHeaderInternalVersion) {

			int workDataPoint = 0;


			// The version-1 blocks start after the optional header area.
			workDataPoint = pointPreviusFlg + headerOpSize;

			if(mPasswordFlg) {
				// Passwordサイズの取得
				int passwordSizePoint = workDataPoint;
				if (passwordSizePoint < 0 || passwordSizePoint >= dataArray.length) {
					return;
				}
				// One size char, then mPasswordSize password chars.
				mPasswordSize = new Integer(dataArray[passwordSizePoint]).intValue();
				if (mPasswordSize < 0) {
					return;
				}
				workDataPoint += mPasswordSize;
				if (workDataPoint >= dataArray.length) {
					return;
				}

				mPasswordArea = new byte[mPasswordSize];
	    		for (i=0; i<mPasswordSize; i++) {

	    			mPasswordArea[i] = (byte)dataArray[passwordSizePoint + 1 + i];
	    		}

	    		// The +1 again counts the size char.
	    		headerOpSize = headerOpSize + mPasswordSize + 1;

			}

			if(mAvailableDateFlg) {
				// 有効期限の日付を取得
				String workStartDate = "";
				String workEndDate = "";
				// The start and end dates need 8 chars after the blocks already consumed.
				if (pointPreviusFlg + headerOpSize + 8 > dataArray.length) {
					return;
				}
				// 開始日
				for (i=0; i < 4; i++) {

					workStr = java.lang.Integer.toBinaryString(dataArray[pointPreviusFlg + headerOpSize + i]);
					if(8 != workStr.length()) {
						int loopNum = workStr.length();
						for(int j=0; j < (8 - loopNum);++j) {
							workStr = "0" + workStr;
						}
					}

					// Prepending makes char 0 the lowest byte; for example, chars 1,0,0,0 give 1.
					workStartDate = workStr + workStartDate;
				}
				mAvailableStartDate = java.lang.Long.parseLong(workStartDate,2);

				// 終了日
				for (i=0; i < 4; i++) {

					// The end date's four chars follow the start date's four chars.
					workStr = java.lang.Integer.toBinaryString(dataArray[pointPreviusFlg + 4 + headerOpSize + i]);
					if(8 != workStr.length()) {
						int loopNum = workStr.length();
						for(int j=0; j < (8 - loopNum);++j) {
							workStr = "0" + workStr;
						}
					}

					workEndDate = workStr + workEndDate;
				}
				mAvailableEndDate = java.lang.Long.parseLong(workEndDate,2);

				headerOpSize = headerOpSize + 4 + 4;
			}
		}

		// 本文部サイズの計算  ⇒ データのサイズ - ヘッダサイズ - ファイル名長 - ヘッダ任意領域サイズ
		int decodeDateSize;
		// Example: 100 chars with a 10-char name and a 5-byte header area (headerOpSize 6) give
		// 100 − (6 + 10 + 6) = 78 body chars.
		decodeDateSize = dataArray.length -
									(	headerBaseArraySzie +
										getFileNameSize() +
		    							headerOpSize
		    						);
		if (decodeDateSize < 0) {
			return;
		}


    	// ZIPフラグが有効な場合に解凍処理を行う
    	if (mZipFlag) {

    		int zipFileNameLenStrPoint = 0;

    		// Zipフラグが有効な場合はZIP結果展開処理を行う
    		try {
	    		// ZIPデータの開始位置の算出
    			zipFileNameLenStrPoint = getFileNameSize() + headerBaseArraySzie + headerOpSize;

    			// ZIPファイル名長の取得(実際にファイル名長が格納されている位置から取得)
            	byte[] checkByte = new byte[M_ZIP_FILENAMELEN_SIZE];
            	for (i=0; i<M_ZIP_FILENAMELEN_SIZE; i++) {
            		// Offset 27 − 1 = 26 into the ZIP local file header is the 2-byte file name
            		// length.
            		checkByte[i] = (byte)dataArray[zipFileNameLenStrPoint + M_ZIP_FILENAMELEN_POINT + i - 1];
            	}

            	// リトルエンディアンの2バイト値
            	int zipFileNameLen = (checkByte[0] & 0xFF) + ((checkByte[1] & 0xFF) * 256);

            	// ZIPファイル名の取得
    			String zipFileName = "";
    			for (i=0; i < zipFileNameLen; i++) {
    				// The name starts at offset 31 − 1 = 30 of the local header; each char is
    				// appended as-is.
    				zipFileName = zipFileName  + dataArray[zipFileNameLenStrPoint + M_ZIP_FILENAME_POINT + i - 1];
    			}

        		// ZIPファイル名に変更
        		mFileName = zipFileName;
        		workStr = zipFileName;

    			byte[] workDecodeData = new byte[decodeDateSize];
        		for (i=0; i<decodeDateSize; i++) {
        			workDecodeData[i] = (byte)dataArray[zipFileNameLenStrPoint + i];
        		}


        		// 生成したZIP関連情報からInputStreamを生成
        		ZipInputStream zipips = new ZipInputStream(new ByteArrayInputStream(workDecodeData));

        		ByteArrayOutputStream output = new ByteArrayOutputStream();

         		ZipEntry zipEntry = null;
         		// Only an entry whose name equals the local-header name is extracted. If none
         		// matches, mDecodeData keeps its previous value, which is null after clearData.
         		while((zipEntry = zipips.getNextEntry()) != null) {
         			if(zipEntry.getName().equals(workStr)) {

         				int zipdata;
         				while((zipdata = zipips.read()) != -1) {
         					output.write(zipdata);
         				}
         				mDecodeData = output.toByteArray();
         			}
         		}

    		} catch(Exception e) {
    			// Any failure, such as an index past the data or a bad ZIP, is printed and the
    			// method goes on with mDecodeData unchanged.
    			e.printStackTrace();
    		}
    	} else {
    		// ZIPフラグが無効な場合は本文を改めて取得
    		mDecodeData = new byte[decodeDateSize];
    		for (i=0; i<decodeDateSize; i++) {
    			// Skips the fixed header, name and optional blocks, then copies decodeDateSize
    			// chars as bytes.
    			mDecodeData[i] = (byte)dataArray[getFileNameSize() + headerBaseArraySzie + i + headerOpSize];
    		}
    	}
    	System.out.println("DecodeResultData.startAnalyze mOnlineFlg=" + mOnlineFlg);
    	if(mOnlineFlg) {
    		this.setOnlineData();
    	}
	}

	/**
	 * オンライン情報をセットします。
	 */
	private void setOnlineData() {

		try {
			String firstLine;
			String secondLine = "";
			mOnlineDataInfo = new OnlineDataInfo();
			OnlineDataInfo onlineDataInfo = mOnlineDataInfo;
			// Any exception here, including a null body, goes to the catch below and leaves
			// mOnlineDataInfo with only the fields set so far.
			String data = new String(this.getDecodeData(),"UTF8");
			// 改行毎に分割
			int index = data.indexOf('\n');
			int index_op;
			if(-1 == index) {
				// 分割不可：すべてを１行目とする
				onlineDataInfo.setFirstLine(data);

				firstLine = data;
			} else {
				onlineDataInfo.setFirstLine(data.substring(0,index));
				firstLine = data.substring(0,index);
			}

			index_op = data.indexOf('\n',index+1);
			System.out.println("index2:" + index_op);
			if(-1 == index_op) {
				// 分割不可：１行目以降をすべて設定

				if(data.length() > index) {
					index_op = data.length();
					secondLine = data.substring(index+1, index_op);
					onlineDataInfo.setSecondLine(data.substring(index+1, index_op));
				} else {
					onlineDataInfo.setSecondLine("");
				}
			} else {
				secondLine = data.substring(index+1, index_op);
				onlineDataInfo.setSecondLine(data.substring(index+1, index_op));
			}

			// The first line must have at least four tab-separated fields; field 2 is the request
			// method and field 3 is the URL.
			String[] spFirstStr = firstLine.split("" + '\t');
			onlineDataInfo.setReqMethod(spFirstStr[2]);
			onlineDataInfo.setUrl(spFirstStr[3]);

			// マルチメディアデータ
			if(!"".equals(secondLine)) {
				String[] spSecondStr = secondLine.split("" + '\t');
				onlineDataInfo.setSpSecondStr(spSecondStr);
				String ext = spSecondStr[0].toLowerCase();
				onlineDataInfo.setExt(ext);

				// In ":m:" data, each literal backslash-n pair in field 1 becomes a newline; for
				// example, "a\\nb" becomes "a", newline, "b".
				if(":m:".equals(ext)) {
					StringBuffer workStrBuf =  new StringBuffer();
					String workStr = spSecondStr[1];
					int workIdx = 0;
					int workIdx0 = 0;
					while(true) {
						workIdx = workStr.indexOf("\\n",workIdx0);
						if(-1 == workIdx) {
							break;
						}
						workStrBuf.append(workStr.substring(workIdx0, workIdx));
						workStrBuf.append("\n");
						// Skips both chars of the backslash-n pair.
						workIdx0 = workIdx + 2;
					}
					workStrBuf.append(workStr.substring(workIdx0));

					onlineDataInfo.setDataByte(workStrBuf.toString().getBytes());
				} else {

					System.out.println("BASE64 encode start!");
					// Other types carry field 1 as Base64, and the decoded bytes are stored.
					byte[] decodeData = Base64.decode(spSecondStr[1]);
					if("mid".equals(ext)) {
						onlineDataInfo.setDataByte(decodeData);

					} else {
						onlineDataInfo.setDataByte(decodeData);
					}
				}
			} else {
				System.out.println("secondLine is null!!");
			}
		} catch(Exception e) {
			System.out.println("ERROR !!");
			e.printStackTrace();
		}

	}

	public int getHeaderInternalVersion() {
		return mHeaderInternalVersion;
	}

	public boolean getDividedFlag() {
		return mDividedFlag;
	}

	public boolean getPublicFlag() {
		return mPublicFlag;
	}

	public boolean getZipFlag() {
		return mZipFlag;
	}

	public int getFileNameSize() {
		return mFileNameSize;
	}

	public boolean getHeaderFlag() {
		return mHeaderFlag;
	}

	public String getFileName() {
		return mFileName;
	}

	public int getHeaderSize() {
		return mHeaderSize;
	}

	public byte[] getHeaderArea() {
		return mHeaderArea;
	}

	public int getHeaderVersion() {
		return mHeaderVersion;
	}

	public byte[] getDecodeData() {
		return mDecodeData;
	}

	public int getNumFiles() {
		return this.mNumFiles;
	}

	public void setNumFiles(int numFiles) {
		this.mNumFiles = numFiles;
	}

	public boolean isOnlineFlg() {
		return mOnlineFlg;
	}

	public OnlineDataInfo getOnlineDataInfo() {
		return mOnlineDataInfo;
	}

	/**
	 * ヘッダの認証を行う
	 * 公開フラグが無効の場合・・2
	 * 対応不可能なバージョンの場合・・3
	 * 認証可の場合・・0
	 */
	public int checkHeaderCertification() {
		// The public flag is checked first, so a non-public header returns 2 even if its version
		// is also unsupported.
		if(!checkPublicFlag()) {
			return 2;
		} else if(!checkHeaderVersion()) {
			return 3;
		} else {
			return 0;
		}
	}

	public boolean checkCCCDivided() {
		// True only when the payload came in exactly one chunk.
		return (1 == getNumFiles());
	}
	/**
	 * 分割フラグの確認を行う。
	 */
	public boolean checkDividedFlg() {
		// True when the divided flag is not set.
		return !mDividedFlag;
	}

	/**
	 * 公開フラグの確認を行う。
	 * 有効ではない場合・・false
	 * 有効な場合・・true
	 */
	public boolean checkPublicFlag() {
		return mPublicFlag;
	}

	/**
	 * ヘッダフラグの確認を行う。
	 * 有効ではない場合・・false
	 * 有効な場合・・true
	 */
	public boolean checkHeaderFlag() {
		return mHeaderFlag;
	}

	/**
	 * ヘッダバージョンの確認を行う。
	 * 対応可能な場合・・true
	 * 対応不可能な場合・・・false
	 */
	public boolean checkHeaderVersion() {
		// Accepts internal versions 0 and 1.
		return( mHeaderInternalVersion <= M_HEADER_VERSION_2 );
	}

	/**
	 * 復号結果を取得
	 */
	public int getDecodeResult() {
		return mDecodeResultVal;
	}

	/**
	 * 復号結果を設定
	 */
	public void setDecodeResult(int val) {
		mDecodeResultVal = val;
	}


	/**
	 * ビット列の文字列から指定位置(1始まり)・指定サイズの部分を取り出す
	 */
	public String getBitData(String data, int start, int size) {

		// Start is 1-based and the end is exclusive; for example, start 29 and size 5 give
		// substring(28, 33), digits 29–33.
		return data.substring(start-1, (start+size-1));
	}

	public void prinitData() {

		String workStr;
		String headerArea = "";

		if (mHeaderArea != null) {

		    for (int i=0; i<mHeaderArea.length; i++) {

		    	// Builds a space-separated hex dump, padding single-digit values to two digits.
		    	workStr = Integer.toHexString(mHeaderArea[i]);
		    	if(1 == workStr.length()) {
		    		workStr = "0" + workStr;
		    	}
		    	headerArea = headerArea + workStr + " ";
		    }
		}

		System.out.println("******** ヘッダデータ詳細 ********");
		System.out.println("ヘッダVersion ：" + mHeaderInternalVersion);
		System.out.println("公開フラグ    ：" + mPublicFlag);
		System.out.println("ZIPフラグ     ：" + mZipFlag);
		System.out.println("ファイルサイズ：" + mFileNameSize);
		System.out.println("ヘッダフラグ  ：" + mHeaderFlag);
		System.out.println("ファイル名    ：" + mFileName);
		System.out.println("OPサイズ      ：" + mHeaderSize);
		System.out.println("OPエリア      ：" + headerArea);

		System.out.println("**********************************");
	}

	public void prinitData2() {

		String passStr = "";

		if (mPasswordArea != null) {
			// Uses the platform default charset.
			passStr = new String(mPasswordArea);
		}

		System.out.println("******** ヘッダデータ詳細Ver2.0 ********");
		System.out.println("ヘッダヴァージョン：" + mHeaderInternalVersion);
		System.out.println("パスワードフラグ：" + mPasswordFlg);
		System.out.println("有効期限フラグ  ：" + mAvailableDateFlg);
		System.out.println("CRMフラグ  ：" + mOnlineFlg);
		System.out.println("パスワード      ：" + passStr);
		System.out.println("有効期限開始日  ：" + mAvailableStartDate);
		System.out.println("有効期限終了日  ：" + mAvailableEndDate);
		System.out.println("****************************************");
	}

	/**
	 * 　　@param data ・・・　バイナリ化したデータ
	 */
	private void header2logic(String data) {

		String workBit;
		// パスワードフラグの取得
		workBit = getBitData(data, M_PASSWARD_FLG_POINT, M_PASSWARD_FLG_SIZE);
		if("1".equals(workBit)) {
			mPasswordFlg = true;
		} else {
			mPasswordFlg = false;
		}

    	// 有効期限フラグの取得
		workBit = getBitData(data, M_AVAILABLE_DATE_FLG_POINT, M_AVAILABLE_DATE_FLG_SIZE);
		if("1".equals(workBit)) {
			mAvailableDateFlg = true;
		} else {
			mAvailableDateFlg = false;
		}

		// オンラインフラグの取得
		workBit = getBitData(data, M_CRM_FLG_POINT, M_CRM_FLG_SIZE);
		if("1".equals(workBit)) {
			mOnlineFlg = true;
			System.out.println("online data...");
		} else {
			mOnlineFlg = false;
			System.out.println("normal data...");
		}

	}
}
