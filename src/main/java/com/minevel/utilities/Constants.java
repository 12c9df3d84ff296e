/*
 * Static device values for the player; display must be set before VPUtilities falls back to it.
 */
package com.minevel.utilities;

import android.view.Display;

// Device values the media player sets in init.
public class Constants {
	public static boolean deviceIsTablet, statusBarDefaultState = true;
	public static Display display;
	public static int statusBarHeight, navigationBarHeight;
}
