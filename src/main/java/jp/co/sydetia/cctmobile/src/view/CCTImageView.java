/*
 * Shows decoded picture data as an image filling the shared background layout. The bytes come from
 * the decode result held by ControlManager; for an online result the online record's bytes replace
 * them and a button below the image opens the record's URL. The title is the result's file name.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;
import jp.co.sydetia.cctmobile.src.util.OnlineDataInfo;

/*
 * 画像表示画面
 */
public class CCTImageView extends Activity {
	DecodeResultData decodeResultData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		decodeResultData = ControlManager.getDecodeResultData();

		ImageView image = new ImageView(this);
		LinearLayout baseLayout = CCTTextView.baseLayout(this, image);
		byte[] data = decodeResultData.getDecodeData();
		if (decodeResultData.isOnlineFlg()) {
			OnlineDataInfo onlineDataInfo = decodeResultData.getOnlineDataInfo();
			data = onlineDataInfo.getDataByte();
			baseLayout.addView(CCTTextView.accessSiteButton(this, onlineDataInfo.getUrl()));
		}
		// BitmapFactory.decodeByteArray returns null for bytes it cannot read as an image, which
		// leaves the view empty; null data skips decoding.
		if (data != null) {
			image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
		setTitle(decodeResultData.getFileName());
		setContentView(baseLayout);
	}
}
