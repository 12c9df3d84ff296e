/*
 * Builds a widget screen of three side-by-side labels and a pagination element, pushes it onto the
 * main activity, and drags its horizontal scroll view with hand-made touch events. A local
 * receiver registered before the push collects every "pageChanged" broadcast, so the count covers
 * only this screen's page changes. After the drag and one second of looper time, the test checks
 * the page count from both the pager and the dots, the scroll offset snapped to one width, the
 * active feature and the single broadcast's extras.
 */
package com.minevel.Views;

import static org.junit.Assert.assertEquals;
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
import com.minevel.WidgetPrimitives.PaginationPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HorizontalScrollViewWidgetTest {

	/**
	 * Pairs consecutive arguments as key and value, so map("a", "1", "b", "2") gives {a=1, b=2}. A
	 * repeated key keeps its last value. An odd count throws ArrayIndexOutOfBoundsException on the
	 * last key.
	 */
	private static HashMap<String, Object> map(String... keysAndValues) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	// A paged screen of three pages with its dots: they are counted, and a drag past half a page snaps to the next page
	@Test
	public void pagesAreCountedAndADragSnapsToTheNextPage() throws Exception {
		MainActivity main = AppHarness.launch();
		// Declared final so that the anonymous receiver can add to it.
		final ArrayList<Intent> pageChanges = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				pageChanges.add(intent);
			}
		}, new IntentFilter("pageChanged"));

		WidgetViewController gallery = new WidgetViewController(main, new Intent());
		// Configs, buttons and elements are all filled before pushView, since the views checked
		// afterwards come from them.
		gallery.configs = map("avi", "gallery", "pg", "yes");
		gallery.buttons = new ArrayList<HashMap<String, Object>>();
		gallery.elements = new ArrayList<HashMap<String, Object>>();
		for (int page = 0; page < 3; page++)
			gallery.elements.add(map("type", "label", "x", "" + page * 320, "y", "0", "w", "320", "h", "100", "n", "page " + page));
		// It sits at y 120, below the 100-high labels, and its parent names the same value as the
		// "avi" config.
		gallery.elements.add(map("type", "pagination", "parent", "gallery", "x", "0", "y", "120", "w", "320", "h", "20"));
		main.pushView(gallery);

		final HorizontalScrollViewWidget pager = gallery.hScrollView;
		// The pagination primitive is the bucket's fourth child (index 3, after the three labels),
		// and its first child is the PageControl.
		final PageControl dots = (PageControl) ((PaginationPrimitive) gallery.bucket.getChildAt(3)).getChildAt(0);
		// The dots do not appear at once, so the test waits until there are three.
		AppHarness.waitFor(() -> dots.getChildCount() == 3);
		assertEquals(3, pager.getNoPages());

		int width = pager.getWidth();
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px from the right edge and makes ten moves of 6% of the width each,
		// 60% in all. With width 480, each step is i × 480 × 6 / 100, reaching 288, so the finger
		// lifts at 470 − 288 = 182. That is past half a page.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width - 10, 50, 0));
		for (int i = 1; i <= 10; i++)
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, width - 10 - i * width * 6 / 100, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, width - 10 - width * 6 / 10, 50, 0));
		// One second of looper time lets the snap run, and the extra computeScroll applies the
		// scroller's position to scrollX.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();

		// A scroll of exactly one width is the start of page 1.
		assertEquals(width, pager.getScrollX());
		assertEquals(1, pager.mActiveFeature);
		assertEquals(1, pageChanges.size());
		assertEquals(1, pageChanges.get(0).getIntExtra("page", -1));
		assertEquals("gallery", pageChanges.get(0).getStringExtra("avi"));
		assertEquals("", pageChanges.get(0).getStringExtra("navz"));
		assertEquals(3, dots.getChildCount());
	}
}
