/*
 * Value object built from a push intent's extras: the alert text, the action extra parsed from
 * JSON into a map, and apnid, plus the delivery state given by the caller. Its package-private
 * constructor limits creation to the push code in this package.
 */
package com.minevel.PushNotifications;

import android.content.Intent;

import com.google.gson.Gson;

import java.util.HashMap;

/* A received push notice: its text, its action dictionary (sent as JSON), its id and how it reached the app */
public class APCPNObject {

	private String payload;
	private HashMap<String, Object> smartAction;
	private String apnid;
	private int state;

	// state 0: arrived while the app was in front; 1: opened from the system notice
	@SuppressWarnings("unchecked")
	APCPNObject(Intent notice, int state) {
		payload = notice.getStringExtra("alert");
		apnid = notice.getStringExtra("apnid");
		String action = notice.getStringExtra("action");
		// Parsing into a raw HashMap with Gson yields nested objects as maps and numbers as
		// Double. With no action extra, smartAction stays null.
		smartAction = action != null ? new Gson().fromJson(action, HashMap.class) : null;
		this.state = state;
	}

	public String getPayload() {
		return payload;
	}

	public HashMap<String, Object> getSmartAction() {
		return smartAction;
	}

	public String getApnid() {
		return apnid;
	}

	// The id of its system notice
	public int getDimissId() {
		// The same apnid always gives the same id, so a repeated notice replaces the earlier
		// system notice and can be cancelled by it. Notices without apnid all share id 0.
		return apnid != null ? apnid.hashCode() : 0;
	}

	public int getState() {
		return state;
	}
}
