/*
 * Writes each debug line to the Android log under a fixed tag. When remoteLog is on, it also
 * passes the line to NotificationManager's log.
 */
package com.minevel.CoreServices;

import android.util.Log;

import com.minevel.Utilities.NotificationManager;

public class DebugClass {

	// Set by the start in test mode with a live host: log lines also go to the live peer
	public static boolean remoteLog = false;

	public static void Log(String message) {
		Log.d("Minevel", message);
		if (remoteLog)
			NotificationManager.getInstance().log(message);
	}
}
