/*
 * Receiver that starts the app's launch intent with task flags, so tapping the music notice
 * returns to the running task or starts the app.
 */
package com.minevel.Utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/* A tap on the music notice: brings the app's task to the front as the launcher does (or starts the app) */
public class MusicNotificationReceived extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// NEW_TASK is needed to start an activity from a receiver's context.
		context.startActivity(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
	}
}
