/*
 * Wraps ScrollView so scrolling can be switched off per screen. enableScroll sets a flag, matched
 * by the screen's avi, and both touch interception and touch handling check it.
 */
package com.minevel.Views;

import android.view.MotionEvent;
import android.widget.ScrollView;

import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.MainActivity;

/* Vertical scroller of a widget screen; a dragging widget switches its scrolling off and on again */
public class ScrollViewWidget extends ScrollView {

	private final WidgetViewController wvc;
	private boolean scrollEnabled;

	public ScrollViewWidget(MainActivity activity, WidgetViewController widgetViewController, boolean scrollEnabled) {
		super(activity);
		wvc = widgetViewController;
		this.scrollEnabled = scrollEnabled;
	}

	// avi names the screen meant; null means every screen
	public void enableScroll(boolean enabled, String avi) {
		if (avi == null || avi.equals(wvc.avi))
			scrollEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While disabled, returning false leaves the touch unconsumed, so it goes up to the
		// parent.
		return scrollEnabled && super.onTouchEvent(ev);
	}
}
