/*
 * Sends an xAction to the server and acts on the reply on a worker thread. postXActionWithData
 * copies the caller's map, adds the app and device ids, and may show a loading HUD. The thread
 * then fetches and parses the reply, stores every bundle and hides the HUD. It then runs the
 * follow-ups tied to "checkreceipt" and "getproduct", and finally performs each returned action on
 * the view. The action stored in GlobalSettings is shared state that a matching bundle uses up.
 */
package com.minevel.Utilities;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.GlobalSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Posts an xAction (its "act" and fields, with the app and device ids) to the server. The answer
 * holds <act .../> action dictionaries, run on the given view, and <bundle name=".." .../>
 * secured bundles, which are stored.
 */
public class xActionManager {

	private static xActionManager instance = null;

	/**
	 * Created on the first call; every caller shares the one instance, which keeps no state of its
	 * own.
	 */
	public static xActionManager getInstance() {
		if (instance == null)
			instance = new xActionManager();
		return instance;
	}

	public void postXActionWithData(HashMap<String, Object> data, final GenericViewController view, DataRequest.APSHudType hudType) {
		// The HUD needs view.parentActivity, so it is shown only for the regular HUD type with a
		// view; the same flag decides whether it is hidden later.
		final boolean hud = hudType == DataRequest.APSHudType.kAPSHudTypeRegular && view != null;
		if (hud)
			HudManager.getInstance().showHud(view.parentActivity, GenericViewController.localizedString("Loading"));

		final DataRequest request = new DataRequest(CoreGlobalSettings.getXUrl() + "?type=xaction", view, null);
		// A copy, so adding appid and udid leaves the caller's map unchanged.
		request.data = new HashMap<String, Object>(data);
		request.data.put("appid", ACoreServices.getAppID());
		request.data.put("udid", ACoreServices.getUDID());

		new Thread(new Runnable() {
			public void run() {
				byte[] answer = new XMLGetter().FileGrab(request, null).response;
				// An empty string is parsed when the request returns no bytes; reply bytes are
				// decoded with the platform's default charset.
				HashMap<String, Object> parsed = new XMLGetter().XMLParser("xaction", answer != null ? new String(answer) : "", new ArrayList<String>(Arrays.asList("act", "bundle"))).responseHashMap;

				Action stored = GlobalSettings.storeAction;
				boolean opened = false;
				for (HashMap<String, Object> bundle : UtilitiesClass.getWrapper(parsed, "bundle")) {
					// The name is taken out of the map, so the stored bundle holds only the
					// remaining fields.
					String name = (String) bundle.remove("name");
					SecuredStorage.putSecuredBundle(name, bundle);
					// Becomes true once any bundle's name equals the stored action's product; a
					// stored product "pro" with bundles "a" and "pro" gives true.
					opened |= stored != null && stored.product.equals(name);
				}
				// Bundles are stored and the HUD hidden before any follow-up action runs, so those
				// actions see the new bundles.
				if (hud)
					HudManager.getInstance().hideHud();
				// a receipt that kept the refused product's bundle: the refused action runs once
				if ("checkreceipt".equals(data.get("act")) && opened) {
					// Cleared before running so the stored action runs only once.
					GlobalSettings.storeAction = null;
					ActionManager.getInstance().performAction(stored, stored.target);
				}
				// a refused product with dprod is bought as soon as the server has told of it
				if ("getproduct".equals(data.get("act")) && GlobalSettings.directBuy) {
					Action buy = new Action();
					buy.action = "buy_";
					buy.params = (String) data.get("product");
					ActionManager.getInstance().performAction(buy, view);
				}
				// Returned actions run last, in reply order, after the follow-ups above.
				for (HashMap<String, Object> action : UtilitiesClass.getWrapper(parsed, "act"))
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(action), view);
			}
		}).start();
	}
}
