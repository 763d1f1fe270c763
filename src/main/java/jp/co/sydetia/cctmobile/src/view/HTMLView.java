/*
 * Shows the decode result held in ControlManager as HTML in a WebView. onCreate records the
 * display size, then picks the online or offline display and the charset from the default locale:
 * SJIS for Japan or Japanese, UTF8 otherwise. The options menu re-renders the same data with the
 * other charset. The online display adds a button row below the page; tapping it opens the stored
 * URL with an ACTION_VIEW intent.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;
import jp.co.sydetia.cctmobile.src.util.OnlineDataInfo;

/*
 * HTML表示画面
 */
public class HTMLView extends Activity implements View.OnClickListener {
	/**
	 * Menu item ids, matched again in onMenuItemSelected.
	 */
	private static final int TEXT_MENU_ENC_SJIS = 1;
	private static final int TEXT_MENU_ENC_UTF8 = 2;
	DecodeResultData decodeResultData;
	/** 表示域サイズ（横） */
	int width;
	/** 表示域サイズ（縦） */
	int height;
	/** 遷移先URL */
	String mUrl = "";
	  
	
	/**
	 * ファイルの保存
	 * @param filename 保存ファイル名
	 * @param wfile 保存文字列
	 * @throws IOException
	 */
	private void  saveText(String filename, String wfile) throws IOException {
	        // Writes the string's bytes in the platform default charset to an app-private file,
	        // replacing any file of that name.
	        FileOutputStream out = openFileOutput(filename,MODE_PRIVATE);
	        out.write(wfile.getBytes());
	        out.close();
	    }
	
	/*
	 * 文字列表示画面を生成(圧縮またはCCC)
	 * @param enc エンコード
	 */
	private void offlineDataDisplay(String enc)
	{
		byte data[] = decodeResultData.getDecodeData();
		if (data == null){
			System.out.println("data null!!");
		} 
		else{
			String send;
			try{
				// The raw bytes become text with the chosen charset here; an unknown charset
				// throws, and the empty catch leaves the current screen as it was.
				send = new String(data,enc);
				
				/*-----------------------------------------------------------------
				 * (1)HTML画面表示
				 */
				WebView web = new WebView(this);
				web.setVerticalScrollbarOverlay(true);
				web.loadDataWithBaseURL(null, send, "text/html", "utf-8", null);
				setTitle(decodeResultData.getFileName());
				// Each call builds a new WebView and replaces the content, so switching charset
				// redraws from the original bytes.
				setContentView(web);
			}catch(Exception e){
			}
		}
	}

	/*
	 * HTML表示画面
	 * @param enc エンコード
	 */
	private void onlineDataDisplay(String enc){
		try{
			// HTMLデータ
			OnlineDataInfo onlineDataInfo = decodeResultData.getOnlineDataInfo();
			String send = new String(onlineDataInfo.getDataByte(), enc);
			// Kept for onClick, which opens this address when the button is tapped.
			mUrl = onlineDataInfo.getUrl();
			
			// ボタン
			ImageButton imgbtn = new ImageButton(this.getApplicationContext());
			Bitmap btnImage = BitmapFactory.decodeResource(this.getResources(), R.drawable.access_site);
			imgbtn.setImageBitmap(btnImage);
			imgbtn.setScaleType(ImageView.ScaleType.CENTER);
			imgbtn.setOnClickListener(this);
			
			// HTMLコントロール
			WebView wv = new WebView(this);
			wv.loadDataWithBaseURL(null, send, "text/html", "utf-8", null);
			setTitle(decodeResultData.getFileName());
			
			// スクロールビュー
			ScrollView scrollView = new ScrollView(getApplicationContext());
			scrollView.addView(wv);
			
			// ボタンレイアウト
			LinearLayout btnLayout = new LinearLayout(this.getApplicationContext());
			btnLayout.addView(imgbtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			btnLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			btnLayout.setPadding(0, 4, 0, 0);
			
			// レイアウト
			LinearLayout baseLayout = new LinearLayout(this.getApplicationContext());
			baseLayout.setOrientation(LinearLayout.VERTICAL);
			baseLayout.setBackgroundResource(R.drawable.bk);
			// The page gets the display height minus 220 pixels and the button row the last 220,
			// both full width; e.g. an 800-pixel display gives 580 and 220.
			baseLayout.addView(scrollView, new ViewGroup.LayoutParams(width, height-220));
			baseLayout.addView(btnLayout, new ViewGroup.LayoutParams(width, 220));
			setContentView(baseLayout);
		} catch(Exception e) { }
	}

	/*
	* HTML表示画面
	* (non-Javadoc)
	* @see android.app.Activity#onCreate(android.os.Bundle)
	*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The decode result must already be stored in ControlManager by the screen before; every
		// display path reads it.
		decodeResultData = ControlManager.getDecodeResultData();
		/*-----------------------------------------------------------------
		* (1)表示域確認
		*/
		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Display size in pixels, used later only by onlineDataDisplay's layout.
		this.width = disp.getWidth();
		this.height = disp.getHeight();
	  
		super.onCreate(savedInstanceState);
		// equals compares the whole locale, so ja_JP and plain ja both choose SJIS, while ja with
		// another country falls to UTF8.
		Locale locale=Locale.getDefault(); 
	  
		/*-----------------------------------------------------------------
		* (2)文字エンコード別処理
		*/
	  	if(decodeResultData.isOnlineFlg())
	  	{
	  		// オンライン文書
	  		if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale))
	  		{
	  			onlineDataDisplay("SJIS");
	  		}
	  		else
	  		{
	  			onlineDataDisplay("UTF8");
	  		}
	  	}
	  	else{
	  		// 圧縮ファイルまたはオフラインCCCファイル
		  
	  		if(Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale))
	  		{
	  			offlineDataDisplay("SJIS");
	  		}
	  		else
	  		{
	  			offlineDataDisplay("UTF8");
	  		}
	  	}
	}
  
  	/*-----------------------------------------------------------------
  	* (6)メニュー動作
  	*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
  		super.onCreateOptionsMenu( menu );
  		// The two ids let the user override the locale-based charset picked in onCreate.
  		menu.add(0 , TEXT_MENU_ENC_SJIS, 0 , R.string.TEXT_MENU_ENCODE_SJIS);
 		menu.add(0 , TEXT_MENU_ENC_UTF8, 0 , R.string.TEXT_MENU_ENCODE_UTF8);
		return true;
	}
  
  	@Override
  	public boolean onMenuItemSelected( int featureId, MenuItem item ) {
  		super.onMenuItemSelected( featureId, item );
	  
  		// Same online/offline dispatch as onCreate, but the charset comes from the chosen item
  		// instead of the locale.
  		switch( item.getItemId() ) {
	  		case TEXT_MENU_ENC_SJIS:
	    
	  			if(decodeResultData.isOnlineFlg())
	  			{
	  				onlineDataDisplay("SJIS");
	  			}
	  			else{
	  				offlineDataDisplay("SJIS");
	  			}
	  			break;
	  	  
  			case TEXT_MENU_ENC_UTF8:
    
  				if(decodeResultData.isOnlineFlg())
  				{
  					onlineDataDisplay("UTF8");
  				}
  				else{
  					offlineDataDisplay("UTF8");
  				}
  				break;
  		
  				default:
    			break;
  		}
  		// Every selection is reported as handled, including ids not in the switch.
  		return true;
  	}

	@Override
	public void onClick(View v) {
		// Without a URL from the online display the tap does nothing.
		if(!("".equals(mUrl))) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
			startActivity(i);
		}
	}
}
