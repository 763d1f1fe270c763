/*
 * Provides an AlertDialog and Builder that both turn off cancel, so back-press and outside touches
 * can't dismiss them. The Builder's one-argument button methods attach the listener to fixed
 * string resources. Positive and neutral use the same label, and negative uses a different one.
 */
package jp.co.sydetia.cctmobile.src.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.co.sydetia.cctmobile.src.R;

/*
 * キャンセル不可のダイアログ。
 * Builderで生成した場合もキャンセル不可となる。
 * */

public class ErrDialog extends AlertDialog {

	public ErrDialog(Context context) {
		super(context);
		setCancelable(false);
	}

	public ErrDialog(Context context, int theme) {
		super(context, theme);
		setCancelable(false);
	}

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
			setCancelable(false);
		}

		public Builder setNegativeButton(final DialogInterface.OnClickListener listener) {
			super.setNegativeButton(R.string.dialog_select_back, listener);
			return this;
		}

		public Builder setPositiveButton(final DialogInterface.OnClickListener listener) {
			super.setPositiveButton(R.string.dialog_select_shot, listener);
			return this;
		}

		public Builder setNeutralButton(final DialogInterface.OnClickListener listener) {
			super.setNeutralButton(R.string.dialog_select_shot, listener);
			return this;
		}

	}

}
