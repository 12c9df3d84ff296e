/*
 * Static helpers with no state of their own. Point and pixel conversions scale by the screen size
 * in GlobalSettings against a fixed reference size, so they are right only after
 * BaseActivity.readScreen has run. getViewControllerOfType maps a screen-type name to a class and
 * builds the screen by reflection. The form helpers keep field values per gid in shared
 * preferences and, on reading, replace image markers with the bytes of the matching files.
 */
package com.minevel.Utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.WindowManager;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.GenericViews.AudioManagerViewController;
import com.minevel.GenericViews.CameraViewController;
import com.minevel.GenericViews.CoverFlowController;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.ImagePickerViewController;
import com.minevel.GenericViews.MediaPlayerViewController;
import com.minevel.GenericViews.WebViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/* Unit conversions, colours, screen types, the form store and small platform helpers */
public class UtilitiesClass {

	/**
	 * Marker stored as a field value; dataForForm swaps it for the image file's bytes.
	 */
	public static final String FORM_IMAGE = "&A-IMG&";

	// Screen types of the "vt" key and of the start settings
	private static final HashMap<String, Class<? extends GenericViewController>> viewTypes = new HashMap<String, Class<? extends GenericViewController>>();
	static {
		viewTypes.put("widget", WidgetViewController.class);
		viewTypes.put("media", MediaPlayerViewController.class);
		viewTypes.put("web", WebViewController.class);
		viewTypes.put("coverflow", CoverFlowController.class);
		viewTypes.put("camera", CameraViewController.class);
		viewTypes.put("audio", AudioManagerViewController.class);
		viewTypes.put("imagepicker", ImagePickerViewController.class);
	}

	// Geometry is in points of a 320x480 screen (768x1024 on tablets), swapped in landscape
	private static float referenceWidth() {
		return GlobalSettings.deviceIsTablet ? (GlobalSettings.currentOrientationIsLandscape ? 1024 : 768) : (GlobalSettings.currentOrientationIsLandscape ? 480 : 320);
	}

	private static float referenceHeight() {
		return GlobalSettings.deviceIsTablet ? (GlobalSettings.currentOrientationIsLandscape ? 768 : 1024) : (GlobalSettings.currentOrientationIsLandscape ? 320 : 480);
	}

	public static int iPhoneXToAndroid(int points) {
		// On a 720-pixel-wide portrait phone, 100 points become round(100*720/320) = 225 pixels.
		// Dividing by the float reference keeps the fraction until rounding.
		return Math.round(points * getWidth() / referenceWidth());
	}

	// Without vertical scaling Y keeps the X factor, so shapes keep their aspect
	public static int iPhoneYToAndroid(int points, boolean scaleVertically) {
		// On a 1280x720 landscape phone, 100 points become round(100*720/320) = 225 vertically
		// when scaled, but round(100*1280/480) = 267 when they follow X.
		return scaleVertically ? Math.round(points * getHeight() / referenceHeight()) : iPhoneXToAndroid(points);
	}

	public static int androidXToiPhone(int pixels) {
		// Inverse of iPhoneXToAndroid: 225 pixels on a 720-wide portrait phone give 100 points.
		// Rounding on both sides can make a round trip differ by one.
		return Math.round(pixels * referenceWidth() / getWidth());
	}

	public static int androidYToiPhone(int pixels, boolean scaleVertically) {
		return scaleVertically ? Math.round(pixels * referenceHeight() / getHeight()) : androidXToiPhone(pixels);
	}

	public static int getWidth() {
		return GlobalSettings.mainWidth;
	}

	public static int getHeight() {
		return GlobalSettings.mainHeight;
	}

	// "transparent" is 0; six hex digits are opaque, eight are AARRGGBB
	public static int getColorFromString(String color) {
		if (color == null || color.equals("transparent"))
			return 0;
		try {
			// Parsed as a long so eight digits above 7FFFFFFF do not overflow. For example,
			// "#FF0000" gives 0xFFFF0000, "80FF0000" gives 0x80FF0000, and "abc" gives 0xFF000ABC.
			String hex = color.startsWith("#") ? color.substring(1) : color;
			long value = Long.parseLong(hex, 16);
			return (int) (hex.length() <= 6 ? value | 0xFF000000L : value);
		} catch (NumberFormatException e) {
			// Text that is not hex, or is too long for a long, gives opaque black.
			return 0xFF000000;
		}
	}

	public static int getTextAlignment(String alignment) {
		// Anything other than "l" or "r" centers.
		if (alignment.equals("l"))
			return Gravity.LEFT;
		if (alignment.equals("r"))
			return Gravity.RIGHT;
		return Gravity.CENTER_HORIZONTAL;
	}

	public static GenericViewController getViewControllerOfType(MainActivity activity, String type, Intent intent) {
		try {
			// The table is checked first. A type not in it, such as "Foo", loads
			// com.minevel.GenericViews.Foo, which must extend GenericViewController.
			Class<? extends GenericViewController> cls = viewTypes.get(type);
			if (cls == null)
				cls = Class.forName("com.minevel.GenericViews." + type).asSubclass(GenericViewController.class);
			// Every screen class needs a public (MainActivity, Intent) constructor. A missing
			// class or constructor, or an exception thrown inside one, comes out as
			// IllegalArgumentException with the cause kept.
			return cls.getConstructor(MainActivity.class, Intent.class).newInstance(activity, intent);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown view type " + type, e);
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, Object>> getWrapper(HashMap<String, Object> parsed, String tag) {
		// A list value is returned as it is, and a single map is wrapped in a one-item list. A
		// missing tag, null input or any other kind of value gives an empty list.
		Object wrapped = parsed != null ? parsed.get(tag) : null;
		if (wrapped instanceof ArrayList)
			return (ArrayList<HashMap<String, Object>>) wrapped;
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (wrapped instanceof HashMap)
			list.add((HashMap<String, Object>) wrapped);
		return list;
	}

	// Accuracy names of the "loca" key
	public static int getAccuracy(String accuracy) {
		// Only "best" and "10m" count as fine; every other name, including unknown ones, is
		// coarse.
		return accuracy.equals("best") || accuracy.equals("10m") ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE;
	}

	// 0 follows the sensor, 1 landscape, 2 portrait
	public static void setOrientation(Activity activity, int mode) {
		// Any mode other than 1 or 2 follows the sensor.
		activity.setRequestedOrientation(mode == 1 ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : mode == 2 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public static void statusBar(Activity activity, boolean visible) {
		// FLAG_FULLSCREEN hides the status bar, and clearing it shows the bar again.
		if (visible)
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static AlertDialog generateAlertDialog(Activity activity) {
		return new AlertDialog.Builder(activity).create();
	}

	public static boolean internetConnected() {
		// Only the active network is checked, and no active network counts as offline.
		NetworkInfo info = ((ConnectivityManager) ACoreServices.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isConnectedToWIFI(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// Form data: one stored map per gid, nothing kept for a field bound to no form (no gid or key); FORM_IMAGE stands for the file form-<gid>/<key>.jpg
	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> storedForm(String gid) {
		// Each gid has its own preference key, form-<gid>. A gid with nothing stored gives a new
		// empty map.
		return (HashMap<String, Object>) ACoreServices.getFromSharedPreferences("form-" + gid, new HashMap<String, Object>());
	}

	public static void putDataToGID(String gid, String key, String value) {
		if (gid == null || key == null)
			return;
		// The whole map is loaded, changed and written back, so the form's other fields are kept.
		HashMap<String, Object> form = storedForm(gid);
		form.put(key, value);
		ACoreServices.addToSharedPreferences("form-" + gid, form);
	}

	public static HashMap<String, Object> dataForForm(String gid) {
		HashMap<String, Object> form = storedForm(gid);
		for (Map.Entry<String, Object> field : form.entrySet()) {
			if (FORM_IMAGE.equals(field.getValue())) {
				// MainActivity keeps the original of <key> as <key>.jpg-original, recorded as <key>-original
				File image = new File(CoreGlobalSettings.getIntFilesDir() + "form-" + gid + "/" + field.getKey().replaceFirst("(-original)?$", ".jpg$1"));
				// The buffer is sized from the file length. A missing file has length 0, opening
				// it throws, and the field becomes null.
				byte[] bytes = new byte[(int) image.length()];
				try {
					FileInputStream in = new FileInputStream(image);
					in.read(bytes);
					in.close();
					// Replaces the marker in the returned map during iteration, which entry
					// setValue allows.
					field.setValue(bytes);
				} catch (Exception e) {
					field.setValue(null);
				}
			}
		}
		return form;
	}
}
