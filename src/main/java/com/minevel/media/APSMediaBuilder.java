/*
 * Fetches a VAST document on a worker thread and turns each Ad element into a media unit. The
 * tracking URLs, buttons and overlays of a unit are filled in by small DOM helpers that search all
 * descendants. Sequenced ads become the play list, and the rest go into one shared fallback list.
 * A caller runs configureFromURL and then reads mediaUnits, which is replaced on each configure
 * call.
 */
package com.minevel.media;

import com.minevel.media.APSMediaOverlay.APSMediaOverlayPosition;
import com.minevel.vast.APSVASTXMLNode;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Builds media units from a VAST document. Each Ad gives a unit: its linear media file and
 * tracking, a button for its click-through, a skip button for a skip offset, and its non-linear and
 * companion items as overlays. Ads with a sequence play in that order; the others are the fallbacks
 * (buffet). Extensions are resolved in the framework extensions group of the player.
 */
public class APSMediaBuilder {
	/**
	 * These are compared against the width and height attributes of an item; zero or a negative
	 * value turns that limit off.
	 */
	public int bannerMaxSizeHeight, bannerMaxSizeWidth;
	private ArrayList<APSMediaUnit> mediaUnits = new ArrayList<APSMediaUnit>();

	public ArrayList<APSMediaUnit> mediaUnits()
	{
		return mediaUnits;
	}

	// Never throws: a document that cannot be fetched or read gives no units.
	public void configureFromURL(final URL url)
	{
		// The one-element array lets the anonymous thread hand its parsed root back, and the join
		// below makes that write visible to this thread.
		final Element[] vast = new Element[1];
		// The caller is the UI thread, so the fetch runs on a worker that is waited for.
		Thread fetch = new Thread() {
			@Override public void run() {
				try {
					URLConnection connection = url.openConnection();
					connection.setConnectTimeout(30000);
					connection.setReadTimeout(30000);
					InputStream in = connection.getInputStream();
					// Any fetch or parse failure leaves vast[0] null; the first call in
					// unitsFromVAST then throws, and the catch below sets an empty list.
					vast[0] = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
					in.close();
				} catch (Exception e) {}
			}
		};
		fetch.start();
		try {
			fetch.join();
			// The caller blocks until the worker ends, and each connect or read step is bounded by
			// the 30-second timeouts set above.
			mediaUnits = unitsFromVAST(vast[0]);
		} catch (Exception e) { mediaUnits = new ArrayList<APSMediaUnit>(); }
	}

	private ArrayList<APSMediaUnit> unitsFromVAST(Element vast)
	{
		// A non-numeric sequence attribute throws inside the sort, which ends the whole build with
		// no units.
		ArrayList<Element> ads = all(vast, "Ad");
		// The sort is stable, so ads without a sequence keep their order at the end.
		Collections.sort(ads, new Comparator<Element>() {
			// For example, ads with sequences 2, none and 1 end up ordered 1, 2, then the ad
			// without a sequence.
			@Override public int compare(Element a, Element b) { return Integer.compare(sequence(a), sequence(b)); }
		});
		// units holds the sequenced ads in play order, and buffet holds every other ad in document
		// order.
		ArrayList<APSMediaUnit> units = new ArrayList<APSMediaUnit>(), buffet = new ArrayList<APSMediaUnit>();
		for (Element ad : ads)
		{
			APSMediaUnit unit = unitFromAd(ad);
			// Every unit, sequenced or not, points to the same buffet list, which is still filling
			// during this loop, so early units also see fallbacks added later.
			unit.buffet = buffet;
			(ad.hasAttribute("sequence") ? units : buffet).add(unit);
		}
		// Without sequenced ads the first ad plays and the others stay its fallbacks. No ad at all
		// gives an empty break.
		if (units.isEmpty()) units.add(buffet.isEmpty() ? new APSMediaUnit() : buffet.remove(0));
		return units;
	}

	private static int sequence(Element ad)
	{
		// Integer.MAX_VALUE places ads without a sequence after any real sequence, and
		// Integer.compare cannot overflow the way a subtraction could.
		return ad.hasAttribute("sequence") ? Integer.parseInt(ad.getAttribute("sequence").trim()) : Integer.MAX_VALUE;
	}

	private APSMediaUnit unitFromAd(Element ad)
	{
		APSMediaUnit unit = new APSMediaUnit();
		// Impression and Error URLs are collected from anywhere below the Ad, including inside its
		// creatives.
		track(unit, "impression", ad, "Impression");
		track(unit, "error", ad, "Error");

		for (Element linear : all(ad, "Linear"))
		{
			// Percentage offsets for progress events and the skip delay are scaled by this
			// duration, so each Linear element uses its own duration.
			int duration = APSVASTXMLNode.durationFromString(text(first(linear, "Duration")));
			// An mp4 file is preferred; otherwise the first media file plays.
			for (Element file : all(linear, "MediaFile"))
			{
				// With files webm, mp4 the url is first set to the webm and then replaced by the
				// mp4, and the break stops there; in a later Linear only an mp4 can still replace
				// the url.
				if (unit.url == null) unit.url = text(file);
				if ("video/mp4".equals(file.getAttribute("type"))) { unit.url = text(file); break; }
			}
			for (Element tracking : all(linear, "Tracking"))
			{
				String event = tracking.getAttribute("event");
				// Progress offsets become "HH:MM:SS" keys, which the player fires on its timer.
				if (event.equals("progress")) event = time(seconds(tracking.getAttribute("offset"), duration));
				// Other events keep their VAST names, such as "start" or "complete". A progress
				// offset of "25%" on a 40-second duration becomes 10 seconds, which gives the key
				// "00:00:10".
				add(unit, event, text(tracking));
			}
			Element clickThrough = first(linear, "ClickThrough");
			if (clickThrough != null)
			{
				// A top-left 100 by 30 button; the ClickTracking URLs are filed under "click",
				// which open() in the overlay controller reports on a tap.
				APSMediaOverlay button = overlay("com.minevel.mp.overlays.button", APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft, "100", "30");
				button.parameters.put("url", text(clickThrough));
				button.parameters.put("title", "Learn more");
				track(button, "click", linear, "ClickTracking");
				unit.addOverlay(button);
			}
			if (linear.hasAttribute("skipoffset"))
			{
				APSMediaOverlay skip = overlay("com.minevel.mp.overlays.skip", APSMediaOverlayPosition.kAPSMediaOverlayPositionTopRight, "80", "30");
				// The delay is whole seconds; for example "50%" of a 30-second duration gives 15,
				// and the skip controller compares it times 1000 with the position in
				// milliseconds.
				skip.parameters.put("delay", seconds(linear.getAttribute("skipoffset"), duration));
				unit.addOverlay(skip);
			}
		}
		// Tracking for a NonLinear comes from its parent element, so every NonLinear under one
		// parent gets the same tracking URLs; a Companion reads Tracking below itself.
		for (Element item : all(ad, "NonLinear")) addItem(unit, item, (Element) item.getParentNode(), "NonLinear", APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom);
		for (Element item : all(ad, "Companion")) addItem(unit, item, item, "Companion", APSMediaOverlayPosition.kAPSMediaOverlayPositionTopRight);

		for (Element extension : all(ad, "Extension"))
		{
			try {
				// The extension type is appended to a fixed prefix. The adapter's
				// extendUnit(APSMediaUnit, Element) is called reflectively, and a missing adapter,
				// a missing method or a failing call leaves the unit unchanged.
				Object adapter = APSMediaPlayer.getInstance().adapterForTypeInGroup("com.minevel.mp.extensions." + extension.getAttribute("type"), APSMediaPlayer.kAPSMediaPlayerFrameworkExtensionsGroup);
				if (adapter != null) adapter.getClass().getMethod("extendUnit", APSMediaUnit.class, Element.class).invoke(adapter, unit, extension);
			} catch (Exception e) {}
		}
		return unit;
	}

	// A non-linear or companion item with a static image, an iframe or HTML. Items larger than the
	// banner limits of the player are left out.
	private void addItem(APSMediaUnit unit, Element item, Element trackingEvents, String prefix, APSMediaOverlayPosition position)
	{
		String width = item.getAttribute("width"), height = item.getAttribute("height");
		// An item wider than the limit is dropped, for example 728 against a limit of 320. When a
		// limit is set, a non-integer size such as "100%" throws here and ends the whole build
		// with no units.
		if (bannerMaxSizeWidth > 0 && width.length() > 0 && Integer.parseInt(width) > bannerMaxSizeWidth) return;
		if (bannerMaxSizeHeight > 0 && height.length() > 0 && Integer.parseInt(height) > bannerMaxSizeHeight) return;
		// A missing size falls back to full width and a fifth of the height, given as percentage
		// strings.
		APSMediaOverlay overlay = overlay("com.minevel.mp.overlays.image", position, width.length() > 0 ? width : "100%", height.length() > 0 ? height : "20%");
		if (first(item, "StaticResource") != null) overlay.parameters.put("image", text(first(item, "StaticResource")));
		else if (first(item, "IFrameResource") != null) overlay.parameters.put("src", text(first(item, "IFrameResource")));
		else if (first(item, "HTMLResource") != null) overlay.parameters.put("html", text(first(item, "HTMLResource")));
		else return;
		// Iframe and HTML content both use the html overlay type, which reads "html" first and
		// then "src".
		if (!overlay.parameters.containsKey("image")) overlay.type = "com.minevel.mp.overlays.html";
		Element clickThrough = first(item, prefix + "ClickThrough");
		if (clickThrough != null) overlay.parameters.put("url", text(clickThrough));
		track(overlay, "click", item, prefix + "ClickTracking");
		for (Element tracking : all(trackingEvents, "Tracking")) add(overlay, tracking.getAttribute("event"), text(tracking));
		// A positive minimum suggested duration gives a relative end point; for example, 15 is
		// written as "+15".
		int minimum = APSVASTXMLNode.durationFromString(item.getAttribute("minSuggestedDuration"));
		if (minimum > 0) overlay.setEndPoint("+" + minimum);
		unit.addOverlay(overlay);
	}

	private static APSMediaOverlay overlay(String type, APSMediaOverlayPosition position, String width, String height)
	{
		APSMediaOverlay overlay = new APSMediaOverlay();
		overlay.type = type;
		overlay.position = position;
		overlay.width = width;
		overlay.height = height;
		overlay.parameters = new HashMap<String, Object>();
		return overlay;
	}

	// An offset "HH:MM:SS[.mmm]" or "n%" of the duration, in seconds.
	private static int seconds(String offset, int duration)
	{
		// "25%" with duration 40 gives 25 * 40 / 100 = 10. The cast truncates, so 33% of 10 gives
		// 3.
		if (offset.trim().endsWith("%")) return (int) (Float.parseFloat(offset.trim().replace("%", "")) * duration / 100);
		return APSVASTXMLNode.durationFromString(offset);
	}

	private static String time(int seconds)
	{
		// For example, 3725 seconds formats as "01:02:05".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	private static void track(APSMediaTrackableObject object, String event, Element parent, String tag)
	{
		for (Element element : all(parent, tag)) add(object, event, text(element));
	}

	private static void add(APSMediaTrackableObject object, String event, String url)
	{
		// Empty URL text is skipped, but a repeated URL is added again, so it is reported twice.
		if (url.length() == 0) return;
		if (!object.trackingURLs.containsKey(event)) object.trackingURLs.put(event, new ArrayList<String>());
		object.trackingURLs.get(event).add(url);
	}

	private static ArrayList<Element> all(Element parent, String tag)
	{
		ArrayList<Element> elements = new ArrayList<Element>();
		// getElementsByTagName returns every descendant in document order, not only direct
		// children.
		NodeList nodes = parent.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) elements.add((Element) nodes.item(i));
		return elements;
	}

	private static Element first(Element parent, String tag)
	{
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
	}

	private static String text(Element element)
	{
		// Trimming removes the whitespace and line breaks that often surround URLs in VAST text
		// and CDATA.
		return element == null ? null : element.getTextContent().trim();
	}
}
