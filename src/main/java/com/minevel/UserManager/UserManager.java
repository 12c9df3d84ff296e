/*
 * Keeps the sign-in adapters and the signed-in user's data, restoring the data from shared
 * preferences when constructed. An action or share that needs a login is parked in pendingAction
 * or pendingShare while an adapter logs in. loginFinished runs it when the adapter reports back.
 * Only one request can wait at a time, because each new request clears the other slot.
 */
package com.minevel.UserManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sign-in providers and the signed-in user's data. An action or share that needs a user waits
 * here until a provider finishes its login; a failed login drops it.
 */
public class UserManager {

	public ArrayList<UserManagerAdapter> adapters = new ArrayList<UserManagerAdapter>();
	public HashMap<String, Object> userData;

	private Action pendingAction = null;
	private HashMap<String, Object> pendingShare = null;

	@SuppressWarnings("unchecked")
	public UserManager() {
		FacebookUserManagerAdapter facebook = new FacebookUserManagerAdapter();
		FacebookUtils.getInstance().registerAdapter(facebook);
		// Each adapter's uidName is the key of its user id in userData.
		adapters.add(facebook);

		// the user stored by the last login; a provider whose uid is there is signed in
		userData = (HashMap<String, Object>) ACoreServices.getFromSharedPreferences("userData", new HashMap<String, Object>());
		for (UserManagerAdapter adapter : adapters)
			adapter.isLogged = userData.get(adapter.uidName()) != null;
	}

	/**
	 * True as soon as any adapter is signed in.
	 */
	public boolean isLogged() {
		for (UserManagerAdapter adapter : adapters)
			if (adapter.isLogged)
				return true;
		return false;
	}

	public UserManagerAdapter adapterNamed(String uidName) {
		for (UserManagerAdapter adapter : adapters)
			if (adapter.uidName().equals(uidName))
				return adapter;
		return null;
	}

	public void loginAndExecuteAction(Action action) {
		pendingAction = action;
		pendingShare = null;
		// An action whose loginProvider matches no adapter, or is null, opens the provider dialog
		// instead.
		login(adapterNamed(action.loginProvider));
	}

	// Shares through the item's provider, signing in first when needed
	public void loginAndExecuteShare(HashMap<String, Object> shareItem) {
		// an item with no link of its own (an edited image) links to the app
		if (shareItem.get("url") == null)
			shareItem.put("url", GlobalSettings.appUrl);
		UserManagerAdapter adapter = adapterNamed((String) shareItem.get("provider"));
		// A provider that is already signed in extends the item at once. Otherwise the item waits
		// in pendingShare until a login finishes.
		if (adapter != null && adapter.isLogged) {
			adapter.extend(shareItem);
		} else {
			pendingAction = null;
			pendingShare = shareItem;
			login(adapter);
		}
	}

	// Without a provider the user picks one in the dialog
	private void login(UserManagerAdapter adapter) {
		if (adapter != null)
			adapter.login();
		else
			SocialLoginDialog.getInstance().show(CoreGlobalSettings.getFragmentManager(), "sociallogindialog");
	}

	// adapter is null when the login failed
	void loginFinished(UserManagerAdapter adapter) {
		// Pending work is taken and cleared before anything runs. A failed login therefore drops
		// it, and work started from here can park a new request without it being overwritten.
		Action action = pendingAction;
		HashMap<String, Object> share = pendingShare;
		pendingAction = null;
		pendingShare = null;
		if (adapter == null)
			return;
		if (action != null)
			ActionManager.getInstance().performAction(action, action.target);
		if (share != null)
			adapter.extend(share);
	}
}
