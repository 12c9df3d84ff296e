/*
 * One long test of nested screens, snapshots, keyed updates and screens answered by the server. An
 * outer widget screen holds an inner widget with navigation, a camera screen and a keyed label.
 * RedCamera makes every takePicture deliver a red 40x40 JPEG, so the snapshot's pixels can be
 * checked. The test takes a snapshot, changes the keyed label through rpsk:, posts snapshots with
 * snapto: and checks where each answer screen lands. From the inner screen it lands in the outer
 * widget's bucket; from the top-level screen it lands on MainActivity's viewStack. Both the bar's
 * back button and the device back pop it.
 */
package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NavigationTest.RedCamera.class)
public class NavigationTest {

	// the camera's picture is a red JPEG
	@Implements(Camera.class)
	public static class RedCamera extends ShadowCamera {
		/**
		 * Replaces the camera's capture: the shutter and raw callbacks are never called, and the
		 * jpeg callback is called at once with a null camera.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			red.eraseColor(Color.RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			red.compress(Bitmap.CompressFormat.JPEG, 100, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	@Test
	public void snapshotsAndServerScreens() throws Exception {
		MainActivity main = AppHarness.launch();
		// outer has snapf on; the inner and camera elements both load inner.xml, and the label
		// keyed k starts as Old as outer's third element.
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + "outer.xml").toPath(), ("<s><cfg avi='outer' snapf='yes'/><e vt='widget' px='inner.xml' avi='inner' nav='yes' x='0' y='0' w='320' h='200'/>"
				+ "<e vt='camera' px='inner.xml' avi='cam' x='0' y='300' w='50' h='50'/><e type='label' key='k' n='Old' x='0' y='400' w='50' h='20'/></s>").getBytes());
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + "inner.xml").toPath(), "<s><cfg title='Inner'/><e type='label' x='0' y='0' w='50' h='20' n='Inner'/></s>".getBytes());
		WidgetViewController outer = (WidgetViewController) UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", "outer.xml"));
		main.pushView(outer);

		// the camera view's preview starts; a photo of the screen then holds its picture and goes to Pictures
		FrameLayout camera = (FrameLayout) GlobalSettings.activeViews.get("cam").childView;
		// Robolectric never creates the surface, so its callbacks are called by hand to start the
		// preview.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		AppHarness.run(outer, "a", "snap:", "pr", "Saved!");
		AppHarness.waitFor(() -> "Saved!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, camera.getChildAt(1).getVisibility());
		File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
		// Only the first file is checked, so the folder is expected to hold just this snapshot.
		assertTrue(pictures.list()[0].endsWith(".png"));
		// the first snapshot holds the picture where the camera view is
		int[] screen = new int[2], view = new int[2];
		outer.getLocationInWindow(screen);
		camera.getLocationInWindow(view);
		// Reads the pixel at the camera view's centre, in the outer screen's coordinates, which is
		// where the snapshot starts.
		int shot = BitmapFactory.decodeFile(new File(pictures, pictures.list()[0]).getPath()).getPixel(view[0] - screen[0] + camera.getWidth() / 2, view[1] - screen[1] + camera.getHeight() / 2);
		// JPEG shifts colours slightly, so red is checked against thresholds; the hex value is
		// shown on failure.
		assertTrue(Integer.toHexString(shot), Color.red(shot) > 200 && Color.green(shot) < 50);

		// rpsk: tapped on the camera screen changes its widget's keyed elements
		AppHarness.run(GlobalSettings.activeViews.get("cam"), "a", "rpsk:", "pr", "k::New::n");
		// Element 2 is the keyed label, the third e of outer.xml.
		AppHarness.waitFor(() -> "New".equals(outer.elements.get(2).get("n")));

		// sent to the server, whose answer is shown in the widget's backstack
		AppHarness.serve("answer.xml", "<s><cfg avi='answer'/><e type='label' x='0' y='0' w='50' h='20' n='Answer'/></s>");
		GenericViewController inner = GlobalSettings.activeViews.get("inner");
		AppHarness.run(inner, "a", "snapto:", "pr", CoreGlobalSettings.getXUrl().replace("d.php", "answer.xml"));
		// The answer screen takes index 0 of outer's bucket.
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("answer") != null && outer.bucket.indexOfChild(GlobalSettings.activeViews.get("answer")) == 0);
		// The server's log shows the snapshot posted as an image.
		assertTrue(AppHarness.log().contains("POST /answer.xml image=@"));
		GenericViewController answer = GlobalSettings.activeViews.get("answer");
		// its back button, titled after the screen below, pops it
		LinearLayout bar = (LinearLayout) answer.navigationBarLayout;
		bar.getChildAt(0).performClick();
		// Popping puts inner back at index 0 and makes it active again.
		AppHarness.waitFor(() -> outer.bucket.indexOfChild(inner) == 0 && inner.activeView);
		// The popped answer is removed from activeViews.
		assertEquals(null, GlobalSettings.activeViews.get("answer"));
		// the device back button pops it too, and the app stays
		AppHarness.run(inner, "a", "snapto:", "pr", CoreGlobalSettings.getXUrl().replace("d.php", "answer.xml"));
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("answer") != null && outer.bucket.indexOfChild(GlobalSettings.activeViews.get("answer")) == 0);
		main.onBackPressed();
		AppHarness.waitFor(() -> outer.bucket.indexOfChild(inner) == 0 && inner.activeView);
		// outer is still at index 1, so device back popped only the answer and did not leave the
		// app.
		assertEquals(outer, main.viewStack.get(1));

		// at top level the answer goes on the activity's stack, and back returns
		AppHarness.run(outer, "a", "snapto:", "pr", CoreGlobalSettings.getXUrl().replace("d.php", "answer.xml"));
		// At top level the stack grows from two entries to three.
		AppHarness.waitFor(() -> main.viewStack.size() == 3);
		main.onBackPressed();
		// Device back removes the answer and makes outer active again.
		assertEquals(outer, main.viewStack.get(1));
		assertTrue(outer.activeView);
	}
}
