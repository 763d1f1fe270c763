/*
 * Runs a full-screen camera screen that shoots only on a confirmed focus and hands the picture to
 * a decode screen through ControlManager. A shutter key, the centre key or a tap calls doSnap.
 * doSnap shoots at once after a successful autofocus; otherwise it arms mCaptureOnFocus and starts
 * autofocus, and AutoFocusCallback takes the picture when focus lands. The JPEG callback publishes
 * a Bitmap with ControlManager.setCCCData and starts the decode screen with request code 1.
 * onActivityResult reads the bitmap back and, by the result bits, saves it as a PNG on a worker
 * thread, stays for another shot, or finishes.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;

public class CameraView extends Activity implements DialogInterface.OnClickListener {

	private static final String TAG = "CameraApiTest";
	boolean mPreviewRunning = false;


	private CameraPreview mCameraPreview;

	private Bitmap bitmap;

    /**
     * Snapshot states; the Back key finishes the screen only while mStatus is SNAPSHOT_IN_PREVIEW.
     */
    private static final int SNAPSHOT_IN_PREVIEW = 0;
    private static final int SNAPSHOT_IN_PROGRESS = 1;
    private static final int SNAPSHOT_COMPLETED = 2;
	private int mStatus = SNAPSHOT_IN_PREVIEW;
	private final String png_mimeType = "image/png";
	/**
	 * Focus flags shared by doFocus, doSnap, clearFocus and AutoFocusCallback: mIsFocusing blocks
	 * a second autofocus request, mIsFocused lets doSnap shoot at once, and mCaptureOnFocus makes
	 * the next successful focus take the picture.
	 */
	private boolean mCaptureOnFocus = false;
	private boolean mIsFocused = false;
	private boolean mIsFocusing = false;
	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback();
	
	/**
	 * 焦点のチェック
	 * @see android.hardware.Camera.AutoFocusCallback
	 *
	 */
	private final class AutoFocusCallback
        implements android.hardware.Camera.AutoFocusCallback {
        /**
         * Runs when each autofocus finishes. A failed focus leaves mCaptureOnFocus set, so the
         * next successful focus from any later doFocus still takes the picture. A success with
         * mCaptureOnFocus set calls doSnap(false), which shoots because mIsFocused was just set to
         * true.
         */
        public void onAutoFocus(
            boolean focused, android.hardware.Camera camera) {
            mIsFocusing = false;
            mIsFocused = focused;
            if (focused) {
                if (mCaptureOnFocus) {
                    doSnap(false);
                    clearFocus();
                }
                mCaptureOnFocus = false;
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Log.d(TAG, "onCreate");

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        
        // requestWindowFeature must be called before setContentView, or the platform throws.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.camera_view);


		// Every camera call in this class goes through mCameraPreview.getCamera().
		mCameraPreview = (CameraPreview)findViewById(R.id.camera_preview);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Single menu entry that opens the gallery on the external images content URI.
    	MenuItem item = menu.add(0, 0, 0, "goto gallery");
    	item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Uri mUri = Uri.parse("content://media/external/images/media");
				Intent it= new Intent(Intent.ACTION_VIEW, mUri);
				startActivity(it);
				return true;
			}
    	});

    	return true;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mCameraPreview.getCamera().getParameters();
		boolean ret = true;
		// Only the first press of a key acts (repeat count 0), so holding a key does not fire
		// repeated shots or focus requests.
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if(event.getRepeatCount() == 0) doSnap(true);
			break;
		case KeyEvent.KEYCODE_CAMERA:
			Log.d(TAG, "KEYCODE_CAMERA");
			if(event.getRepeatCount() == 0) doSnap(true);
			break;
		case KeyEvent.KEYCODE_FOCUS:
			Log.d(TAG, "KEYCODE_FOCUS");
			if(event.getRepeatCount() == 0) doFocus();
			break;
		case KeyEvent.KEYCODE_BACK:
	        if (mStatus != SNAPSHOT_IN_PROGRESS && mStatus != SNAPSHOT_COMPLETED) {
	        	setResult(RESULT_CANCELED);
	            finish();
	        }
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}


	/**
	 * 焦点合わせ
	 */
    private void doFocus() {
	try {
	    // Skips the request while one is in flight; mIsFocusing is cleared by the callback, by
	    // clearFocus, or by the catch below.
	    if (!mIsFocusing) {
		Camera c = mCameraPreview.getCamera();
		if (mCameraPreview != null) {
			try {
				Camera.Parameters param = c.getParameters();
				// Macro mode is requested before focusing; if the camera rejects it, the failure
				// is swallowed and autofocus still runs in the current mode.
				param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
				c.setParameters(param);
			} catch (Exception e) {
				
			}

		    mIsFocusing = true;
		    // Resetting mIsFocused makes doSnap wait for this focus result rather than an earlier
		    // one.
		    mIsFocused = false;
		    mCameraPreview.getCamera().autoFocus(mAutoFocusCallback);
		}
	    }
	} catch (Exception ex) {
		// A failed autoFocus call leaves no focus running.
		mIsFocusing = false;
	}
    }

    /**
     * 撮影
     * @param focusFlg
     */
    private void doSnap(boolean focusFlg) {
	    // Shoots only on a confirmed focus. Otherwise it arms capture-on-focus; with focusFlg
	    // false (the call from the focus callback) it only arms and starts no new focus.
	    if (mIsFocused) {

		Camera.Parameters parameters = mCameraPreview.getCamera().getParameters();
		// Full JPEG quality, no rotation and no GPS tags for the picture sent to the decoder.
		parameters.set("jpeg-quality", 100);
        parameters.set("rotation", 0);
		parameters.remove("gps-latitude");
        parameters.remove("gps-longitude");
        parameters.remove("gps-altitude");
        parameters.remove("gps-timestamp");

		mCameraPreview.getCamera().setParameters(parameters);
		mCameraPreview.getCamera().takePicture(null,
						       null,
						       new JpegPictureCallback());
		// Each shot needs a fresh focus, so the next doSnap goes through autofocus again.
		clearFocus();
	    } else {
		mCaptureOnFocus = true;
		if (focusFlg) doFocus();
	    }
    }

    /**
     * Receives the JPEG once takePicture completes. It decodes the data to a Bitmap and publishes
     * it through ControlManager.setCCCData for the decode screen. It then starts that screen with
     * request code 1, the code onActivityResult acts on, and stops the preview.
     */
    private final class JpegPictureCallback implements Camera.PictureCallback {
	public void onPictureTaken(
	    byte[] jpegData, android.hardware.Camera camera) {
		
		bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
		System.out.println("Height:"+bitmap.getHeight()+"  width:"+bitmap.getWidth());
		ControlManager.setCCCData(bitmap);
		Intent intent = ControlManager.getIntent(ControlManager.M_DECODE_WAIT_VIEW);
		startActivityForResult(intent,1);	

		mCameraPreview.getCamera().stopPreview();

		jpegData = null;
    }


    }

    private void clearFocus() {
	mIsFocusing = false;
	mIsFocused = false;
    }

    /**
     * Timestamp part of the saved file name, to the second; two saves within the same second get
     * the same name, and the later write replaces the earlier file.
     */
    private static String createName(long dateTaken) {
	return DateFormat.format(
				 "yyyyMMddkkmmss", dateTaken).toString();
    }
    /**
     * Creates DCIM/CCT, with parents, under the external storage root if it does not exist yet;
     * PngToFile writes there.
     */
    private void makeSaveDir(){
		File mSDRoot = Environment.getExternalStorageDirectory();
		String tmpPath = mSDRoot.getPath();
		String dirName;
		dirName = tmpPath+"/DCIM/CCT/";
		File OUTPUT =new File(dirName);
		if(!OUTPUT.exists()){
			OUTPUT.mkdirs();
		}
    }

    /**
     * Runs on a worker thread started by onActivityResult. It sets the ControlManager saving flag
     * for the whole save and encodes the bitmap to PNG in memory. It then writes
     * DCIM/CCT/CCT_<timestamp>.png and registers the file in MediaStore so the gallery lists it.
     */
    private void PngToFile(Bitmap data) {

    	ControlManager.setSavingFlg(true);

    	makeSaveDir();
    	 
		File mSDRoot = Environment.getExternalStorageDirectory();
		String tmpPath = mSDRoot.getPath();
		String pngName;
		pngName = tmpPath+"/DCIM/CCT/CCT_"+createName(System.currentTimeMillis())+".png";
		File OUTPUT_FILE = new File(pngName);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// The quality value is ignored for PNG, which is lossless.
		data.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] byteData = bos.toByteArray();
		
		try {
			bos.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// A write error ends the save with no MediaStore entry; the saving flag is still cleared.
		try{

			FileOutputStream out = new FileOutputStream(OUTPUT_FILE); 

		
			out.write(byteData);

			out.flush();

			out.close();

		}catch(FileNotFoundException e){
			ControlManager.setSavingFlg(false);
			return;
		}catch(IOException e){
			ControlManager.setSavingFlg(false);
			return;
		}

		byteData = null;
		
		ContentResolver mContentResolver = getContentResolver(); 
		// Seven columns, matching the capacity given.
		ContentValues val = new ContentValues(7);

		val.put(MediaStore.Images.Media.TITLE, "1 PNG");
		val.put(MediaStore.Images.Media.DISPLAY_NAME, OUTPUT_FILE.getName());
		val.put(MediaStore.Images.Media.DATE_TAKEN,System.currentTimeMillis());
		val.put(MediaStore.Images.Media.MIME_TYPE,png_mimeType);
		val.put(MediaStore.Images.Media.ORIENTATION,0);
		val.put(MediaStore.Images.ImageColumns.DATA, OUTPUT_FILE.getPath());
		// Size is read after the write, so it is the PNG's length on disk.
		val.put(MediaStore.Images.ImageColumns.SIZE, OUTPUT_FILE.length());


		mContentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, val);   
		
		ControlManager.setSavingFlg(false);

	}

	/**
	 * Set when a save thread is started, so the cleanup at the end of onActivityResult leaves
	 * recycling to that thread.
	 */
	boolean saving = false;
	@Override
	public void onActivityResult(int req, int rc, Intent data) {
		System.out.println("CameraView.onActiveResult req="+req + " rc="+rc); 
		bitmap = ControlManager.getCCCData();
		
		//バーコードを認識成功した後の処理であれば成功
		if(req ==1){

			// Bit 2 (RESULT_FIRST_USER << 1) asks for the picture to be saved. For example, a
			// successful decode returns 2: the bitmap is saved here, and because bit 1 is clear,
			// the else-if below finishes the activity.
			if((rc & (Activity.RESULT_FIRST_USER << 1)) != 0){
				//認識成功した後の処理
				if(bitmap != null) {
					saving = true;
					// The thread keeps its own reference: by the time it ends, bitmap may hold the
					// next picture.
					final Bitmap shot = bitmap;
					new Thread(new Runnable() {
						@Override
						public void run() {
							PngToFile(shot);
							shot.recycle();
						}
					}).start();

				}

			}


			// Back or a plain cancel (0) from the decode screen also saves the picture, then
			// finishes and drops any partly collected decode data.
			if(rc == Activity.RESULT_CANCELED){

				if(bitmap != null) {
					saving = true;
					new Thread(new Runnable() {
						@Override
						public void run() {
							
        					long stime = System.currentTimeMillis();
        					PngToFile(bitmap);
        					long etime = System.currentTimeMillis();
        					System.out.println("===============================================");
        					System.out.println("Save Image time:"+(etime - stime) + "(ms)");
        					System.out.println("===============================================");
							if(bitmap != null) {
								bitmap.recycle();
								bitmap = null;
							}
							ControlManager.setCCCData(null);
						}
					}).start();
				}
				finish();
				if (ControlManager.getDecodeResultData() != null) {
					ControlManager.getDecodeResultData().clearData();
					ControlManager.setDecodeResultData(null);
				}
			}else if((rc & Activity.RESULT_FIRST_USER) == 0){
				if((rc & Activity.RESULT_FIRST_USER << 3) != 0){
					if (ControlManager.getDecodeResultData() != null) {
						ControlManager.getDecodeResultData().clearData();
						ControlManager.setDecodeResultData(null);
					}
					finish();
				}else{
					finish();
				}

			}
		}

		// The shared bitmap slot is emptied after every result; the bitmap is recycled here only
		// if no save thread took it.
		ControlManager.setCCCData(null);
		if (!saving && bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		saving = false;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any dialog button recycles the shared bitmap and dismisses the dialog; with no bitmap
		// the method returns before dismissing.
		bitmap = ControlManager.getCCCData();
		if(bitmap == null) return;
		switch(which){
		
			default:
				bitmap.recycle();
				bitmap = null;
				Runtime.getRuntime().gc();
				dialog.dismiss();
			break;
		}
		
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A tap anywhere on the screen acts like the shutter key.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			doSnap(true);
		}
		return super.onTouchEvent(event);
	}


}
