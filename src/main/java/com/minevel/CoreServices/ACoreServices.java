/*
 * Static holder of the app Context, its id and a font cache, plus a key-value store over the app's
 * private preferences file. Every method that touches preferences, the device id or assets reads
 * the static context, so context must be set before any of them is called. Strings are stored as
 * they are. Other values are Java-serialized, Base64 encoded and tagged with a prefix, so
 * getFromSharedPreferences can tell the two kinds apart.
 */
package com.minevel.CoreServices;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/* The app context, its ids, stored preferences and fonts */
public class ACoreServices {

	/**
	 * Only stored strings that start with this prefix are decoded as objects; all others are
	 * returned as plain strings.
	 */
	private static final String OBJECT_PREFIX = "obj:";

	public static Context context = null;
	public static String appID = null;
	private static HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	public static Context getContext() {
		return context;
	}

	public static String getAppID() {
		return appID;
	}

	public static String getUDID() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// ANDROID_ID can be null, and the caller then gets "0".
		return id != null ? id : "0";
	}

	private static SharedPreferences preferences() {
		return context.getSharedPreferences("minevel", Context.MODE_PRIVATE);
	}

	// Strings are stored as they are, other values serialized
	public static Object getFromSharedPreferences(String key, Object defaultValue) {
		String value = preferences().getString(key, null);
		if (value == null)
			return defaultValue;
		if (!value.startsWith(OBJECT_PREFIX))
			return value;
		try {
			// The prefix is stripped, the rest is Base64 decoded and then deserialized. Any
			// failure here, such as bad data or a class that no longer matches, returns
			// defaultValue.
			return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value.substring(OBJECT_PREFIX.length()), Base64.NO_WRAP))).readObject();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static void addToSharedPreferences(String key, Object value) {
		String stored;
		if (value instanceof String) {
			stored = (String) value;
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
				// NO_WRAP keeps the encoded text on one line and matches the flag used when
				// decoding.
				stored = OBJECT_PREFIX + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
			} catch (Exception e) {
				DebugClass.Log("Unable to store " + key + ": " + e);
				// A value that cannot be serialized leaves whatever was stored under the key
				// before.
				return;
			}
		}
		// commit writes synchronously, so the caller waits until the value is saved.
		preferences().edit().putString(key, stored).commit();
	}

	// A font shipped as assets/fonts/<name>.ttf, else the default one
	public static Typeface fontNamed(String name) {
		// Each name is loaded only once. A failed load caches Typeface.DEFAULT, so that asset is
		// not tried again.
		if (!fonts.containsKey(name)) {
			Typeface font = Typeface.DEFAULT;
			try {
				font = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
			} catch (Exception e) {
			}
			fonts.put(name, font);
		}
		return fonts.get(name);
	}
}
