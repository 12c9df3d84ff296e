/*
 * Activity base that keeps a stack of top-level screens inside holder. Only the last screen is
 * visible and receives resume and pause. Back first pops screens pushed inside nested widget
 * backstacks, then top-level screens. It also writes the screen metrics into GlobalSettings and
 * keeps the static inFront flag that the push receiver reads. viewStack and holder must be set
 * before pushView, popView or Back reach them.
 */
package com.minevel.Main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Dolphin.R;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.MinevelSession;
import com.minevel.Utilities.NotificationManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.CustomMainView;

import java.util.ArrayList;

/* The activity that holds the stack of top-level screens */
public class BaseActivity extends FragmentActivity {

	// Set when the app runs inside a preview host; the launch orientation is then left free
	protected boolean catalystMode = false;
	/**
	 * The first element is the root screen, and the last one is the only visible, active screen.
	 */
	public ArrayList<GenericViewController> viewStack = null;
	public CustomMainView holder = null;

	// The app's session (pages shown while in front) and whether the app is in front
	public static final MinevelSession session = new MinevelSession();
	/**
	 * Read by the push receiver to choose between the in-app listener and a system notice.
	 */
	public static boolean inFront = false;

	// Screen size, orientation and device kind, kept current on rotation
	public static void readScreen(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		GlobalSettings.mainWidth = metrics.widthPixels;
		GlobalSettings.mainHeight = metrics.heightPixels;
		GlobalSettings.currentOrientationIsLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		GlobalSettings.deviceIsTablet = context.getResources().getBoolean(R.bool.isTablet);
		// Must follow the width and orientation lines because iPhoneXToAndroid reads them. On a
		// 720-pixel-wide portrait phone, round(100*720/320) = 225 gives a ratio of 2.25.
		GlobalSettings.ratioForImages = UtilitiesClass.iPhoneXToAndroid(100) / 100f;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// test mode with a live host: the host's actions run here and the log lines go there
		if (GlobalSettings.testMode && GlobalSettings.liveHost != null) {
			NotificationManager.getInstance().rebind(GlobalSettings.liveHost);
			DebugClass.remoteLog = true;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Metrics are refreshed before the superclass dispatches the change, so anything that
		// reacts to it sees the new size and orientation.
		readScreen(this);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		inFront = true;
		session.doOnResume();
		// Only the top screen is resumed; the screens beneath it stay hidden and paused.
		if (viewStack != null && viewStack.size() > 0)
			viewStack.get(viewStack.size() - 1).onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (viewStack != null && viewStack.size() > 0)
			viewStack.get(viewStack.size() - 1).onPause(false);
		inFront = false;
		session.doxActionOnExit();
	}

	// A screen pushed inside a nested widget is popped first, as its own back button does
	@Override
	public void onBackPressed() {
		// Back is handled in this order: a screen pushed in a nested widget, then any top-level
		// screen above the root. Only when the root is alone does the default handling run, which
		// finishes the activity.
		GenericViewController pushed = viewStack != null && viewStack.size() > 0 ? pushedInside(viewStack.get(viewStack.size() - 1)) : null;
		if (pushed != null)
			pushed.pop(null);
		else if (viewStack != null && viewStack.size() > 1)
			popView();
		else
			super.onBackPressed();
	}

	// The top of the first nested backstack inside view that holds a pushed screen, deepest first
	private static GenericViewController pushedInside(GenericViewController view) {
		// Walks a widget's backstacks in order. For each visible (last) screen it searches that
		// screen's own widgets first, so the deepest pushed screen wins. A backstack of one screen
		// with nothing pushed deeper holds only its root and is skipped. For backstacks [A] and
		// [B, C], where C has nothing pushed, the result is C.
		if (view instanceof WidgetViewController && ((WidgetViewController) view).backstackViews != null)
			for (ArrayList<GenericViewController> backstack : ((WidgetViewController) view).backstackViews) {
				GenericViewController shown = backstack.get(backstack.size() - 1), deeper = pushedInside(shown);
				if (deeper != null || backstack.size() > 1)
					return deeper != null ? deeper : shown;
			}
		return null;
	}

	// Shows a screen on top of the current one, which keeps its state
	public void pushView(GenericViewController view) {
		// Needs a non-empty stack. The new screen is added to holder before initialize, so it is
		// already attached when it builds its content.
		GenericViewController top = viewStack.get(viewStack.size() - 1);
		top.onPause(false);
		top.setVisibility(View.GONE);
		view.parent = top;
		viewStack.add(view);
		holder.addView(view);
		view.initialize();
	}

	public void popView() {
		// Needs at least two screens, which onBackPressed checks. The removed screen is
		// unregistered from activeViews, stopped and detached, and the screen below is then shown
		// and resumed.
		GenericViewController top = viewStack.remove(viewStack.size() - 1);
		GlobalSettings.activeViews.remove(top.avi);
		top.onStop();
		holder.removeView(top);
		GenericViewController shown = viewStack.get(viewStack.size() - 1);
		shown.setVisibility(View.VISIBLE);
		shown.onResume();
	}
}
