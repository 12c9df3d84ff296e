package com.minevel.Utilities;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.SecuredStorage;
import com.minevel.DataManagement.DataRequest;
import com.minevel.DataManagement.HudManager;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;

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

	public static xActionManager getInstance() {
		if (instance == null)
			instance = new xActionManager();
		return instance;
	}

	public void postXActionWithData(HashMap<String, Object> data, final GenericViewController view, DataRequest.APSHudType hudType) {
		final boolean hud = hudType == DataRequest.APSHudType.kAPSHudTypeRegular && view != null;
		if (hud)
			HudManager.getInstance().showHud(view.parentActivity, GenericViewController.localizedString("Loading"));

		final DataRequest request = new DataRequest(CoreGlobalSettings.getXUrl() + "?type=xaction", view, null);
		request.data = new HashMap<String, Object>(data);
		request.data.put("appid", ACoreServices.getAppID());
		request.data.put("udid", ACoreServices.getUDID());

		new Thread(new Runnable() {
			public void run() {
				byte[] answer = new XMLGetter().FileGrab(request, null).response;
				HashMap<String, Object> parsed = new XMLGetter().XMLParser("xaction", answer != null ? new String(answer) : "", new ArrayList<String>(Arrays.asList("act", "bundle"))).responseHashMap;

				for (HashMap<String, Object> bundle : UtilitiesClass.getWrapper(parsed, "bundle")) {
					String name = (String) bundle.remove("name");
					SecuredStorage.putSecuredBundle(name, bundle);
				}
				if (hud)
					HudManager.getInstance().hideHud();
				for (HashMap<String, Object> action : UtilitiesClass.getWrapper(parsed, "act"))
					ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(action), view);
			}
		}).start();
	}
}
