/*
 * Overlay controller whose view is a full app screen. It builds the screen from the overlay's vt
 * and px parameters through the screen-type lookup and initializes it before handing it to the
 * overlay host.
 */
package com.minevel.MediaPlayerExtensions;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.overlaycontrollers.APSMediaPlayerOverlayController;

// Shows an app screen over the player: type "vt", screen file "px".
public class APSMediaPlayerIgniteOverlayViewController extends APSMediaPlayerOverlayController {
	@Override
	protected View createView(Context context)
	{
		// The context is cast to MainActivity, so the overlay works only when the player runs
		// inside it. An unknown vt makes the lookup throw IllegalArgumentException.
		GenericViewController screen = UtilitiesClass.getViewControllerOfType((MainActivity) context, string("vt"), new Intent().putExtra("paramXml", string("px")));
		screen.initialize();
		return screen;
	}
}
