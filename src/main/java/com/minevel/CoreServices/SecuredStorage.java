/*
 * Keeps named maps as serialized objects through ACoreServices, under keys prefixed with
 * "secured.". This keeps them apart from other preference keys.
 */
package com.minevel.CoreServices;

import java.util.HashMap;

/* Named bundles the server sends (products with uses/until, the datastore keys), kept across runs */
public class SecuredStorage {

	private static final String PREFIX = "secured.";

	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getSecuredBundle(String name) {
		// Returns null when nothing is stored under the name or the stored value can't be decoded.
		return (HashMap<String, Object>) ACoreServices.getFromSharedPreferences(PREFIX + name, null);
	}

	public static void putSecuredBundle(String name, HashMap<String, Object> bundle) {
		ACoreServices.addToSharedPreferences(PREFIX + name, bundle);
	}

	/**
	 * Changes one entry by reading, editing and writing back. A missing bundle starts empty, and
	 * the whole map is rewritten each time.
	 */
	public static void putSecuredBundle(String name, String key, String value) {
		HashMap<String, Object> bundle = getSecuredBundle(name);
		if (bundle == null)
			bundle = new HashMap<String, Object>();
		bundle.put(key, value);
		putSecuredBundle(name, bundle);
	}
}
