/*
 * Reads the Screen elements of a VAST extension and adds one full-screen overlay per Screen to the
 * media unit. Each overlay gets the ignite overlay type and carries the vt and px attributes as
 * parameters, which the ignite overlay controller later reads to build the screen.
 */
package com.minevel.MediaPlayerExtensions;

import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaUnit;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.HashMap;

/**
 * The VAST extension IGNITE: each {@code <Screen vt="type" px="file" start=".." end=".."/>} in
 * {@code <Extension type="IGNITE">} shows that app screen over the player (start and end as for
 * overlays; the whole unit by default).
 */
public class APSIgniteExtension {
	public void extendUnit(APSMediaUnit unit, Element extension)
	{
		// getElementsByTagName returns all descendant Screen elements, not only direct children,
		// in document order.
		NodeList screens = extension.getElementsByTagName("Screen");
		for (int i = 0; i < screens.getLength(); i++)
		{
			Element screen = (Element) screens.item(i);
			APSMediaOverlay overlay = new APSMediaOverlay();
			overlay.type = "com.minevel.mp.overlays.ignite";
			overlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
			overlay.parameters = new HashMap<String, Object>();
			overlay.parameters.put("vt", screen.getAttribute("vt"));
			overlay.parameters.put("px", screen.getAttribute("px"));
			// start and end are applied only when present, so an absent one leaves the overlay's
			// own default in place.
			if (screen.hasAttribute("start")) overlay.setStartPoint(screen.getAttribute("start"));
			if (screen.hasAttribute("end")) overlay.setEndPoint(screen.getAttribute("end"));
			unit.addOverlay(overlay);
		}
	}
}
