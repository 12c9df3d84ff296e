/*
 * Loads "image" into a rounded view through the image manager, tappable when "url" is set.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;

// The "image" parameter; a tap opens "url".
public class APSMediaPlayerImageOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		return clickable(image(context, string("image")));
	}
}
