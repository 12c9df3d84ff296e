package com.minevel.media;

import static com.minevel.media.APSMediaPlayerTest.idle;
import static com.minevel.media.APSMediaPlayerTest.sized;
import static com.minevel.media.APSMediaPlayerTest.tickAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.GenericViews.MediaPlayerViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerScreenTest {

	private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "rewind", "skip", "mute"};
	private String base;
	private MediaPlayerViewController screen;
	private APSMediaPlayer player;

	private String ad(String attributes, String media, String extra) {
		String tracking = "";
		for (String event : EVENTS)
			tracking += "<Tracking event=\"" + event + "\">" + base + "t/" + event + "</Tracking>";
		return "<Ad " + attributes + "><InLine><Impression>" + base + "t/impression-" + media + "</Impression><Error>" + base + "t/error</Error><Creatives>"
				+ "<Creative><Linear><Duration>00:00:40</Duration><TrackingEvents>" + tracking + "</TrackingEvents>"
				+ "<MediaFiles><MediaFile type=\"video/mp4\">" + base + "media/" + media + "</MediaFile></MediaFiles>" + extra + "</Linear></Creative></Creatives></InLine></Ad>";
	}

	// From the launcher, a widget screen holding a media screen whose url is a VAST document on the server
	// stand-in; each player event of the screen runs an alert naming it
	private void open(String... ads) throws Exception {
		MainActivity main = AppHarness.launch();
		base = CoreGlobalSettings.getXUrl().replace("d.php", "");
		String vast = "<VAST version=\"3.0\">";
		for (int i = 0; i < ads.length; i += 3)
			vast += ad(ads[i], ads[i + 1], ads[i + 2]);
		AppHarness.serve("media/ad.xml", vast + "</VAST>");
		String actions = "";
		for (String event : new String[] {"t", "e", "f", "cd", "ch"})
			actions += " " + event + "a=\"alert:\" " + event + "pr=\"" + event + "\"";
		AppHarness.serve("media.xml", "<screen><cfg avi=\"media\" url=\"" + base + "media/ad.xml\"" + actions + "/></screen>");
		AppHarness.serve("host.xml", "<screen><cfg avi=\"host\"/><e vt=\"media\" avi=\"media\" post=\"no\" px=\"media.xml\" x=\"0\" y=\"0\" w=\"320\" h=\"180\"/></screen>");
		MediaInfo broken = new MediaInfo(40000, 0);
		broken.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.toString().endsWith("bad.mp4") ? broken : new MediaInfo(40000, 0));
		main.pushView(UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", "host.xml")));
		try { AppHarness.waitFor(() -> GlobalSettings.activeViews.get("media") != null); } catch (AssertionError e) { System.out.println("DBG " + GlobalSettings.activeViews.keySet() + " LOG " + AppHarness.log()); throw e; }
		screen = (MediaPlayerViewController) GlobalSettings.activeViews.get("media");
		player = APSMediaPlayer.getInstance();
		APSMediaPlayerTest.surfaceReady(player);
		sized(player);
		System.out.println("DBG2 " + player.isProcessing() + " " + screen.configs + " " + player._overlaysDisplayed.size() + " LOG " + AppHarness.log());
	}

	// Waits (without moving the media clock) until the server has logged these tracking hits
	private void hits(String... events) throws Exception {
		for (int i = 0; i < 300 && !tracked().containsAll(Arrays.asList(events)); i++)
			Thread.sleep(20);
		assertTrue(tracked() + " lacks " + Arrays.toString(events), tracked().containsAll(Arrays.asList(events)));
	}

	private ArrayList<String> tracked() {
		ArrayList<String> events = new ArrayList<String>();
		for (String line : AppHarness.log().split("\n"))
			if (line.startsWith("GET /t/"))
				events.add(line.substring(7));
		return events;
	}

	private String alert() {
		idle(0);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void action(String name) {
		HashMap<String, Object> action = new HashMap<String, Object>();
		action.put("a", name);
		ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(action), screen);
		idle(0);
	}

	@After
	public void finish() {
		if (player != null) player.finish();
	}

	private View overlay(String type) {
		for (APSMediaOverlay overlay : new ArrayList<APSMediaOverlay>(player._overlaysDisplayed))
			if (overlay.type.endsWith(type))
				return ((APSMediaPlayerOverlayController) overlay.controller).getView();
		return null;
	}

	@Test
	public void vastUnitTracksShowsItsOverlaysAndRunsTheScreenActions() throws Exception {
		open("sequence=\"1\"", "good.mp4", "<VideoClicks><ClickThrough>minevel-act://alert?clicked#media</ClickThrough><ClickTracking>" + base + "t/click</ClickTracking></VideoClicks>");
		assertEquals("cd", alert());
		hits("impression-good.mp4", "start");
		assertEquals(1, ((ViewGroup) ((ViewGroup) player.viewController()).getChildAt(1)).getChildCount());

		overlay("button").performClick();
		assertEquals("clicked", alert());
		long now = SystemClock.uptimeMillis();
		ViewGroup overlays = (ViewGroup) ((ViewGroup) player.viewController()).getChildAt(1);
		overlays.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 90, 0));
		overlays.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 90, 0));
		assertEquals("t", alert());

		tickAt(player, 9);
		hits("click");
		assertFalse(tracked().contains("firstQuartile"));
		tickAt(player, 10);
		hits("firstQuartile");
		action("pause");
		hits("pause");
		action("play");
		hits("resume");
		tickAt(player, 20);
		hits("midpoint");
		tickAt(player, 30);
		hits("thirdQuartile");
		idle(11000);
		hits("complete");
		assertEquals("f", alert());
		assertEquals(Arrays.asList("impression-good.mp4", "start", "click", "firstQuartile", "pause", "resume", "midpoint", "thirdQuartile", "complete"), tracked());
	}

	@Test
	public void controlsAndPlayerActions() throws Exception {
		open("sequence=\"1\"", "good.mp4", "", "sequence=\"2\"", "next.mp4", "");
		ViewGroup bar = (ViewGroup) overlay("controls");
		action("hideControls");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals("ch", alert());
		action("showControls");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("cd", alert());

		bar.getChildAt(0).performClick();
		assertFalse(player.isPlaying());
		bar.getChildAt(0).performClick();
		assertTrue(player.isPlaying());
		tickAt(player, 5);
		SeekBar position = (SeekBar) bar.getChildAt(1);
		position.setProgress(2000);
		shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
		assertTrue(player.isPlaying());
		bar.getChildAt(3).performClick();
		hits("pause", "resume", "rewind", "mute");

		action("tf");
		assertTrue(player.isFullscreen());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.viewController().getLayoutParams().width);
		action("tf");
		assertEquals(screen.getLayoutParams().width, player.viewController().getLayoutParams().width);

		action("skip");
		hits("skip", "impression-next.mp4");
		assertEquals(player.getCurrentPlayingUrl(), base + "media/next.mp4");
		assertFalse(tracked().contains("complete"));
		action("stop");
		assertEquals("f", alert());
	}

	@Test
	public void playbackErrorMovesToTheBuffetFallback() throws Exception {
		open("sequence=\"1\"", "bad.mp4", "", "", "fallback.mp4", "");
		hits("error");
		assertEquals("e", alert());
		sized(player);
		hits("impression-fallback.mp4", "start");
		assertTrue(player.isPlaying());
	}
}
