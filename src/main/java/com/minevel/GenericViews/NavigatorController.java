/*
 * Fetches a screen description off the UI thread and turns it into a new view controller of the
 * type the answer names. That screen is then shown at top level or through the delegate's widget.
 * The configs, elements and buttons parsed into this controller are handed over as the same
 * objects.
 */
package com.minevel.GenericViews;

import android.content.Intent;

import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;

import java.util.HashMap;

/**
 * Sends its request (posting request.data, with a HUD showing request.hudText) and shows the
 * screen the server answers. The answer's cfg may give the screen type "vt" (default widget),
 * "nt" push, replace or replaceall, and "anim" the transition. Inside a widget the screen goes
 * through the widget's backstack; at top level onto the activity's view stack.
 */
public class NavigatorController extends GenericViewController {

	/**
	 * Set as soon as navigate runs; nothing here resets it.
	 */
	public boolean started = false;
	public GenericViewController delegate = null;
	/**
	 * Must be set before navigate, which reads it on both threads.
	 */
	public DataRequest request = null;

	public NavigatorController(MainActivity context) {
		super(context);
	}

	public void navigate() {
		started = true;
		if (request.hudText != null)
			HudManager.getInstance().showHud(parentActivity, request.hudText);
		// The download runs on a new thread; hiding the HUD and the view work are posted back to
		// the UI thread.
		new Thread(new Runnable() {
			public void run() {
				final byte[] answer = new XMLGetter().FileGrab(request, null).response;
				parentActivity.runOnUiThread(new Runnable() {
					public void run() {
						// Hidden even when the answer is null, and then no screen is shown.
						HudManager.getInstance().hideHud();
						if (answer != null)
							show(new String(answer));
					}
				});
			}
		}).start();
	}

	private void show(String xml) {
		parseScreen(xml);
		HashMap<String, Object> cfg = configs;
		GenericViewController screen = UtilitiesClass.getViewControllerOfType(parentActivity, getVarValueString(cfg, cfg, "vt", "widget"), new Intent());
		screen.configs = cfg;
		screen.elements = elements;
		screen.buttons = buttons;
		screen.lastAnimation = getVarValueString(cfg, cfg, "anim", "0");
		screen.dispatch = request.url;
		String navigation = getVarValueString(cfg, cfg, "nt", "push");
		// With no delegate, or one outside a widget, nt is ignored and the screen is always
		// pushed.
		WidgetViewController widget = delegate != null ? delegate.widgetParent : null;
		if (widget == null) {
			parentActivity.pushView(screen);
		} else {
			// Default avi example: a delegate avi "home" gives "home-1700000000000"; unknown nt
			// values fall through to push.
			screen.avi = getVarValueString(cfg, cfg, "avi", delegate.avi + "-" + System.currentTimeMillis());
			if (navigation.equals("replace"))
				widget.replace(screen, screen.avi, delegate);
			else if (navigation.equals("replaceall"))
				widget.replaceAll(screen, screen.avi, delegate);
			else
				widget.push(screen, screen.avi, delegate);
		}
	}
}
