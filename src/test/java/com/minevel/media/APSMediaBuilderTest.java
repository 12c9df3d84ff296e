/*
 * Feeds VAST documents to APSMediaBuilder through configureFromURL and checks the media units it
 * returns. A pod resource gives two units in order, with tracking URLs, five overlays on the first
 * unit and one buffet list shared by all. A VAST with no ad gives a single unit with no URL and no
 * overlays, and a fetch that fails gives no units.
 */
package com.minevel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.minevel.MediaPlayerExtensions.APSIgniteExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class APSMediaBuilderTest {

	/**
	 * Uses a fresh builder for each call. The banner width limit of 600 is set before configuring,
	 * so banner choice is made against it.
	 */
	private static ArrayList<APSMediaUnit> build(URL url) {
		APSMediaBuilder builder = new APSMediaBuilder();
		builder.bannerMaxSizeWidth = 600;
		builder.configureFromURL(url);
		return builder.mediaUnits();
	}

	@Test
	public void podOfSequencedAdsWithOverlaysAndSharedBuffet() {
		// Registers APSIgniteExtension on the player singleton in the extensions group under this
		// name before building, since the expected overlays include the ignite screen.
		APSMediaPlayer.getInstance().registerClassInGroup(APSIgniteExtension.class, APSMediaPlayer.kAPSMediaPlayerFrameworkExtensionsGroup, "com.minevel.mp.extensions.IGNITE");
		ArrayList<APSMediaUnit> units = build(getClass().getResource("/vast/pod.xml"));

		assertEquals(2, units.size());
		APSMediaUnit first = units.get(0);
		assertEquals("http://h/a.mp4", first.url);
		assertEquals("http://h/b.mp4", units.get(1).url);
		assertEquals(Arrays.asList("http://h/imp"), first.trackingURLs.get("impression"));
		assertEquals(Arrays.asList("http://h/err"), first.trackingURLs.get("error"));
		// Progress offsets are keyed as hh:mm:ss; 00:00:10 is a quarter of the 40 s duration the
		// overlay comment uses.
		assertEquals(Arrays.asList("http://h/p5"), first.trackingURLs.get("00:00:05"));
		assertEquals(Arrays.asList("http://h/p25"), first.trackingURLs.get("00:00:10"));

		// click button, skip after 10% of 40 s, the banner that fits, the companion, the ignite screen
		ArrayList<APSMediaOverlay> overlays = first.overlays();
		assertEquals(5, overlays.size());
		assertEquals("http://h/site", overlays.get(0).parameters.get("url"));
		assertEquals(Arrays.asList("http://h/click"), overlays.get(0).trackingURLs.get("click"));
		assertEquals(4, overlays.get(1).parameters.get("delay"));
		APSMediaOverlay banner = overlays.get(2);
		assertEquals("http://h/banner.png", banner.parameters.get("image"));
		assertEquals(Arrays.asList("http://h/view"), banner.trackingURLs.get("creativeView"));
		// endPoint is read only after adjusting to a 40 s duration: the banner then ends at 8 s
		// and the ignite screen at 5 s.
		banner.adjustRelativeToDuration(40);
		assertEquals(8, banner.endPoint());
		assertEquals("com.minevel.mp.overlays.html", overlays.get(3).type);
		APSMediaOverlay ignite = overlays.get(4);
		assertEquals("promo.xml", ignite.parameters.get("px"));
		ignite.adjustRelativeToDuration(40);
		assertEquals(5, ignite.endPoint());

		// The buffet is one list object shared by both units and by its own entries, so a change
		// made through any of them is seen by all.
		assertSame(first.buffet, units.get(1).buffet);
		assertEquals("http://h/c.mp4", first.buffet.get(0).url);
		assertSame(first.buffet, first.buffet.get(0).buffet);
		assertEquals(2, first.buffet.size());
	}

	@Test
	public void noAdGivesOneEmptyBreakAndAFailedFetchNoUnit() throws Exception {
		// The temporary file holds a VAST root element with no Ad in it.
		File empty = File.createTempFile("vast", ".xml");
		Files.write(empty.toPath(), "<VAST version=\"3.0\"/>".getBytes());
		ArrayList<APSMediaUnit> units = build(empty.toURI().toURL());
		assertEquals(1, units.size());
		assertNull(units.get(0).url);
		assertTrue(units.get(0).overlays().isEmpty());

		// An unreachable loopback port makes the fetch fail, and the result is an empty list, not
		// an exception and not an empty break.
		assertTrue(build(new URL("http://127.0.0.1:1/none.xml")).isEmpty());
	}
}
