/*
 * Keeps a map from a "group type" key to a registered class and builds a fresh instance by
 * reflection on each lookup, so callers never share one adapter object.
 */
package com.minevel.hub;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of classes by group and type. Each lookup builds a new instance through the public
 * no-arg constructor, so every caller gets its own adapter. Safe to use from any thread.
 */
public class KRHub {
	private final ConcurrentHashMap<String, Class<?>> classes = new ConcurrentHashMap<String, Class<?>>();

	protected KRHub() {}

	public void registerClassInGroup(Class<?> cls, String group, String type)
	{
		// The key is the group and type joined by a space; registering the same pair again
		// replaces the earlier class.
		classes.put(group + " " + type, cls);
	}

	// Returns null for an unknown type or a class that cannot be instantiated.
	public Object adapterForTypeInGroup(String type, String group)
	{
		Class<?> cls = classes.get(group + " " + type);
		try {
			return cls == null ? null : cls.getConstructor().newInstance();
		} catch (Exception e) { return null; }
	}
}
