/*
 * Robolectric tests for the start screen: its four button labels, removal of leftover files at
 * start-up, the screen each button opens, refusal of scans while saving, the end confirmation, and
 * the help screen's texts. ControlManager's saving flag is static and outlives each test, so
 * lowerSavingFlag clears it after every one.
 */
package jp.co.sydetia.cctmobile.src;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.view.HelpView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@After
	public void lowerSavingFlag() {
		ControlManager.setSavingFlg(false);
	}

	private Main start() {
		// setup takes the activity through create, start and resume, so its views exist before
		// findViewById is called.
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private String label(Main main, int id) {
		return ((Button) main.findViewById(id)).getText().toString();
	}

	@Test
	public void menuShowsItsFourButtons() {
		Main main = start();
		assertEquals("Camera scan", label(main, R.id.BtnCamera));
		assertEquals("Saved images", label(main, R.id.BtnFileReadAll));
		assertEquals("Help", label(main, R.id.Button01));
		assertEquals("End", label(main, R.id.BtnEnd));
	}

	@Test
	public void startDeletesTheFilesThatViewersLeft() throws Exception {
		// An empty file placed in the app's files directory before Main starts; start-up must
		// remove it.
		File left = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mid");
		new FileOutputStream(left).close();
		start();
		assertFalse(left.exists());
	}

	@Test
	public void buttonsStartTheirScreens() {
		Main main = start();
		String[] screens = {"CameraView", "FileListView", "HelpView"};
		int[] buttons = {R.id.BtnCamera, R.id.BtnFileReadAll, R.id.Button01};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			// The started component must be ControlManager.PACKAGE_PATH_VIEW joined by a dot to
			// the screen's class name.
			assertEquals(ControlManager.PACKAGE_PATH_VIEW + "." + screens[i], started.getComponent().getClassName());
		}
	}

	@Test
	public void whileSavingScansAreRefused() {
		Main main = start();
		ControlManager.setSavingFlg(true);
		for (int id : new int[] {R.id.BtnCamera, R.id.BtnFileReadAll}) {
			// Toasts are reset before each click so the latest toast can only come from that
			// click.
			ShadowToast.reset();
			main.findViewById(id).performClick();
			assertEquals(main.getString(R.string.ERR_MESSAGE_0021), ShadowToast.getTextOfLatestToast());
			// getNextStartedActivity returns null when no activity was started.
			assertNull(shadowOf(main).getNextStartedActivity());
		}
	}

	@Test
	public void endAsksAndOnlyYesFinishes() {
		Main main = start();
		main.findViewById(R.id.BtnEnd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.INFO_MESSAGE_0002), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs the queued dismissal and any finish request before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(main.isFinishing());

		main.findViewById(R.id.BtnEnd).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button's click finishes the activity.
		assertTrue(main.isFinishing());
	}

	@Test
	public void helpShowsItsTexts() {
		HelpView help = Robolectric.buildActivity(HelpView.class).setup().get();
		// Five help views, each paired by position with the string resource it must show.
		int[] ids = {R.id.HelpTitle1, R.id.HelpInfo1, R.id.HelpInfo2_1, R.id.HelpInfo3_5, R.id.HelpInfo4_1};
		int[] texts = {R.string.HELP_TITLE_1, R.string.HELP_INFO_1, R.string.HELP_INFO_2_1, R.string.HELP_INFO_3_5, R.string.HELP_INFO_4_1};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(help.getString(texts[i]), ((TextView) help.findViewById(ids[i])).getText().toString());
		}
	}
}
