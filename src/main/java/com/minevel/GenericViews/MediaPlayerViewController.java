/*
 * Hosts the shared APSMediaPlayer singleton inside a generic view widget and turns player events
 * and URLs into configured actions. initializeChild must run first: it creates the builder,
 * initializes the player, subscribes five local broadcast receivers and returns the player's view.
 * configureChild then uses the builder to load media units from the "url" config and starts
 * playback. The action methods forward to the singleton. onStop finishes the player and drops the
 * receivers. respondTo parses "minevel-act" URLs into actions aimed at this controller.
 */
package com.minevel.GenericViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;

import com.minevel.CoreServices.DebugClass;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.MediaPlayerExtensions.APSIgniteExtension;
import com.minevel.MediaPlayerExtensions.APSMediaPlayerIgniteOverlayViewController;
import com.minevel.Utilities.Action;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.utilities.APSMediaPlayerActionDelegate;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The singleton's actionDelegate is set to this instance, so player callbacks reach whichever
 * controller initialized last.
 */
public class MediaPlayerViewController extends GenericViewController implements APSMediaPlayerActionDelegate{
	/**
	 * Created only in initializeChild; configureChild dereferences it, so calling configureChild
	 * before initialization fails.
	 */
	private APSMediaBuilder builder;
	public MediaPlayerViewController(Context context){
		super(context);
	}
	public MediaPlayerViewController(MainActivity mainActivity, Intent passedIntent) {
		super(mainActivity, passedIntent);
	}
	@Override
	public View initializeChild() {
		builder = new APSMediaBuilder();
		
		// The player is initialized before any receiver or class registration so that those calls
		// act on a set-up instance.
		APSMediaPlayer.getInstance().init(parentActivity,
				GlobalSettings.statusBar);
		// Each registration sits in its own try block, so a failure skips only that notification
		// and the rest still subscribe.
		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.registerReceiver(
							controlsDisplayed,
							new IntentFilter(
									"com.minevel.mp.notifications.controlsdisplayed"));
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(
					controlsHidden,
					new IntentFilter("com.minevel.mp.notifications.controlshidden"));
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(
					tapped,
					new IntentFilter("com.minevel.mp.notifications.playertapped"));
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(
					error,
					new IntentFilter("com.minevel.mp.notifications.error"));
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity).registerReceiver(
					finished,
					new IntentFilter("com.minevel.mp.notifications.finished"));
		} catch (Exception e) {
		}
		// Registers the overlay controller under the overlay group, and the extension class below
		// under the extensions group, each under its own key string.
		APSMediaPlayer.getInstance().registerClassInGroup(
				APSMediaPlayerIgniteOverlayViewController.class,
				"com.minevel.mp.controllers.overlay",
				"com.minevel.mp.overlays.ignite");
		APSMediaPlayer.getInstance().registerClassInGroup(
				APSIgniteExtension.class,
				"com.minevel.mp.frameworkextensions",
				"com.minevel.mp.extensions.IGNITE");
		APSMediaPlayer.getInstance().actionDelegate = this;
		// The widget's child view is the player's own shared view, not a new one.
		return APSMediaPlayer.getInstance().viewController();

	}

	@Override
	public void configureChild() {
		setBackgroundColor(Color.BLACK);
		// With no "url" config nothing is loaded, but the size below is still applied.
		if (configs.get("url") != null)
			try {
				URL url = new URL(getString(configs, "url"));
				// The banner limits come from this widget's layout params and are set before
				// configureFromURL runs.
				builder.bannerMaxSizeHeight = getLayoutParams().height;
				builder.bannerMaxSizeWidth = getLayoutParams().width;
				builder.configureFromURL(url);
				APSMediaPlayer.getInstance().setMediaUnits(
						builder.mediaUnits());
				// Advances the player into the freshly set media-unit list.
				APSMediaPlayer.getInstance().next();

			} catch (MalformedURLException e) {
				// A malformed URL is only logged; loading stops and sizing continues.
				DebugClass.Log("Invalid configuration URL");
			}
		// Only a parent widget sets width and height; at top level the player fills the screen.
		APSMediaPlayer.getInstance().setSize(
				widgetParent == null ? ViewGroup.LayoutParams.MATCH_PARENT : UtilitiesClass.iPhoneXToAndroid(width),
				widgetParent == null ? ViewGroup.LayoutParams.MATCH_PARENT : UtilitiesClass.iPhoneYToAndroid(height, scaleVertically));
	}

	/**
	 * Each receiver handles one notification name and looks up its action in configs under a
	 * prefix: "cd", "ch", "t", "e" or "f".
	 */
	private BroadcastReceiver controlsDisplayed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			controlsDisplayed();
		}
	};

	private BroadcastReceiver controlsHidden = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			controlsHidden();
		}
	};

	private BroadcastReceiver tapped = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keys starting with "t" describe the tap action; when none is configured the tap is
			// ignored.
			Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
					configs, "t");
			if (action != null)
				ActionManager.getInstance().performAction(action,
						MediaPlayerViewController.this);
		}
	};

	private BroadcastReceiver error = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
					configs, "e");
			if (action != null)
				ActionManager.getInstance().performAction(action,
						MediaPlayerViewController.this);
		}
	};

	private BroadcastReceiver finished = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
					configs, "f");
			if (action != null)
				ActionManager.getInstance().performAction(action,
						MediaPlayerViewController.this);
		}
	};

	/**
	 * Public, so it can be called directly as well as through the controlsDisplayed receiver.
	 */
	public void controlsDisplayed() {
		Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
				configs, "cd");
		if (action != null)
			ActionManager.getInstance()
					.performAction(action, MediaPlayerViewController.this);
	}

	public void controlsHidden() {
		Action action = ActionManager.alternativeActionFromDictionaryWithPrefix(
				configs, "ch");
		if (action != null)
			ActionManager.getInstance()
					.performAction(action, MediaPlayerViewController.this);
	}

	/**
	 * Play, pause, next, skip, tf and stop ignore their args and forward straight to the
	 * singleton.
	 */
	@Override
	public void play(ArrayList<String> args) {

		APSMediaPlayer.getInstance().play();
	}

	public void pause(ArrayList<String> args) {
		APSMediaPlayer.getInstance().pause();
	}

	@Override
	public void next(ArrayList<String> args) {
		APSMediaPlayer.getInstance().next();
	}

	public void skip(ArrayList<String> args) {
		APSMediaPlayer.getInstance().skip();
	}

	// Toggles fullscreen playback
	public void tf(ArrayList<String> args) {
		APSMediaPlayer.getInstance().toggleFullscreen();
	}

	public void stop(ArrayList<String> args) {
		APSMediaPlayer.getInstance().stop();
	}

	/**
	 * Controls are hidden or shown by a local broadcast rather than a direct player call; args are
	 * ignored.
	 */
	public void hideControls(ArrayList<String> args) {
		LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(
				new Intent("com.minevel.mp.notifications.controls.hide"));
	}

	public void showControls(ArrayList<String> args) {
		LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(
				new Intent("com.minevel.mp.notifications.controls.show"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resuming leaves playback paused; a play action is needed to restart it.
		APSMediaPlayer.getInstance().pause();
	}

	@Override
	public void onPause(boolean modal) {
		// The modal flag is not passed on; the superclass always receives false.
		super.onPause(false);
		APSMediaPlayer.getInstance().pause();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The player is finished before the receivers are removed. Each unregister has its own
		// try, so one failure does not stop the others.
		APSMediaPlayer.getInstance().finish();
		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.unregisterReceiver(controlsDisplayed);
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.unregisterReceiver(controlsHidden);
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.unregisterReceiver(tapped);
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.unregisterReceiver(error);
		} catch (Exception e) {
		}

		try {
			LocalBroadcastManager.getInstance(parentActivity)
					.unregisterReceiver(finished);
		} catch (Exception e) {
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The surface size is recomputed before the player is told the orientation changes.
		APSMediaPlayer.getInstance().computeSurfaceSize();
		APSMediaPlayer.getInstance().orientationWillChange();
	}

	@Override
	public boolean canRespondTo(String url) {

		// A plain prefix match, so any URL starting with "minevel-act" is taken. A null url
		// throws here.
		return url.startsWith("minevel-act");
	}

	// Builds an action from the URL: host becomes the action name, query parameters its arguments
	@Override
	public void respondTo(String url) {
		HashMap<String, Object> query = new HashMap<String, Object>();
		Uri myUri = Uri.parse(url);
		if (myUri.getHost() != null) {
			// Dots in the host become underscores, so "media.play" turns into "media_play".
			query.put("a", myUri.getHost().replace(".", "_"));
		}

		if (myUri.getQuery() != null) {
			String action = getVarValueString(query, query, "a",
					null);
			if (action != null) {
				// The trailing underscore is added only when a query exists; without one the name
				// stays "media_play".
				if (!action.endsWith("_")) {
					action += "_";
				}

				query.put("a", action);
			}
			List<NameValuePair> paramsList = null;
			paramsList = URLEncodedUtils
					.parse(URI.create(url), "UTF-8");

			// A lone value-less parameter is treated as a positional argument stored under "pr"
			// rather than as a key.
			if (paramsList.size() == 1
					&& paramsList.get(0).getValue() == null) {
				query.put("pr", paramsList.get(0).getName());
			} else

				for (int i = 0; i < paramsList.size(); i++) {
					NameValuePair param = paramsList.get(i);
					// Parameters go into the same map, so a parameter named "a" or "pr" overwrites
					// the value set above.
					query.put(param.getName(), param.getValue());
				}
		}
		Action act = ActionManager.actionFromDictionary(query);
		act.target = this;
		// A URL fragment, as in "#main", becomes the action's targetAvi.
		if (myUri.getFragment() != null)
			act.targetAvi = myUri.getFragment();

		// Unlike the receivers, this uses the one-argument performAction, with the target already
		// set on the action.
		ActionManager.getInstance().performAction(act);
	}

}
