/*
 * Robolectric tests of push notifications through C2DM broadcasts. Each test launches
 * StartActivity and then MainActivity with push switched on by launchPush, which also resets the
 * flag that limits the prompt to one request. The first-run prompt stores the user's answer in
 * shared preferences and starts a REGISTER or UNREGISTER service. Incoming RECEIVE broadcasts
 * become a dialog while the activity is active, or a tray notification when it is paused. The
 * helpers click buttons, drain started services and send pushes, idling the main looper so posted
 * handlers have run before the asserts.
 */
package com.minevel.PushNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.minevel.AppHarness;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Main.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		AppHarness.launch();
		AppHarness.controller.pause().stop();
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
	}

	// The launcher (with the given intent), then MainActivity in push mode: the shipped settings have apn="no"
	private static ActivityController<MainActivity> launchPush(Intent start) {
		// StartActivity's setup can change xUrl, so the value already in place is saved and put
		// back before MainActivity is built.
		String server = CoreGlobalSettings.xUrl;
		// The intent StartActivity forwards is reused, so extras from the start intent, such as a
		// tapped notification's, reach MainActivity.
		Intent main = shadowOf(Robolectric.buildActivity(StartActivity.class, start).setup().get()).getNextStartedActivity();
		CoreGlobalSettings.xUrl = server;
		GlobalSettings.apn = true;
		GlobalSettings.apnSender = "42";
		// Cleared on every launch, so whether the prompt shows depends only on the stored
		// preferences.
		GlobalSettings.pushRequested = false;
		return Robolectric.buildActivity(MainActivity.class, main).setup();
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedService(String action) {
		// Each poll removes an intent from the queue, so earlier starts with other actions are
		// lost. Gives null when nothing matches.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (action.equals(i.getAction()))
				return i;
		return null;
	}

	private void push(String apnid, String alert, String action) {
		// A C2DM RECEIVE with the notice id, the text shown to the user and the action JSON to
		// run.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("apnid", apnid).putExtra("alert", alert).putExtra("action", action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunAsksOnceAndYesRegisters() throws Exception {
		ActivityController<MainActivity> main = launchPush(null);
		AlertDialog prompt = latest();
		assertEquals("Receive Push Notifications from Dolphin ?", message(prompt));
		// Yes stores pushNotificationsActivated and starts REGISTER with sender 42. The later
		// REGISTRATION broadcast must post its token as apnregister.
		click(prompt, AlertDialog.BUTTON_POSITIVE);

		assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsActivated", null));
		assertEquals("42", startedService("com.google.android.c2dm.intent.REGISTER").getStringExtra("sender"));
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "tok1"));
		AppHarness.waitFor(() -> AppHarness.log().contains("act=apnregister") && AppHarness.log().contains("token=tok1"));

		// A further launch must not prompt again: the latest dialog is still the first prompt.
		Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
		assertSame(prompt, latest());
	}

	@Test
	public void noAndCancelRecordTheRefusal() throws Exception {
		launchPush(null);
		AlertDialog prompt = latest();
		// Cancelling counts as refusing: pushNotificationsDisabled becomes "true" and UNREGISTER
		// is started.
		prompt.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", null));
		assertTrue(startedService("com.google.android.c2dm.intent.UNREGISTER") != null);
		launchPush(null);
		assertSame(prompt, latest());

		// Only the value "true" suppresses the prompt. With "false" a new prompt appears, and its
		// negative button records the refusal again.
		ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "false");
		launchPush(null);
		AlertDialog again = latest();
		assertNotSame(prompt, again);
		click(again, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("true", ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", null));
	}

	@Test
	public void noticeWhileActiveShowsItsDialog() throws Exception {
		launchPush(null);
		// While the activity is active the notice shows as a dialog with the alert text. Its
		// positive button runs the action and posts apnexecuted with the notice id.
		push("n1", "Hello", "{\"a\":\"alert:\",\"pr\":\"Ran n1\"}");
		AlertDialog notice = latest();
		assertEquals("Hello", message(notice));
		click(notice, AlertDialog.BUTTON_POSITIVE);
		AppHarness.waitFor(() -> message(latest()).equals("Ran n1") && AppHarness.log().contains("act=apnexecuted apnid=n1"));

		push("n2", "Second", "{\"a\":\"alert:\",\"pr\":\"Ran n2\"}");
		AlertDialog dismissed = latest();
		// The negative button closes the notice without running it, so n2 never reaches the log.
		click(dismissed, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(dismissed.isShowing());

		// "auto":"yes" runs the action at once with no notice dialog.
		push("n3", "Third", "{\"a\":\"alert:\",\"pr\":\"Ran n3\",\"auto\":\"yes\"}");
		AppHarness.waitFor(() -> message(latest()).equals("Ran n3") && AppHarness.log().contains("act=apnexecuted apnid=n3"));
		assertFalse(AppHarness.log().contains("apnid=n2"));
	}

	@Test
	public void noticeTappedFromTheTrayRunsItsAction() throws Exception {
		// With the activity paused the notice goes to the tray on the "push" channel. Relaunching
		// with the intent saved in its content intent runs the action.
		launchPush(null).pause();
		push("n4", "Tray", "{\"a\":\"alert:\",\"pr\":\"Ran n4\"}");
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("push", notice.getChannelId());

		launchPush(shadowOf(notice.contentIntent).getSavedIntent());
		AppHarness.waitFor(() -> message(latest()).equals("Ran n4"));
	}
}
