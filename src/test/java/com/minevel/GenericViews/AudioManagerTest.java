/*
 * Tests of the audio screen and its MusicService, driven through Robolectric's MediaPlayer shadow.
 * open launches the app and serves an audio.xml with a seek button, a stop button and three songs.
 * It registers fake media with chosen durations and failures, pushes the audio screen, then
 * creates and starts by hand the MusicService the screen asked for. Each test waits on the shadow
 * player's state, then checks the screen's labels, seek bar, playlist rows, navigation bar and
 * notification. release interrupts the seek bar thread and clears the static mediaController and
 * audioManager so nothing carries into the next test.
 */
package com.minevel.GenericViews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minevel.AppHarness;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Main.StartActivity;
import com.minevel.Utilities.MusicService;
import com.minevel.Utilities.UtilitiesClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioManagerTest {

	private MainActivity main;
	private AudioManagerViewController screen;
	private String three;

	// From the launcher, an audio screen served by the server stand-in: an asset song, then two
	// URL songs of which the second fails as soon as it plays. The player shadow doesn't decode,
	// so the asset logo.png stands for a sound file.
	private void open(int firstDuration, String firstSong) throws Exception {
		// Static state left by an earlier test is cleared before launching.
		GlobalSettings.mediaController = null;
		main = AppHarness.launch();
		// Song URLs point into the local server's music/ folder; the player shadow plays whatever
		// MediaInfo is registered for each URL, so no files need to exist there.
		String base = CoreGlobalSettings.getXUrl().replace("d.php", "music/");
		three = base + "three.mp3";
		AppHarness.serve("audio.xml", "<screen><cfg avi=\"audio\" title=\"Music\"/><b t=\"30s\" a=\"seek:\" pr=\"30\"/><b t=\"Stop\" a=\"stop\"/>"
				+ "<e n=\"One\" d=\"Ann\" m=\"" + firstSong + "\"/><e n=\"Two\" d=\"Bob\" m=\"" + base + "two.mp3\"/><e n=\"Three\" m=\"" + three + "\"/></screen>");
		// Every asset file descriptor maps to the single data source "asset", so whichever asset
		// the first song names is found under that key.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// The duration is in milliseconds; with 1000 the first song completes after one second of
		// looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(firstDuration, 0));
		MediaInfo broken = new MediaInfo(60000, 0);
		// The error fires 100 ms into playback, so the second song does start before it fails.
		broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "two.mp3"), broken);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(three), new MediaInfo(60000, 0));

		main.pushView(UtilitiesClass.getViewControllerOfType(main, "audio", new Intent().putExtra("paramXml", "audio.xml")));
		// the system runs the service the screen starts
		AppHarness.waitFor(() -> shadowOf(main).peekNextStartedService() != null);
		// Robolectric does not run started services itself, so the captured start intent is turned
		// into a created service and given startCommand with flags 0 and start id 1.
		Robolectric.buildService(MusicService.class, shadowOf(main).getNextStartedService()).create().startCommand(0, 1);
		// The screen object the tests inspect is read back from GlobalSettings.audioManager once
		// the service runs.
		screen = GlobalSettings.audioManager;
		AppHarness.waitFor(() -> player() != null && player().getState() == ShadowMediaPlayer.State.STARTED);
	}

	// The service and the seek bar's thread must not outlive the test
	@After
	public void release() {
		// screen is still null when open failed before assigning it.
		if (screen != null && screen.seekBarThread != null)
			screen.seekBarThread.interrupt();
		GlobalSettings.mediaController = null;
		GlobalSettings.audioManager = null;
	}

	private ShadowMediaPlayer player() {
		// Returns null until the service exists and has made its player, so waitFor conditions can
		// poll before then without a NullPointerException.
		return MusicService.getInstance() != null && MusicService.getInstance().getMediaPlayer() != null ? shadowOf(MusicService.getInstance().getMediaPlayer()) : null;
	}

	// A view of the navigation bar by its text
	private View bar(String text) {
		// Buttons are found by their text: the t values of the served b elements, or the playing
		// indicator.
		ViewGroup bar = (ViewGroup) screen.navigationBarLayout;
		for (int i = 0; i < bar.getChildCount(); i++)
			if (((TextView) bar.getChildAt(i)).getText().toString().equals(text))
				return bar.getChildAt(i);
		// null when no button has that text, so a caller's getVisibility or performClick would
		// then throw.
		return null;
	}

	@Test
	public void playsTheFirstSongWithANoticeThatBringsTheAppBack() throws Exception {
		// The asset stands for the first song; at 60 s long it is still playing throughout the
		// checks.
		open(60000, "logo.png");
		assertEquals("One", screen.songView.getText().toString());
		assertEquals("Ann", screen.artistView.getText().toString());
		// The seek bar's maximum is the song's duration in milliseconds.
		assertEquals(60000, screen.seekBar.getMax());
		assertEquals(View.VISIBLE, bar("\u266B").getVisibility());

		NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the layout resource id it is posted under.
		Notification notice = shadowOf(manager).getNotification(R.layout.custom_audiomanagernotification);
		// The text joins the playing entry's d and n attributes with " - ".
		assertEquals("Ann - One", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Playing"));
		// A channel must exist for the notice's channel id.
		assertNotNull(manager.getNotificationChannel(notice.getChannelId()));

		// Sending the content intent must start StartActivity in a new task, as a start from
		// outside an activity needs.
		notice.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent front = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void completionPlaysTheNextAndAnUnplayableSongIsSkipped() throws Exception {
		open(1000, "logo.png");
		// The 1 s first song completes, the second errors 100 ms in, so playback moves on to index
		// 2.
		AppHarness.waitFor(() -> MusicService.getInstance().currentPosition == 2 && player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(three, player().getSourceUri().toString());
		assertEquals("Three", screen.songView.getText().toString());
		// The failed song's row is disabled and the next one stays enabled.
		assertFalse(screen.playListAdapter.getView(1, null, null).isEnabled());
		assertTrue(screen.playListAdapter.getView(2, null, null).isEnabled());

		// the greyed song chosen stops the music, and play plays the last song again
		MusicService.getInstance().playSong(1);
		assertEquals(MusicService.State.Stopped, MusicService.getInstance().mState);
		screen.playButton.performClick();
		AppHarness.waitFor(() -> player().getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(three, player().getSourceUri().toString());
	}

	@Test
	public void thePreviousControlPlaysTheSongBefore() throws Exception {
		open(60000, "logo.png");
		// Moving to the third song leaves a song before it for the previous control.
		MusicService.getInstance().playSong(2);
		AppHarness.waitFor(() -> player().getState() == ShadowMediaPlayer.State.STARTED);
		((ViewGroup) screen.playButton.getParent()).getChildAt(0).performClick();
		assertEquals("Two", screen.songView.getText().toString());
		assertTrue(player().getSourceUri().toString().endsWith("two.mp3"));
	}

	@Test
	public void aSongThatCantBeOpenedIsSkipped() throws Exception {
		// missing.mp3 has no registered media, so opening it fails; the row is disabled and the
		// service moves past index 0.
		open(60000, "missing.mp3");
		assertFalse(screen.playListAdapter.getView(0, null, null).isEnabled());
		assertTrue(MusicService.getInstance().currentPosition > 0);

		// so are links that can't be set, failing as on a device; when all failed the music stops
		String base = three.replace("three.mp3", "");
		// four.mp3 throws IOException when set as the data source; five.mp3 has no MediaInfo at
		// all.
		ShadowMediaPlayer.addException(DataSource.toDataSource(base + "four.mp3"), new IOException());
		// With EMULATE, calls made in a wrong player state act as a device's player would instead
		// of being silently ignored.
		player().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		ArrayList<HashMap<String, Object>> songs = new ArrayList<>();
		for (String song : new String[] {"four", "five"})
			songs.add(new HashMap<String, Object>(Map.of("n", song, "m", base + song + ".mp3")));
		MusicService.getInstance().addSongs(songs, true);
		MusicService.getInstance().playSong(0);
		// The service marks a failed song by putting "true" under "error" in that song's map.
		assertEquals("true", songs.get(1).get("error"));
		assertEquals(MusicService.State.Stopped, MusicService.getInstance().mState);
		// After every song has failed, the player is left IDLE rather than STOPPED.
		assertEquals(ShadowMediaPlayer.State.IDLE, player().getState());
	}

	@Test
	public void pausesResumesSeeksAndStops() throws Exception {
		open(60000, "logo.png");
		// The first click pauses because open left the player started.
		screen.playButton.performClick();
		assertEquals(ShadowMediaPlayer.State.PAUSED, player().getState());
		assertEquals("\u25B6", screen.playButton.getText().toString());
		// While paused, the playing indicator in the bar is hidden.
		assertEquals(View.GONE, bar("\u266B").getVisibility());
		screen.playButton.performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player().getState());

		// The "30s" button runs seek: with pr 30, a 30 s target.
		bar("30s").performClick();
		// The seek bar must go past 30000 ms, showing its thread keeps updating after the seek.
		AppHarness.waitFor(() -> MusicService.getInstance().getMediaPlayer().getCurrentPosition() >= 30000 && screen.seekBar.getProgress() > 30000);

		bar("Stop").performClick();
		// Stop must also end the seek bar thread, which then resets the bar to 0.
		AppHarness.waitFor(() -> player().getState() == ShadowMediaPlayer.State.STOPPED && !screen.seekBarThread.isAlive());
		assertEquals(0, screen.seekBar.getProgress());
		// Stopping takes the service out of the foreground too.
		assertTrue(shadowOf(MusicService.getInstance()).isForegroundStopped());
	}
}
