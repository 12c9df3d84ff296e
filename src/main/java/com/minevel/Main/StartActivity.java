/*
 * Parses the first "cfg" element of assets/main.xml into the static settings. It then creates the
 * shared registries and the user manager, and keeps a push notice if the launch came from one.
 * Finally it starts MainActivity with the configured screen type and file and finishes itself.
 * Everything runs in onCreate in this order, so MainActivity always finds the settings and
 * registries filled.
 */
package com.minevel.Main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.DataManagement.XMLGetter;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.PushNotifications.APCPushNotifications;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The launcher: reads the app settings of assets/main.xml, creates the registries and opens
 * MainActivity with the home screen. It stays GlobalSettings.mainStart, through which actions
 * are run on the UI thread.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is stored rather than this activity, which finishes at the end
		// of onCreate.
		ACoreServices.context = getApplicationContext();
		CoreGlobalSettings.intFilesDir = getFilesDir().getAbsolutePath() + "/";
		// Only the first cfg element is used. getWrapper turns a single parsed element into a
		// one-item list, and a main.xml with no cfg gives an empty list, on which get(0) throws.
		HashMap<String, Object> cfg = UtilitiesClass.getWrapper(new XMLGetter().XMLParser("main.xml", GenericViewController.readAsset("main.xml"), new ArrayList<String>(Arrays.asList("cfg"))).responseHashMap, "cfg").get(0);

		ACoreServices.appID = GenericViewController.getVarValueString(cfg, cfg, "appid", null);
		CoreGlobalSettings.xUrl = GenericViewController.getVarValueString(cfg, cfg, "xurl", null);
		CoreGlobalSettings.locale = GenericViewController.getVarValueString(cfg, cfg, "locale", null);
		GlobalSettings.appName = GenericViewController.getVarValueString(cfg, cfg, "name", null);
		GlobalSettings.appUrl = GenericViewController.getVarValueString(cfg, cfg, "url", null);
		GlobalSettings.spli = GenericViewController.getVarValueString(cfg, cfg, "spli", null);
		GlobalSettings.splicm = GenericViewController.getVarValueString(cfg, cfg, "splicm", null);
		GlobalSettings.splashTimeout = GenericViewController.getVarValueInteger(cfg, cfg, "splt", 0);
		// Flags compare against "yes" exactly, so any other text, such as "YES" or "true", reads
		// as no. The defaults turn sb and portrait on and landscape, apn and test off.
		GlobalSettings.statusBar = GenericViewController.getVarValueString(cfg, cfg, "sb", "yes").equals("yes");
		GlobalSettings.portraitAllowed = GenericViewController.getVarValueString(cfg, cfg, "portrait", "yes").equals("yes");
		GlobalSettings.landscapeAllowed = GenericViewController.getVarValueString(cfg, cfg, "landscape", "no").equals("yes");
		GlobalSettings.apn = GenericViewController.getVarValueString(cfg, cfg, "apn", "no").equals("yes");
		GlobalSettings.testMode = GenericViewController.getVarValueString(cfg, cfg, "test", "no").equals("yes");
		GlobalSettings.apnSender = GenericViewController.getVarValueString(cfg, cfg, "apnsender", null);
		GlobalSettings.liveHost = GenericViewController.getVarValueString(cfg, cfg, "livehost", null);
		// Goes through getColorFromString, so the default "333333" becomes opaque 0xFF333333.
		GlobalSettings.mpc = UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(cfg, cfg, "mpc", "333333"));
		GlobalSettings.shareParams = cfg;
		// Fills the screen fields now, before any screen exists to read them.
		BaseActivity.readScreen(this);

		GlobalSettings.activeViews = new LinkedHashMap<String, GenericViewController>();
		GlobalSettings.queuedActions = new HashMap<String, ArrayList<com.minevel.Utilities.Action>>();
		GlobalSettings.userManager = new UserManager();
		GlobalSettings.mainStart = this;
		// Must see the launch intent: tapping a system push notice starts this activity with the
		// OPEN action, and the notice is held until a listener is set.
		APCPushNotifications.opened(getIntent());

		// With neither key set, the app opens a widget screen from home.xml.
		startActivity(new Intent(this, MainActivity.class).putExtra("viewType", GenericViewController.getVarValueString(cfg, cfg, "vt", "widget"))
				.putExtra("paramXml", GenericViewController.getVarValueString(cfg, cfg, "px", "home.xml")));
		// Finishing removes the launcher from the back stack, so Back from MainActivity's root
		// screen does not return here.
		finish();
	}
}
