/*
 * Turns VAST clock times into whole seconds using one precompiled regex. The class holds no
 * instance state and exposes only the static helper.
 */
package com.minevel.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APSVASTXMLNode {
	/**
	 * Hours may have any number of digits, while minutes and seconds have one or two; the optional
	 * millisecond part is matched but never read, so it is dropped.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d+):(\\d{1,2}):(\\d{1,2})(\\.\\d{1,3})?");

	/**
	 * A VAST time "HH:MM:SS" or "HH:MM:SS.mmm" in whole seconds ("00:01:30.500" gives 90), or -1
	 * for anything else, such as "pause" or "25%".
	 */
	public static int durationFromString(String time)
	{
		Matcher m = time == null ? null : TIME.matcher(time.trim());
		if (m == null || !m.matches()) return -1;
		// Minutes and seconds are not range-checked, so "0:75:00" passes the regex and gives 75*60
		// = 4500.
		return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
	}
}
