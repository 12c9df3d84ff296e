/*
 * Holds one playable item with its player settings, tracking and overlays. Overlays are attached
 * through addOverlay, which links each one back to its unit, and copyWithZone clones everything
 * except the overlays.
 */
package com.minevel.media;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One item of the player queue: a media url (null for a unit whose overlays are the source, or an
 * empty break), its overlays and tracking, and the fallback units played when it fails.
 */
public class APSMediaUnit extends APSMediaTrackableObject {
	public enum APSMediaControlsDisplay
	{
		APSMediaControlsDisplayNone,
		APSMediaControlsDisplayTop,
		APSMediaControlsDisplayBottom
	}

	public String url;
	public HashMap<String, Object> controlsParameters;
	public APSMediaControlsDisplay controlsDisplay = APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
	// Shared by the units of one document, so each playback error takes the next fallback.
	public ArrayList<APSMediaUnit> buffet;
	public int initialPlaybackTime;
	/**
	 * Autoplay is on by default; pinch to fullscreen and debug start off.
	 */
	public boolean shouldAutoplay = true, pinchToFullscreen, debug;

	private ArrayList<APSMediaOverlay> overlays = new ArrayList<APSMediaOverlay>();

	public ArrayList<APSMediaOverlay> overlays()
	{
		return overlays;
	}

	public void addOverlay(APSMediaOverlay overlay)
	{
		// With the back-reference an overlay can reach its unit; adding one overlay to two units
		// leaves it pointing at the later unit.
		overlay.parentUnit = this;
		overlays.add(overlay);
	}

	public void clearOverlays()
	{
		overlays.clear();
	}

	// Adds the given overlays after those already held: the player's snapshot adds the copies of
	// the displayed overlays first, then the pending ones.
	public void setOverlays(ArrayList<APSMediaOverlay> overlays)
	{
		// Nothing is cleared first, so to replace the overlays a caller runs clearOverlays before
		// this.
		for (APSMediaOverlay overlay : overlays) addOverlay(overlay);
	}

	// The copy has no overlays; it shares the buffet list.
	public APSMediaUnit copyWithZone()
	{
		APSMediaUnit unit = new APSMediaUnit();
		unit.url = url;
		// The maps and lists are new, so editing the copy's tracking or controls parameters leaves
		// this unit alone, but the values inside them and the buffet list are shared.
		unit.controlsParameters = controlsParameters == null ? null : new HashMap<String, Object>(controlsParameters);
		unit.controlsDisplay = controlsDisplay;
		for (String event : trackingURLs.keySet()) unit.trackingURLs.put(event, new ArrayList<String>(trackingURLs.get(event)));
		unit.buffet = buffet;
		unit.initialPlaybackTime = initialPlaybackTime;
		unit.shouldAutoplay = shouldAutoplay;
		unit.pinchToFullscreen = pinchToFullscreen;
		unit.debug = debug;
		return unit;
	}
}
