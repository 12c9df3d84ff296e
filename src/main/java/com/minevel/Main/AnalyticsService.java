/*
 * Started service that copies every extra except "xurl" into a request body and sends it to the
 * "xurl" address on its own background thread. When the send returns, the thread stops the service
 * for that start. stopSelf(startId) ends the service only when no later start has arrived, so
 * overlapping sessions each finish their send.
 */
package com.minevel.Main;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.XMLGetter;

import java.util.HashMap;

/* Posts a session's extras (pages, page_count, session_start, session_end, appId) to the server URL of "xurl" */
public class AnalyticsService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// Values are read with getString, so an extra that is not a string is put as null.
		Bundle extras = intent.getExtras();
		final DataRequest request = new DataRequest(extras.getString("xurl"), null, null);
		request.data = new HashMap<String, Object>();
		for (String key : extras.keySet())
			if (!key.equals("xurl"))
				request.data.put(key, extras.getString(key));

		new Thread(new Runnable() {
			public void run() {
				new XMLGetter().FileGrab(request, null);
				stopSelf(startId);
			}
		}).start();
		// START_NOT_STICKY: a service killed before its send completes is not restarted, and that
		// session's data is lost.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
