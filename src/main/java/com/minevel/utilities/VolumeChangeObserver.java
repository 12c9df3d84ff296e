/*
 * Watches content changes and reports the music stream volume only when it differs from the last
 * value, which starts at the volume read in the constructor.
 */
package com.minevel.utilities;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Reports the music volume to its delegate each time a settings change comes with a new value.
 */
public class VolumeChangeObserver extends ContentObserver {
	private final AudioManager audioManager;
	private final VolumeChangedInterface delegate;
	private int volume;

	public VolumeChangeObserver(Context context, Handler handler, VolumeChangedInterface delegate)
	{
		super(handler);
		this.delegate = delegate;
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Reading the volume here means the first change is measured against the volume at
		// construction, not against zero.
		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onChange(boolean selfChange)
	{
		int newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// A change that leaves the volume the same gives no callback; the callback runs on the
		// thread of the handler passed to super.
		if (newVolume == volume) return;
		volume = newVolume;
		delegate.volumeChanged(newVolume);
	}
}
