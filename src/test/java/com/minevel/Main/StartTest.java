/*
 * Robolectric tests of the launch sequence. A splash covers the home screen in fullscreen with
 * portrait locked, then goes away once launchdone is posted, leaving home registered in
 * activeViews with its primitives built and both orientations allowed. homeShows checks that the
 * home widgets lie inside the holder, and is run on a phone and a tablet in both orientations. The
 * last test covers a missing splash image and an activity built after the activeViews registry is
 * gone. Native graphics mode makes the images decode into real bitmaps.
 */
package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.minevel.AppHarness;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private static boolean fullscreen(MainActivity main) {
		// Tests the FLAG_FULLSCREEN bit in the window's attribute flags.
		return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void launcherOpensHomeScreenAndSplashFades() throws Exception {
		MainActivity main = AppHarness.launch();
		// Index 0 of viewStack holds the home screen, under the splash.
		WidgetViewController home = (WidgetViewController) main.viewStack.get(0);
		// the splash covers the home screen in full screen, locked to portrait
		assertEquals(2, main.holder.getChildCount());
		assertTrue(fullscreen(main));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());

		// The holder dropping to one child marks the splash as removed, and launchdone in the
		// request log marks the end of the launch.
		AppHarness.waitFor(() -> main.holder.getChildCount() == 1 && AppHarness.log().contains("act=launchdone"));
		assertEquals(home, GlobalSettings.activeViews.get("home"));
		assertTrue(home.activeView);
		assertTrue(home.bucket.getChildAt(0) instanceof LabelPrimitive);
		assertTrue(home.bucket.getChildAt(1) instanceof ImagePrimitive);
		// images decoded for real: the logo from the assets, the flag only in the locale's assets folder
		AppHarness.waitFor(() -> "1".equals(home.bucket.getChildAt(1).getTag(R.id.imageProcessed)) && "1".equals(home.bucket.getChildAt(2).getTag(R.id.imageProcessed)));
		// both orientations are allowed and the status bar shows
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
		assertTrue(!fullscreen(main));
	}

	// each of the four home widgets lies within the screen with a size
	static void homeShows(MainActivity main) {
		WidgetViewController home = (WidgetViewController) main.viewStack.get(0);
		// Exactly four children are checked. Each needs a positive size with its right and bottom
		// edges inside the holder, and the failure message names the index and size of the widget
		// that broke the rule.
		for (int i = 0; i < 4; i++) {
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) home.bucket.getChildAt(i).getLayoutParams();
			assertTrue(i + " " + p.width + "x" + p.height, p.width > 0 && p.height > 0 && p.leftMargin + p.width <= main.holder.getWidth() && p.topMargin + p.height <= main.holder.getHeight());
		}
	}

	@Test
	public void homeScreenTurnedAndOnATablet() throws Exception {
		// "port" is a phone in portrait; the second qualifier string is a 600 dp wide, 900 dp high
		// tablet. "+land" adds landscape to the current qualifiers, and the controller applies the
		// change before the layout is checked again.
		for (String device : new String[] { "port", "sw600dp-w600dp-h900dp-port" }) {
			RuntimeEnvironment.setQualifiers(device);
			MainActivity main = AppHarness.launch();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			homeShows(main);
			RuntimeEnvironment.setQualifiers("+land");
			AppHarness.controller.configurationChange();
			shadowOf(android.os.Looper.getMainLooper()).idle();
			homeShows(main);
			// The activity is closed so the next device's launch starts with no live activity from
			// this round.
			AppHarness.controller.close();
		}
	}

	@Test
	public void missingSplashImageAndRelaunchWithoutRegistry() throws Exception {
		// The lambda sets the splash image to a file that does not exist before the launch, and
		// the splash must still be removed.
		MainActivity main = AppHarness.launch(() -> GlobalSettings.spli = "none.png");
		AppHarness.waitFor(() -> main.holder.getChildCount() == 1);

		// after the process died, MainActivity has no registry and goes back through the launcher
		GlobalSettings.activeViews = null;
		// The activity is built with no intent and no registry; it has to finish itself and start
		// StartActivity.
		MainActivity orphan = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(orphan.isFinishing());
		assertEquals(StartActivity.class.getName(), shadowOf(orphan).getNextStartedActivity().getComponent().getClassName());
	}
}
