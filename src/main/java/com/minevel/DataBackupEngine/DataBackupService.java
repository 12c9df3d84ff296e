/*
 * A started service that, for requestType 0, copies every entry of the app's preferences into a
 * properties file in the private files directory, then stops itself. Values are written with
 * String.valueOf, so serialized objects go out as their stored Base64 text.
 */
package com.minevel.DataBackupEngine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.minevel.CoreServices.DebugClass;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Request type 0 backs up the app's stored data (form store, secured bundles, favourites, user:
 * the "minevel" preferences) into files/minevel.backup, a properties file of the stored strings.
 */
public class DataBackupService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getIntExtra("requestType", -1) == 0) {
			Properties backup = new Properties();
			for (Map.Entry<String, ?> entry : getSharedPreferences("minevel", MODE_PRIVATE).getAll().entrySet())
				backup.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
			try {
				FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "minevel.backup"));
				// Any previous backup is overwritten. A null comment leaves only the timestamp
				// header that Properties.store writes.
				backup.store(out, null);
				out.close();
			} catch (Exception e) {
				DebugClass.Log("Backup failed: " + e);
			}
		}
		// Stops for every request type, including a missing extra (-1). START_NOT_STICKY means the
		// system does not restart the service after killing it.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
