/*
 * Shows the main menu after deleting files left in the app's internal files directory, and sends
 * each menu button to a screen whose Intent comes from ControlManager. The camera and file-list
 * buttons show a toast instead while ControlManager's saving flag is set. The single-file button
 * decodes one fixed image into ControlManager's shared bitmap before opening the decode-wait
 * screen.
 */
package jp.co.sydetia.cctmobile.src;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

import jp.co.sydetia.cctmobile.src.util.ControlManager;

public class Main extends Activity {
	/**
	 * Request code sent with the decode-wait screen; onActivityResult only forwards to the
	 * superclass, so the code is not examined here.
	 */
	private final int M_FILE_READ = 1;
	
	LinearLayout ImpLayout;
	
	Dialog dialog;
	AlertDialog.Builder alert;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//前回起動時に保存した一時ファイルの削除
		try{
			File cur = getFilesDir();
			
			String[] flist = cur.list();
			// Stops at the first file deleteFile cannot remove, and any exception, such as a null
			// list when the directory cannot be read, is swallowed so start-up continues to
			// setContentView.
			for(int i = 0;i < flist.length;i++){
				if(!deleteFile(flist[i]))break;
			}
		}catch(Exception e){
			
		}
		
        setContentView(R.layout.menu);
        
    }
	
	public void onClickBtnCamera(View v){
		//保存中はスキャン不可にする
		if(ControlManager.getSavingFlg()){
			Toast.makeText(this, R.string.ERR_MESSAGE_0021, Toast.LENGTH_LONG).show();
		}else{
            Intent intent = ControlManager.getIntent(ControlManager.M_CURRENT_CAMERA);       
            startActivity(intent);
		}
	}
	
	public void onClickBtnFileReadAll(View v){
		//保存中はスキャン不可にする
		if(ControlManager.getSavingFlg()){
			Toast.makeText(this, R.string.ERR_MESSAGE_0021, Toast.LENGTH_LONG).show();
		}else{
            Intent intent = ControlManager.getIntent(ControlManager.M_CURRENT_FILE_LIST_VIEWER);       
            startActivity(intent);
		}
	}

	public void onClickBtnFileRead(View v){
		File file = Environment.getExternalStorageDirectory();
		String path = file.getPath();
		String filepath = path + "/kaisya.jpg";
				
		Intent intent = ControlManager.getIntent(ControlManager.M_DECODE_WAIT_VIEW);
		
		// decodeFile returns null when the file is missing or cannot be decoded, and that null is
		// stored as the shared bitmap; it is stored before startActivityForResult so it is in
		// place when the decode-wait screen starts.
		Bitmap bmpImg = BitmapFactory.decodeFile(filepath);
		ControlManager.setCCCData(bmpImg);
		
		startActivityForResult(intent, M_FILE_READ);
	}

	public void onClickBtnHelp(View v){
        Intent intent = ControlManager.getIntent(ControlManager.M_CURRENT_HELPVIEWER);       
        startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}
	
	
	/**
	 * Click handler; finish runs only on Yes, and setCancelable(false) stops the back key from
	 * dismissing the prompt.
	 */
	public void end(View view) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.INFO_MESSAGE_0002)
			.setCancelable(false)
			.setPositiveButton(R.string.dialog_select_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			})
			.setNegativeButton(R.string.dialog_select_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.show();
    }
}
