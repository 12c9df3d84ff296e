/*
 * Base type that holds per-event lists of tracking URLs for media units and overlays.
 */
package com.minevel.media;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Something with tracking URLs by event name (impression, start, complete, ...). The map is never
 * null.
 */
public class APSMediaTrackableObject {
	public HashMap<String, ArrayList<String>> trackingURLs = new HashMap<String, ArrayList<String>>();
}
