/*
 * Shows the fixed help layout as its whole screen; any exception thrown while creating it is
 * caught and dropped.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.os.Bundle;

import jp.co.sydetia.cctmobile.src.R;

public class HelpView extends Activity{
	/**
	* 画面生成処理
	* @param savedInstanceState Statemanager
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try{
			super.onCreate(savedInstanceState);
			
	  		setContentView(R.layout.help_view);		  
		}catch(Exception e){}
	}
}
