/*
 * Decodes the picture the camera screen left in ControlManager and returns a result code that
 * tells that screen what to do next. onCreate starts a worker thread that converts the bitmap to a
 * BCImage through ImageLoader, then posts the code search to the main thread, where dialogs are
 * shown directly. A found code is either one part of a split set, collected across shots in
 * ControlManager's part flags and DecodeResultData, or a whole payload that is checked and opened
 * in a viewer chosen by file extension. Dialog buttons set the result by OR-ing rc with button
 * bits, then finish.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import bcore.api.BCCode1DCCC;
import bcore.api.BCDecoder1DCCC;
import bcore.api.BCImage;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;
import jp.co.sydetia.cctmobile.src.util.ImageLoader;

public class DecodeWaitView extends Activity implements DialogInterface.OnClickListener {


	/**
	 * Base result code that onClick combines with the pressed button: positive adds 1, negative
	 * adds 4, neutral keeps it. For example, rc 2 with the positive button gives 3.
	 */
	private int rc = RESULT_CANCELED;
	/**
	 * Largest total part count a split code may declare.
	 */
	public static final int M_MAX_DIVIDE_NUM	=8;
	
	private Handler mHandler = new Handler();
	
	

	BCImage mBCImage;
	Context mCon;
	
	/**
	 * Missing part numbers of the current split set, such as "[2][4]", shown in the next-part
	 * dialog.
	 */
	private static String retryMes ="";
	/**
	 * Set by Back and cleared when a decode screen is created, so it only suppresses the "no code
	 * found" dialog of the decode that Back left running.
	 */
	private static boolean backflg = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.decode_wait_view);
		backflg = false;

		mCon = getApplicationContext();
		// The image conversion runs off the main thread; the decode step is posted back because it
		// builds and shows dialogs.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
				decode();
				// With no picture, decode() has posted its error dialog and there is nothing to decode.
				if(mBCImage == null) return;
				mHandler.post(new Runnable(){
					@Override
					public void run() {

						decode(mBCImage,mCon.getApplicationContext());
						// Drops the pixel data once decoding is done, so it can be reclaimed
						// before any viewer opens.
						if(mBCImage != null) mBCImage.imageData = null;
						mBCImage = null;
						Runtime.getRuntime().gc();
						
					}
				});
			}
		}).start();
	}
	
	/**
	 * Shows a dialog built on the worker thread; a dialog can only be made on the main thread.
	 */
	private void showOnMainThread(final AlertDialog.Builder alert) {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				alert.show();
			}
		});
	}

	/**
	 * Reads the shared bitmap and converts it into mBCImage. Either failure (no bitmap, or a
	 * failed load) leaves mBCImage null and posts an error dialog. That dialog's button ends the
	 * screen with result 4 (rc 0 plus the negative bit).
	 */
	public void decode(){
		System.out.println("start decode");
		Bitmap bmpImg = ControlManager.getCCCData();
		if(bmpImg == null){
			rc = RESULT_CANCELED;
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.errDialogTitle);
			alert.setMessage(R.string.ERR_MESSAGE_0017);

			alert.setNegativeButton(R.string.dialog_select_menu, this);

			alert.setCancelable(false);
			showOnMainThread(alert);
		}else{
			ImageLoader bmpLoader = new ImageLoader();
			
			long stime = System.currentTimeMillis();
			mBCImage = bmpLoader.LoadJpgImage_jni(bmpImg);
			long etime = System.currentTimeMillis();
			System.out.println("===============================================");
			System.out.println("LoadJpgImage time:"+(etime-stime) + "(ms)");
			System.out.println("===============================================");
	
	
	
	
	
			if (mBCImage != null) System.out.println("widthStep =" + mBCImage.widthStep + " nChannels = "
					+ mBCImage.nChannels + " height=" + mBCImage.height + " width=" + mBCImage.width);
	
	
			if (mBCImage == null) {
				System.out.println("Could not load image");
				rc = RESULT_CANCELED;
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.errDialogTitle);
				alert.setMessage(R.string.ERR_MESSAGE_0016);

				alert.setNegativeButton(R.string.dialog_select_menu, this);

				alert.setCancelable(false);
				showOnMainThread(alert);
			}
		}
	}

	/**
	 * Searches the image for codes and acts on the first one. Returns -1 when no usable code is
	 * found or a part is rejected, and 1 when more parts of a split set are needed. Returns 0 once
	 * a code reaches the header check, whether or not the check passes.
	 */
	public int decode(BCImage img, Context context){
		int result;

		if (img == null) {
			System.out.println("Could not load image");
			rc = RESULT_CANCELED;
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.DIALOG_TITLE_ERROR);
			dialog.setMessage(R.string.ERR_MESSAGE_0007);
			dialog.setPositiveButton(R.string.dialog_select_menu, this);
			dialog.setCancelable(false);
			dialog.show();
			result = -1;
		}else{
			long stime = System.currentTimeMillis();
			BCDecoder1DCCC bcDecoderLib = new BCDecoder1DCCC();
			BCCode1DCCC[] ccc_codes = bcDecoderLib.DecodeImage(img);

			// With no code, the shared bitmap is recycled and cleared, so the camera screen saves
			// nothing; Yes returns 1 (shoot again) and No returns 4 (leave).
			if ((ccc_codes == null) || (ccc_codes.length == 0)) {
				if (!backflg) {

					System.out.println("Could not find any code in image");
					Bitmap bmpImg = ControlManager.getCCCData();
					if(bmpImg != null) bmpImg.recycle();
					ControlManager.setCCCData(null);

					rc = RESULT_CANCELED;
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.errDialogTitle);
					alert.setMessage(R.string.ERR_MESSAGE_0002);

					alert.setPositiveButton(R.string.dialog_select_yes, this);
					alert.setNegativeButton(R.string.dialog_select_no, this);

					alert.setCancelable(false);
					alert.show();
				}
				result = -1;
			} else {

				long etime = System.currentTimeMillis();
				System.out.println("===============================================");
				System.out.println("decode time:"+(etime-stime) + "(ms)");
				System.out.println("===============================================");
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.DIALOG_TITLE_ERROR);

				int num_codes_decoded = ccc_codes.length;
				if(num_codes_decoded > 0){

					BCCode1DCCC code = ccc_codes[0];
					int numFiles = 0;
					if(ControlManager.getDecodeResultData() != null)numFiles = ControlManager.getDecodeResultData().getNumFiles();

					// The total part count and the 1-based part number.
					int decodeNumFiles = code._numFiles;
					int decodeFileIdx = code._fileIdx;

					
					// A new set starts when nothing is collected yet or when the scanned code
					// declares a different total. For example, if parts of a 3-part set are held
					// and a code declaring 4 parts arrives, the 3-part data and flags are
					// discarded.
					if(numFiles == 0){
						ControlManager.clearDecodeDivideFlg();
						if(ControlManager.getDecodeResultData() != null)ControlManager.getDecodeResultData().clearData();
						ControlManager.setDecodeResultData(new DecodeResultData());
						ControlManager.getDecodeResultData().setNumFiles(decodeNumFiles);
					}else if(numFiles != decodeNumFiles){
						ControlManager.clearDecodeDivideFlg();
						if(ControlManager.getDecodeResultData() != null)ControlManager.getDecodeResultData().clearData();
						ControlManager.setDecodeResultData(new DecodeResultData());
						ControlManager.getDecodeResultData().setNumFiles(decodeNumFiles);
					}


					// A total of 1 is a complete payload; any other total is handled as a split
					// set.
					if(1 != decodeNumFiles){
						// Caps the total at 8 and requires 1 ≤ part ≤ total.
						if(code._numFiles > M_MAX_DIVIDE_NUM
								|| decodeNumFiles < 1
								|| decodeFileIdx < 1
								|| decodeFileIdx > decodeNumFiles){

							rc = RESULT_CANCELED;
							dialog.setMessage(R.string.INFO_MESSAGE_0003_3);
							dialog.setNegativeButton(R.string.dialog_select_menu, this);
							dialog.setCancelable(false);
							dialog.show();
							return -1;
						}


						// A part already scanned shows a Yes/No dialog with rc 4: Yes returns 5
						// (shoot again), No returns 4.
						if(ControlManager.getDecodeDivideFlg(decodeFileIdx-1)){
							rc = RESULT_FIRST_USER << 2;
							dialog.setMessage(R.string.ERR_MESSAGE_0018);
							dialog.setPositiveButton(R.string.dialog_select_yes, this);
							dialog.setNegativeButton(R.string.dialog_select_no, this);						
							dialog.setCancelable(false);
							dialog.show();							
							return -1;
						}					
						ControlManager.setDecodeDivideFlg(decodeFileIdx-1, true);
						boolean retryFlg = false;
						retryMes = "";
						// Lists every part not yet flagged. For example, a total of 3 with parts 1
						// and 3 scanned gives retryMes "[2]" and sets retryFlg.
						for(int i=0;i<decodeNumFiles;i++){
							if(!ControlManager.getDecodeDivideFlg(i)){
								retryFlg = true;
								retryMes += "["+(i+1)+"]";
							}
						}
						ControlManager.getDecodeResultData().addData(code._data,decodeFileIdx);
						// The shared bitmap is cleared once a part is stored, so the camera screen
						// finds no picture to save for it.
						ControlManager.setCCCData(null);
						if(retryFlg){
							// rc 2 with the shot button gives 3, so the camera screen stays for
							// the next part.
							rc = RESULT_FIRST_USER << 1;
							dialog.setTitle(R.string.DIALOG_TITLE_DIVIDE_CODE);
							dialog.setMessage(getText(R.string.INFO_MESSAGE_0003).toString()+"("+getText(R.string.INFO_MESSAGE_0003_2).toString()+":"+decodeFileIdx+")\n"+
									getText(R.string.INFO_MESSAGE_0003_3).toString()+"\n("+getText(R.string.INFO_MESSAGE_0003_4).toString()+":["+decodeNumFiles+"]"+getText(R.string.INFO_MESSAGE_0003_5).toString()+":"+retryMes+")");

							dialog.setPositiveButton(R.string.dialog_select_shot, this);
							dialog.setCancelable(false);
							dialog.show();
							return 1;
						}
						


					}else{
						ControlManager.getDecodeResultData().addData(code._data,decodeFileIdx);
						System.out.println("code._data.length:"+code._data.length);

					}

					// Reached with a whole payload: a single code, or the last missing part of a
					// split set. A header check result of 0 opens the data; any other value is
					// shown as the MID number.
					ControlManager.getDecodeResultData().startAnalyze(this);
					int ret =ControlManager.getDecodeResultData().checkHeaderCertification();
					if(ret ==0){

						// 2: CameraView saves the image and finishes. Set before openData, whose
						// finish() hands the result back.
						setResult(RESULT_FIRST_USER << 1);
						if(openData(ControlManager.getDecodeResultData())){
							ControlManager.clearDecodeDivideFlg();
						}
					}else{
						// The shot button returns 3 (shoot again) and the menu button returns 6
						// (leave).
						rc = RESULT_FIRST_USER << 1;
						String errMsg = getText(R.string.ERR_MESSAGE_0003).toString();
						dialog.setMessage(errMsg + "(MID:" + ret + ")");
						dialog.setPositiveButton(R.string.dialog_select_shot, this);
						dialog.setNegativeButton(R.string.dialog_select_menu, this);
						dialog.setCancelable(false);
						dialog.show();

					}



				}


				result =0;
			}
		}
		return result;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		event.startTracking();
		boolean ret = false;

		switch (keyCode) {
			// Back returns 0 (cancelled), which the camera screen treats as save and finish.
			case KeyEvent.KEYCODE_BACK:
				backflg =true;
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Runtime.getRuntime().gc();

		dialog.dismiss();
		
        switch(which) {   
        case DialogInterface.BUTTON_POSITIVE:   
        	setResult(rc | RESULT_FIRST_USER);
			finish();	
            break;   
       
        case DialogInterface.BUTTON_NEGATIVE:
        	setResult(rc | RESULT_FIRST_USER << 2);
        	finish();
            break;   
        case DialogInterface.BUTTON_NEUTRAL:
        	setResult(rc);
        	finish();
            break;   
        }   
		
	}
	
	/**
	 * Picks a viewer screen by the file name's extension, starts it, then finishes this screen.
	 * Returns false only for an unsupported extension. In that case the screen stays with an error
	 * dialog whose neutral button returns 0, replacing the 2 set before this call.
	 */
	public boolean openData(DecodeResultData resultData) {
		System.out.println("[openData]");
    	ControlManager.setDecodeResultData(resultData);
    	
    	//ファイル拡張子で開き先を切り替えるため、小文字化しておく
    	String fileName = resultData.mFileName.toLowerCase();
    	// The extension is the text after the last dot; a name with no dot yields the whole name,
    	// such as "readme", which falls into the unsupported branch.
    	String ext = fileName.substring(fileName.lastIndexOf('.') + 1, fileName.length());
    	
    	try {
    		Intent intent;

        	if ("txt".equals(ext)) {
        		intent = ControlManager.getIntent(ControlManager.M_CURRENT_TEXTVIEWER);
				startActivity(intent);
			} else if("htm".equals(ext) || "html".equals(ext)) {
				intent = ControlManager.getIntent(ControlManager.M_CURRENT_HTMLVIEWER);
				startActivity(intent);
			} else if ("mid".equals(ext) 
					 || "midi".equals(ext) 
					 || "mp3".equals(ext)
					 || "spx".equals(ext)) {
				intent = ControlManager.getIntent(ControlManager.M_CURRENT_SOUNDVIEWER);
				startActivity(intent);
			}else if ("jpg".equals(ext) 
					 || "gif".equals(ext) 
					 || "jpeg".equals(ext)  
					 || "bmp".equals(ext)) {
				intent = ControlManager.getIntent(ControlManager.M_CURRENT_IMAGEVIEWER);
				startActivity(intent);
			} else {
				//対応していないファイルはエラーとして扱う
				this.rc = RESULT_CANCELED;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getText(R.string.ERR_MESSAGE_0004).toString() + ext);
				dialog.setNeutralButton(R.string.dialog_select_menu, this);
				dialog.setCancelable(false);
				dialog.show();
				return false;
			}
        } catch (Exception e) {
        	System.out.println("エラー発生");
		}
        
    	Runtime.getRuntime().gc();
        finish();
        return true;
    }

}
