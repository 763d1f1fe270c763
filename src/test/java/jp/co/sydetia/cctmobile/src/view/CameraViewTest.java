/*
 * Drives the camera screen under Robolectric, with a camera whose pictures are a JPEG of a
 * one-part code holding a text file and an activity shadow that records the result code at finish.
 * Each test calls open(), focuses by touch or key, lets the focus succeed, then checks what
 * follows: the decode screen, the saved and listed picture, or the screen closing.
 */
package jp.co.sydetia.cctmobile.src.view;

import static jp.co.sydetia.cctmobile.src.Scans.decode;
import static jp.co.sydetia.cctmobile.src.Scans.file;
import static jp.co.sydetia.cctmobile.src.Scans.next;
import static jp.co.sydetia.cctmobile.src.Scans.part;
import static jp.co.sydetia.cctmobile.src.Scans.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.sydetia.cctmobile.src.R;
import jp.co.sydetia.cctmobile.src.util.ControlManager;
import jp.co.sydetia.cctmobile.src.util.DecodeResultData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Both shadows apply to every test here, so each takePicture and each finish in the app goes
 * through them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraViewTest.PhotoCamera.class, CameraViewTest.FinishedActivity.class})
public class CameraViewTest {

	/** Robolectric's camera, but its pictures are a JPEG of a code that holds a text file. */
	@Implements(Camera.class)
	public static class PhotoCamera extends ShadowCamera {
		@RealObject
		Camera camera;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Part 1 of 1 holding photo.txt with the content Taken and both flag arguments 0,
			// compressed at quality 100.
			picture(part(1, 1, file("photo.txt", "Taken".getBytes(), 0, 0))).compress(Bitmap.CompressFormat.JPEG, 100, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/** Robolectric's activity, keeping the result code that finish() hands back, as a device does. */
	@Implements(Activity.class)
	public static class FinishedActivity extends ShadowActivity {
		int resultAtFinish;

		@Implementation
		protected void finish() {
			// Read before super.finish(), so a test can still hand the code back after this screen
			// has closed.
			resultAtFinish = getResultCode();
			super.finish();
		}
	}

	/** A MediaStore whose inserts wait until the test lets them through. */
	public static class HeldMediaStore extends ContentProvider {
		/**
		 * Static so the test can set and release it, and it must be set before any insert reaches
		 * the provider.
		 */
		static CountDownLatch held;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			try {
				// The result of await is dropped, so after 10 seconds the insert goes on as if
				// released.
				held.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return uri;
		}

		@Override
		public boolean onCreate() { return true; }
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@After
	public void dropDecodeData() {
		// ControlManager keeps these statically, so without clearing them one test's decode data
		// or picture would reach the next.
		ControlManager.setDecodeResultData(null);
		ControlManager.setCCCData(null);
	}

	// Both are replaced by each open(), so later calls act on the latest screen and its camera.
	private CameraView view;
	private Camera camera;

	/** Opens the camera screen and lets its preview surface come up. */
	private void open() {
		view = Robolectric.buildActivity(CameraView.class).setup().get();
		CameraPreview preview = view.findViewById(R.id.camera_preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Each registered callback is called by hand, then a 640 by 480 surface is reported, so
		// the preview sets up.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(0, 640, 480);
		camera = preview.getCamera();
	}

	private void key(int keyCode) {
		view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Lets the requested focus succeed; true when that took a picture and started the decoder. */
	private boolean focusTakesPicture() {
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// Null when no screen started, so the result is false both when nothing started and when
		// another screen did.
		Intent started = shadowOf(view).getNextStartedActivity();
		return started != null && started.getComponent().getClassName().equals(DecodeWaitView.class.getName());
	}

	@Test
	public void opensWithThePreviewOnTheOpenCamera() {
		open();
		assertTrue(shadowOf(camera).isPreviewing());
		assertFalse(shadowOf(camera).isReleased());
	}

	@Test
	public void touchAndKeysFocusThenTakeThePictureButTheFocusKeyOnlyFocuses() {
		open();
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(focusTakesPicture());
		// The decode screen is started for a result with request code 1.
		assertEquals(1, shadowOf(view).getNextStartedActivityForResult().requestCode);
		// 248 is 27 cells of 8 pixels plus two 16-pixel margins, 216 + 32, so the handed-on
		// picture keeps the code's full size.
		assertEquals(248, ControlManager.getCCCData().getWidth());

		for (int keyCode : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_CAMERA}) {
			open();
			key(keyCode);
			assertTrue(focusTakesPicture());
		}

		open();
		key(KeyEvent.KEYCODE_FOCUS);
		// Focus was still requested, as focusTakesPicture asserts, yet no decode screen follows.
		assertFalse(focusTakesPicture());
	}

	@Test
	public void theDecodedPictureIsSavedAndTheScreenCloses() throws Exception {
		open();
		key(KeyEvent.KEYCODE_CAMERA);
		focusTakesPicture();
		DecodeWaitView decode = decode(view);
		next(decode, CCTTextView.class);
		// Taken from the shadow because the decode screen has finished by now.
		int result = ((FinishedActivity) shadowOf(decode)).resultAtFinish;
		// RESULT_FIRST_USER is 1, so the expected code is 2.
		assertEquals(Activity.RESULT_FIRST_USER << 1, result);
		shadowOf(view).receiveResult(decode.getIntent(), result, null);
		assertTrue(view.isFinishing());

		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/CCT");
		File[] saved = dir.listFiles();
		// Saving runs alongside the test, so this waits up to 500 turns of 10 ms while the flag is
		// set or the folder is empty.
		for (int i = 0; i < 500 && (ControlManager.getSavingFlg() || saved == null || saved.length == 0); i++) {
			Thread.sleep(10);
			saved = dir.listFiles();
		}
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("CCT_\\d{14}\\.png"));
		assertFalse(ControlManager.getSavingFlg());
		// The saved file is also entered in MediaStore's external images table, with its path in
		// the DATA column.
		ShadowContentResolver.InsertStatement entry = shadowOf(view.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, entry.getUri());
		assertEquals(saved[0].getPath(), entry.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
	}

	@Test
	public void aPictureTakenWhileTheLastIsSavedIsKept() throws Exception {
		HeldMediaStore.held = new CountDownLatch(1);
		// Registered under the media authority, so the screen's MediaStore inserts reach this
		// provider and block on the latch.
		Robolectric.buildContentProvider(HeldMediaStore.class).create("media");
		open();
		key(KeyEvent.KEYCODE_CAMERA);
		focusTakesPicture();
		Bitmap first = ControlManager.getCCCData();
		// 3: save the picture and stay for the next.
		shadowOf(view).receiveResult(shadowOf(view).getNextStartedActivityForResult().intent, 3, null);
		// A second picture, taken while the first is still held in its save.
		key(KeyEvent.KEYCODE_CAMERA);
		focusTakesPicture();
		Bitmap second = ControlManager.getCCCData();

		// Releases the held insert; the loop then waits up to 5 seconds for either bitmap to be
		// recycled.
		HeldMediaStore.held.countDown();
		for (int i = 0; i < 500 && !first.isRecycled() && !second.isRecycled(); i++) {
			Thread.sleep(10);
		}
		// Only the picture whose save finished is recycled; the one taken meanwhile stays usable.
		assertTrue(first.isRecycled());
		assertFalse(second.isRecycled());
	}

	@Test
	public void aCancelledDecodeDropsTheCollectedDataAndCloses() {
		open();
		key(KeyEvent.KEYCODE_CAMERA);
		focusTakesPicture();
		Intent decoder = shadowOf(view).getNextStartedActivityForResult().intent;
		// Non-null data is placed first, so the null after the cancel shows the screen dropped it.
		ControlManager.setDecodeResultData(new DecodeResultData());
		shadowOf(view).receiveResult(decoder, Activity.RESULT_CANCELED, null);
		assertNull(ControlManager.getDecodeResultData());
		assertTrue(view.isFinishing());
	}

	@Test
	public void backClosesAndTheMenuOpensTheGallery() {
		open();
		RoboMenu menu = new RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.getItem(0)).click();
		Intent gallery = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, gallery.getAction());
		assertEquals("content://media/external/images/media", gallery.getDataString());

		key(KeyEvent.KEYCODE_BACK);
		assertTrue(view.isFinishing());
	}
}
