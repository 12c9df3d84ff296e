/*
 * Static holder of process-wide state with no instances and no synchronization. The launcher
 * copies the start settings into it. BaseActivity.readScreen keeps the screen fields current. It
 * also holds the registries of live screens and queued actions, plus references to pending picker,
 * editor, scanner, billing and media objects. Other classes read and write these fields directly.
 */
package com.minevel.Main;

import com.minevel.GenericViews.AudioManagerViewController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ImagePickerAdapter;
import com.minevel.GenericViews.NavigatorController;
import com.minevel.UserManager.UserManager;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.MusicService;
import com.minevel.Views.TabBarView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/* App-wide state: the settings read at start, the view registries and the current pickers */
public class GlobalSettings {

	// The registries are created by the start activity; MainActivity relaunches the app when they are missing.
	public static LinkedHashMap<String, GenericViewController> activeViews = null;
	/**
	 * Action lists keyed by string. The launcher creates this map at the same time as activeViews.
	 */
	public static HashMap<String, ArrayList<Action>> queuedActions = null;
	public static GenericViewController currentView = null;
	/**
	 * Set once to the launcher activity, and it keeps that reference after the launcher has
	 * finished.
	 */
	public static Object mainStart = null;

	// Settings from main.xml
	public static String appName = null;
	public static String appUrl = null;
	public static String spli = null;
	public static String splicm = null;
	/**
	 * From "splt"; 0 when the setting is absent.
	 */
	public static int splashTimeout = 0;
	public static boolean statusBar = true;
	public static boolean portraitAllowed = true;
	public static boolean landscapeAllowed = false;
	public static boolean testMode = false;
	public static boolean apn = false;
	// push sender id (apnsender), live host of test mode (livehost)
	public static String apnSender = null;
	public static String liveHost = null;
	/**
	 * An ARGB colour. The launcher overwrites it with the parsed "mpc" setting, whose default also
	 * gives opaque 0xFF333333.
	 */
	public static int mpc = 0xFF333333;
	/**
	 * The launcher replaces this with the whole parsed settings map, so it carries every setting
	 * key, not only share parameters.
	 */
	public static HashMap<String, Object> shareParams = new HashMap<String, Object>();

	// Screen
	public static boolean deviceIsTablet = false;
	public static boolean currentOrientationIsLandscape = false;
	/**
	 * Pixels from the display metrics; 0 until readScreen has run.
	 */
	public static int mainWidth = 0;
	public static int mainHeight = 0;
	/**
	 * Width scale factor, for example 2.25 on a 720-pixel portrait phone; 1.0 until readScreen has
	 * run.
	 */
	public static float ratioForImages = 1.0f;

	public static boolean startApp = true;
	public static boolean pushRequested = false;

	// Billing
	public static boolean billingEnabled = false;
	public static boolean subscriptionBillingEnabled = false;
	public static boolean directBuy = false;
	public static Action storeAction = null;

	// Pickers, editor and scanner requests waiting for their activity result
	public static ArrayList<String> imagePickerControllerSettings = null;
	public static ImagePickerAdapter imagePickerAdapter = null;
	public static NavigatorController aviaryEditSend = null;
	public static String editshareService = null;
	public static GenericViewController codeScanActivity = null;

	public static UserManager userManager = null;
	public static AudioManagerViewController audioManager = null;
	public static MusicService mediaController = null;
	public static TabBarView tabBarView = null;
}
