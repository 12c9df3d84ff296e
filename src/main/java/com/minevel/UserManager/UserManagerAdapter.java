/*
 * Abstract sign-in provider. Subclasses supply the texts, the image and the login, share, logout
 * and extend steps, and report completion through the concrete methods here. Those methods write
 * into the shared userData of GlobalSettings.userManager, persist it and call the manager back, so
 * GlobalSettings.userManager must exist before any of them runs.
 */
package com.minevel.UserManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;

import java.util.HashMap;

/**
 * A sign-in provider. Its login and logout end in loginFinished/loginFailedWithError and
 * logoutFinished, which keep the user's data and tell the user manager.
 */
public abstract class UserManagerAdapter {

	public boolean isLogged = false;

	public abstract String uidName();
	public abstract String loginText();
	public abstract String logoutText();
	public abstract String shareText();
	public abstract String userProfileText();
	public abstract String descriptiveImage();
	public abstract void login();
	public abstract void share(HashMap<String, Object> shareItem);
	public abstract void logout();
	public abstract boolean checkPermission();
	public abstract void extend(HashMap<String, Object> shareItem);

	public void setUid(String uid) {
		// Stored under uidName(), the key UserManager checks at start to decide whether this
		// provider is signed in. It is persisted only when loginFinished runs.
		GlobalSettings.userManager.userData.put(uidName(), uid);
	}

	// The user's data is stored once complete, so the next start finds the user signed in
	public void loginFinished() {
		isLogged = true;
		// Saved before the manager is told, so any pending work runs with the data already stored.
		ACoreServices.addToSharedPreferences("userData", GlobalSettings.userManager.userData);
		GlobalSettings.userManager.loginFinished(this);
	}

	public void loginFailedWithError() {
		DebugClass.Log("Login failed with " + uidName());
		GlobalSettings.userManager.loginFinished(null);
	}

	public void logoutFinished() {
		isLogged = false;
		// Clears the whole userData map and stores the empty map.
		GlobalSettings.userManager.userData.clear();
		ACoreServices.addToSharedPreferences("userData", GlobalSettings.userManager.userData);
	}
}
