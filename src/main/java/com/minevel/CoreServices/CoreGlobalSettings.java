/*
 * Static settings shared across the app: the files path, locale, server URL and the support
 * FragmentManager. Every field starts null, so readers must cope with null until the start sets
 * them.
 */
package com.minevel.CoreServices;

import android.support.v4.app.FragmentManager;

/* Paths, locale and server URL the start reads from the app settings */
public class CoreGlobalSettings {

	public static String intFilesDir = null;
	/**
	 * While this is null, GenericViewController reads screens without a locale folder and leaves
	 * strings untranslated.
	 */
	public static String locale = null;
	public static String xUrl = null;
	private static FragmentManager fragmentManager = null;

	// The internal files directory, always ending with '/'; set by the start
	public static String getIntFilesDir() {
		return intFilesDir;
	}

	public static String getLocale() {
		return locale;
	}

	public static String getXUrl() {
		return xUrl;
	}

	public static void setFragmentManager(FragmentManager fm) {
		fragmentManager = fm;
	}

	public static FragmentManager getFragmentManager() {
		return fragmentManager;
	}
}
