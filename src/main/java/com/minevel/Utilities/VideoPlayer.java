/*
 * Full-screen activity that plays one video, given by the "url" intent extra, in the shared
 * APSMediaPlayer. Links containing "youtube" or "vimeo" are wrapped in a full-screen overlay of
 * the matching type, and any other link is played directly. onCreate initialises the player, sizes
 * it, puts it on a black centred background and starts it. The lifecycle callbacks then pause it,
 * finish it and resize it.
 */
package com.minevel.Utilities;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Window;
import android.widget.RelativeLayout;

import com.minevel.Main.GlobalSettings;
import com.minevel.media.APSMediaOverlay;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaUnit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class VideoPlayer extends FragmentActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		UtilitiesClass.statusBar(VideoPlayer.this,GlobalSettings.statusBar);
		
		APSMediaUnit unit = new APSMediaUnit();
		// The extra must be present, since a null url fails at the contains check below.
		String url = getIntent().getStringExtra("url");
		
		if(url.contains("youtube")){
			APSMediaOverlay overlay = new APSMediaOverlay();
			overlay.type = "com.minevel.mp.overlays.youtube";
			overlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
			overlay.parameters = new HashMap<>();
			overlay.parameters.put("aps_youtube_url", url);
			overlay.setStartPoint("0");
			overlay.setEndPoint("101%");
			overlay.zIndex = 0;
			unit.addOverlay(overlay);
			
			unit.controlsParameters = new HashMap<>();
			unit.controlsParameters.put("aps_controls_components", 0xF);
		}
		else if(url.contains("vimeo")){
			APSMediaOverlay overlay = new APSMediaOverlay();
			overlay.type = "com.minevel.mp.overlays.vimeo";
			overlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
			overlay.parameters = new HashMap<>();
			overlay.parameters.put("aps_vimeo_url", url);
			overlay.setStartPoint("0");
			overlay.setEndPoint("101%");
			overlay.zIndex = 0;
			unit.addOverlay(overlay);
			
			unit.controlsParameters = new HashMap<>();
			unit.controlsParameters.put("aps_controls_components", 0xF);
		}
		else{
			// Neither service name matched, so the link itself is the media source and no overlay
			// is added.
			unit.url = url;
		}
		APSMediaPlayer.getInstance().init(this,GlobalSettings.statusBar);

		APSMediaPlayer.getInstance().setSize(UtilitiesClass.iPhoneXToAndroid(280),UtilitiesClass.iPhoneYToAndroid(250,true));
		
		RelativeLayout backgroundLayout = new RelativeLayout(this);
		backgroundLayout.setGravity(Gravity.CENTER);
		backgroundLayout.setBackgroundColor(Color.BLACK);
		backgroundLayout.addView(APSMediaPlayer.getInstance().viewController());
		
		setContentView(backgroundLayout);
		
		// Playback starts only once the player's view is part of the content view. The single unit
		// is wrapped in a mutable list.
		APSMediaPlayer.getInstance().playMediaUnits(new ArrayList<APSMediaUnit>(Arrays.asList(unit)));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		APSMediaPlayer.getInstance().pause();
	}
	
	// Paused on leaving, the player resumes when the screen's surface comes back; it ends with the screen
	@Override
	protected void onDestroy() {
		super.onDestroy();
		APSMediaPlayer.getInstance().finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Called only for changes the activity declares it handles. The surface size is recomputed
		// before the player is told that the orientation changed.
		super.onConfigurationChanged(newConfig);
		APSMediaPlayer.getInstance().computeSurfaceSize();
		APSMediaPlayer.getInstance().orientationWillChange();
	}
}
