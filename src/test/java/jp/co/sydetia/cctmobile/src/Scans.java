package jp.co.sydetia.cctmobile.src;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bcore.CodeImages;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.sydetia.cctmobile.src.view.DecodeWaitView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Files as codes carry them, pictures of codes, and the screens that a scan passes through. */
public final class Scans {

	/** A decoded file: 6 header bytes (public, with the given flags of bytes 4 and 5), name, content. */
	public static byte[] file(String name, byte[] content, int flags4, int flags5) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0, 0, 0, 0, (byte) (0x01 | flags4), (byte) ((name.length() << 1) | flags5)});
		out.writeBytes(name.getBytes());
		out.writeBytes(content);
		return out.toByteArray();
	}

	/** A code's payload: the number of parts, this part's number, its data. */
	public static byte[] part(int parts, int part, byte[] data) {
		byte[] payload = new byte[data.length + 2];
		payload[0] = (byte) parts;
		payload[1] = (byte) part;
		System.arraycopy(data, 0, payload, 2, data.length);
		return payload;
	}

	public static Bitmap picture(byte[] payload) {
		int side = CodeImages.size(CodeImages.CELL_PX, CodeImages.MARGIN);
		int[] argb = CodeImages.argb(payload, CodeImages.LEVEL, CodeImages.CELL_PX, CodeImages.MARGIN);
		return Bitmap.createBitmap(argb, side, side, Bitmap.Config.ARGB_8888);
	}

	/** The folder that the saved-images screen reads and the camera screen writes. */
	public static File savedImages() {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/CCT");
		dir.mkdirs();
		return dir;
	}

	/** Saves a PNG picture of a code under DCIM/CCT. */
	public static File savePng(String name, byte[] payload) throws IOException {
		File file = new File(savedImages(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture(payload).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Launches the screen that `from` started last, which must be of the given class. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the decode screen that `from` started for a result until it shows a dialog or closes. */
	public static DecodeWaitView decode(Activity from) throws InterruptedException {
		Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
		int dialogs = ShadowDialog.getShownDialogs().size();
		DecodeWaitView decode = Robolectric.buildActivity(DecodeWaitView.class, intent).setup().get();
		for (int i = 0; i < 3000 && !decode.isFinishing() && ShadowDialog.getShownDialogs().size() == dialogs; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return decode;
	}

	/** Whether the screen shows a text view with this text. */
	public static boolean shows(Activity screen, String text) {
		for (TextView view : views(screen.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (view.getText().toString().equals(text)) return true;
		}
		return false;
	}

	/** Adds the views of that type in the tree under `view` to `found`, in order. */
	public static <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				views(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	/** The message of the dialog shown last. */
	public static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button of the dialog shown last. */
	public static void press(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result of a screen that `from` started for a result back to `from`. */
	public static void returnResult(Activity from, Activity started) {
		shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), null);
	}
}
