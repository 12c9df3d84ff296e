/*
 * An app hands URLs through this interface: canRespondTo says whether respondTo should take a
 * given URL.
 */
package com.minevel.utilities;

// Takes the URLs the media player cannot open itself, such as app actions.
public interface APSMediaPlayerActionDelegate {
	boolean canRespondTo(String url);
	void respondTo(String url);
}
