/*
 * Robolectric tests of the main activity's life cycle, each starting the app through
 * AppHarness.launch and then driving activity states, key events, billing callbacks or live
 * sockets. launchTestMode rebuilds MainActivity after changing GlobalSettings statics, so it needs
 * a controller from an earlier launch. runService pulls queued service starts from the shadow
 * application and runs the first match synchronously, so analytics and backup work can be checked
 * once the activity has queued it. Most results are read from the harness request log or the
 * latest alert dialog, polled with AppHarness.waitFor.
 */
package com.minevel.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.minevel.AppHarness;
import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataBackupEngine.DataBackupService;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.ResetDialog;

import net.robotmedia.billing.BillingController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;
import org.zeromq.ZMQ;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLifeTest {

	/**
	 * The application whose shadow records startService calls; runService drains that queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	// The app launched again in test mode (the shipped settings have test="no")
	private static MainActivity launchTestMode(String liveHost) throws Exception {
		// The first activity is paused and stopped before the flags change, so the rebuilt
		// activity is the one created with testMode and liveHost set. Reusing the old controller's
		// intent keeps whatever extras it carried.
		AppHarness.launch();
		AppHarness.controller.pause().stop();
		GlobalSettings.testMode = true;
		GlobalSettings.liveHost = liveHost;
		// AppHarness.controller is replaced, so later pause or stop calls in a test reach the
		// rebuilt activity and not the stopped one.
		AppHarness.controller = Robolectric.buildActivity(MainActivity.class, AppHarness.controller.getIntent()).setup();
		return AppHarness.controller.get();
	}

	private static String latestAlert() {
		// Gives null when no alert has been shown yet, so waitFor predicates that compare a
		// literal with equals stay false instead of throwing.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	// Runs the next service started of the given class
	private void runService(Class<? extends android.app.Service> service) {
		// Each poll removes an intent from the queue, so non-matching starts are thrown away and a
		// later call only sees newer ones. When the queue runs dry without a match the test fails.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) {
				// Drives onCreate and then onStartCommand with flags 0 and start id 1, all on the
				// test thread.
				Robolectric.buildService(service, i).create().startCommand(0, 1);
				return;
			}
		throw new AssertionError(service + " not started");
	}

	@Test
	public void deliveredPurchasePostsCheckreceipt() throws Exception {
		AppHarness.launch();
		// Billing is off in the settings, yet the delivered purchase must still be posted to the
		// server as checkreceipt with its product id.
		assertFalse(GlobalSettings.billingEnabled);
		BillingController.deliverPurchase("gold", "sig", "signed");
		AppHarness.waitFor(() -> AppHarness.log().contains("act=checkreceipt") && AppHarness.log().contains("product=gold"));
		// Restoring transactions must end with the success alert whose text is compared literally.
		BillingController.restoreTransactions(true);
		AppHarness.waitFor(() -> "All products have been restored!".equals(latestAlert()));
	}

	@Test
	public void livePeerActionsRunAndLogLinesReachIt() throws Exception {
		// One context holds both sockets: a ROUTER that receives the app's log frames and a PUB
		// that sends it actions. The 50 ms receive timeout makes recvStr return null instead of
		// blocking the loop below.
		ZMQ.Context context = ZMQ.context(1);
		ZMQ.Socket logs = context.socket(ZMQ.ROUTER);
		logs.setReceiveTimeOut(50);
		logs.bind("tcp://127.0.0.1:7002");
		ZMQ.Socket actions = context.socket(ZMQ.PUB);
		actions.bind("tcp://127.0.0.1:7001");
		try {
			launchTestMode("127.0.0.1");
			// A PUB socket drops messages for peers that have not connected yet, so the frames are
			// sent again on every poll until the alert appears. Each message is a topic frame "1"
			// followed by a body, and the body that is not JSON goes ahead of the valid one each
			// round.
			AppHarness.waitFor(() -> {
				actions.sendMore("1");
				actions.send("not json");
				actions.sendMore("1");
				actions.send("{\"a\":\"alert:\",\"pr\":\"Live\"}");
				return "Live".equals(latestAlert());
			});
			StringBuilder received = new StringBuilder();
			// At most 100 receives of up to 50 ms each, about five seconds. Identity frames from
			// the ROUTER are appended as well, which does not affect the substring search.
			for (int i = 0; i < 100 && received.indexOf("alert_") < 0; i++) {
				String frame = logs.recvStr();
				if (frame != null)
					received.append(frame);
			}
			assertTrue(received.indexOf("Request to perform action: alert_") >= 0);
		} finally {
			// The static remoteLog flag is cleared so it does not carry into later tests, and both
			// sockets are closed so their ports can be bound again.
			DebugClass.remoteLog = false;
			logs.close();
			actions.close();
		}
	}

	@Test
	public void leavingTheAppPostsTheSession() throws Exception {
		AppHarness.launch();
		// Pausing queues the analytics service. The session it posts counts one page, the home
		// screen.
		AppHarness.controller.pause();
		runService(AnalyticsService.class);
		AppHarness.waitFor(() -> AppHarness.log().contains("page_count=1 pages=[\"home\"]"));

		// a home screen from the server is counted once it is known
		AppHarness.serve("served.xml", "<s><cfg avi='served'/></s>");
		AppHarness.controller.stop();
		AppHarness.controller = Robolectric.buildActivity(MainActivity.class, AppHarness.controller.getIntent().putExtra("paramXml", "served.xml")).setup();
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("served") != null);
		AppHarness.controller.pause();
		runService(AnalyticsService.class);
		AppHarness.waitFor(() -> AppHarness.log().contains("page_count=1 pages=[\"served\"]"));
	}

	@Test
	public void destroyingMainActivityWritesTheBackup() throws Exception {
		MainActivity main = AppHarness.launch();
		UtilitiesClass.putDataToGID("signup", "name", "Ann");
		// Destroying after pause and stop queues DataBackupService. Running it writes
		// minevel.backup into the files dir, where the stored signup form shows up under the key
		// form-signup.
		AppHarness.controller.pause().stop().destroy();
		runService(DataBackupService.class);
		String backup = new String(Files.readAllBytes(new File(main.getFilesDir(), "minevel.backup").toPath()));
		assertTrue(backup.contains("form-signup="));
	}

	@Test
	public void menuKeyOffersTheResetOnlyInTestMode() throws Exception {
		MainActivity main = AppHarness.launch();
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The looper is idled so a dialog fragment transaction posted by the key press would have
		// run before isAdded is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ResetDialog.getInstance().isAdded());

		main = launchTestMode(null);
		// A stored preference that the reset must remove. The dialog's positive button clears it
		// and starts StartActivity from the test-mode activity.
		ACoreServices.addToSharedPreferences("pushNotificationsDisabled", "true");
		main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ResetDialog.getInstance().getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ACoreServices.getFromSharedPreferences("pushNotificationsDisabled", null));
		assertEquals(StartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void keyboardGrowsAndUnlocksTheHolder() throws Exception {
		MainActivity main = AppHarness.launch();
		// The root view's height stands for the whole screen. Halving the display height acts like
		// a keyboard taking half of it. With a 1600 px root, for example, the display becomes 800
		// and the layout listener must size the holder to 1600 + 800 = 2400 and set its movement
		// flag; a full-height display brings back MATCH_PARENT and clears the flag.
		int screen = main.holder.getRootView().getHeight();
		ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
		display.setHeight(screen / 2);
		main.holder.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(screen + screen / 2, main.holder.getLayoutParams().height);
		assertTrue((Boolean) ReflectionHelpers.getField(main.holder, "movement"));

		display.setHeight(screen);
		main.holder.getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, main.holder.getLayoutParams().height);
		assertFalse((Boolean) ReflectionHelpers.getField(main.holder, "movement"));
	}
}
