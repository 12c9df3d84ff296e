/*
 * Shows the "text" parameter in the shared white centred label, with no tap action.
 */
package com.minevel.overlaycontrollers;

import android.content.Context;
import android.view.View;

// The "text" parameter as a label.
public class APSMediaPlayerTextOverlayController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		return label(context, string("text"));
	}
}
