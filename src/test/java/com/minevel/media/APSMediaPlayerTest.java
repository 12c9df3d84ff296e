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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class APSMediaPlayerTest {

	private ActivityController<VideoPlayer> controller;

	// Every media source lasts 40 s and prepares at once
	public static void mediaOf(int milliseconds) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(milliseconds, 0));
	}

	// The first surface of the player, then the video size, which starts playback
	public static void surfaceReady(APSMediaPlayer player) {
		SurfaceView surface = (SurfaceView) ((ViewGroup) player.viewController()).getChildAt(0);
		for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(surface.getHolder());
		idle(0);
	}

	public static void sized(APSMediaPlayer player) {
		idle(0);
		player.onVideoSizeChanged(player.player(), 640, 360);
		idle(0);
	}

	public static void idle(int milliseconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	// One timer tick at the given media second; the real timer is stopped so ticks come only from here
	static void tickAt(APSMediaPlayer player, int second) {
		player.timerTask.cancel();
		idle(second * 1000 - player.currentPlaybackTime());
		player.timerTask.run();
		idle(0);
	}

	@After
	public void stop() {
		if (controller != null) controller.pause().stop();
	}

	@Test
	public void overlayWindowsAndProgressKeysFollowTheDuration() {
		mediaOf(40000);
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", "http://h/v.mp4")).setup();
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		surfaceReady(player);

		APSMediaUnit unit = new APSMediaUnit();
		unit.url = "http://h/w.mp4";
		unit.controlsDisplay = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
		APSMediaOverlay quarter = text("25%", "30"), short_ = text("5", "+2");
		unit.addOverlay(quarter);
		unit.addOverlay(short_);
		for (String event : new String[] {"firstQuartile", "midpoint", "thirdQuartile", "00:00:07", "pause"})
			unit.trackingURLs.put(event, new ArrayList<String>(Arrays.asList("http://127.0.0.1:1/" + event)));
		player.setMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(unit)));
		player.next();
		sized(player);

		tickAt(player, 0);
		assertEquals(new HashSet<String>(Arrays.asList("7", "10", "20", "30")), player._dynamicTracking.keySet());
		tickAt(player, 5);
		assertEquals(Arrays.asList(short_), player._overlaysDisplayed);
		tickAt(player, 8);
		assertFalse(player._dynamicTracking.containsKey("7"));
		tickAt(player, 10);
		assertTrue(player._overlaysDisplayed.contains(quarter));
		assertFalse(player._overlaysDisplayed.contains(short_));
		tickAt(player, 31);
		assertTrue(player._overlaysDisplayed.isEmpty());
		assertTrue(player._dynamicTracking.isEmpty());
	}

	private static APSMediaOverlay text(String start, String end) {
		APSMediaOverlay overlay = new APSMediaOverlay();
		overlay.type = "com.minevel.mp.overlays.text";
		overlay.setStartPoint(start);
		overlay.setEndPoint(end);
		return overlay;
	}
}
