/*
 * Ties a SeekBar to the shared APSMediaPlayer. A local-broadcast receiver, registered in the
 * constructor, copies the player's duration, position and playable length into the bar unless a
 * drag is in progress. The change-listener callbacks mark the drag, switch screen touches off and
 * on, and seek on release. replaceImage loads the optional images through hidden image views, and
 * showImages rebuilds the track and thumb from whichever bitmaps are present.
 */
package com.minevel.WidgetPrimitives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.SeekBar;

import com.makeramen.RoundedImageView;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.media.APSMediaPlayer;

import java.util.HashMap;

/**
 * Playback slider of the media player. It follows the position and duration (ms) on the player's
 * update notifications and seeks to where it is released; while it is dragged the screen does not
 * scroll ("touchEnablerWidget"). Keys: bc background colour, i track image, pi image of the played
 * part, ti thumb image; without images the platform's slider is drawn.
 */
public class MediaSliderPrimitive extends SeekBar implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The frame in points and the fade values that relayoutView passes to
	 * GenericViewController.relayoutFrame.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	public float alpha = 1.0f;
	public float oldalpha = 1.0f;
	public boolean scaleVertically = true;
	public String avi;

	private HashMap<String, Object> element;
	private WidgetViewController wvc;
	private boolean dragging = false;
	/**
	 * The platform drawables, captured before any replacement so showImages can fall back to them.
	 */
	private final Drawable defaultTrack;
	private final Drawable defaultThumb;

	// track, played part and thumb: their keys, the views the images load through, the images
	private static final String[] imageKeys = { "i", "pi", "ti" };
	private final RoundedImageView[] loaders = new RoundedImageView[3];
	/**
	 * A slot stays null until its callback arrives, and a null slot means that part is drawn by
	 * default.
	 */
	private final Bitmap[] images = new Bitmap[3];

	private BroadcastReceiver playbackUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the finger decides while dragging
			if (dragging)
				return;
			int duration = APSMediaPlayer.getInstance().duration();
			// The maximum is set before the progress so a position past the old maximum is not cut
			// to it. A duration of 180000 with a position of 60000 puts the thumb a third along.
			setMax(duration);
			setProgress(APSMediaPlayer.getInstance().currentPlaybackTime());
			setSecondaryProgress(APSMediaPlayer.getInstance().playableDuration(duration));
		}
	};

	public MediaSliderPrimitive(HashMap<String, Object> e, WidgetViewController w) {
		super(w.parentActivity);
		element = e;
		wvc = w;
		avi = GenericViewController.getVarValueString(e, e, "avi", "");
		defaultTrack = getProgressDrawable();
		defaultThumb = getThumb();
		for (int i = 0; i < loaders.length; i++)
			loaders[i] = new RoundedImageView(w.parentActivity);
		setOnSeekBarChangeListener(this);
		// stays registered until onDestroy
		LocalBroadcastManager.getInstance(w.parentActivity).registerReceiver(playbackUpdated, new IntentFilter(APSMediaPlayer.APSMoviePlayerUpdateNotification));
	}

	// Callers passing true call replaceImage themselves
	public void initialize(boolean doNotInitialize) {
		// Without a "bc" key the background is transparent.
		setBackgroundColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "bc", "transparent")));
		if (!doNotInitialize)
			replaceImage();
	}

	// Requests the images not loaded yet
	public void replaceImage() {
		for (int i = 0; i < imageKeys.length; i++) {
			String url = GenericViewController.getVarValueString(element, element, imageKeys[i], null);
			// Filled slots are skipped, so calling again requests only the missing images; after
			// recycleImages every image is requested again.
			if (url != null && images[i] == null) {
				// The index is copied into a final local for the callback, which fills its slot
				// and redraws all parts.
				final int index = i;
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest(url, loaders[i], false);
				imgreq.aviOfView = wvc.avi;
				imgreq.imageReceivedInterface = new ImageReceivedInterface() {
					@Override
					public void result(ImageManager.ImageRequest request, Bitmap bmp, Bitmap second) {
						images[index] = bmp;
						showImages();
					}
				};
				ImageManager.getInstance().getImage(imgreq);
			}
		}
	}

	public void recycleImages() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
		showImages();
	}

	private void showImages() {
		// With neither track image the platform track comes back. Otherwise a missing one of the
		// two becomes a transparent layer, so a lone played image still shows the played part.
		if (images[0] == null && images[1] == null) {
			setProgressDrawable(defaultTrack);
		} else {
			LayerDrawable track = new LayerDrawable(new Drawable[] { drawable(images[0]), new ClipDrawable(drawable(images[1]), Gravity.LEFT, ClipDrawable.HORIZONTAL) });
			// These ids let the SeekBar find the layer whose level follows the progress; the
			// ClipDrawable then shows the played image from the left up to that level.
			track.setId(0, android.R.id.background);
			track.setId(1, android.R.id.progress);
			setProgressDrawable(track);
		}
		// The thumb falls back to the platform thumb independently of the track.
		setThumb(images[2] != null ? new BitmapDrawable(getResources(), images[2]) : defaultThumb);
	}

	private Drawable drawable(Bitmap bitmap) {
		return bitmap != null ? new BitmapDrawable(getResources(), bitmap) : new ColorDrawable(Color.TRANSPARENT);
	}

	// Like the other primitives: points to px, resized and faded over duration ms, GONE at alpha 0
	public void relayoutView(int duration) {
		GenericViewController.relayoutFrame(this, x, y, width, height, scaleVertically, oldalpha, alpha, duration);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// From here until the drag ends, player updates are ignored.
		dragging = true;
		LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seeks to the released position in ms. dragging is cleared last, so player updates resume
		// only after the seek is requested.
		APSMediaPlayer.getInstance().seekTo(getProgress());
		LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));
		dragging = false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	// wvc is cleared: nothing that uses it may run afterwards
	public void onDestroy() {
		// Must run only once: it reads wvc here and then clears it.
		LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(playbackUpdated);
		wvc = null;
	}
}
