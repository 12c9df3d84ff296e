/*
 * Turns an overlay into an ad break: on creation it posts a task that builds units from a VAST
 * document and queues them ahead of the current unit, then stops that unit.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaUnit;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A break at the overlay's start: the units of the VAST document at "url" play, then the
 * interrupted unit resumes at its position. It has no view.
 */
public class APSMediaPlayerMidrollOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		// Posted, so the player has taken this overlay off its pending list before the snapshot;
		// otherwise the resumed unit would break again.
		ui.post(new Runnable() {
			@Override public void run()
			{
				APSMediaPlayer player = APSMediaPlayer.getInstance();
				APSMediaBuilder builder = new APSMediaBuilder();
				try {
					// configureFromURL waits for its fetch, here on the UI thread; a malformed URL
					// leaves the builder's empty list, so only the current unit is queued again.
					builder.configureFromURL(new URL(string("url")));
				} catch (MalformedURLException e) {}
				ArrayList<APSMediaUnit> units = builder.mediaUnits();
				// Appending the current unit makes it the last of the inserted batch, after every
				// ad of the break.
				units.add(player.currentUnit());
				player.insertMediaUnits(units);
				player.stop();
			}
		});
		// No view is made; all the work is in the posted task.
		return null;
	}
}
