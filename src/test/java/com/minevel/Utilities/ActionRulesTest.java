/*
 * Robolectric tests of the rules by which screen actions find their target and are allowed to run.
 * setUp writes an outer screen with a title label, a nested widget (avi inner, navz zone) and a
 * camera view, then pushes it. Each action is sent as key/value pairs through AppHarness.run, and
 * most use ref: to move an element, so where and whether it ran shows in the element's x as read
 * by x. The tests cover targeting, queuing for absent views, confirmation, delay, connectivity,
 * stored-key and product gates, and the billing path for refused products.
 */
package com.minevel.Utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import net.robotmedia.billing.BillingController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

	private MainActivity main;
	private WidgetViewController outer;

	static void write(String name, String xml) throws Exception {
		// The name is appended directly to getIntFilesDir, so that path must already end with a
		// separator.
		Files.write(new File(CoreGlobalSettings.getIntFilesDir() + name).toPath(), xml.getBytes());
	}

	static WidgetViewController push(MainActivity main, String file) {
		// Builds a widget screen from the file named by paramXml and pushes it onto the main
		// activity's stack.
		WidgetViewController view = (WidgetViewController) UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", file));
		main.pushView(view);
		return view;
	}

	@Before
	public void setUp() throws Exception {
		main = AppHarness.launch();
		// The outer screen's elements: index 0 the label avi title, then the nested widget and the
		// camera view that both load inner.xml.
		write("outer.xml", "<s><cfg avi='outer'/><e type='label' avi='title' x='0' y='0' w='100' h='20' n='Outer'/>"
				+ "<e vt='widget' px='inner.xml' avi='inner' navz='zone' x='0' y='40' w='320' h='200'/><e vt='camera' px='inner.xml' avi='cam' x='0' y='300' w='50' h='50'/></s>");
		write("inner.xml", "<s><cfg/><e type='label' avi='lbl' x='0' y='0' w='50' h='20' n='Inner'/></s>");
		outer = push(main, "outer.xml");
	}

	private static int x(GenericViewController view, int element) {
		// The x value of the element at that index, or -1 when the element has no x.
		return GenericViewController.getVarValueInteger(view.elements.get(element), null, "x", -1);
	}

	// the alert showing that text (the HUD is a dialog too)
	static AlertDialog shown(String text) {
		// Only alerts still showing count, compared on their message view's text; null when none
		// matches.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString()))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void actionsFindTheirTarget() throws Exception {
		GenericViewController inner = GlobalSettings.activeViews.get("inner");
		// The "pr" of ref: is an element avi followed by x, y, w and h. tavi reaches the inner
		// screen either by its avi or by its navz value.
		AppHarness.run(outer, "a", "ref:", "pr", "lbl::5::0::50::20", "tavi", "inner");
		AppHarness.waitFor(() -> x(inner, 0) == 5);
		AppHarness.run(outer, "a", "ref:", "pr", "lbl::6::0::50::20", "tavi", "zone");
		AppHarness.waitFor(() -> x(inner, 0) == 6);
		// the camera view has no ref: its parent widget runs it
		AppHarness.run(GlobalSettings.activeViews.get("cam"), "a", "ref:", "pr", "title::7::0::100::20");
		AppHarness.waitFor(() -> x(outer, 0) == 7);
		// a target without the action: the first visible view that has it
		AppHarness.run(main, "a", "ref:", "pr", "title::8::0::100::20");
		AppHarness.waitFor(() -> x(outer, 0) == 8);

		// queued until a view with that avi appears
		AppHarness.run(outer, "a", "ref:", "pr", "lbl::9::0::50::20", "tavi", "later");
		write("later.xml", "<s><cfg avi='later'/><e type='label' avi='lbl' x='0' y='0' w='50' h='20' n='Later'/></s>");
		WidgetViewController later = push(main, "later.xml");
		AppHarness.waitFor(() -> x(later, 0) == 9);
		// so is one whose view lacks the action
		AppHarness.run(outer, "a", "ref:", "pr", "lbl::10::0::50::20", "tavi", "cam");
		AppHarness.waitFor(() -> GlobalSettings.queuedActions.containsKey("cam"));
	}

	@Test
	public void confirmDelayAndConnectionRules() throws Exception {
		AppHarness.run(outer, "a", "alert:", "pr", "Done", "conf", "Sure?");
		AppHarness.waitFor(() -> shown("Sure?") != null);
		// The negative answer drops the action, so "Done" never shows; the positive answer in the
		// second round runs it.
		shown("Sure?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHarness.waitFor(() -> shown("Sure?") == null);
		assertNull(shown("Done"));
		AppHarness.run(outer, "a", "alert:", "pr", "Done", "conf", "Sure?");
		AppHarness.waitFor(() -> shown("Sure?") != null);
		shown("Sure?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHarness.waitFor(() -> shown("Done") != null);

		long start = System.currentTimeMillis();
		// "del" is in seconds: 0.5 delays the move by at least 500 ms.
		AppHarness.run(outer, "a", "ref:", "pr", "title::3::0::100::20", "del", "0.5");
		AppHarness.waitFor(() -> x(outer, 0) == 3);
		assertTrue(System.currentTimeMillis() - start >= 500);

		// With "ic" the action runs only when there is a connection. Once the active network is
		// null the move to 5 is dropped, and after the sleep and idle x is still 4.
		AppHarness.run(outer, "a", "ref:", "pr", "title::4::0::100::20", "ic", "yes");
		AppHarness.waitFor(() -> x(outer, 0) == 4);
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHarness.run(outer, "a", "ref:", "pr", "title::5::0::100::20", "ic", "yes");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, x(outer, 0));
	}

	@Test
	public void storedKeyAndProductGates() throws Exception {
		// The action runs only if the stored key vip holds the value gold. Nothing is stored yet,
		// so the default refusal alert shows.
		AppHarness.run(outer, "a", "ref:", "pr", "title::3::0::100::20", "rsk", "vip", "rsv", "gold");
		AppHarness.waitFor(() -> shown("You can not perform this action now!") != null);

		// the server's answer stores the key and a product, then runs its action
		AppHarness.serve("xaction/unlock.xml", "<r><bundle name='datastore' vip='gold'/><bundle name='p1' uses='1' until='2999-01-01'/><act a='alert:' pr='Unlocked'/></r>");
		HashMap<String, Object> unlock = new HashMap<String, Object>();
		unlock.put("act", "unlock");
		xActionManager.getInstance().postXActionWithData(unlock, outer, com.minevel.DataManagement.DataRequest.APSHudType.kAPSHudTypeNone);
		AppHarness.waitFor(() -> shown("Unlocked") != null);

		AppHarness.run(outer, "a", "ref:", "pr", "title::4::0::100::20", "rsk", "vip", "rsv", "gold");
		AppHarness.waitFor(() -> x(outer, 0) == 4);
		// On a mismatch, rsa and rspr replace the refusal with their own action.
		AppHarness.run(outer, "a", "ref:", "pr", "title::5::0::100::20", "rsk", "vip", "rsa", "alert:", "rspr", "Silver only", "rsv", "silver");
		AppHarness.waitFor(() -> shown("Silver only") != null);

		// one use left, then the product is refused and asked from the server
		AppHarness.run(outer, "a", "ref:", "pr", "title::6::0::100::20", "aprod", "p1");
		AppHarness.waitFor(() -> x(outer, 0) == 6);
		assertEquals("0", SecuredStorage.getSecuredBundle("p1").get("uses"));
		AppHarness.run(outer, "a", "ref:", "pr", "title::7::0::100::20", "aprod", "p1", "proda", "alert:", "prodpr", "Used up");
		AppHarness.waitFor(() -> AppHarness.log().contains("act=getproduct") && shown("Used up") != null);
		assertTrue(AppHarness.log().contains("product=p1"));
		assertEquals(6, x(outer, 0));

		SecuredStorage.putSecuredBundle("p2", "uses", "-1");
		// A past until date refuses p2 the same way, so its action does not run.
		SecuredStorage.putSecuredBundle("p2", "until", "2000-01-01");
		AppHarness.run(outer, "a", "ref:", "pr", "title::8::0::100::20", "aprod", "p2", "proda", "alert:", "prodpr", "Expired");
		AppHarness.waitFor(() -> shown("Expired") != null);
		assertEquals(6, x(outer, 0));
	}

	@Test
	public void refusedProductsAreBoughtThroughBilling() throws Exception {
		// dprod: billing is asked once the server has answered getproduct; its refusal drops the action
		AppHarness.run(outer, "a", "ref:", "pr", "title::3::0::100::20", "aprod", "p3", "dprod", "yes");
		AppHarness.waitFor(() -> AppHarness.log().contains("act=getproduct") && GlobalSettings.storeAction == null);
		assertEquals(0, x(outer, 0));

		// a delivered purchase: the receipt's answer keeps the product and the refused action runs and is cleared
		AppHarness.serve("xaction/checkreceipt.xml", "<r><bundle name='p3' uses='1' until='2999-01-01'/></r>");
		// Without dprod the refused action is held in storeAction. The delivered purchase posts
		// checkreceipt; its answer stores p3, after which the held action runs and storeAction is
		// cleared.
		AppHarness.run(outer, "a", "ref:", "pr", "title::4::0::100::20", "aprod", "p3");
		AppHarness.waitFor(() -> GlobalSettings.storeAction != null);
		BillingController.deliverPurchase("p3", "sig", "signed");
		AppHarness.waitFor(() -> x(outer, 0) == 4 && GlobalSettings.storeAction == null);

		// Counts progress HUDs before the restore, so exactly one new HUD must appear alongside
		// the failure alert.
		long huds = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
		AppHarness.run(outer, "a", "restore");
		AppHarness.waitFor(() -> shown("Unable to restore your products at this time, please try again later!") != null);
		assertEquals(huds + 1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
	}
}
