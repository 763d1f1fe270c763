package jp.co.sydetia.cctmobile.src.view;

import static jp.co.sydetia.cctmobile.src.Scans.decode;
import static jp.co.sydetia.cctmobile.src.Scans.file;
import static jp.co.sydetia.cctmobile.src.Scans.message;
import static jp.co.sydetia.cctmobile.src.Scans.next;
import static jp.co.sydetia.cctmobile.src.Scans.part;
import static jp.co.sydetia.cctmobile.src.Scans.press;
import static jp.co.sydetia.cctmobile.src.Scans.returnResult;
import static jp.co.sydetia.cctmobile.src.Scans.savePng;
import static jp.co.sydetia.cctmobile.src.Scans.savedImages;
import static jp.co.sydetia.cctmobile.src.Scans.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileListViewTest {

	@After
	public void dropDecodeData() {
		ControlManager.setDecodeResultData(null);
	}

	private static File write(File dir, String name, int size) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			out.setLength(size);
		}
		return file;
	}

	private static FileListView open() {
		return Robolectric.buildActivity(FileListView.class).setup().get();
	}

	private static List<String> rows(FileListView list) {
		List<String> rows = new ArrayList<>();
		ListView view = list.getListView();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			TextView row = (TextView) view.getAdapter().getView(i, null, view).findViewWithTag("text");
			rows.add(row.getText().toString());
		}
		Collections.sort(rows);
		return rows;
	}

	@Test
	public void listsThePicturesWithDateAndSizeOrTheirError() throws Exception {
		File dir = savedImages();
		write(dir, "a.jpg", 10);
		write(new File(dir, "sub"), "b.png", 20);
		write(dir, "c.bmp", 0);
		write(dir, "d.JPG", 3000000);
		write(dir, "notes.txt", 5);
		write(new File(dir, ".hidden"), "e.png", 5);

		FileListView list = open();
		List<String> rows = rows(list);
		assertEquals(4, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches(dir + "/a.jpg\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\t10 bytes"));
		assertEquals(dir + "/c.bmp\n" + list.getString(R.string.ERR_MESSAGE_0020), rows.get(1));
		assertEquals(dir + "/d.JPG\n" + list.getString(R.string.ERR_MESSAGE_0011), rows.get(2));
		assertTrue(rows.get(3), rows.get(3).startsWith(dir + "/sub/b.png\n") && rows.get(3).endsWith("\t20 bytes"));
	}

	@Test
	public void withNoPictureItSaysSoAndCloses() {
		FileListView list = open();
		assertEquals(list.getString(R.string.ERR_MESSAGE_0022), ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
	}

	@Test
	public void aTapDecodesThePictureAndOpensItsText() throws Exception {
		savePng("code.png", part(1, 1, file("memo.txt", "Hello, colours".getBytes(), 0, 0)));
		FileListView list = open();
		list.getListView().performItemClick(null, 0, 0);

		DecodeWaitView decode = decode(list);
		CCTTextView text = next(decode, CCTTextView.class);
		assertEquals("memo.txt", text.getTitle().toString());
		assertTrue(shows(text, "Hello, colours"));

		returnResult(list, decode);
		assertTrue(list.isFinishing());
	}

	@Test
	public void aFileThatIsNoPictureEndsInItsDialog() throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(savedImages(), "text.jpg"))) {
			out.write("not a picture".getBytes());
		}
		FileListView list = open();
		list.getListView().performItemClick(null, 0, 0);
		DecodeWaitView decode = decode(list);
		assertEquals(list.getString(R.string.ERR_MESSAGE_0017), message());

		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(decode.isFinishing());
		returnResult(list, decode);
		assertTrue(list.isFinishing());
	}

	private static void saveBlank() throws Exception {
		Bitmap white = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		white.eraseColor(0xFFFFFFFF);
		try (FileOutputStream out = new FileOutputStream(new File(savedImages(), "blank.png"))) {
			white.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void aPictureWithNoCodeAsksWhetherToGoOn() throws Exception {
		saveBlank();
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
		boolean[] closes = {false, true};
		for (int i = 0; i < 2; i++) {
			FileListView list = open();
			list.getListView().performItemClick(null, 0, 0);
			DecodeWaitView decode = decode(list);
			assertEquals(list.getString(R.string.ERR_MESSAGE_0002), message());
			press(buttons[i]);
			returnResult(list, decode);
			assertEquals(closes[i], list.isFinishing());
		}
	}

	@Test
	public void afterABackAPictureWithNoCodeStillSaysSo() throws Exception {
		saveBlank();
		FileListView list = open();
		list.getListView().performItemClick(null, 0, 0);
		decode(list).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		int dialogs = ShadowDialog.getShownDialogs().size();
		list = open();
		list.getListView().performItemClick(null, 0, 0);
		decode(list);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(list.getString(R.string.ERR_MESSAGE_0002), message());
	}

	/** Renames the file of that row through the long-press menu. */
	private static void rename(FileListView list, int row, String name) {
		ListView view = list.getListView();
		view.getOnItemLongClickListener().onItemLongClick(view, null, row, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aTapAfterARenameOpensTheRenamedFile() throws Exception {
		savePng("memo.png", part(1, 1, file("memo.txt", "A memo".getBytes(), 0, 0)));
		savePng("page.png", part(1, 1, file("page.txt", "A page".getBytes(), 0, 0)));
		FileListView list = open();
		String renamed = list.imgList.get(0).endsWith("/memo.png") ? "A memo" : "A page";
		rename(list, 0, "kept.png");

		list.getListView().performItemClick(null, 1, 0);
		assertTrue(shows(next(decode(list), CCTTextView.class), renamed));
	}

	@Test
	public void aLongPressOffersTheEditMenuAndDecodesNothing() throws Exception {
		write(savedImages(), "a.png", 10);
		FileListView list = open();
		shadowOf(Looper.getMainLooper()).idle();
		ListView view = list.getListView();
		View row = view.getChildAt(0);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		long up = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(list.getString(R.string.dialog_title_file_edit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void aLongPressRenamesOrDeletes() throws Exception {
		File dir = savedImages();
		File old = write(dir, "old.png", 10);
		FileListView list = open();
		ListView view = list.getListView();

		rename(list, 0, "new.png");
		assertFalse(old.exists());
		assertTrue(new File(dir, "new.png").exists());
		assertTrue(rows(list).get(0).startsWith(dir + "/new.png\n"));

		view.getOnItemLongClickListener().onItemLongClick(view, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertFalse(new File(dir, "new.png").exists());
		assertEquals(0, view.getAdapter().getCount());
	}
}
