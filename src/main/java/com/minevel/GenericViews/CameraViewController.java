/*
 * Shows a live camera preview on a SurfaceView, with an ImageView stacked above it for the picture
 * taken. The camera opens when the surface is created and is released when the surface is
 * destroyed or the screen stops, so camera is null whenever the camera has been released or was
 * never opened. snap always ends in widgetParent.continueSnap, with or without a picture, so
 * widgetParent must be set before snap runs.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.MainActivity;

import java.util.ArrayList;

/**
 * Shows the camera preview. snap takes a picture and shows it over the preview, so the widget's
 * snapshot holds it, then hands back to the widget's continueSnap; hidepic shows the preview again.
 */
public class CameraViewController extends GenericViewController implements SurfaceHolder.Callback {

	private Camera camera = null;
	private ImageView picture;

	public CameraViewController(Context context) {
		super(context);
	}

	public CameraViewController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	@Override
	public View initializeChild() {
		FrameLayout frame = new FrameLayout(getContext());
		SurfaceView preview = new SurfaceView(getContext());
		preview.getHolder().addCallback(this);
		picture = new ImageView(getContext());
		picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Hidden until a picture is taken. It was added after the preview, so the FrameLayout
		// draws it on top.
		picture.setVisibility(View.INVISIBLE);
		frame.addView(preview);
		frame.addView(picture);
		return frame;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If the camera can't be opened or attached to the surface, the exception is only
			// logged and no preview runs.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			DebugClass.Log("No camera preview: " + e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			// release frees the camera for other apps, and null records that it is gone.
			camera.release();
			camera = null;
		}
	}

	public void snap(ArrayList<String> args) {
		if (camera == null) {
			// Without a camera the widget still continues, with no picture shown.
			widgetParent.continueSnap(this);
			return;
		}
		// Only the JPEG callback is passed. The preview stops once a picture is taken, which is
		// why hidepic starts it again.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera c) {
				picture.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				picture.setVisibility(View.VISIBLE);
				widgetParent.continueSnap(CameraViewController.this);
			}
		});
	}

	public void hidepic(ArrayList<String> args) {
		picture.setVisibility(View.INVISIBLE);
		if (camera != null)
			camera.startPreview();
	}

	@Override
	public void onStop() {
		super.onStop();
		releaseCamera();
	}
}
