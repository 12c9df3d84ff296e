/*
 * A Skip label that calls the player's skip and stays invisible until the position reaches the
 * delay.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;

import com.minevel.media.APSMediaPlayer;

// A skip button that appears once the position reaches "delay" seconds.
public class APSMediaPlayerSkipOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		View skip = label(context, "Skip");
		// INVISIBLE keeps the label's space in the layout, so it appears without moving other
		// views.
		skip.setVisibility(integer("delay", 0) > 0 ? View.INVISIBLE : View.VISIBLE);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { APSMediaPlayer.getInstance().skip(); }
		});
		return skip;
	}

	public void update(int duration, int position)
	{
		// The delay is in seconds and the position in milliseconds, so a delay of 5 shows the
		// label at 5000 ms; it is never hidden again.
		if (view != null && position >= integer("delay", 0) * 1000) view.setVisibility(View.VISIBLE);
	}
}
