/*
 * A surface view that opens the default camera when its surface is created, starts the preview
 * when the surface changes, and stops and releases the camera when the surface is destroyed.
 * getCamera returns null before the surface exists and after it is gone. surfaceChanged and
 * surfaceDestroyed expect surfaceCreated to have opened the camera first.
 */
package jp.co.sydetia.cctmobile.src.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/*
 * カメラのプレビュー（camera_view の camera_preview）
 * 表示面ができたらカメラを開いてプレビューし、表示面がなくなったらカメラを解放する
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public CameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public Camera getCamera() {
		return mCamera;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		mCamera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}
}
