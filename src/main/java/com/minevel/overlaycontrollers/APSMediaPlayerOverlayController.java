/*
 * Shared lifecycle of overlay views. The player sets the parent overlay and parameters, calls init
 * on the UI thread to build the view through createView, then places it with addViewToContainer.
 * The helpers read parameters as strings or ints and build labels, images and tappable views, and
 * a tap reports click tracking before the URL is opened through the player.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.minevel.Utilities.ImageManager;
import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaPlayer;

import java.util.HashMap;

/**
 * Common part of the overlay controllers. The player finds these public methods by reflection: the
 * controller is built on the timer thread, so the view is made only in init, on the UI thread.
 */
public abstract class APSMediaPlayerOverlayController {
	/**
	 * One main-looper handler is shared by every controller, so bridge or timer threads can post
	 * work to the UI thread.
	 */
	protected static final Handler ui = new Handler(Looper.getMainLooper());
	protected APSMediaOverlay overlay;
	/**
	 * The map starts empty, so before startWithParameters string returns null and integer returns
	 * its default; a null map there keeps the empty one.
	 */
	protected HashMap<String, Object> parameters = new HashMap<String, Object>();
	protected View view;

	protected abstract View createView(Context context);

	public void setParentOverlay(APSMediaOverlay overlay)
	{
		this.overlay = overlay;
	}

	public void startWithParameters(HashMap<String, Object> parameters)
	{
		if (parameters != null) this.parameters = parameters;
	}

	public void init(Context context)
	{
		// The view is built only here, so the fields it reads, such as the parameters, must be set
		// before init.
		view = createView(context);
	}

	public View getView()
	{
		return view;
	}

	// The view keeps the layout params the player has just set.
	public void addViewToContainer(ViewGroup container)
	{
		container.addView(view);
	}

	public float getAlpha()
	{
		// With no view, as for a midroll break, the alpha counts as fully opaque.
		return view == null ? 1 : view.getAlpha();
	}

	protected String string(String key)
	{
		Object value = parameters.get(key);
		return value == null ? null : value.toString();
	}

	protected int integer(String key, int defaultValue)
	{
		Object value = parameters.get(key);
		// The value goes through toString, so both "5" and 5 give 5; a non-numeric value throws
		// NumberFormatException.
		return value == null ? defaultValue : Integer.parseInt(value.toString());
	}

	protected TextView label(Context context, String text)
	{
		TextView label = new TextView(context);
		label.setText(text);
		label.setTextColor(Color.WHITE);
		label.setBackgroundColor(0x80000000);
		label.setGravity(Gravity.CENTER);
		return label;
	}

	protected RoundedImageView image(Context context, String url)
	{
		RoundedImageView image = new RoundedImageView(context);
		// The image arrives through the image manager's request, so the view may show nothing at
		// first.
		ImageManager.getInstance().getImage(new ImageManager.ImageRequest(url, image));
		return image;
	}

	// A tap tracks the overlay's clicks and opens its "url" through the player.
	protected View clickable(View view)
	{
		final String url = string("url");
		if (url != null) view.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { open(url); }
		});
		return view;
	}

	protected void open(String url)
	{
		// Click URLs of the parent overlay are reported under "click" before the URL is opened.
		APSMediaPlayer.getInstance().trackforEvent(overlay.trackingURLs.get("click"), "click");
		APSMediaPlayer.getInstance().openURL(url);
	}
}
