/*
 * Builds a button view showing the "image" if given, or else a "title" label, and makes it
 * tappable only when "url" is set.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;

// A button showing its "image", or else its "title"; a tap opens "url".
public class APSMediaPlayerButtonOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		return clickable(string("image") != null ? image(context, string("image")) : label(context, string("title")));
	}
}
