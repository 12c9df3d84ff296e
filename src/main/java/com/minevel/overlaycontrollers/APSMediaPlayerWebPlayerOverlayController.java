/*
 * Hosts a scripted video page in a WebView and bridges it to the player. Page events arrive
 * through the "player" JavaScript interface on a bridge thread, and ready and state are reposted
 * to the UI thread. The player's play, pause and seek calls go back to the page as command()
 * evaluations. Once stop runs, later events and commands are ignored and the page is blanked.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaPlayer.MPMoviePlaybackState;

/**
 * A web video player that is the source of a unit without url: it tells the player when it can
 * play and when it has ended, and answers the player's playback calls.
 */
public abstract class APSMediaPlayerWebPlayerOverlayController extends APSMediaPlayerOverlayController {
	private volatile MPMoviePlaybackState state = MPMoviePlaybackState.MPMoviePlaybackStopped;
	/**
	 * These fields are volatile because time() writes them on the bridge thread while the player
	 * reads them on its own threads.
	 */
	private volatile int duration, position;
	private volatile float loaded;
	/**
	 * Once true, this flag is never reset, so each controller serves a single playback.
	 */
	private boolean stopped;

	// The page defines command(name, seconds) for play, pause and seek, and reports to the object
	// "player": ready(durationSeconds), time(seconds, loadedFraction), state(playing|paused|ended).
	protected abstract String page();

	@Override
	protected View createView(Context context)
	{
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface public void ready(final double seconds)
			{
				ui.post(new Runnable() { @Override public void run() {
					// Seconds become milliseconds; for example, 12.5 gives 12500.
					duration = (int) (seconds * 1000);
					// The player is told the unit can play only while this controller has not been
					// stopped.
					if (!stopped) APSMediaPlayer.getInstance().loadStatePlayable();
				}});
			}
			@JavascriptInterface public void time(double seconds, double loadedFraction)
			{
				// These are not reposted: the method only stores values, and the volatile fields
				// make them visible to other threads.
				position = (int) (seconds * 1000);
				loaded = (float) loadedFraction;
			}
			@JavascriptInterface public void state(final String name)
			{
				ui.post(new Runnable() { @Override public void run() {
					if (stopped) return;
					// stop runs first, so any later event is ignored and the page is blanked
					// before the player moves on.
					if (name.equals("ended")) { stop(); APSMediaPlayer.getInstance().next(); }
					else if (name.equals("playing")) state = MPMoviePlaybackState.MPMoviePlaybackPlaying;
					else if (name.equals("paused")) state = MPMoviePlaybackState.MPMoviePlaybackPaused;
				}});
			}
		}, "player");
		// The player drops the view when the unit ends; a move to fullscreen keeps its parent.
		webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {}
			@Override public void onViewDetachedFromWindow(final View v)
			{
				// The parent check is posted, so a move to fullscreen has re-attached the view by
				// the time it runs.
				ui.post(new Runnable() { @Override public void run() { if (v.getParent() == null) stop(); } });
			}
		});
		// The base URL gives the inline page an https origin, from which it loads the player
		// scripts.
		webView.loadDataWithBaseURL("https://localhost/", page(), "text/html", "utf-8", null);
		return webView;
	}

	private void command(String name, double seconds)
	{
		// The seconds are added with Java's double formatting; for example, 12500 ms is sent as
		// 12.5.
		if (view != null && !stopped) ((WebView) view).evaluateJavascript("command('" + name + "'," + seconds + ")", null);
	}

	public MPMoviePlaybackState playbackState()
	{
		return state;
	}

	public int currentPlaybackTime()
	{
		return position;
	}

	public int duration()
	{
		return duration;
	}

	// The player multiplies this by the duration, so it is 1 once the whole video has loaded.
	public int playableDuration()
	{
		// The cast truncates, so this stays 0 until the loaded fraction reaches 1.0; for example,
		// 0.99 gives 0.
		return (int) loaded;
	}

	public void play()
	{
		command("play", 0);
	}

	public void pause()
	{
		command("pause", 0);
	}

	public void setCurrentPlaybackTime(int milliseconds)
	{
		// Milliseconds become seconds for the page; 12500 gives 12.5.
		command("seek", milliseconds / 1000.0);
	}

	public void stop()
	{
		stopped = true;
		state = MPMoviePlaybackState.MPMoviePlaybackStopped;
		// Loading about:blank unloads the page, which ends its media and scripts.
		if (view != null) ((WebView) view).loadUrl("about:blank");
	}
}
