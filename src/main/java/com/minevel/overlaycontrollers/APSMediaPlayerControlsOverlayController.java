/*
 * Builds the playback bar from bit flags and wires its buttons straight to the player singleton.
 * It stays in step through local broadcasts: hide and show requests toggle the bar and are re-sent
 * as hidden or displayed notifications. A hidden notification it did not send itself removes the
 * bar and unregisters its receiver. update, driven with durations and positions, refreshes the
 * seek bar and labels.
 */
package com.minevel.overlaycontrollers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.minevel.media.APSMediaPlayer;

/**
 * The control bar: play/pause, position, fullscreen and mute, as bits 1, 2, 4 and 8 of
 * "aps_controls_components" (all when absent). It lives in the player view above the overlays.
 * Its buttons are not named play/pause: the player would call them for a unit without url.
 */
public class APSMediaPlayerControlsOverlayController extends APSMediaPlayerOverlayController {
	private TextView playPause, mute;
	private SeekBar position;
	/**
	 * The mute state lives only in this bar and starts unmuted, whatever the current volume is.
	 */
	private boolean muted;
	// controlshidden broadcasts sent by this bar; any other one means the unit has ended.
	private int hidesSent;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Matching by suffix covers the hide and show actions registered in createView.
			if (intent.getAction().endsWith(".controls.hide")) show(false);
			else if (intent.getAction().endsWith(".controls.show")) show(true);
			else if (hidesSent > 0) hidesSent--;
			else
			{
				// Unregistering first stops later broadcasts from reaching a bar that is being
				// removed.
				LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
				if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
			}
		}
	};

	@Override
	protected View createView(Context context)
	{
		final APSMediaPlayer player = APSMediaPlayer.getInstance();
		// The default 0xF turns on all four bits; for example, 5 gives only play/pause and
		// fullscreen.
		int components = integer("aps_controls_components", 0xF);
		LinearLayout bar = new LinearLayout(context);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(0x80000000);
		// The label text comes from refresh, and each tap decides between play and pause from the
		// current isPlaying.
		if ((components & 1) != 0) playPause = button(bar, new View.OnClickListener() {
			@Override public void onClick(View v) { if (player.isPlaying()) player.pause(); else player.play(); refresh(); }
		});
		if ((components & 2) != 0)
		{
			position = new SeekBar(context);
			position.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
				@Override public void onStartTrackingTouch(SeekBar seekBar) {}
				// The seek happens only on release, so dragging does not seek at each step;
				// progress uses the same units that update passes in.
				@Override public void onStopTrackingTouch(SeekBar seekBar) { player.seekTo(seekBar.getProgress()); }
			});
			bar.addView(position, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		if ((components & 4) != 0) button(bar, new View.OnClickListener() {
			@Override public void onClick(View v) { player.toggleFullscreen(); }
		}).setText("Fullscreen");
		if ((components & 8) != 0) mute = button(bar, new View.OnClickListener() {
			@Override public void onClick(View v)
			{
				muted = !muted;
				MediaPlayer mediaPlayer = player.player();
				if (mediaPlayer != null) mediaPlayer.setVolume(muted ? 0 : 1, muted ? 0 : 1);
				// The MediaPlayer volume is set only when one exists, but the player is always
				// told 0 or 1.
				player.volumeChanged(muted ? 0 : 1);
				refresh();
			}
		});
		refresh();
		IntentFilter filter = new IntentFilter(APSMediaPlayer.APSMoviePlayerControlsHiddenNotification);
		filter.addAction("com.minevel.mp.notifications.controls.hide");
		filter.addAction("com.minevel.mp.notifications.controls.show");
		// Registered once at creation, and unregistered only when an unexpected hidden
		// notification arrives.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		return bar;
	}

	private TextView button(LinearLayout bar, View.OnClickListener listener)
	{
		TextView button = label(bar.getContext(), null);
		button.setPadding(20, 0, 20, 0);
		button.setOnClickListener(listener);
		bar.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return button;
	}

	private void refresh()
	{
		if (playPause != null) playPause.setText(APSMediaPlayer.getInstance().isPlaying() ? "Pause" : "Play");
		if (mute != null) mute.setText(muted ? "Unmute" : "Mute");
	}

	private void show(boolean visible)
	{
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The counter goes up before sending, so this receiver's own copy of the hidden
		// notification is matched and discarded instead of ending the bar.
		if (!visible) hidesSent++;
		LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(new Intent(visible ? APSMediaPlayer.APSMoviePlayerControlsDisplayedNotification : APSMediaPlayer.APSMoviePlayerControlsHiddenNotification));
	}

	// Added to the player view, the parent of the overlay container.
	@Override
	public void addViewToContainer(ViewGroup container)
	{
		((ViewGroup) container.getParent()).addView(view);
		// Showing on insertion also broadcasts the displayed notification, and the hidden counter
		// is left as it is.
		show(true);
	}

	public void update(int duration, int currentPosition)
	{
		if (position != null)
		{
			// The max is set before the progress, so the progress is not clamped to the old max.
			position.setMax(duration);
			position.setProgress(currentPosition);
		}
		refresh();
	}
}
