/*
 * Callback interface whose single method is handed a new volume level as an int.
 */
package com.minevel.utilities;

public interface VolumeChangedInterface {
	void volumeChanged(int volume);
}
