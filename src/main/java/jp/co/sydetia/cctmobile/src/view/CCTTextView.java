/*
 * Shows decoded data as scrolling black text over a background, and holds the two layout helpers
 * that CCTImageView also uses. onCreate reads the decode result from ControlManager and turns its
 * bytes into text with a charset chosen from the default locale. For an online result it shows the
 * online record's bytes instead and adds a button that opens the record's URL in a browser.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;
import jp.co.sydetia.cctmobile.src.util.OnlineDataInfo;

/*
 * テキスト表示画面
 */
public class CCTTextView extends Activity {
	DecodeResultData decodeResultData;

	/**
	 * 背景の上に表示部品（残りの高さいっぱい）を置いたレイアウト
	 */
	static LinearLayout baseLayout(Activity activity, View content) {
		LinearLayout baseLayout = new LinearLayout(activity);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setBackgroundResource(R.drawable.bk);
		// Height 0 with weight 1 makes the content take all the height that later views leave, so
		// a button added afterwards stays visible below it.
		baseLayout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		return baseLayout;
	}

	/**
	 * オンラインデータのサイト接続ボタン（URLがあればブラウザで開く）
	 */
	static LinearLayout accessSiteButton(final Activity activity, final String url) {
		ImageButton imgbtn = new ImageButton(activity);
		imgbtn.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.access_site));
		imgbtn.setScaleType(ImageView.ScaleType.CENTER);
		imgbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty URL leaves the button doing nothing when pressed.
				if (!"".equals(url)) {
					activity.startActivity(ControlManager.getIntentBrowser(url));
				}
			}
		});
		LinearLayout btnLayout = new LinearLayout(activity);
		btnLayout.addView(imgbtn);
		btnLayout.setGravity(Gravity.CENTER);
		btnLayout.setPadding(0, 4, 0, 0);
		return btnLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		decodeResultData = ControlManager.getDecodeResultData();

		TextView text = new TextView(this);
		text.setTextColor(getResources().getColor(R.color.BLACK, null));
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		LinearLayout baseLayout = baseLayout(this, scrollView);

		// 日本語環境ではShift_JIS、それ以外はUTF-8
		Locale locale = Locale.getDefault();
		// Locale.JAPAN is ja_JP and Locale.JAPANESE is ja alone; every other locale, including ja
		// with another country, decodes as UTF8.
		String enc = (Locale.JAPAN.equals(locale) || Locale.JAPANESE.equals(locale)) ? "SJIS" : "UTF8";
		try {
			if (decodeResultData.isOnlineFlg()) {
				OnlineDataInfo onlineDataInfo = decodeResultData.getOnlineDataInfo();
				text.setText(new String(onlineDataInfo.getDataByte(), enc));
				baseLayout.addView(accessSiteButton(this, onlineDataInfo.getUrl()));
			} else {
				text.setText(new String(decodeResultData.getDecodeData(), enc));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setTitle(decodeResultData.getFileName());
		setContentView(baseLayout);
	}
}
