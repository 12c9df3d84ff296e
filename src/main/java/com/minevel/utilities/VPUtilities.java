/*
 * Converts the player view's size from pixels into the app's point units, reading the view's
 * layout params and falling back to the display size.
 */
package com.minevel.utilities;

import android.graphics.Point;
import android.view.ViewGroup;

import com.minevel.Utilities.UtilitiesClass;
import com.minevel.media.APSMediaPlayer;

/**
 * Sizes of the player area in points and the point to pixel conversions of the app.
 */
public class VPUtilities {
	public static int getWidth()
	{
		return UtilitiesClass.androidXToiPhone(playerSize(true));
	}

	public static int getHeight()
	{
		return UtilitiesClass.androidYToiPhone(playerSize(false), true);
	}

	public static int iPhoneXToAndroid(int points)
	{
		return UtilitiesClass.iPhoneXToAndroid(points);
	}

	public static int iPhoneYToAndroid(int points)
	{
		return UtilitiesClass.iPhoneYToAndroid(points, true);
	}

	// The player's size in px as set by setSize, or the display when it fills its parent
	// (fullscreen).
	private static int playerSize(boolean width)
	{
		ViewGroup.LayoutParams params = APSMediaPlayer.getInstance().viewController().getLayoutParams();
		int size = params == null ? 0 : width ? params.width : params.height;
		// MATCH_PARENT and WRAP_CONTENT are negative, so only an explicit pixel size passes; for
		// example, a width of 640 returns 640, and otherwise the display size is used.
		if (size > 0) return size;
		Point display = new Point();
		Constants.display.getSize(display);
		return width ? display.x : display.y;
	}
}
