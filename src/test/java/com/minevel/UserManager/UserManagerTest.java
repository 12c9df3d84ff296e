/*
 * Robolectric tests of sign-in and sharing driven by screen actions. Before each test, the static
 * Session, its user JSON, the recorded Request posts and the pending FacebookUtils action are
 * reset, and the app is launched. run passes key/value pairs to AppHarness.run on the home screen.
 * The tests check that "l" holds an action until the user signs in through SocialLoginDialog, that
 * tl: toggles sign-in, that share: posts to the feed, and that user data in
 * GlobalSettings.userManager is filled and cleared to match.
 */
package com.minevel.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.facebook.Request;
import com.facebook.Session;
import com.minevel.AppHarness;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

	private MainActivity main;

	@Before
	public void signInAsAnn() throws Exception {
		// These are statics that outlive a test, so each one is reset before the app starts.
		Session.setActiveSession(null);
		Session.setStandInUser(new JSONObject("{\"id\":\"100\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"ann@dolphin.example\"}"));
		Request.posts.clear();
		FacebookUtils.getInstance().pendingAction = FacebookUtils.PendingAction.NONE;
		main = AppHarness.launch();
	}

	private void run(String... keyValues) {
		AppHarness.run(main.viewStack.get(0), keyValues);
	}

	@Test
	public void loginRequiredActionAsksForProviderThenRuns() throws Exception {
		// "l" set to "yes" holds the alert until sign-in. Tapping the first provider row signs in
		// with the user JSON; then the alert runs, and the user data holds the name joined from
		// the first and last names and the fid taken from id.
		run("a", "alert:", "pr", "Hi Ann", "l", "yes");
		AppHarness.waitFor(() -> SocialLoginDialog.getInstance().getDialog() != null);
		ViewGroup rows = (ViewGroup) SocialLoginDialog.getInstance().getDialog().findViewById(R.id.buttonsLayout);
		// A single ACTION_UP at the origin is the event the row handles as a tap.
		rows.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Hi Ann".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));

		assertEquals("Ann Lee", GlobalSettings.userManager.userData.get("name"));
		assertEquals("100", GlobalSettings.userManager.userData.get("fid"));
	}

	// a login-first action whose sign-in was cancelled or closed never runs at a later tl: sign-in
	@Test
	public void cancelledOrClosedSignInDropsItsAction() throws Exception {
		// With no user JSON the sign-in does not complete; the test waits for the active session
		// to be replaced. After that, with a user set, each tl: toggles sign-in once.
		Session.setStandInUser(null);
		Session first = Session.getActiveSession();
		run("a", "alert:", "pr", "Cancelled", "l", "yes", "lp", "fid");
		AppHarness.waitFor(() -> Session.getActiveSession() != first);
		Session.setStandInUser(new JSONObject("{\"id\":\"101\"}"));
		run("a", "tl:", "pr", "fid");
		AppHarness.waitFor(() -> GlobalSettings.userManager.isLogged());
		run("a", "tl:", "pr", "fid");
		AppHarness.waitFor(() -> !GlobalSettings.userManager.isLogged());

		run("a", "alert:", "pr", "Closed", "l", "yes");
		AppHarness.waitFor(() -> SocialLoginDialog.getInstance().getDialog() != null);
		// Closing the provider dialog is the second way to drop the held action.
		SocialLoginDialog.getInstance().getDialog().findViewById(R.id.CloseButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		run("a", "tl:", "pr", "fid");
		AppHarness.waitFor(() -> GlobalSettings.userManager.isLogged());
		run("a", "alert:", "pr", "Done");
		AppHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Done".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// Neither dropped alert may ever have been shown, even after the later sign-ins.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).matches("Cancelled|Closed")));
	}

	@Test
	public void tlLogsInThenOut() throws Exception {
		run("a", "tl:", "pr", "fid");
		AppHarness.waitFor(() -> GlobalSettings.userManager.isLogged());
		run("a", "tl:", "pr", "fid");
		AppHarness.waitFor(() -> !GlobalSettings.userManager.isLogged());

		// Signing out empties the user data and leaves the session closed.
		assertTrue(GlobalSettings.userManager.userData.isEmpty());
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void shareActionSignsInPostsAndReportsToServerOrOpensFeedDialog() throws Exception {
		// The "pr" value is split on "::" into the provider and key=value pairs. With ga=feed the
		// post goes straight to me/feed with actions and is reported as shareditem with itemId.
		run("a", "share:", "pr", "fid::ga=feed::title=Dolphins::url=https://dolphin.example/7::itemid=7");
		AppHarness.waitFor(() -> AppHarness.log().contains("act=shareditem"));

		assertTrue(AppHarness.log().contains("itemId=7"));
		assertEquals("me/feed", Request.posts.get(0).graphPath);
		assertEquals("Dolphins", Request.posts.get(0).properties.getString("name"));
		assertTrue(Request.posts.get(0).properties.has("actions"));
		assertEquals("Ann Lee", GlobalSettings.userManager.userData.get("name"));

		// without ga the feed dialog shows the story
		run("a", "share:", "pr", "fid::title=Reef::itemimage=https://dolphin.example/reef.png");
		AppHarness.waitFor(() -> Request.posts.size() == 2);
		assertEquals("https://dolphin.example/reef.png", Request.posts.get(1).properties.getString("picture"));
		assertFalse(Request.posts.get(1).properties.has("actions"));
	}
}
