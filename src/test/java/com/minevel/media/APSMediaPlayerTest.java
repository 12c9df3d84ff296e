/*
 * Tests the APSMediaPlayer singleton inside a VideoPlayer screen, using Robolectric's
 * ShadowMediaPlayer, and provides static helpers that VideoPlayerTest reuses. Time is driven by
 * hand: mediaOf fixes clip length, surfaceReady fakes the surface, sized finishes preparation and
 * the size event while stopping the real timer, tickAt runs one tick at a chosen media second, and
 * idle advances the main looper. The tests cover overlay windows and progress tracking keys
 * computed from the duration, a midroll break that resumes the unit where it was, and a queue that
 * skips a unit whose source fails.
 */
package com.minevel.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.minevel.Utilities.VideoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class APSMediaPlayerTest {

	private ActivityController<VideoPlayer> controller;

	// Every media source lasts this long and prepares in 100 ms
	public static void mediaOf(int milliseconds) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(milliseconds, 100));
	}

	// The player's first surface appears (the shadow SurfaceView makes none)
	public static void surfaceReady(APSMediaPlayer player) {
		// The SurfaceView is the player view's first child. Its registered callbacks are called
		// with the view's own holder.
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.viewController()).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		idle(0);
	}

	// Prepared, then the video size (which starts playback); the real timer is stopped after its first tick, so ticks come only from tickAt
	public static void sized(APSMediaPlayer player) throws InterruptedException {
		// idle(100) matches the 100 ms preparation set by mediaOf, so preparation has completed.
		// TimerTask.cancel does not wait for a run already under way on the timer thread, so the
		// short sleep gives such a run time to end.
		idle(100);
		player.timerTask.cancel();
		Thread.sleep(20);
		// 640×360 is fed straight to the size listener as if it had come from the media player.
		player.onVideoSizeChanged(player.player(), 640, 360);
		idle(0);
	}

	public static void idle(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	// One timer tick at the given media second
	static void tickAt(APSMediaPlayer player, int second) {
		// Idles by the gap between the target second and the current playback time; at 4200 ms,
		// tickAt(player, 5) idles 800 ms. It then runs the task on the test thread.
		idle(second * 1000 - player.currentPlaybackTime());
		player.timerTask.run();
		idle(0);
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop().destroy();
	}

	@Test
	public void overlayWindowsAndProgressKeysFollowTheDuration() throws Exception {
		mediaOf(40000);
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", "http://h/v.mp4")).setup();
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		surfaceReady(player);

		APSMediaUnit unit = new APSMediaUnit();
		unit.url = "http://h/w.mp4";
		unit.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
		// For a 40 s clip: quarter runs from 10 s (25%) to 30 s, short_ runs from 5 s for 2 s to 7
		// s, and half runs from 20 s (50%) to 30 s (75%).
		APSMediaOverlay quarter = text("25%", "30"), short_ = text("5", "+2"), half = text("50%", "75%");
		unit.addOverlay(quarter);
		unit.addOverlay(short_);
		unit.addOverlay(half);
		for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "00:00:07", "pause"})
			unit.trackingURLs.put(event, new ArrayList<String>(Arrays.asList("http://127.0.0.1:1/" + event)));
		player.setMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(unit)));
		player.next();
		sized(player);

		tickAt(player, 0);
		// Over 40 s the quartiles map to 10, 20 and 30 and 00:00:07 maps to 7. "pause" is not a
		// time and gets no key.
		assertEquals(new HashSet<String>(Arrays.asList("7", "10", "20", "30")), player._dynamicTracking.keySet());
		assertEquals(30, half.endPoint());
		tickAt(player, 5);
		// At 5 s only short_ has started; quarter waits until 10 s.
		assertEquals(Arrays.asList(short_), player._overlaysDisplayed);
		tickAt(player, 8);
		// Key 7 is dropped once the tick at 8 s has passed it.
		assertFalse(player._dynamicTracking.containsKey("7"));
		tickAt(player, 10);
		assertTrue(player._overlaysDisplayed.contains(quarter));
		// short_ ended at 7 s.
		assertFalse(player._overlaysDisplayed.contains(short_));
		tickAt(player, 31);
		// By 31 s both the 30 s overlays have ended and every key has fired.
		assertTrue(player._overlaysDisplayed.isEmpty());
		assertTrue(player._dynamicTracking.isEmpty());
	}

	@Test
	public void midrollPlaysItsBreakThenResumesTheUnitWhereItWas() throws Exception {
		mediaOf(40000);
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", "http://h/v.mp4")).setup();
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		surfaceReady(player);
		File vast = File.createTempFile("break", ".xml");
		// A VAST with one inline linear ad whose only media file is the break clip.
		Files.write(vast.toPath(), "<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles><MediaFile>http://h/break.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>".getBytes());
		// The midroll window is 5 to 6 s and the preroll window is 0 to 1 s.
		APSMediaOverlay midroll = text("5", "6"), preroll = text("0", "1");
		midroll.type = preroll.type = "com.minevel.mp.overlays.midroll";
		// Both overlays share one parameters map, so the URL put next applies to the preroll as
		// well.
		midroll.parameters = preroll.parameters = new HashMap<String, Object>();
		midroll.parameters.put("url", vast.toURI().toString());
		APSMediaUnit unit = new APSMediaUnit();
		unit.url = "http://h/w.mp4";
		unit.addOverlay(preroll);
		unit.addOverlay(text("0", "100%"));
		unit.addOverlay(midroll);
		player.setMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(unit)));
		// The preroll at 0 s fires at once, so the break plays before the unit.
		player.next();
		// the break at the start: the resumed unit's overlay still ends with the media
		idle(0);
		assertEquals("http://h/break.mp4", player.getCurrentPlayingUrl());
		sized(player);
		// 40000 ms lets the 40 s break end; the second sized call handles the resumed unit.
		idle(40000);
		sized(player);
		tickAt(player, 0);
		// 100% of the 40 s unit is 40 s.
		assertEquals(40, player._overlaysDisplayed.get(1).endPoint());

		tickAt(player, 5);
		assertEquals("http://h/break.mp4", player.getCurrentPlayingUrl());
		sized(player);
		idle(40000);
		assertEquals("http://h/w.mp4", player.getCurrentPlayingUrl());
		sized(player);
		// Playback resumes at 5 s, the second at which the midroll fired.
		assertEquals(5, player.currentPlaybackTime() / 1000);
		assertTrue(player.isPlaying());
	}

	// A source that cannot be set ends its unit as an error and the next plays, first or later in the queue; closing the screen drops the queue
	@Test
	public void unsettableSourceEndsItsUnitAndClosingEndsTheQueue() throws Exception {
		mediaOf(40000);
		// Setting this source throws IOException; both the screen's own URL and the unsettable
		// unit use it.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://h/v.mp4"), new IOException());
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", "http://h/v.mp4")).setup();
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		APSMediaUnit next = new APSMediaUnit(), unsettable = new APSMediaUnit();
		next.url = "http://h/w.mp4";
		unsettable.url = "http://h/v.mp4";
		unsettable.addOverlay(text("0", "5"));
		// copyWithZone gives the queue distinct unit objects after the unsettable one.
		player.insertMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(next, unsettable, next.copyWithZone(), next.copyWithZone())));
		surfaceReady(player);
		sized(player);
		assertTrue(player.isPlaying());
		idle(40000);
		// the plain clip after the unsettable one shows its own controls alone
		assertEquals(1, player._overlaysToDisplay.size() + player._overlaysDisplayed.size());
		sized(player);
		assertTrue(player.isPlaying());
		// Destroying the screen stops processing even though a queued copy has not yet played.
		controller.pause().stop().destroy();
		controller = null;
		assertFalse(player.isProcessing());
	}

	/**
	 * Start and end take absolute seconds ("30"), percentages of the duration ("25%") or an offset
	 * after the start ("+2").
	 */
	private static APSMediaOverlay text(String start, String end) {
		APSMediaOverlay overlay = new APSMediaOverlay();
		overlay.type = "com.minevel.mp.overlays.text";
		overlay.setStartPoint(start);
		overlay.setEndPoint(end);
		return overlay;
	}
}
