/*
 * Lazily made singleton that holds at most one ProgressDialog. Each show first dismisses the
 * current dialog, so HUDs never stack, and updateProgress does nothing while none is shown.
 */
package com.minevel.DataManagement;

import android.app.Activity;
import android.app.ProgressDialog;

/* The progress HUD shown over the current activity while the app waits for the server */
public class HudManager {

	private static HudManager instance = null;
	private ProgressDialog hud = null;

	public static HudManager getInstance() {
		if (instance == null)
			instance = new HudManager();
		return instance;
	}

	// A spinner with a text
	public void showHud(Activity activity, String text) {
		hideHud();
		// Indeterminate and not cancelable, so the back key can't close it.
		hud = ProgressDialog.show(activity, null, text, true, false);
	}

	// A bar from 0 to 100
	public void showProgressHud(Activity activity) {
		hideHud();
		hud = new ProgressDialog(activity);
		hud.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		hud.setMax(100);
		hud.setCancelable(false);
		hud.show();
	}

	public void updateProgress(int progress) {
		if (hud != null)
			hud.setProgress(progress);
	}

	public void hideHud() {
		if (hud != null) {
			try {
				hud.dismiss();
			} catch (Exception e) {
			}
			hud = null;
		}
	}
}
