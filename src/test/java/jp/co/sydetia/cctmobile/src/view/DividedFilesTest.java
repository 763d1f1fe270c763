/*
 * Scans a file cut into several codes, one saved picture at a time: each part is saved as a PNG,
 * tapped in the saved-images list and decoded, and the dialog is answered with its result handed
 * back to the list. The tests check the messages for missing parts, a repeated part and a part
 * number past the count, and that the last part opens the whole file.
 */
package jp.co.sydetia.cctmobile.src.view;

import static jp.co.sydetia.cctmobile.src.Scans.decode;
import static jp.co.sydetia.cctmobile.src.Scans.file;
import static jp.co.sydetia.cctmobile.src.Scans.message;
import static jp.co.sydetia.cctmobile.src.Scans.next;
import static jp.co.sydetia.cctmobile.src.Scans.part;
import static jp.co.sydetia.cctmobile.src.Scans.press;
import static jp.co.sydetia.cctmobile.src.Scans.returnResult;
import static jp.co.sydetia.cctmobile.src.Scans.savePng;
import static jp.co.sydetia.cctmobile.src.Scans.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import java.util.Arrays;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A file split over several codes, scanned one picture at a time from the saved-images screen. */
@RunWith(RobolectricTestRunner.class)
public class DividedFilesTest {

	/**
	 * With the 6-byte header and the name, story.txt is 205 bytes; the 2 part bytes make 207, over
	 * the 198 bytes CodeImages lets one level-1 code carry.
	 */
	private static final String TEXT = "Once upon a time, a file was too long for one code, so it was cut into three parts and each "
			+ "part was printed as a code of its own. The reader put them together again, part by part, in order.";

	private FileListView list;

	@After
	public void dropCollectedParts() {
		// ControlManager keeps the parts collected so far statically, so they are dropped after
		// each test.
		ControlManager.clearDecodeDivideFlg();
		ControlManager.setDecodeResultData(null);
	}

	/** Saves the pictures of `file` cut into `parts` codes, as p1.png, p2.png, ... under a prefix. */
	private static void saveParts(String prefix, byte[] file, int parts) throws Exception {
		// Rounded-up part size: 205 bytes in 3 parts gives 69, so the parts are 69, 69 and 67
		// bytes.
		int size = (file.length + parts - 1) / parts;
		for (int i = 0; i < parts; i++) {
			byte[] data = Arrays.copyOfRange(file, i * size, Math.min(file.length, (i + 1) * size));
			savePng(prefix + (i + 1) + ".png", part(parts, i + 1, data));
		}
	}

	/** Taps the picture of that name in the saved-images list and runs its decode screen. */
	private DecodeWaitView scan(String name) throws Exception {
		// The list is reused while it is open, so each result goes back to the screen that started
		// the decode.
		if (list == null || list.isFinishing()) {
			list = Robolectric.buildActivity(FileListView.class).setup().get();
		}
		for (int i = 0; i < list.imgList.size(); i++) {
			// The leading slash keeps a name from matching the end of a longer one.
			if (list.imgList.get(i).endsWith("/" + name)) {
				list.getListView().performItemClick(null, i, 0);
			}
		}
		return decode(list);
	}

	/** Answers the dialog of the decode screen and hands its result to the list. */
	private void answer(DecodeWaitView decode, int button) {
		press(button);
		returnResult(list, decode);
	}

	@Test
	public void partsScannedInAnyOrderOpenTheWholeFile() throws Exception {
		saveParts("story", file("story.txt", TEXT.getBytes(), 0, 0), 3);

		DecodeWaitView decode = scan("story2.png");
		// The message ends with the parts not yet scanned, here 1 and 3.
		assertTrue(message(), message().endsWith(":[1][3])"));
		answer(decode, DialogInterface.BUTTON_POSITIVE);
		assertFalse(list.isFinishing());

		decode = scan("story1.png");
		assertTrue(message(), message().endsWith(":[3])"));
		answer(decode, DialogInterface.BUTTON_POSITIVE);
		assertFalse(list.isFinishing());

		decode = scan("story3.png");
		// The third part completes the file, which opens in the text screen under its own name.
		CCTTextView text = next(decode, CCTTextView.class);
		assertEquals("story.txt", text.getTitle().toString());
		assertTrue(shows(text, TEXT));
		returnResult(list, decode);
		// Handing back the text screen's result closes the list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aSecondFileOfAsManyPartsIsCollectedAnew() throws Exception {
		saveParts("story", file("story.txt", TEXT.getBytes(), 0, 0), 3);
		saveParts("tale", file("tale.txt", TEXT.toUpperCase().getBytes(), 0, 0), 3);
		answer(scan("story1.png"), DialogInterface.BUTTON_POSITIVE);
		answer(scan("story2.png"), DialogInterface.BUTTON_POSITIVE);
		DecodeWaitView decode = scan("story3.png");
		next(decode, CCTTextView.class);
		returnResult(list, decode);

		scan("tale1.png");
		// Only 2 and 3 are missing for tale, so story's finished parts, of the same count, are not
		// counted toward it.
		assertTrue(message(), message().endsWith(":[2][3])"));
	}

	@Test
	public void aPartScannedTwiceIsQueried() throws Exception {
		saveParts("story", file("story.txt", TEXT.getBytes(), 0, 0), 3);
		answer(scan("story2.png"), DialogInterface.BUTTON_POSITIVE);

		DecodeWaitView decode = scan("story2.png");
		// Scanning the same part again brings ERR_MESSAGE_0018, and the positive button keeps the
		// list open.
		assertEquals(list.getString(R.string.ERR_MESSAGE_0018), message());
		answer(decode, DialogInterface.BUTTON_POSITIVE);
		assertFalse(list.isFinishing());
	}

	@Test
	public void aPartNumberPastThePartCountIsRefused() throws Exception {
		savePng("wrong.png", part(3, 4, "the fourth of three".getBytes()));
		DecodeWaitView decode = scan("wrong.png");
		assertEquals(list.getString(R.string.INFO_MESSAGE_0003_3), message());
		answer(decode, DialogInterface.BUTTON_NEGATIVE);
		// Answering a refused part with the negative button closes the list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void aPartOfAnotherFileStartsTheCollectionAnew() throws Exception {
		saveParts("story", file("story.txt", TEXT.getBytes(), 0, 0), 3);
		saveParts("note", file("note.txt", "A short note in two codes".getBytes(), 0, 0), 2);
		answer(scan("story1.png"), DialogInterface.BUTTON_POSITIVE);

		DecodeWaitView decode = scan("note1.png");
		// A note part after a story part lists only the note's second part as missing, so the
		// story's part was set aside.
		assertTrue(message(), message().endsWith(":[2])"));
		answer(decode, DialogInterface.BUTTON_POSITIVE);
		CCTTextView text = next(scan("note2.png"), CCTTextView.class);
		assertTrue(shows(text, "A short note in two codes"));
	}
}
