/*
 * Drives the video screen under Robolectric and checks that the shared APSMediaPlayer starts,
 * keeps playing across a leave and return, and finishes. It covers a plain media URL, the URL
 * handed over by a launched action, and a YouTube URL played through a WebView page. Time and
 * media events are supplied by hand through the helpers of APSMediaPlayerTest: mediaOf sets the
 * clip length, surfaceReady fakes the surface, sized completes preparation and sizing, and idle
 * advances the main looper. Every test must call open, because the @After method tears down the
 * controller that open stores.
 */
package com.minevel.Utilities;

import static com.minevel.media.APSMediaPlayerTest.idle;
import static com.minevel.media.APSMediaPlayerTest.mediaOf;
import static com.minevel.media.APSMediaPlayerTest.sized;
import static com.minevel.media.APSMediaPlayerTest.surfaceReady;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.minevel.AppHarness;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.media.APSMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private ActivityController<VideoPlayer> controller;

	/**
	 * Builds the screen with the URL as its "url" extra and fakes the surface, which the shadow
	 * never creates. It then returns the player singleton, so player state is reached through
	 * getInstance and not through the screen.
	 */
	private APSMediaPlayer open(String url) {
		controller = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("url", url)).setup();
		APSMediaPlayer player = APSMediaPlayer.getInstance();
		surfaceReady(player);
		return player;
	}

	@After
	public void stop() {
		// Only open sets the controller, so a test that never calls open would fail here with a
		// NullPointerException.
		controller.pause().stop().destroy();
	}

	@Test
	public void playsAPlainUrlToItsEnd() throws Exception {
		// The clip lasts 3000 ms, so the later idle(3500) runs past its end.
		mediaOf(3000);
		APSMediaPlayer player = open("http://h/v.mp4");
		sized(player);
		assertTrue(player.isPlaying());
		// left briefly, it plays on once the screen and its surface are back
		controller.pause().stop().restart().resume();
		// A restart creates no surface under the shadow, so the surface callbacks are faked again
		// before checking playback.
		surfaceReady(player);
		assertTrue(player.isPlaying());
		// At 3500 ms the 3000 ms clip has completed, so the player is no longer processing.
		idle(3500);
		assertFalse(player.isProcessing());
	}

	@Test
	public void theVideoActionStartsThePlayerOfItsUrl() throws Exception {
		MainActivity main = AppHarness.launch();
		AppHarness.run(GlobalSettings.currentView, "a", "video:", "pr", "http://h/v.mp4");
		// The shadow records startActivity instead of running it, so the test waits for the record
		// and then opens VideoPlayer itself with the recorded URL.
		AppHarness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), started.getComponent().getClassName());
		mediaOf(3000);
		APSMediaPlayer player = open(started.getStringExtra("url"));
		sized(player);
		assertTrue(player.isPlaying());
	}

	@Test
	public void playsAYoutubeUrlThroughItsOverlay() throws Exception {
		// No mediaOf is needed here, because this URL plays without a media player, as the null
		// player() shows.
		APSMediaPlayer player = open("https://www.youtube.com/watch?v=abc123");
		assertNull(player.player());
		// The overlay is the second child of the player's view group, and the WebView is its first
		// child; "player" is the name its JavaScript interface is registered under.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) player.viewController()).getChildAt(1)).getChildAt(0);
		Object page = shadowOf(web).getJavascriptInterface("player");

		// Reporting ready with 30.0 makes the player answer with a play command from 0.0, and the
		// duration later reads 30000, which is 30 s × 1000.
		call(page, "ready", 30.0);
		assertEquals("command('play',0.0)", shadowOf(web).getLastEvaluatedJavascript());
		call(page, "state", "playing");
		assertTrue(player.isPlaying());
		assertEquals(30000, player.duration());
		call(page, "state", "ended");
		assertFalse(player.isProcessing());
	}

	/**
	 * Invokes every public method of the given name, including inherited ones, with one argument.
	 * It then idles the looper at zero so that work posted by the call runs. setAccessible lets
	 * the call go through even when the page's own class is not public.
	 */
	private static void call(Object page, String name, Object argument) throws Exception {
		for (Method method : page.getClass().getMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(page, argument);
			}
		idle(0);
	}
}
