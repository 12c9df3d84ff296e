/*
 * Builds the reset confirmation as an AlertDialog fragment. Confirming clears the "minevel"
 * preferences, empties the files and cache directories, sets two GlobalSettings flags and starts
 * StartActivity in a fresh task. Cancelling only closes the dialog.
 */
package com.minevel.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.StartActivity;
import com.minevel.Utilities.UtilitiesClass;

import java.io.File;

/* Test mode: offers to clear the app's stored data and caches and to start the app again */
public class ResetDialog extends DialogFragment {
	private static ResetDialog instance = null;

	/**
	 * One shared fragment is created on the first call and returned after that.
	 */
	public static ResetDialog getInstance() {
		if (instance == null)
			instance = new ResetDialog();
		return instance;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		AlertDialog dialog = UtilitiesClass.generateAlertDialog(activity);
		dialog.setMessage(GenericViewController.localizedString("Clear the app's data and start again?"));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, GenericViewController.localizedString("Reset"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int which) {
				// commit writes synchronously, so the preferences are cleared before the restart.
				activity.getSharedPreferences("minevel", Context.MODE_PRIVATE).edit().clear().commit();
				wipe(activity.getFilesDir());
				wipe(activity.getCacheDir());
				// the next start is a first run again
				GlobalSettings.startApp = true;
				GlobalSettings.pushRequested = false;
				// NEW_TASK with CLEAR_TASK clears the current task's activities and makes
				// StartActivity its root.
				activity.startActivity(new Intent(activity, StartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}
		});
		// The cast picks the listener overload of setButton; with no listener the button only
		// dismisses.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, GenericViewController.localizedString("Cancel"), (DialogInterface.OnClickListener) null);
		return dialog;
	}

	// Deletes what the directory holds
	private static void wipe(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File file : files) {
				// Children are emptied first because File.delete fails on a non-empty directory.
				// listFiles returns null for plain files, which ends the recursion. The directory
				// passed in is kept.
				wipe(file);
				file.delete();
			}
	}
}
