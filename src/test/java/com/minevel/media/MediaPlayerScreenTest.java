/*
 * Runs the media screen end to end under Robolectric. open() serves a VAST document and the screen
 * XML through AppHarness, launches a widget screen holding the media screen, and readies the
 * APSMediaPlayer singleton. Each test then drives time with tickAt or idle, touches the overlays,
 * or runs screen actions. It checks two outputs: tracking hits the server logged, read by
 * tracked() and hits(), and alert dialogs the screen's action hooks raised, read by alerts(). The
 * seen index, set in open and advanced in alerts, makes each alerts() call return only the dialogs
 * shown since the call before it.
 */
package com.minevel.media;

import static com.minevel.media.APSMediaPlayerTest.idle;
import static com.minevel.media.APSMediaPlayerTest.sized;
import static com.minevel.media.APSMediaPlayerTest.tickAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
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
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerScreenTest {

	/**
	 * Every event gets a Tracking URL ending in t/ plus its name, so the server logs it as "GET
	 * /t/<event>" and tracked() can read it back by name.
	 */
	private static final String[] EVENTS = {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "rewind", "skip", "mute"};
	private String base;
	private MediaPlayerViewController screen;
	private APSMediaPlayer player;
	private int seen;

	/**
	 * Builds one InLine Ad lasting 40 s. attributes goes inside the Ad tag; an empty string gives
	 * an Ad with no sequence, as with the fallback ad. The impression URL names the media, so two
	 * ads' impressions can be told apart (impression-good.mp4). extra is placed inside Linear, for
	 * example VideoClicks.
	 */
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
		// Records the dialogs already shown, so the first alerts() call counts only the dialogs
		// shown from here on.
		seen = ShadowDialog.getShownDialogs().size();
		MainActivity main = AppHarness.launch();
		// A URL ending in d.php becomes its directory; the paths t/ and media/ are then appended
		// to it.
		base = CoreGlobalSettings.getXUrl().replace("d.php", "");
		String vast = "<VAST version=\"3.0\">";
		// Ads come as triples of attributes, media and extra; a count that is not a multiple of 3
		// throws ArrayIndexOutOfBoundsException. BASE/ in extra is rewritten so that click
		// tracking also reaches the server log.
		for (int i = 0; i < ads.length; i += 3)
			vast += ad(ads[i], ads[i + 1], ads[i + 2].replace("BASE/", base));
		AppHarness.serve("media/ad.xml", vast + "</VAST>");
		String actions = "";
		// For each key this adds a pair such as ta="alert:" tpr="t", so that hook shows an alert
		// whose message is the key's letter; alerts() returns those letters.
		for (String event : new String[] {"t", "e", "f", "cd", "ch"})
			actions += " " + event + "a=\"alert:\" " + event + "pr=\"" + event + "\"";
		AppHarness.serve("media.xml", "<screen><cfg avi=\"media\" url=\"" + base + "media/ad.xml\"" + actions + "/></screen>");
		// The media element is 320 by 180, so the tap at (160, 90) in the first test lands at its
		// centre.
		AppHarness.serve("host.xml", "<screen><cfg avi=\"host\"/><e vt=\"media\" avi=\"media\" post=\"no\" px=\"media.xml\" x=\"0\" y=\"0\" w=\"320\" h=\"180\"/></screen>");
		MediaInfo broken = new MediaInfo(40000, 100);
		broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		// Every media file lasts 40000 ms. Only bad.mp4 reports MEDIA_ERROR_IO at 1000 ms, which
		// playbackErrorMovesToTheBuffetFallback reaches with idle(1000).
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(base + "media/bad.mp4")) ? broken : new MediaInfo(40000, 100));
		main.pushView(UtilitiesClass.getViewControllerOfType(main, "widget", new Intent().putExtra("paramXml", "host.xml")));
		// The screen is built asynchronously; it counts as ready once it has registered under its
		// avi name "media".
		AppHarness.waitFor(() -> GlobalSettings.activeViews.get("media") != null);
		screen = (MediaPlayerViewController) GlobalSettings.activeViews.get("media");
		player = APSMediaPlayer.getInstance();
		APSMediaPlayerTest.surfaceReady(player);
		sized(player);
	}

	// Waits (without moving the media clock) until the server has logged these tracking hits
	private void hits(String... events) throws Exception {
		// Polls up to 300 times at 20 ms intervals (about 6 s), because tracking requests reach
		// the server asynchronously. It never idles the looper, so the player's position stays
		// where the test put it.
		for (int i = 0; i < 300 && !tracked().containsAll(Arrays.asList(events)); i++)
			Thread.sleep(20);
		assertTrue(tracked() + " lacks " + Arrays.toString(events), tracked().containsAll(Arrays.asList(events)));
	}

	private ArrayList<String> tracked() {
		ArrayList<String> events = new ArrayList<String>();
		// The log keeps arrival order, which the subList check in the first test relies on.
		// substring(7) drops the 7-character "GET /t/" prefix, so "GET /t/midpoint" becomes
		// "midpoint".
		for (String line : AppHarness.log().split("\n"))
			if (line.startsWith("GET /t/"))
				events.add(line.substring(7));
		return events;
	}

	// Actions run from a timer, then on the main looper
	private void settle() throws InterruptedException {
		// Five rounds of a 20 ms sleep followed by idle(0). This gives the timer thread time to
		// post its actions, then runs them on the main looper.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(20);
			idle(0);
		}
	}

	// The alerts (the screen's actions) shown since the last call, sorted: actions of one moment run in any order
	private List<String> alerts() throws InterruptedException {
		settle();
		ArrayList<String> messages = new ArrayList<String>();
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Every dialog advances seen, but only AlertDialogs add a message. Sorting makes the
		// comparisons independent of the order in which actions of the same moment ran.
		for (; seen < shown.size(); seen++)
			if (shown.get(seen) instanceof AlertDialog)
				messages.add(shadowOf((AlertDialog) shown.get(seen)).getMessage().toString());
		Collections.sort(messages);
		return messages;
	}

	private void action(String name) throws InterruptedException {
		// Settling afterwards lets the action's timer-driven effects and tracking calls take place
		// before the test checks them.
		AppHarness.run(screen, "a", name);
		settle();
	}

	// The screen leaves: the player ends and its receivers go
	@After
	public void finish() throws InterruptedException {
		// screen stays null when open() failed before assigning it.
		if (screen != null) screen.onStop();
		settle();
	}

	private View overlay(String type) {
		// Iterates over a copy of the player's displayed overlays and returns the view of the
		// first one whose type ends with the given suffix; returns null when none matches.
		for (APSMediaOverlay overlay : new ArrayList<APSMediaOverlay>(player._overlaysDisplayed))
			if (overlay.type.endsWith(type))
				return ((APSMediaPlayerOverlayController) overlay.controller).getView();
		return null;
	}

	@Test
	public void vastUnitTracksShowsItsOverlaysAndRunsTheScreenActions() throws Exception {
		// The ClickThrough is an app action URL that shows the alert "clicked"; ClickTracking logs
		// the hit "click".
		open("sequence=\"1\"", "good.mp4", "<VideoClicks><ClickThrough>minevel-act://alert?clicked#media</ClickThrough><ClickTracking>BASE/t/click</ClickTracking></VideoClicks>");
		assertEquals(Arrays.asList("cd", "ch"), alerts());
		hits("impression-good.mp4", "start");
		// Child 1 of the player's view is the overlay layer; it holds exactly one overlay here.
		assertEquals(1, ((ViewGroup) ((ViewGroup) player.viewController()).getChildAt(1)).getChildCount());

		overlay("button").performClick();
		assertEquals(Arrays.asList("clicked"), alerts());
		long now = SystemClock.uptimeMillis();
		ViewGroup overlays = (ViewGroup) ((ViewGroup) player.viewController()).getChildAt(1);
		// A down and an up 50 ms apart at the centre of the player make a tap, which fires the t
		// hook and nothing else.
		overlays.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 160, 90, 0));
		overlays.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 160, 90, 0));
		assertEquals(Arrays.asList("t"), alerts());

		// A quartile of the 40 s duration is 10 s, so at 9 s firstQuartile must not have fired
		// yet, while the click hit from earlier does arrive.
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
		// From 30 s, idling 11 s passes the 40 s end. That fires complete and the f hook, and ch
		// comes with it.
		idle(11000);
		hits("complete");
		assertEquals(Arrays.asList("ch", "f"), alerts());
		// each after the one before (impression and start go out together, in any order)
		assertEquals(Arrays.asList("click", "firstQuartile", "pause", "resume", "midpoint", "thirdQuartile", "complete"), tracked().subList(2, tracked().size()));
	}

	@Test
	public void controlsAndPlayerActions() throws Exception {
		// Two ads with sequence 1 and 2, so a skip has a next ad to move to.
		open("sequence=\"1\"", "good.mp4", "", "sequence=\"2\"", "next.mp4", "");
		alerts();
		// In the control bar, child 0 toggles play and pause, child 1 is the position SeekBar, and
		// child 3 mutes (it gives the mute hit).
		ViewGroup bar = (ViewGroup) overlay("controls");
		action("hideControls");
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(Arrays.asList("ch"), alerts());
		action("showControls");
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(Arrays.asList("cd"), alerts());

		bar.getChildAt(0).performClick();
		assertFalse(player.isPlaying());
		bar.getChildAt(0).performClick();
		assertTrue(player.isPlaying());
		tickAt(player, 5);
		SeekBar position = (SeekBar) bar.getChildAt(1);
		// Progress 2000 lies before the position reached by tickAt(player, 5). Releasing the seek
		// bar there logs rewind, and playback continues.
		position.setProgress(2000);
		shadowOf(position).getOnSeekBarChangeListener().onStopTrackingTouch(position);
		assertTrue(player.isPlaying());
		bar.getChildAt(3).performClick();
		hits("pause", "resume", "rewind", "mute");

		action("tf");
		assertTrue(player.isFullscreen());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.viewController().getLayoutParams().width);
		// A second tf leaves full screen, and the player takes the embedded screen's width again.
		action("tf");
		assertEquals(screen.getLayoutParams().width, player.viewController().getLayoutParams().width);

		action("skip");
		// The next ad's media also needs a video size before the impression for next.mp4 and the
		// playback checks.
		sized(player);
		hits("skip", "impression-next.mp4");
		assertEquals(Arrays.asList("cd", "ch"), alerts());
		assertEquals(player.getCurrentPlayingUrl(), base + "media/next.mp4");
		// A skipped ad never logs complete.
		assertFalse(tracked().contains("complete"));
		action("stop");
		assertEquals(Arrays.asList("ch", "f"), alerts());
	}

	// The home screen is a media screen read from the files dir: the app starts, the player fills the screen and plays
	@Test
	public void mediaHomeScreenFillsTheScreenAndPlays() throws Exception {
		APSMediaPlayerTest.mediaOf(40000);
		// The lambda runs before the activity starts. It serves the VAST file, writes mhome.xml to
		// the files dir, and points the start intent at a media screen.
		MainActivity main = AppHarness.launch(() -> {
			base = CoreGlobalSettings.getXUrl().replace("d.php", "");
			try {
				AppHarness.serve("media/home.xml", "<VAST version=\"3.0\">" + ad("", "home.mp4", "") + "</VAST>");
				Files.write(new File(CoreGlobalSettings.getIntFilesDir(), "mhome.xml").toPath(), ("<screen><cfg avi=\"mhome\" url=\"" + base + "media/home.xml\"/></screen>").getBytes());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			AppHarness.start.putExtra("viewType", "media").putExtra("paramXml", "mhome.xml");
		});
		// The home screen is the first entry on the view stack.
		screen = (MediaPlayerViewController) main.viewStack.get(0);
		player = APSMediaPlayer.getInstance();
		// Runs the pending layout, so the sizes compared next are the laid-out ones.
		idle(0);
		assertEquals(Arrays.asList(main.holder.getWidth(), main.holder.getHeight()), Arrays.asList(player.viewController().getWidth(), player.viewController().getHeight()));
		// Guards the equality above from passing with 0 == 0.
		assertTrue(player.viewController().getWidth() > 0);
		APSMediaPlayerTest.surfaceReady(player);
		sized(player);
		assertTrue(player.isPlaying());
		assertEquals(base + "media/home.mp4", player.getCurrentPlayingUrl());
	}

	@Test
	public void playbackErrorMovesToTheBuffetFallback() throws Exception {
		// The first ad carries sequence 1 and fails; the second has no sequence and is the one
		// moved to after the error.
		open("sequence=\"1\"", "bad.mp4", "", "", "fallback.mp4", "");
		alerts();
		idle(1000);
		hits("error");
		// The error hook adds e to the cd and ch the ad's start already showed.
		assertEquals(Arrays.asList("cd", "ch", "e"), alerts());
		sized(player);
		hits("impression-fallback.mp4", "start");
		assertTrue(player.isPlaying());
	}
}
