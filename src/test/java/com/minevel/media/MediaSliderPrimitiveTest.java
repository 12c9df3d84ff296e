/*
 * Tests MediaSliderPrimitive on a widget screen built in code rather than from XML. A Clock placed
 * as the controller of a displayed overlay answers the player's position and duration questions,
 * and each update broadcast copies them into the slider. A drag must ignore updates and seek the
 * Clock on release. Meanwhile, touchEnablerWidget broadcasts turn the screen's scrolling off and
 * back on, and the test then checks that a screen configured with scrolling off still does not
 * scroll. removeClock clears the overlay list so the Clock does not stay on the singleton player
 * for other tests.
 */
package com.minevel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;

import com.minevel.AppHarness;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.MainActivity;
import com.minevel.WidgetPrimitives.MediaSliderPrimitive;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

// In the player's package to put a clock in as the player's shown overlay
@RunWith(RobolectricTestRunner.class)
public class MediaSliderPrimitiveTest {

	// What the player asks a shown overlay for when it plays no URL of its own
	public static class Clock {
		/**
		 * A position of 50000 out of 200000, so after one update the slider shows a max of 200000
		 * and a progress of 50000. setCurrentPlaybackTime stores the seek so the test can read it
		 * back.
		 */
		public int position = 50000;
		public int duration() { return 200000; }
		public int currentPlaybackTime() { return position; }
		public int playableDuration() { return 0; }
		public void setCurrentPlaybackTime(int ms) { position = ms; }
	}

	@After
	public void removeClock() {
		APSMediaPlayer.getInstance()._overlaysDisplayed.clear();
	}

	// The slider follows the player, ignores it while dragged, seeks where released, and stops the screen scrolling meanwhile (a screen with scrolling off stays so)
	@Test
	public void dragSeeksThePlayerAndHoldsTheScrolling() throws Exception {
		MainActivity main = AppHarness.launch();
		Clock clock = new Clock();
		APSMediaOverlay overlay = new APSMediaOverlay();
		overlay.controller = clock;
		APSMediaPlayer.getInstance()._overlaysDisplayed.add(overlay);
		// Collects the touchState of every touchEnablerWidget broadcast in order; a broadcast
		// without the extra counts as true.
		final ArrayList<Boolean> touchStates = new ArrayList<Boolean>();
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				touchStates.add(intent.getBooleanExtra("touchState", true));
			}
		}, new IntentFilter("touchEnablerWidget"));

		WidgetViewController screen = new WidgetViewController(main, new Intent());
		// a screen scrolled sideways, with its scrolling off
		screen.configs = new HashMap<String, Object>();
		screen.configs.put("scrolld", "x");
		screen.configs.put("dhs", "yes");
		screen.buttons = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> element = new HashMap<String, Object>();
		element.put("type", "mediaslider");
		element.put("x", "0");
		element.put("y", "0");
		element.put("w", "640");
		element.put("h", "40");
		screen.elements = new ArrayList<HashMap<String, Object>>(Arrays.asList(element));
		main.pushView(screen);
		// The slider is the first view in the screen's bucket.
		final MediaSliderPrimitive slider = (MediaSliderPrimitive) screen.bucket.getChildAt(0);
		// The touch coordinates below are worked out from the width, so they need the laid-out
		// size.
		AppHarness.waitFor(() -> slider.getWidth() > 0);

		Intent update = new Intent(APSMediaPlayer.APSMoviePlayerUpdateNotification);
		LocalBroadcastManager.getInstance(main).sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200000, slider.getMax());
		assertEquals(50000, slider.getProgress());

		int width = slider.getWidth();
		long t = SystemClock.uptimeMillis();
		// Pressing at a quarter of the width and moving to three quarters drags to about three
		// quarters of 200000 (roughly 150000), hence the check that it is above 100000.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width / 4, 20, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, width * 3 / 4, 20, 0));
		int dragged = slider.getProgress();
		// An update during the drag must not pull the progress back to the Clock's 50000.
		LocalBroadcastManager.getInstance(main).sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dragged, slider.getProgress());
		// The press sent a single false, which turned the screen's scrolling off while dragging.
		assertEquals(Arrays.asList(false), touchStates);

		// Releasing seeks the Clock to the dragged value and broadcasts true.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, width * 3 / 4, 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dragged > 100000);
		assertEquals(dragged, clock.position);
		assertEquals(Arrays.asList(false, true), touchStates);

		// the screen still does not scroll
		screen.hScrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_DOWN, 300, 100, 0));
		screen.hScrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 100, 100, 0));
		screen.hScrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, screen.hScrollView.getScrollX());
	}
}
