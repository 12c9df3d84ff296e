/*
 * Static push-notice helper built on the push service's broadcast intents. register and
 * unregisterAPN start that service with this app's identity and record the choice in shared
 * preferences. The nested Receiver turns registration replies into server actions, and turns
 * incoming notices into a listener call when the app is in front or a system notice otherwise. A
 * tapped system notice restarts the app through StartActivity with the OPEN action; opened() keeps
 * that notice and setOnPushNotificationReceivedListener delivers it. listener and opened are
 * static and shared by all of these paths.
 */
package com.minevel.PushNotifications;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.DataManagement.DataRequest;
import com.minevel.Dolphin.R;
import com.minevel.Main.BaseActivity;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.StartActivity;
import com.minevel.Utilities.xActionManager;

import java.util.HashMap;

/**
 * Push notices over the platform's push broadcasts: registration with the sender of the settings
 * (the id goes to the server), and notices (extras alert, action as JSON, apnid) handed to the
 * listener while the app is in front, else shown as system notices that open the app.
 */
public class APCPushNotifications {

	public interface OnPushNotificationReceivedListener {
		void pushNotificationReceived(APCPNObject apcpnObject);
	}

	private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	private static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Action set on a tapped notice's launch intent; opened() recognizes launches by it.
	 */
	private static final String OPEN = "com.minevel.PushNotifications.OPEN";
	/**
	 * Package the register and unregister intents are addressed to.
	 */
	private static final String PUSH_SERVICE = "com.google.android.gms";

	private static OnPushNotificationReceivedListener listener = null;
	// A notice opened from the system notice, handed over once the listener is set
	private static APCPNObject opened = null;

	/**
	 * Ready means only that a sender id was configured.
	 */
	public static boolean checkDeviceReadyForPN() {
		return GlobalSettings.apnSender != null;
	}

	public static void register() {
		Context context = ACoreServices.getContext();
		// The reply arrives later as a REGISTRATION broadcast to Receiver.
		context.startService(new Intent(REGISTER).setPackage(PUSH_SERVICE).putExtra("app", appIntent(context)).putExtra("sender", GlobalSettings.apnSender));
		// Stored as the string "true"; unregisterAPN stores "false".
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "true");
		// from SDK 33 on, notices need the user's permission
		if (Build.VERSION.SDK_INT >= 33 && listener instanceof Activity)
			((Activity) listener).requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, 0);
	}

	public static void unregisterAPN() {
		Context context = ACoreServices.getContext();
		context.startService(new Intent(UNREGISTER).setPackage(PUSH_SERVICE).putExtra("app", appIntent(context)));
		ACoreServices.addToSharedPreferences("pushNotificationsActivated", "false");
	}

	// Tells the push service which app asks
	private static PendingIntent appIntent(Context context) {
		// An empty broadcast intent only identifies this app's package. FLAG_IMMUTABLE is required
		// for pending intents on newer platform versions.
		return PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
	}

	public static void setOnPushNotificationReceivedListener(OnPushNotificationReceivedListener l) {
		// A kept notice is cleared before the post, so it is delivered only once, even if the
		// listener is set again.
		listener = l;
		if (opened != null) {
			final APCPNObject notice = opened;
			opened = null;
			// after the activity has built its first screen
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// Reads the field when it runs, so a listener set before the post executes
					// receives the notice.
					listener.pushNotificationReceived(notice);
				}
			});
		}
	}

	// Called by the start with its intent
	public static void opened(Intent intent) {
		// Any other launch action leaves an earlier kept notice untouched.
		if (OPEN.equals(intent.getAction()))
			opened = new APCPNObject(intent, 1);
	}

	/**
	 * Fixed 500 ms vibration.
	 */
	public static void vibrateNotification() {
		((Vibrator) ACoreServices.getContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
	}

	/**
	 * Takes the id from APCPNObject.getDimissId, the same id post used for notify.
	 */
	public static void dismissNotification(int id) {
		((NotificationManager) ACoreServices.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	public static void pnExecutedWhileActive(String apnid) {
		HashMap<String, Object> xAction = new HashMap<String, Object>();
		xAction.put("act", "apnexecuted");
		xAction.put("apnid", apnid);
		// Reports to the server that notice apnid was acted on while the app was in front, with
		// hud type none.
		xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
	}

	/* The receiver of the push service's broadcasts */
	public static class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A reply carrying either registration_id or unregistered is forwarded to the server;
			// a reply with neither sends nothing.
			if (REGISTRATION.equals(intent.getAction())) {
				String id = intent.getStringExtra("registration_id");
				if (id != null || intent.getStringExtra("unregistered") != null) {
					HashMap<String, Object> xAction = new HashMap<String, Object>();
					xAction.put("act", id != null ? "apnregister" : "apnunregister");
					// token is null for an unregister reply.
					xAction.put("token", id);
					xActionManager.getInstance().postXActionWithData(xAction, GlobalSettings.currentView, DataRequest.APSHudType.kAPSHudTypeNone);
				}
			} else if (RECEIVE.equals(intent.getAction())) {
				APCPNObject notice = new APCPNObject(intent, 0);
				// When the app is in front and has a listener, the notice is handed over directly
				// with state 0. Otherwise it becomes a system notice, and a tap later delivers it
				// with state 1.
				if (BaseActivity.inFront && listener != null)
					listener.pushNotificationReceived(notice);
				else
					post(context, intent, notice.getDimissId());
			}
		}

		// A system notice whose tap starts the app with the notice
		private void post(Context context, Intent notice, int id) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
			Notification.Builder builder;
			// From API 26 a notice needs a channel. Creating an existing channel id again is
			// harmless, so the channel is created on every post.
			if (Build.VERSION.SDK_INT >= 26) {
				manager.createNotificationChannel(new NotificationChannel("push", label, NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, "push");
			} else
				builder = new Notification.Builder(context);
			// All original extras are copied so the relaunched StartActivity can rebuild the
			// notice. NEW_TASK is needed when starting from a receiver's context, and CLEAR_TASK
			// makes the app start fresh.
			Intent open = new Intent(context, StartActivity.class).putExtras(notice).setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			builder.setSmallIcon(R.drawable.icon).setContentTitle(label).setContentText(notice.getStringExtra("alert")).setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			manager.notify(id, builder.build());
		}
	}
}
