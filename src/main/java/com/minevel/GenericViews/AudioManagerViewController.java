/*
 * An audio screen built on GenericViewController and kept in step with MusicService, a singleton
 * that comes up asynchronously. configureChild starts the service if needed and polls every 100 ms
 * until it has a media player, then hands it the elements and plays the first one. While built or
 * resumed, this screen sits in GlobalSettings.audioManager, which the service's reports go
 * through; the slot is cleared on stop. A SeekBarThread moves the seek bar once a second while
 * playing, and a user drag pauses it until seek sends the new position.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.MusicService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An audio screen: its elements are the playlist (n song, d artist, i image, m media: an asset or
 * a URL) that MusicService plays. It shows the song with its image, a seek bar, the controls and
 * the list; GlobalSettings.audioManager holds it while it is shown, for the service's reports.
 */
public class AudioManagerViewController extends GenericViewController {

	// Follows the position of the playing song; interrupt() ends it
	public class SeekBarThread extends Thread {
		/**
		 * volatile because the seek bar listener sets it on the UI thread and this thread reads
		 * it.
		 */
		private volatile boolean paused = false;

		public void onPause() {
			paused = true;
		}

		public void onResume() {
			paused = false;
		}

		@Override
		public void run() {
			try {
				// Once a second it posts an update to the UI thread. While paused the post is
				// skipped, but the loop keeps sleeping.
				while (!isInterrupted()) {
					if (!paused)
						seekBar.post(new Runnable() {
							public void run() {
								MusicService service = MusicService.getInstance();
								// The position is in milliseconds, the same unit seek takes when
								// the user lets go of the bar.
								if (service != null && service.mState == MusicService.State.Playing)
									seekBar.setProgress(service.getMediaPlayer().getCurrentPosition());
							}
						});
					// interrupt() during sleep throws InterruptedException, which ends run; an
					// interrupt between sleeps is caught by the loop test.
					sleep(1000);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public SeekBar seekBar;
	public SeekBarThread seekBarThread;
	public BaseAdapter playListAdapter;
	RoundedImageView cover;
	TextView songView, artistView, playButton;

	public AudioManagerViewController(Context context) {
		super(context);
	}

	public AudioManagerViewController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	@Override
	public View initializeChild() {
		// Set before the views are built so the service's reports reach this screen from the
		// start.
		GlobalSettings.audioManager = this;
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(getIntegerRatio(10), getIntegerRatio(10), getIntegerRatio(10), 0);

		LinearLayout header = new LinearLayout(getContext());
		header.setGravity(Gravity.CENTER_VERTICAL);
		cover = new RoundedImageView(getContext());
		header.addView(cover, new LinearLayout.LayoutParams(getIntegerRatio(80), getIntegerRatio(80)));
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(getIntegerRatio(10), 0, 0, 0);
		songView = new TextView(getContext());
		songView.setTypeface(null, Typeface.BOLD);
		artistView = new TextView(getContext());
		texts.addView(songView);
		texts.addView(artistView);
		header.addView(texts);
		layout.addView(header);

		seekBar = new SeekBar(getContext());
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}

			public void onStartTrackingTouch(SeekBar bar) {
				// Stops the thread from moving the thumb under the user's finger.
				if (seekBarThread != null)
					seekBarThread.onPause();
			}

			public void onStopTrackingTouch(SeekBar bar) {
				// On release the bar's progress, in milliseconds, goes to the service.
				seek(bar.getProgress());
			}
		});
		layout.addView(seekBar);

		LinearLayout controls = new LinearLayout(getContext());
		controls.setGravity(Gravity.CENTER);
		control(controls, new OnClickListener() {
			public void onClick(View v) {
				previous(null);
			}
		}).setText("\u23EE");
		// No fixed label; updateControlState sets it from the playing state.
		playButton = control(controls, new OnClickListener() {
			public void onClick(View v) {
				play(null);
			}
		});
		control(controls, new OnClickListener() {
			public void onClick(View v) {
				next(null);
			}
		}).setText("\u23ED");
		control(controls, new OnClickListener() {
			public void onClick(View v) {
				stop(null);
			}
		}).setText("\u25A0");
		layout.addView(controls);

		playListAdapter = new BaseAdapter() {
			public int getCount() {
				return elements.size();
			}

			public Object getItem(int position) {
				return elements.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			// The song playing in bold; songs that could not be played are greyed
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
				HashMap<String, Object> song = elements.get(position);
				// The row text is "artist - song", or only the song when d is empty; d=X with n=Y
				// gives "X - Y".
				String artist = getVarValueString(song, song, "d", "");
				row.setText((artist.equals("") ? "" : artist + " - ") + getVarValueString(song, song, "n", ""));
				row.setPadding(0, getIntegerRatio(8), 0, getIntegerRatio(8));
				MusicService service = MusicService.getInstance();
				// The row index is compared with the service's currentPosition, so rows must
				// follow the order the songs were given to addSongs.
				row.setTypeface(null, service != null && service.currentPosition == position ? Typeface.BOLD : Typeface.NORMAL);
				// A row is enabled only when its error key is missing or "false".
				row.setEnabled(getVarValueString(song, song, "error", "false").equals("false"));
				return row;
			}
		};
		ListView list = new ListView(getContext());
		list.setAdapter(playListAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps do nothing until the service instance exists.
				if (MusicService.getInstance() != null)
					MusicService.getInstance().playSong(position);
			}
		});
		// Height 0 with weight 1 gives the list all the height left after the header, bar and
		// controls.
		layout.addView(list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		// Sets the play label and the seek bar before the screen first shows.
		updateControlState();
		return layout;
	}

	/**
	 * Adds a large text button to the row and returns it, so the caller can set its label.
	 */
	private TextView control(LinearLayout controls, OnClickListener listener) {
		TextView button = new TextView(getContext());
		button.setTextSize(24);
		button.setPadding(getIntegerRatio(15), getIntegerRatio(5), getIntegerRatio(15), getIntegerRatio(5));
		button.setOnClickListener(listener);
		controls.addView(button);
		return button;
	}

	@Override
	public void configureChild() {
		playListAdapter.notifyDataSetChanged();
		if (MusicService.getInstance() == null)
			parentActivity.startService(new Intent(parentActivity, MusicService.class));
		startPlaylist();
	}

	// The service comes up asynchronously: once it runs it gets the playlist and plays the first song
	private void startPlaylist() {
		MusicService service = MusicService.getInstance();
		// Retries every 100 ms on this view's handler, with no limit, until both the service and
		// its media player exist.
		if (service == null || service.getMediaPlayer() == null) {
			postDelayed(new Runnable() {
				public void run() {
					startPlaylist();
				}
			}, 100);
			return;
		}
		// Always starts from the first element, whatever the service played before.
		service.addSongs(elements, true);
		service.playSong(0);
	}

	public void setArtistSong(String image, String song, String artist) {
		songView.setText(song);
		artistView.setText(artist);
		// The cover is 80 points square and tagged with this screen's avi, the key under which
		// GenericViewController starts and stops ImageManager's queue.
		ImageManager.ImageRequest request = new ImageManager.ImageRequest(image, cover);
		request.aviOfView = avi;
		request.width = request.height = getIntegerRatio(80);
		ImageManager.getInstance().getImage(request);
	}

	// Called by the service when a song loads, plays or stops
	public void updateControlState() {
		MusicService service = MusicService.getInstance();
		boolean playing = service != null && service.mState == MusicService.State.Playing;
		playButton.setText(playing ? "\u275A\u275A" : "\u25B6");
		if (playing) {
			// A new thread is made once the old one has ended, for example after onStop
			// interrupted it, because a Thread can't be started twice.
			if (seekBarThread == null || !seekBarThread.isAlive()) {
				seekBarThread = new SeekBarThread();
				seekBarThread.start();
			}
			seekBarThread.onResume();
		} else if (service == null || service.mState == MusicService.State.Stopped) {
			seekBar.setProgress(0);
		}
		playListAdapter.notifyDataSetChanged();
		// Keeps the music sign in the current screen's navigation bar in step with playback.
		if (GlobalSettings.currentView != null)
			GlobalSettings.currentView.toggleEQWButton();
	}

	// A stream of unknown length can't be sought
	public void isSeekable(int duration) {
		// A duration of 0 or less disables dragging.
		seekBar.setEnabled(duration > 0);
	}

	private void seek(int milliseconds) {
		if (MusicService.getInstance() != null)
			MusicService.getInstance().seekMusicTo(milliseconds);
		// Moves the thumb at once instead of waiting up to a second for the thread.
		seekBar.setProgress(milliseconds);
		// Resumes the updates that were paused when the drag started.
		if (seekBarThread != null)
			seekBarThread.onResume();
	}

	/* ---------- actions ---------- */

	// Pauses or resumes (GenericViewController's play), then shows it
	@Override
	public void play(ArrayList<String> args) {
		super.play(args);
		// Refreshes the label right away after super toggles the service.
		updateControlState();
	}

	public void stop(ArrayList<String> args) {
		if (MusicService.getInstance() != null)
			MusicService.getInstance().stop();
	}

	// seek: to the second given
	public void seek_(ArrayList<String> args) {
		// The parameter is in seconds and may have decimals: "12.5" becomes 12500 ms.
		seek(Math.round(Float.parseFloat(args.get(0)) * 1000));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Takes the slot back in case another audio screen registered while this one was hidden.
		GlobalSettings.audioManager = this;
		updateControlState();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Ends the seek thread; updateControlState starts a fresh one on return.
		if (seekBarThread != null)
			seekBarThread.interrupt();
		// Clears the slot only if it still points here, so a screen that registered since keeps
		// it.
		if (GlobalSettings.audioManager == this)
			GlobalSettings.audioManager = null;
	}
}
