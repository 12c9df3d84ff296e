/*
 * Plays a queue of media units, each a video URL, timed overlays or both, through one Android
 * MediaPlayer drawn on a SurfaceView, and sends tracking pings as playback events happen. A caller
 * gets the singleton, calls init with an activity, then feeds units through playMediaUnits.
 * processQueue takes the head unit, playVideo prepares the player, and onPrepared and
 * onVideoSizeChanged together start playback and a one-second timer. Each timer tick converts
 * percent-based times once the duration is known, shows and removes overlays by playback second
 * and fires progress pings. Overlay controllers are looked up by type and driven through
 * reflective calls by method name. When a unit ends, unitFinished resets the per-unit state and
 * calls processQueue again, so units chain until the queue is empty.
 */
package com.minevel.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.minevel.hub.KRHub;
import com.minevel.overlaycontrollers.APSMediaPlayerButtonOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerControlsOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerHTMLOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerImageOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerMidrollOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerSkipOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerTextOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerVimeoOverlayController;
import com.minevel.overlaycontrollers.APSMediaPlayerYoutubeOverlayController;
import com.minevel.utilities.APSMediaPlayerActionDelegate;
import com.minevel.utilities.Constants;
import com.minevel.utilities.VPUtilities;
import com.minevel.utilities.VolumeChangeObserver;
import com.minevel.utilities.VolumeChangedInterface;
import com.minevel.utilities.WebBrowser;
import com.minevel.vast.APSVASTXMLNode;
import com.minevel.vastplayer.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared instance holds all playback state. The overlay lists, the tracking map and most
 * per-unit flags below belong to the current unit and are reset in unitFinished.
 */
public class APSMediaPlayer extends KRHub implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener, VolumeChangedInterface {

	/**
	 * Consulted by openURL for URIs that are neither web links nor apsplayer commands; it may stay
	 * null.
	 */
	public APSMediaPlayerActionDelegate actionDelegate;
	/**
	 * Loading spinner: showHud makes it visible while the player prepares, and startVideoPlayback
	 * hides it again.
	 */
	ImageView hudlessLoadImageView;

	/**
	 * Each action below that this class sends goes out as a local broadcast with no extras. Status
	 * changed is sent on every playbackStateChanged, update on every timer tick, tapped on a
	 * single tap, finished when the queue runs empty, error on a playback error and controls
	 * hidden at the end of each unit.
	 */
	public static final String APSMoviePlayerStatusChangedNotification = "com.minevel.mp.notifications.statuschanged";
	public static final String APSMoviePlayerControlsDisplayedNotification = "com.minevel.mp.notifications.controlsdisplayed";
	public static final String APSMoviePlayerControlsHiddenNotification = "com.minevel.mp.notifications.controlshidden";
	public static final String APSMoviePlayerUpdateNotification = "com.minevel.mp.notifications.update";
	public static final String APSMoviePlayerWasTappedNotification = "com.minevel.mp.notifications.playertapped";
	public static final String APSMoviePlayerFinishedNotification = "com.minevel.mp.notifications.finished";
	public static final String APSMoviePlayerErrorNotification = "com.minevel.mp.notifications.error";

	boolean muted = false;

	private GestureDetectorCompat gestureDetector;
	private ScaleGestureDetector pinchFullscreen;

	/**
	 * _paused is set only by a video pause; it lets play fire the resume ping and lets resumePlay
	 * restart playback. _skipped suppresses the end-reason pings in unitFinished.
	 */
	private boolean _paused = false, _skipped = false;
	/**
	 * Set when the timer starts. A tick more than 1000 ms later that still sees duration 0 marks
	 * the source as a stream.
	 */
	private long startTime;
	/**
	 * Used for fullscreen reparenting: oldParent and indexOfChild record where _mainView lived,
	 * and newParent is the black wrapper laid over the activity content.
	 */
	private ViewGroup newParent, oldParent;
	private Activity activity;
	/**
	 * Cleared by finish, so the next getInstance builds and registers a fresh player.
	 */
	private static APSMediaPlayer instance = null;
	public static final String kAPSMediaPlayerOverlayControllersGroup = "com.minevel.mp.controllers.overlay";
	private boolean _isFullscreen, adjustedDuration = false, _muted = false;
	public static final String kAPSMediaPlayerFrameworkExtensionsGroup = "com.minevel.mp.frameworkextensions";
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
	 * first calls getInstance. Timer ticks, overlay view work and the spinner all run there.
	 */
	private static Handler handler;
	/**
	 * orientationDefaultState is the orientation captured in init and restored when fullscreen
	 * ends. The two sizes are the embedded size from setSize.
	 */
	private int orientationDefaultState, _playerWidth, _playerHeight;
	SurfaceHolder surfaceHolder;
	/**
	 * True until the first surfaceCreated. While it is true, processQueue leaves the first unit's
	 * video to that callback.
	 */
	private boolean firstPlay = true;
	SurfaceView surfaceView;
	VolumeChangeObserver volumeChangeObserver;
	/**
	 * Holds the reported video size, then the fitted size once computeSurfaceSize has run. Zero
	 * means the size is unknown.
	 */
	private int _videoWidth;
	private RelativeLayout _mainView, _overlayContainer;
	private int _videoHeight;
	/**
	 * Playback starts only when both flags are true. loadStatePlayable sets this one and
	 * onVideoSizeChanged sets the size flag; whichever runs last calls startVideoPlayback.
	 * doCleanUp clears both.
	 */
	private boolean mIsVideoReadyToBePlayed = false;
	private boolean mIsVideoSizeKnown = false;
	/**
	 * Milliseconds buffered, as derived in onBufferingUpdate.
	 */
	private int _playableDuration = 0;

	private int indexOfChild;
	private MediaPlayer _player;
	private APSMediaUnit _currentUnit;
	private MPMoviePlaybackState _playbackState = MPMoviePlaybackState.MPMoviePlaybackStopped;
	/**
	 * Recomputed on every tick.
	 */
	private boolean movieSourceTypeIsStream = false;
	TimerTask timerTask;
	private Timer timer;
	/**
	 * Set once the player is prepared. Until then duration returns 0, which keeps ticks from
	 * adjusting overlays or firing progress pings.
	 */
	private boolean _durationAvailable = false;
	/**
	 * True while a unit is current. playMediaUnits starts the queue only when this is false.
	 */
	private boolean isProcessing = false;

	public boolean isProcessing() {
		return isProcessing;
	}

	/**
	 * Pending units, head first; processQueue always takes index 0.
	 */
	private ArrayList<APSMediaUnit> _mediaUnits = new ArrayList<APSMediaUnit>();

	/**
	 * Chosen by the caller of unitFinished, it decides which end pings fire. PlaybackEnded gives
	 * complete, UserExited gives close and closeLinear, PlaybackError gives error plus a fallback
	 * unit, and None gives only finish.
	 */
	public enum MPMovieFinishReason
	{
		MPMovieFinishReasonNone,
		MPMovieFinishReasonPlaybackEnded,
		MPMovieFinishReasonUserExited,
		MPMovieFinishReasonPlaybackError
	};

	public enum MPMoviePlaybackState 
	{
		MPMoviePlaybackPaused,
		MPMoviePlaybackPlaying,
		MPMoviePlaybackStopped,
		MPMoviePlaybackSeekingBackward
	};

	/**
	 * An overlay waits in _overlaysToDisplay until its start second arrives, then stays in
	 * _overlaysDisplayed while shown. Both lists are cleared when a unit ends.
	 */
	ArrayList<APSMediaOverlay> _overlaysToDisplay = new ArrayList<APSMediaOverlay>(), _overlaysDisplayed = new ArrayList<APSMediaOverlay>();

	/**
	 * Tracking URLs keyed by playback second as a string, or by a percent key such as "25%" until
	 * a tick knows the duration and converts the key.
	 */
	HashMap<String,ArrayList<String>> _dynamicTracking = new HashMap<String,ArrayList<String>>();

	//// SINGLETON ////
	private APSMediaPlayer() {}

	/**
	 * Lazily builds the player and registers each overlay controller class under its type string
	 * in one group, so that placeOverlaysOnScreen can look up a controller by overlay.type. The
	 * first call fixes the thread that handler posts to.
	 */
	public static APSMediaPlayer getInstance() 
	{
		if (instance == null) 
		{
			instance = new APSMediaPlayer();
			instance.registerClassInGroup(APSMediaPlayerButtonOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.button");
			instance.registerClassInGroup(APSMediaPlayerTextOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.text");
			instance.registerClassInGroup(APSMediaPlayerImageOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.image");
			instance.registerClassInGroup(APSMediaPlayerSkipOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.skip");
			instance.registerClassInGroup(APSMediaPlayerHTMLOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.html");
			instance.registerClassInGroup(APSMediaPlayerControlsOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.controls");
			instance.registerClassInGroup(APSMediaPlayerMidrollOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.midroll");
			instance.registerClassInGroup(APSMediaPlayerYoutubeOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.youtube");
			instance.registerClassInGroup(APSMediaPlayerVimeoOverlayController.class,kAPSMediaPlayerOverlayControllersGroup,"com.minevel.mp.overlays.vimeo");
			handler = new Handler();
		}
		return instance;
	}

	public Activity getActivity() {
		return activity;
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Makes url the current unit's source and starts an asynchronous prepare on a new MediaPlayer
	 * bound to the surface, with this object as every listener. If any step throws, the unit ends
	 * with a playback error, which may queue a fallback unit and move on.
	 */
	public void playVideo(String url)
	{
		try {
			_currentUnit.url = url;

			// A previous player is released only here; unitFinished merely stops it.
			if(_player != null) _player.release();
			_player = new MediaPlayer();

			_player.setDataSource(_currentUnit.url);
			_player.setDisplay(surfaceHolder);
			_player.setScreenOnWhilePlaying(true);
			_player.setOnPreparedListener(this);
			_player.setOnBufferingUpdateListener(this);
			_player.setOnErrorListener(this);
			_player.setOnCompletionListener(this);
			_player.setOnVideoSizeChangedListener(this);
			// Returns at once. onPrepared continues the start, or onError ends the unit.
			_player.prepareAsync();

			showHud();
		} 
		catch (Exception e) { e.printStackTrace(); unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackError); }
	}

	/**
	 * Builds the controls bar overlay for the current unit: full width, 30 high, at the top or
	 * bottom edge and shown for the whole video.
	 */
	public APSMediaOverlay controlsOverlay()
	{
		final APSMediaOverlay controlsOverlay = new APSMediaOverlay();

		controlsOverlay.type = "com.minevel.mp.overlays.controls";
		controlsOverlay.parameters = _currentUnit.controlsParameters;
		// The end is given relative to the duration. The first tick that knows the duration passes
		// it in seconds to adjustRelativeToDuration on every pending and displayed overlay.
		controlsOverlay.setStartPoint("0");
		controlsOverlay.setEndPoint("100%");
		controlsOverlay.width = "100%";
		controlsOverlay.height = "30";

		controlsOverlay.position = _currentUnit.controlsDisplay == APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom ? 
				APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom : APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTop;

		controlsOverlay.zIndex = 0;

		return controlsOverlay;
	}

	/**
	 * Called repeatedly during one pinch. Spreading enters fullscreen and pinching exits it, and
	 * only for units that allow it. Because the flag flips after the first toggle, the rest of the
	 * same gesture does not toggle again.
	 */
	public void userPinched(float scale) 
	{
		if(_currentUnit != null && _currentUnit.pinchToFullscreen)
		{
			if((scale > 1 &&  !_isFullscreen) || (scale < 1 &&  _isFullscreen)) toggleFullscreen();
		}
	}

	public boolean isFullscreen() {
		return _isFullscreen;
	}

	/**
	 * true restores the status bar, and false hides it by forcing the window to fullscreen.
	 */
	private void statusBar(boolean state)
	{
		if(state)
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else 
		{
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Moves _mainView between its embedded parent and a full-window black wrapper, then flips the
	 * flag. It then tells each displayed overlay, refits the surface and repositions the overlays.
	 * Leaving fullscreen needs the parent and index recorded on entry.
	 */
	public void toggleFullscreen() 
	{
		if(_isFullscreen)
		{
			statusBar(Constants.statusBarDefaultState);
			activity.setRequestedOrientation(orientationDefaultState);
			// Pausing sets _paused, so when the moved SurfaceView gets its surface again,
			// surfaceCreated calls resumePlay and playback carries on.
			pause();
			newParent.removeView(_mainView);
			((ViewGroup)newParent.getParent()).removeView(newParent);
			// Put back at its old index with the size from setSize.
			oldParent.addView(_mainView,indexOfChild,new ViewGroup.LayoutParams(_playerWidth,_playerHeight));
			oldParent = null;
			newParent = null;
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("exitFullscreen"),"exitFullscreen");
		}
		else 
		{
			statusBar(false);
			// FULL_SENSOR is used only above FROYO; older versions get SENSOR.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			pause();
			oldParent = (ViewGroup)_mainView.getParent();
			indexOfChild = oldParent.indexOfChild(_mainView);
			oldParent.removeView(_mainView);
			newParent = new RelativeLayout(activity);
			newParent.setTag("mediaplayer");
			newParent.setBackgroundColor(Color.BLACK);
			newParent.addView(_mainView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			activity.addContentView(newParent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("fullscreen"),"fullscreen");

		}

		// Flipped only after the view has moved, so overlays asked below see the new state.
		_isFullscreen = !_isFullscreen;

		// Controllers without a public no-argument fullscreenToggled are skipped through the
		// caught exception.
		for(final APSMediaOverlay overlay : _overlaysDisplayed)
		{
			try {
				Method fullscreenToggled = overlay.controller.getClass().getMethod("fullscreenToggled");
				fullscreenToggled.invoke(overlay.controller);	
			} catch (Exception e) {}
		}

		computeSurfaceSize();
		// Overlay sizes in percent depend on the new container size, so each visible overlay is
		// laid out again.
		resetDisplayedOverlays();
	}

	/**
	 * Must run after getInstance and before any unit plays, since it stores the activity used for
	 * broadcasts, windows and views. It also records screen facts in Constants and builds the view
	 * tree.
	 */
	public void init(Activity activity, boolean statusBarVisible)
	{
		this.activity = activity;

		Constants.deviceIsTablet = activity.getResources().getBoolean(R.bool.isTablet);

		Constants.statusBarDefaultState = statusBarVisible; 
		orientationDefaultState = activity.getRequestedOrientation();
		Constants.display = activity.getWindowManager().getDefaultDisplay();

		// The system status and navigation bar heights are read only if the platform defines those
		// dimensions; otherwise Constants keeps its previous values.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) 
		    Constants.statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
		
		resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) 
		    Constants.navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
			    
		// The view tree is built only while no player exists. Layers are added from bottom to top:
		// the centered video surface, the full-size overlay container and the centered spinner.
		if(_player == null)
		{
			_mainView = new RelativeLayout(activity);
			
			surfaceView = new SurfaceView(activity);
			
			LayoutParams slp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			slp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(slp);
			
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
			surfaceHolder.addCallback(new SurfaceHolder.Callback() 
			{
				@Override public void surfaceDestroyed(SurfaceHolder holder) {}
				// The first surface starts the current unit's video. A surface created later, for
				// instance after toggleFullscreen moves the view, is rebound to the existing
				// player and resumes it if it was paused.
				@Override public void surfaceCreated(SurfaceHolder holder) 
				{
					if(firstPlay && _currentUnit != null){
						firstPlay = false;
						if(_currentUnit.url != null) playVideo(_currentUnit.url);
					}
					else if(_player != null && !firstPlay)
					{
						surfaceHolder = surfaceView.getHolder();
						_player.setDisplay(surfaceHolder);
						resumePlay();
					}
				}
				@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
			});
			_overlayContainer = new RelativeLayout(activity);
			_overlayContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

			// Every scale step reports its factor to userPinched; the return value of true keeps
			// the detector tracking the gesture.
			pinchFullscreen = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener()
			{
				@Override
				public void onScaleEnd(ScaleGestureDetector detector) {}
				@Override
				public boolean onScaleBegin(ScaleGestureDetector detector) {return true;}
				@Override
				public boolean onScale(ScaleGestureDetector detector) 
				{
					userPinched(detector.getScaleFactor());
					return true;
				}
			});
			gestureDetector = new GestureDetectorCompat(activity, new GestureDetector.OnGestureListener()
			{
				// Only a single tap does anything here: it broadcasts the tapped notification. The
				// other gestures are ignored.
				@Override public boolean onSingleTapUp(MotionEvent event) { playerTapped(); return true; }
				@Override public void onShowPress(MotionEvent event) {}
				@Override public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX,float distanceY) { return false; }
				@Override public void onLongPress(MotionEvent event) {}
				@Override public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX,float velocityY) { return false; }
				@Override public boolean onDown(MotionEvent event) { return false; }
			});

			// The overlay container receives all touches because it lies above the surface.
			_overlayContainer.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Multi-finger events go to the pinch detector and single-finger events to the
					// tap detector.
					if(event.getPointerCount() > 1) pinchFullscreen.onTouchEvent(event);
					else { gestureDetector.onTouchEvent(event); }
					// Returning true consumes every touch, so the detectors receive the rest of
					// the gesture.
					return true;
				}
			});

			// Watches Settings.System and its descendants, and reports volume changes to
			// volumeChanged through this player.
			volumeChangeObserver = new VolumeChangeObserver(activity,new Handler(), this);
			activity.getContentResolver().registerContentObserver( Settings.System.CONTENT_URI, true, volumeChangeObserver);

			hudlessLoadImageView = new ImageView(activity);
			hudlessLoadImageView.setVisibility(View.INVISIBLE);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			hudlessLoadImageView.setLayoutParams(lp);
			hudlessLoadImageView.setScaleType(ImageView.ScaleType.CENTER);
			hudlessLoadImageView.setImageResource(R.drawable.loading);
			
			// The spinner animation is started in a posted runnable, after init has returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(hudlessLoadImageView != null)
					{
						AnimationDrawable animationDrawable = (AnimationDrawable)hudlessLoadImageView.getDrawable();
						animationDrawable.start();
					}
				}
			});
			
			_mainView.setBackgroundColor(Color.BLACK);
			_mainView.addView(surfaceView);
			_mainView.addView(_overlayContainer);
			_mainView.addView(hudlessLoadImageView);
		}
	}

	////////// NOTIFICATIONS //////////

	public void playerTapped()
	{
		// Any exception from the broadcast is ignored.
		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerWasTappedNotification));
		} catch (Exception e) {}
	}

	////////// QUEUE //////////

	public void processQueue()
	{
		// Takes the head unit. A unit with a URL or overlays becomes current; its overlays are
		// queued with the controls bar first, its quartile and timed events become
		// _dynamicTracking keys, and the overlays that start at second 0 are shown. A unit with
		// neither fires its launch and finish pings, and the next unit is taken at once. An empty
		// queue clears isProcessing and broadcasts finished.
		if(_mediaUnits.size() > 0)
		{
			APSMediaUnit unit = _mediaUnits.remove(0);
			// instanceof is false only for a null entry, which is skipped by recursing.
			if(unit instanceof APSMediaUnit)
			{
				if(unit.url != null || unit.overlays().size() > 0)
				{
					isProcessing = true;
					_currentUnit = unit;

					// Before the first surface exists, playback waits for surfaceCreated. A unit whose
					// source can't be set has already ended, and the queue has moved on, in playVideo.
					if(unit.url != null && !firstPlay) playVideo(unit.url);
					if(_currentUnit != unit) return;

					_overlaysToDisplay.addAll(unit.overlays());

					// Index 0 puts the controls bar ahead of the unit's own overlays, so it is
					// placed first.
					if(unit.controlsDisplay != APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone) _overlaysToDisplay.add(0,controlsOverlay());

					for(String eventName : unit.trackingURLs.keySet()) 
					{
						// Quartile events get percent keys; the first tick that knows the duration
						// converts them to seconds.
						if(eventName.equals("firstQuartile")) appendDataToArray(_dynamicTracking,"25%",unit.trackingURLs.get(eventName));
						else if(eventName.equals("midpoint")) appendDataToArray(_dynamicTracking,"50%",unit.trackingURLs.get(eventName));
						else if(eventName.equals("thirdQuartile")) appendDataToArray(_dynamicTracking,"75%",unit.trackingURLs.get(eventName));
						else
						{
							// Any other event name that durationFromString maps to a value other
							// than -1 is stored under that value as a string, which the tick
							// compares with the playback second.
							int duration = APSVASTXMLNode.durationFromString(eventName);
							if(duration != -1) appendDataToArray(_dynamicTracking,String.valueOf(duration),unit.trackingURLs.get(eventName));
						}
					}

					// Overlays starting at second 0 appear now rather than on the first tick.
					placeOverlaysOnScreen(0);
				}
				else
				{
					trackforEvent(unit.trackingURLs.get("launch"),"empty break start");
					trackforEvent(unit.trackingURLs.get("finish"),"empty break end");
					processQueue();
				}
			}
			else processQueue();
		}
		else
		{
			isProcessing = false;
			try {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerFinishedNotification));
			} catch (Exception e) {}
		}
	}

	public void log(String message)
	{
		// Logs when there is no unit or the current unit has debug set.
		if(_currentUnit == null || _currentUnit.debug) Log.d("VastPlayer",message);
	}

	////////// TRACK //////////

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void trackforEvent(ArrayList<String> urls,String eventName)
	{
		// A null list is ignored. Every URL gets its own background GET.
		if(urls != null)
		{
			for(String url : urls)
			{
				log("## Tracking for " + eventName + " ## " + url);
				// From HONEYCOMB on, the thread pool lets pings run side by side instead of on the
				// serial default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) new trackURL().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);
				else new trackURL().execute(url);
			}
		}
	}

	/**
	 * Sends one GET, reads and discards the whole response body and ignores every failure. The
	 * 30-second connect and read timeouts limit how long a ping can hold a pool thread.
	 */
	private class trackURL extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected Void doInBackground(String... urls) 
		{
			URL url = null;
			HttpURLConnection urlConnection = null;

			InputStream inputStream = null;
			int n = 0;

			BufferedInputStream buffInputStream = null;

			try 
			{
				url = new URL(urls[0]);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setConnectTimeout(30000);
				urlConnection.setReadTimeout(30000);
				urlConnection.connect();
				inputStream = urlConnection.getInputStream();

				ByteArrayOutputStream buffer = new ByteArrayOutputStream();

				buffInputStream = new BufferedInputStream(inputStream);
				byte[] byteData = new byte[8192];

				while ((n = buffInputStream.read(byteData)) != -1)
				{
					buffer.write(byteData, 0, n);
				}
			} 
			catch (Exception exception) 
			{ 
			} 
			finally 
			{
				try
				{
					if (buffInputStream != null) 
					{
						buffInputStream.close();
					}
					if (urlConnection != null) 
					{
						urlConnection.disconnect();
					}
					if (inputStream != null) 
					{
						inputStream.close();
						inputStream = null;
					}
				} 
				catch (IOException ioexception) 
				{
				}
			}
			return null;
		}
	}

	////////// SET //////////

	public String getCurrentPlayingUrl()
	{
		// Needs a current unit; between units _currentUnit is null.
		return _currentUnit.url;
	}

	public boolean shouldAutoplay()
	{
		// With no current unit, autoplay counts as on.
		return _currentUnit != null ? _currentUnit.shouldAutoplay : true;
	}

	public APSMediaUnit currentUnit()
	{
		// Snapshot of the current unit: a copy that starts at the present playback time and
		// carries copies of the visible overlays plus the pending ones.
		APSMediaUnit currentUnit = _currentUnit.copyWithZone();

		// A value above 0 makes loadStatePlayable seek there if this copy is queued and played
		// again.
		currentUnit.initialPlaybackTime = currentPlaybackTime();
		currentUnit.clearOverlays();

		for(APSMediaOverlay overlay : _overlaysDisplayed)
		{
			// Controls and midroll overlays are left out; processQueue adds a fresh controls bar
			// when the unit asks for one.
			if(!overlay.type.equals("com.minevel.mp.overlays.controls") && !overlay.type.equals("com.minevel.mp.overlays.midroll"))
			{
				APSMediaOverlay copy = overlay.copyWithZone();
				// Each copy is tied to the new unit, and its controller is pointed at the copy
				// when it offers setParentOverlay.
				copy.parentUnit = currentUnit;
				try{
					Method setParent = copy.controller.getClass().getMethod("setParentOverlay",APSMediaOverlay.class);
					setParent.invoke(copy.controller,copy);
				}catch (Exception e){}
				currentUnit.addOverlay(copy);
			}
		}

		// The pending list is copied, so later changes to _overlaysToDisplay do not reach the
		// snapshot.
		currentUnit.setOverlays(new ArrayList<APSMediaOverlay>(_overlaysToDisplay));

		return currentUnit;
	}


	public void openURL(String uri)
	{
		// Web links open the in-app WebBrowser with the address in the "url" extra. apsplayer URIs
		// are player commands, other URIs go to actionDelegate when it accepts them, and
		// everything else is sent to the system.
		if(uri.startsWith("http") || uri.startsWith("https"))
		{
			Intent openWebBrowser = new Intent(_mainView.getContext(),WebBrowser.class);
			openWebBrowser.putExtra("url",uri);
			activity.startActivity(openWebBrowser);
		}
		else if(uri.startsWith("apsplayer"))
		{
			if(uri.endsWith("play")) play();
			else if(uri.endsWith("pause")) pause();
			else if(uri.endsWith("skip")) skip();
			else if(uri.endsWith("fullscreen")) toggleFullscreen();

		}
		else if(actionDelegate != null && actionDelegate.canRespondTo(uri)) actionDelegate.respondTo(uri);
		else
		{
			// CLEAR_WHEN_TASK_RESET drops the opened activity from this task when the task is
			// reset.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            activity.startActivity(browserIntent);
		}
	}

	public void insertMediaUnits(ArrayList<APSMediaUnit> mediaUnits)
	{
		// Goes ahead of the pending units, in the given order, but does not start the queue.
		this._mediaUnits.addAll(0,mediaUnits);
	}
	
	public void setMediaUnits(ArrayList<APSMediaUnit> mediaUnits)
	{
		// Replaces the queue without starting it; null leaves it empty.
		this._mediaUnits.clear();
		if(mediaUnits != null) this._mediaUnits.addAll(mediaUnits);	
	}

	public void playMediaUnits(ArrayList<APSMediaUnit> mediaUnits)
	{
		if(mediaUnits != null) 
		{
			this._mediaUnits.addAll(mediaUnits);
			// A running queue picks up the new units when its current unit ends.
			if(!isProcessing) processQueue();
		}
	}
	
	public void setSize(int width,int height)
	{
		// Needs init first, since _mainView is built there. The stored size is reused when
		// fullscreen ends.
		_playerWidth = width;
		_playerHeight = height;
		// The parent's kind of layout params is kept: a parent casts its children's params to it.
		ViewGroup.LayoutParams params = _mainView.getLayoutParams() != null ? _mainView.getLayoutParams() : new ViewGroup.LayoutParams(0,0);
		params.width = _playerWidth;
		params.height = _playerHeight;
		_mainView.setLayoutParams(params);
		
	}
	
	////////// GET //////////

	public View viewController()
	{
		// The view a host adds to its layout; it exists after init.
		return _mainView;
	}

	public MediaPlayer player()
	{
		// Null before the first surface is created and after finish.
		return _player;
	}

	////////// PLAY CONTROL //////////

	public void playbackStateChanged(MPMoviePlaybackState newState)
	{
		// Broadcasts the status change, then records the state and fires the matching ping: pause
		// for Paused, resume for Playing and rewind for SeekingBackward. Stopped fires none.
		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerStatusChangedNotification));
		} catch (Exception e) {}

		_playbackState = newState;

		if(_currentUnit != null)
		{
			switch(newState)
			{
			case MPMoviePlaybackPaused:
				trackforEvent(_currentUnit.trackingURLs.get("pause"),"pause");
				break;

			case MPMoviePlaybackPlaying:
				trackforEvent(_currentUnit.trackingURLs.get("resume"),"resume");
				break;

			case MPMoviePlaybackSeekingBackward:
				trackforEvent(_currentUnit.trackingURLs.get("rewind"),"rewind");
				break;

			default:
				break;
			}
		}
	}

	public MPMoviePlaybackState playbackState()
	{
		// For a unit without video, the first displayed controller that answers playbackState
		// decides the state; if none answers, the state is Stopped.
		if(_currentUnit == null || _currentUnit.url == null)
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method playbackState = overlay.controller.getClass().getMethod("playbackState");
					return (MPMoviePlaybackState) playbackState.invoke(overlay.controller);	
				} catch (Exception e) {}
			}

			return MPMoviePlaybackState.MPMoviePlaybackStopped;
		}
		else return _playbackState;
	}

	public void pause() 
	{
		if(_currentUnit != null && _currentUnit.url != null)
		{
			// Before the surface has made the player there is nothing to pause.
			if(_player == null) return;
			_player.pause();
			playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPaused);
			_paused=true;
		}
		else
		{
			// Without video, every displayed overlay controller that has pause is paused.
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method pause = overlay.controller.getClass().getMethod("pause");
					pause.invoke(overlay.controller);	
				} catch (Exception e) {}
			}
		}
	}

	public void resumePlay()
	{
		// Restarts only what a pause stopped, so a recreated surface does not start playback the
		// user never began.
		if(_paused) play();
	}

	public void play() 
	{
		// A unit without video asks every displayed controller to play. A unit with video starts
		// the player.
		if(_currentUnit != null && _currentUnit.url == null)
		{
			boolean succeeded = false;

			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method play = overlay.controller.getClass().getMethod("play");
					play.invoke(overlay.controller);
					succeeded = true;
				} catch (Exception e) {}
			}

			// If no controller has play, the overlay-only unit ends with reason None, so only the
			// finish pings fire.
			if(!succeeded) unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
		}
		else if(_player != null)
		{
			_player.start();
			_playbackState = MPMoviePlaybackState.MPMoviePlaybackPlaying;
			// The resume ping fires only when leaving a pause, not on the first start.
			if(_paused)	playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackPlaying);
			_paused=false;
		}
	}

	public void stop()
	{
		// With a current unit the unit ends; without one, only the overlay controllers are
		// stopped.
		if(_currentUnit != null) unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
		else
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method stop = overlay.controller.getClass().getMethod("stop");
					stop.invoke(overlay.controller);
				} catch (Exception e) {}
			}
		}
	}

	////////// TIME CONTROLS //////////

	public int currentPlaybackTime()
	{
		// Milliseconds. Without video, the first displayed controller that answers
		// currentPlaybackTime gives the time, or 0 if none does.
		if(_currentUnit == null || _currentUnit.url == null)
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method currentPlaybackTime = overlay.controller.getClass().getMethod("currentPlaybackTime");
					return (Integer)currentPlaybackTime.invoke(overlay.controller);	
				} catch (Exception e) {}
			}
			return 0;
		}
		else return _player.getCurrentPosition();
	}

	public int playableDuration(int completeDuration)
	{
		// Without video, the first controller's playableDuration is multiplied by
		// completeDuration. With video, the buffered milliseconds from onBufferingUpdate are
		// returned; completeDuration only matters in the overlay branch.
		if(_currentUnit == null || _currentUnit.url == null)
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method playableDuration = overlay.controller.getClass().getMethod("playableDuration");
					return (Integer)playableDuration.invoke(overlay.controller) * completeDuration;	
				} catch (Exception e) {}
			}
			return 0;
		}
		else return _playableDuration;
	}

	public void seekTo(int milliseconds) 
	{
		if(_currentUnit != null && _currentUnit.url != null)
		{
			// Seeking earlier than the current position fires the rewind ping. The saved state is
			// then put back, since a seek leaves play or pause as it was.
			MPMoviePlaybackState state = _playbackState;
			if(currentPlaybackTime() > milliseconds) playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackSeekingBackward);
			_player.seekTo(milliseconds);
			_playbackState = state;
		}
		else
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method setCurrentPlaybackTime = overlay.controller.getClass().getMethod("setCurrentPlaybackTime",int.class);
					setCurrentPlaybackTime.invoke(overlay.controller,milliseconds);	
				} catch (Exception e) {}
			}
		}
	}	

	public int duration()
	{
		// Milliseconds, or 0 until the player is prepared. Without video, the first controller
		// that answers duration gives it.
		if(_currentUnit == null || _currentUnit.url == null)
		{
			for(final APSMediaOverlay overlay : _overlaysDisplayed)
			{
				try {
					Method duration = overlay.controller.getClass().getMethod("duration");
					return (Integer)duration.invoke(overlay.controller);	
				} catch (Exception e) {}
			}
			return 0;
		}
		else return _durationAvailable ? _player.getDuration() : 0;
	}


	////////// PLAYER CONTROL CALLBACKS //////////

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		// Buffered milliseconds: for example, a 60000 ms video at 40 percent gives 24000. The
		// value is 0 while the duration is unknown.
		_playableDuration = (duration() * percent/100);
	}

	public boolean isPlaying()
	{
		return playbackState() == MPMoviePlaybackState.MPMoviePlaybackPlaying;
	}

	public boolean movieSourceTypeIsStream()
	{
		return movieSourceTypeIsStream;
	}

	public void skip()
	{
		// _skipped makes unitFinished leave out complete, close and error pings and the fallback
		// unit.
		if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("skip"),"skip");
		_skipped = true;
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonNone);
	}

	public void loadStatePlayable()
	{
		// Runs its body once per unit, because doCleanUp resets the guard when the unit ends. It
		// may start playback, creates the timer, seeks to a saved start time and fires the opening
		// pings.
		if(!mIsVideoReadyToBePlayed)
		{
			mIsVideoReadyToBePlayed = true;
			// && binds first: playback starts now if the unit has no URL or the video size is
			// already known; otherwise onVideoSizeChanged starts it.
			if (mIsVideoReadyToBePlayed && (_currentUnit != null && _currentUnit.url == null || mIsVideoSizeKnown)) 
			{
				startVideoPlayback();
			}

			// The timer starts when the player is prepared, even before autoplay or a play call.
			createTimer();

			if(_currentUnit != null)
			{
				if(_currentUnit != null && _currentUnit.initialPlaybackTime > 0) seekTo(_currentUnit.initialPlaybackTime);

				trackforEvent(_currentUnit.trackingURLs.get("launch"),"launch for non-linear");
				trackforEvent(_currentUnit.trackingURLs.get("impression"),"impression");
				trackforEvent(_currentUnit.trackingURLs.get("creativeView"),"creativeView");
				trackforEvent(_currentUnit.trackingURLs.get("start"),"start");
			}
		}
	}

	/**
	 * Starts the player if autoplay is on, hides the spinner and makes the surface background
	 * transparent, so the video shows through.
	 */
	public void startVideoPlayback() 
	{
		if(shouldAutoplay()) play();

		hideHud();
        clearSurfaceView(true);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) 
	{
		loadStatePlayable();
		// Set only after loadStatePlayable has run, so duration reads inside it still return 0.
		_durationAvailable = true;
	}

	/**
	 * Ends the current unit and starts the next one. It stops the player, clears size state,
	 * blacks the surface, fires the end pings chosen by reason and _skipped, and resets every
	 * per-unit list and flag. Then it broadcasts controls hidden and calls processQueue.
	 */
	public void unitFinished(MPMovieFinishReason reason)
	{
		if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) 
		{
			try {
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerErrorNotification));
			} catch (Exception e) {}
		}	

		// The player is stopped only while it is playing, and it is kept for playVideo to release.
		if (_player != null && _player.isPlaying()) _player.stop();
		
		playbackStateChanged(MPMoviePlaybackState.MPMoviePlaybackStopped);
		doCleanUp();
        clearSurfaceView(false);

		// Each visible overlay except midroll ones fires its own finish pings.
		for(APSMediaOverlay overlay: _overlaysDisplayed) 
		{
			if(!overlay.type.equals("com.minevel.mp.overlays.midroll"))
			{
				trackforEvent(overlay.trackingURLs.get("finish"),"finish for non-linear");
			}
		}

		if(_currentUnit != null && !_skipped)
		{
			if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded) trackforEvent(_currentUnit.trackingURLs.get("complete"),"complete");
			else if(reason == MPMovieFinishReason.MPMovieFinishReasonUserExited) { trackforEvent(_currentUnit.trackingURLs.get("close"),"close"); trackforEvent(_currentUnit.trackingURLs.get("closeLinear"),"closeLinear"); }
			else if(reason == MPMovieFinishReason.MPMovieFinishReasonPlaybackError) 
			{
				trackforEvent(_currentUnit.trackingURLs.get("error"),"linear playback error");
				// On an error, the next unit from the failed unit's buffet goes to the head of the
				// queue, so the processQueue call below plays it.
				if(_currentUnit.buffet != null && _currentUnit.buffet.size() > 0) _mediaUnits.add(0,_currentUnit.buffet.remove(0));
			}
		}

		if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("finish"),"finish");

		// The container is cleared in a posted runnable, on the handler's thread.
		handler.post(new Runnable() 
        {
			@Override public void run() 
			{
				_overlayContainer.removeAllViews();
			}
		});

		_currentUnit = null;
		_paused = false;
		_skipped = false;
		adjustedDuration = false;
		_durationAvailable = false;
		_overlaysDisplayed.clear();
		_overlaysToDisplay.clear();
		_dynamicTracking.clear();
		// Only the task is cancelled; the Timer itself stays until createTimer or finish cancels
		// it.
		if(timerTask != null) timerTask.cancel();
		
		try {
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerControlsHiddenNotification));
		} catch (Exception e) {}
		
		// Continues with the next unit; on an empty queue this broadcasts finished.
		processQueue();
	}

	/**
	 * A video that plays to its end counts as PlaybackEnded.
	 */
	@Override public void onCompletion(MediaPlayer mp) { next(); }

	@Override
	public void volumeChanged(int volume) 
	{
		// Every report of 0 fires mute. Unmute fires only on the first nonzero report after a 0.
		if(volume == 0) 
		{
			_muted = true;
			if(_currentUnit != null)trackforEvent(_currentUnit.trackingURLs.get("mute"),"mute");
		}
		else if(_muted) 
		{
			_muted = false;
			if(_currentUnit != null) trackforEvent(_currentUnit.trackingURLs.get("unmute"),"unmute"); 
		}
	}

	/**
	 * Shuts the player down for good: it stops overlays and timers, ends the current unit as
	 * UserExited, releases the player and observer and empties _mainView. A new getInstance and
	 * init are needed afterwards.
	 */
	public void finish()
	{
		for(final APSMediaOverlay overlay : _overlaysDisplayed)
		{
			try {
				Method stop = overlay.controller.getClass().getMethod("stop");
				stop.invoke(overlay.controller);
			} catch (Exception e) {}
		}
		if(timerTask != null) timerTask.cancel();
		if(timer != null) timer.cancel();
		// The queue goes with the player, so no next unit starts under the release below.
		_mediaUnits.clear();
		// Fires close and closeLinear unless the unit was skipped. processQueue then finds the
		// queue empty and broadcasts finished.
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonUserExited);
		if(_player != null) _player.release();
		_player = null;
		activity.getContentResolver().unregisterContentObserver(volumeChangeObserver);
		_mainView.removeAllViews();
		// The static handler is kept; the next getInstance replaces it.
		instance = null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion for it.
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackError);
		return true;
	}

	public void next()
	{ 
		unitFinished(MPMovieFinishReason.MPMovieFinishReasonPlaybackEnded); 
	}

	public void createTimer()
	{
		// Replaces any earlier timer with a fresh one whose ticks run on the handler. Each tick
		// checks for a stream, adjusts overlay and tracking times once the duration is known,
		// shows and removes overlays, fires progress pings and broadcasts update.
		if(timerTask != null) 
		{
			timerTask.cancel();
			adjustedDuration = false;
		}

		if(timer != null) timer.cancel();
		timer = new Timer();

		final Runnable tick = new Runnable(){
			@Override
			public void run() {

				int duration = duration();

				// Example: 1500 ms after the timer started with duration still 0, the source
				// counts as a stream; any later nonzero duration clears the mark.
				if((System.currentTimeMillis() - startTime) > 1000 && duration == 0) movieSourceTypeIsStream = true;
				else movieSourceTypeIsStream = false;

				if(duration > 0)
				{
					// This runs on the first tick with a known duration, and again after
					// createTimer replaces a timer.
					if(!adjustedDuration){
						for(APSMediaOverlay overlay : _overlaysToDisplay)
						{
							// Overlays get the duration in whole seconds: 90500 ms becomes 90.
							overlay.adjustRelativeToDuration(duration / 1000);
						}

						for(APSMediaOverlay overlay : _overlaysDisplayed)
						{
							overlay.adjustRelativeToDuration(duration / 1000);
						}

						// percentage keys become absolute seconds once the duration is known
						HashMap<String,ArrayList<String>> temp = new HashMap<String,ArrayList<String>>(_dynamicTracking);
						for(String event: temp.keySet()) 
						{
							if(event.contains("%")) 
							{
								// Example: "25%" with a 90000 ms duration gives 25 * 90000 / 1000
								// / 100 = 22.5, floored to second 22. The URLs merge into any
								// existing "22" key.
								int adjustedTime = (int) Math.floor((double) Integer.parseInt(event.replace("%","")) * duration / 1000.0 / 100.0);
								appendDataToArray(_dynamicTracking,String.valueOf(adjustedTime),_dynamicTracking.get(event));
								_dynamicTracking.remove(event);
							}
						}
						adjustedDuration=true;
					}
					if(adjustedDuration)
					{
						int currentPlaybackTime = currentPlaybackTime();
						// Whole seconds: 22900 ms gives 22, and any value of 0 or less stays 0.
						if(currentPlaybackTime > 0) currentPlaybackTime /= 1000; else currentPlaybackTime=0;

						removeOverlaysFromScreen(duration,currentPlaybackTime);
						placeOverlaysOnScreen(currentPlaybackTime);

						HashMap<String,ArrayList<String>> temp2 = new HashMap<String,ArrayList<String>>(_dynamicTracking);
						for(String position: temp2.keySet()) 
						{
							// Every key at or before the current second fires once and is removed,
							// so after a forward seek all the passed keys fire on the next tick.
							if(Integer.parseInt(position) <= currentPlaybackTime)
							{
								trackforEvent(_dynamicTracking.get(position),"progress to " + position);
								_dynamicTracking.remove(position);
							}
						}
					}
				}
				else if(duration == 0 && movieSourceTypeIsStream) 
				{
					for(final APSMediaOverlay overlay : _overlaysDisplayed)
					{
						if(overlay.controller instanceof APSMediaPlayerControlsOverlayController)
						{
							handler.post(new Runnable() 
							{
								@Override public void run() {
									try {
										Method update = overlay.controller.getClass().getMethod("update",int.class,int.class);
										update.invoke(overlay.controller,0,0);	
									} catch (Exception e) {}
								}
							});
							break;
						}
					}
				}
				
				try {
					LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(APSMoviePlayerUpdateNotification));
				} catch (Exception e) {}
			}
		};

		// The first tick runs at once, then every 1000 ms. The Timer's own thread only posts each
		// tick to handler, so the overlay lists and tracking keys are touched on one thread alone.
		timerTask = new TimerTask(){ @Override public void run() { handler.post(tick); } };

		startTime = System.currentTimeMillis();
		timer.schedule(timerTask,0,1000);
	}

	////////// OVERLAY MANIPULATION //////////

	public void removeOverlaysFromScreen(final int duration,final int currentPlaybackTime)
	{
		// Runs on each tick. An overlay that is still due, or that should stay and is visible,
		// gets update with the duration and current time in milliseconds. Any other overlay fades
		// out, its view leaves its parent, its finish pings fire and it drops off the displayed
		// list. Controllers without getAlpha are skipped.
		ArrayList<APSMediaOverlay> temp = new ArrayList<APSMediaOverlay>(_overlaysDisplayed);

		for(final APSMediaOverlay overlay: temp) 
		{
			try {
				Method getAlpha = overlay.controller.getClass().getMethod("getAlpha");
				final float overlayAlpha = (Float)getAlpha.invoke(overlay.controller);

				// Example: at second 10, an overlay ending at 12 is kept. So is one ending at 8
				// that has shouldBeRemoved false and is visible. One ending at 8 with alpha 0 is
				// faded out.
				if(overlay.endPoint() > currentPlaybackTime && (!overlay.shouldBeRemoved || overlayAlpha != 0))
				{
					handler.post(new Runnable() 
					{
						@Override public void run() {
							try {
								Method update = overlay.controller.getClass().getMethod("update",int.class,int.class);
								update.invoke(overlay.controller,duration,currentPlaybackTime*1000);	
							} catch (Exception e) {}
						}
					});
				}
				else
				{
					handler.post(new Runnable() 
					{
						@Override public void run() {
							try {
								Method getView = overlay.controller.getClass().getMethod("getView");
								final View viewToRemove = (View)getView.invoke(overlay.controller);
								AlphaAnimation fadeOut = new AlphaAnimation(overlayAlpha,0);

								// The fade length is the whole-second part of fadeInDuration times
								// 1000 ms. It starts from the overlay's current alpha.
								fadeOut.setDuration((int) overlay.fadeInDuration * 1000);
								fadeOut.setFillAfter(true);
								fadeOut.setAnimationListener(new Animation.AnimationListener()
								{
									@Override public void onAnimationStart(Animation animation) {}
									@Override public void onAnimationRepeat(Animation animation) {}
									@Override
									public void onAnimationEnd(Animation animation) 
									{
										// The controls bar may sit in _mainView, other overlays in
										// _overlayContainer, so the view is removed from the
										// matching parent.
										if(overlay.type.equals("com.minevel.mp.overlays.controls")) handler.post(new Runnable() { @Override public void run() { _mainView.removeView(viewToRemove); }	});
										else handler.post(new Runnable() { @Override public void run() { _overlayContainer.removeView(viewToRemove); }});
										
										trackforEvent(overlay.trackingURLs.get("finish"),"finish for non-linear");

										// Removal from the list is posted, so ticks during the
										// fade still see the overlay.
										handler.post(new Runnable() { @Override public void run() { _overlaysDisplayed.remove(overlay); } });
									}
								});

								viewToRemove.startAnimation(fadeOut);

							} catch (Exception e) {}
						}
					});
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Starts every pending overlay whose start and end seconds include currentPlaybackTime, both
	 * ends inclusive. Its sizes go into its parameters, and its controller is started and attached
	 * in a posted runnable. An overlay without a type is dropped after its empty-break pings.
	 */
	public void placeOverlaysOnScreen(int currentPlaybackTime) 
	{
		ArrayList<APSMediaOverlay> temp = new ArrayList<APSMediaOverlay>(_overlaysToDisplay);

		for(final APSMediaOverlay overlay: temp) 
		{
			if(overlay.startPoint() <= currentPlaybackTime && currentPlaybackTime <= overlay.endPoint())
			{
				if(overlay.type != null){

					// A type with no registered controller leaves the overlay pending, so later
					// ticks try it again while it is in its window.
					final Object overlayController = adapterForTypeInGroup(overlay.type,kAPSMediaPlayerOverlayControllersGroup);

					if(overlayController != null)
					{
						overlay.controller = overlayController;

						try {
							Method setParent = overlayController.getClass().getMethod("setParentOverlay",APSMediaOverlay.class);
							setParent.invoke(overlayController,overlay);	
						} catch (Exception e) {}


						// Added to the displayed list now, but removed from the pending list only
						// inside the posted runnable below.
						_overlaysDisplayed.add(overlay);

						int width = 0, height = 0;

						float aspectRatio = -1;

						// Width is either the whole part of a percentage of the VPUtilities width,
						// "h" for a multiple of the height, or plain units. For example "50%" of
						// 320 gives 160.
						if(overlay.width.contains("%"))
						{
							width = (int) Float.parseFloat(overlay.width.replace("%","")) * VPUtilities.getWidth() /100;
						}
						else if(overlay.width.contains("h"))
						{
							aspectRatio = Float.parseFloat(overlay.width.replace("h",""));
						}
						else width = Integer.parseInt(overlay.width);

						// Height is a percentage of the VPUtilities height, "w" for a multiple of
						// the width, or plain units. A width given with "h" is 0 at this point.
						if(overlay.height.contains("%")) height = (int) Float.parseFloat(overlay.height.replace("%","")) * VPUtilities.getHeight() /100;
						else if(overlay.height.contains("w")) height = (int) Math.floor(Float.parseFloat(overlay.height.replace("w","")) * width);
						else height = Integer.parseInt(overlay.height);

						// Example: width "1.5h" and height "40" give floor(40 * 1.5) = 60.
						if(aspectRatio > 0) width = (int) Math.floor(height * aspectRatio);


						if(overlay.parameters == null) overlay.parameters = new HashMap<String,Object>();

						// The computed size reaches the controller through its parameters in
						// startWithParameters.
						overlay.parameters.put("viewWidth", width );
						overlay.parameters.put("viewHeight", height);
						
						
						handler.post(new Runnable() 
						{
							@Override public void run() 
							{
								try {
									Method startWithParameters = overlayController.getClass().getMethod("startWithParameters", HashMap.class);	
									startWithParameters.invoke(overlayController,overlay.parameters);

									// startWithParameters runs before init, with the player view's
									// context.
									Method init = overlayController.getClass().getMethod("init",Context.class);	
									init.invoke(overlayController,_mainView.getContext());
								} catch (Exception e) {}

								// Attaches and fades in the new controller's view.
								updateDisplayedOverlays();

								_overlaysToDisplay.remove(overlay);

								// A repeating overlay queues a copy whose start and end are moved
								// by repeatAfter.
								if(overlay.repeatAfter != -1){
									APSMediaOverlay clone = overlay.copyWithZone();
									clone.incrementStartAndEndPointsWithInterval(overlay.repeatAfter);
									_overlaysToDisplay.add(clone);
								}
							}
						});
					}
				}
				else
				{
					_overlaysToDisplay.remove(overlay);
					trackforEvent(overlay.trackingURLs.get("launch"),"empty break start");
					trackforEvent(overlay.trackingURLs.get("finish"),"empty break end");
				}
			}
		}
	}

	/**
	 * Lays out again every visible overlay; controllers whose alpha is 0 are stopped instead.
	 */
	public void resetDisplayedOverlays()
	{
		for(APSMediaOverlay overlay: _overlaysDisplayed) 
		{
			try {
				Method getAlpha = overlay.controller.getClass().getMethod("getAlpha");
				float overlayAlpha = (Float)getAlpha.invoke(overlay.controller);

				if(overlayAlpha != 0) positionOverlay(overlay);
				else
				{
					Method stop =  overlay.controller.getClass().getMethod("stop");	
					stop.invoke(overlay.controller);
				}
			} catch (Exception e) {}
		}
	}

	public void orientationWillChange()
	{
		resetDisplayedOverlays();
	}

	/**
	 * Attaches each displayed overlay whose view is in neither container, laying it out and fading
	 * it from alpha 0 to 1 through the controller's addViewToContainer. It then fires the
	 * overlay's launch, impression and creativeView pings.
	 */
	public void updateDisplayedOverlays()
	{
		for(APSMediaOverlay overlay: _overlaysDisplayed) 
		{
			try {
				Method getView = overlay.controller.getClass().getMethod("getView");
				final View viewToUpdate = (View)getView.invoke(overlay.controller);

				// The pings below also fire when the controller returns no view, because such a
				// view is never found in either container.
				if(_overlayContainer.indexOfChild(viewToUpdate) == -1 && _mainView.indexOfChild(viewToUpdate) == -1)
				{
					if(viewToUpdate != null)
					{
						positionOverlay(overlay);

						AlphaAnimation fadeOut = new AlphaAnimation(0,0);
						fadeOut.setDuration(100);
						fadeOut.setFillAfter(true);
						viewToUpdate.startAnimation(fadeOut);

						Method addViewToContainer = overlay.controller.getClass().getMethod("addViewToContainer",ViewGroup.class);
						addViewToContainer.invoke(overlay.controller,_overlayContainer);

						AlphaAnimation fadeIn = new AlphaAnimation(0,1);
						fadeIn.setDuration((int)overlay.fadeInDuration * 1000);
						fadeIn.setFillAfter(true);
						viewToUpdate.startAnimation(fadeIn);
					}

					trackforEvent(overlay.trackingURLs.get("launch"),"launch for non-linear");
					trackforEvent(overlay.trackingURLs.get("impression"),"impression for ad");
					trackforEvent(overlay.trackingURLs.get("creativeView"),"creativeView for non-linear");
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Sizes and places an overlay's view in its RelativeLayout from the overlay's size strings,
	 * offsets and position. Any parse or reflection failure leaves the view as it was.
	 */
	public void positionOverlay(APSMediaOverlay overlay)
	{
		try {
			Method getView = overlay.controller.getClass().getMethod("getView");
			View view = (View)getView.invoke(overlay.controller);

			int width = 0, height = 0;
			float aspectRatio = -1;

			if(overlay.width.contains("%")) width = (int) Float.parseFloat(overlay.width.replace("%","")) * VPUtilities.getWidth() /100;
			else if(overlay.width.contains("h")) aspectRatio = Float.parseFloat(overlay.width.replace("h",""));
			else width = Integer.parseInt(overlay.width);

			if(overlay.height.contains("%")) height = (int) Float.parseFloat(overlay.height.replace("%","")) * VPUtilities.getHeight() /100;
			else if(overlay.height.contains("w")) height = (int) Math.floor(Float.parseFloat(overlay.height.replace("w","")) * width);
			else height = Integer.parseInt(overlay.height);

			if(aspectRatio > 0) width = (int) Math.floor(height * aspectRatio);

			float offsetY = 0, offsetX = 0;

			// Offsets are a percentage of the VPUtilities size or plain units; offsetX may also be
			// an "h" multiple of the height.
			if(overlay.absoluteOffsetY != null)
			{
				if(overlay.absoluteOffsetY.contains("%")) offsetY = (float)VPUtilities.getHeight() * Float.parseFloat(overlay.absoluteOffsetY.replace("%","")) / 100;
				else offsetY = Float.parseFloat(overlay.absoluteOffsetY);
			}

			if(overlay.absoluteOffsetX != null)
			{
				if(overlay.absoluteOffsetX.contains("%")) offsetX = (float)VPUtilities.getWidth() * Float.parseFloat(overlay.absoluteOffsetX.replace("%","")) / 100;
				else if(overlay.absoluteOffsetX.contains("h")) offsetX = (int) Math.floor(Float.parseFloat(overlay.absoluteOffsetX.replace("h","")) * height);
				else offsetX = Float.parseFloat(overlay.absoluteOffsetX);
			}

			// Sizes and margins go through VPUtilities.iPhoneXToAndroid and iPhoneYToAndroid
			// before use.
			LayoutParams lp = new LayoutParams(VPUtilities.iPhoneXToAndroid(width), VPUtilities.iPhoneYToAndroid(height));	

			switch(overlay.position)
			{
			case kAPSMediaOverlayPositionBottomLeft:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case kAPSMediaOverlayPositionBottomRight:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			// Top positions rely on RelativeLayout putting a child at the top when no vertical
			// rule is given.
			case kAPSMediaOverlayPositionTopLeft:
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				break;
			case kAPSMediaOverlayPositionTopRight:
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				break;
			case kAPSMediaOverlayPositionTop:
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				break;
			case kAPSMediaOverlayPositionBottom:
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// Bottom also uses offsetY as a bottom margin; the top margin below is set as
				// well.
				lp.bottomMargin = VPUtilities.iPhoneYToAndroid((int) offsetY);
				break;
			default:
				// Any other position fills the parent and ignores the computed size, but still
				// gets the margins below.
				lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				break;
			}

			lp.topMargin = VPUtilities.iPhoneYToAndroid((int) offsetY);
			lp.leftMargin = VPUtilities.iPhoneXToAndroid((int) offsetX);

			view.setLayoutParams(lp);
		}
		catch (Exception e) { }
	}

	/**
	 * Adds items under key, creating the list on first use. items must not be null.
	 */
	public void appendDataToArray(HashMap<String,ArrayList<String>> hashMap,String key,ArrayList<String> items)
	{
		ArrayList<String> tempArray = hashMap.get(key);
		if(tempArray == null) tempArray = new ArrayList<String>();
		tempArray.addAll(items);
		hashMap.put(key,tempArray);
	}

	////////// VIDEO SIZE //////////

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int videoWidth, int videoHeight) 
	{

		// Records the size, fits the surface and starts playback if the player is already
		// prepared. This covers the case where the size arrives after onPrepared.
		_videoWidth = videoWidth;
		_videoHeight = videoHeight;

		computeSurfaceSize();

		mIsVideoSizeKnown = true;
		if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) 
		{
			startVideoPlayback();
		}
	}

	/**
	 * Fits the video into the player area while keeping its proportions, and sets the surface to
	 * that size. Example: a 1280x720 video (1.78) in an 800x600 area (1.33) is wider, so it
	 * becomes 800 by 800 / 1.78 = 450.
	 */
	public void computeSurfaceSize()
	{
		if(_videoHeight == 0 || _videoWidth == 0)
			return;

		int screenWidth = _mainView.getLayoutParams().width;
		int screenHeight = _mainView.getLayoutParams().height;


		// A player that fills its parent in both directions takes its size from VPUtilities.
		if(screenWidth == ViewGroup.LayoutParams.MATCH_PARENT && screenHeight == ViewGroup.LayoutParams.MATCH_PARENT)
		{
			screenWidth = VPUtilities.iPhoneXToAndroid(VPUtilities.getWidth());
			screenHeight = VPUtilities.iPhoneYToAndroid(VPUtilities.getHeight());
		}

		float videoProportion = (float) _videoWidth / (float) _videoHeight;
		float screenProportion = (float) screenWidth / (float) screenHeight;

		int newWidth;
		int newHeight;

		if (videoProportion > screenProportion) {
			newWidth = screenWidth;
			newHeight = (int) ((float) screenWidth / videoProportion);
		} else {
			newWidth = (int) ((float) screenHeight * videoProportion);
			newHeight = screenHeight;
		}

		// The fitted size replaces the stored video size, so later calls fit the same proportion
		// again.
		_videoWidth = newWidth;
		_videoHeight = newHeight;

		surfaceHolder.setFixedSize(_videoWidth, _videoHeight);
	}

	/**
	 * Clears the size and ready flags, so the next unit waits for its own prepare and size
	 * callbacks.
	 */
	private void doCleanUp() {
		_videoWidth = 0;
		_videoHeight = 0;
		mIsVideoReadyToBePlayed = false;
		mIsVideoSizeKnown = false;
	}

	/**
	 * Posted, so it is safe to call from the timer or player callbacks.
	 */
	public void showHud()
	{
		handler.post(new Runnable() 
        {
			@Override public void run() 
			{
				hudlessLoadImageView.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideHud()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				hudlessLoadImageView.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * true makes the surface background transparent while video plays; false turns it black
	 * between units.
	 */
	public void clearSurfaceView(final boolean value) 
	{
		handler.post(new Runnable() {
            @Override
            public void run() 
            {
            	surfaceView.setBackgroundColor(value ? Color.TRANSPARENT : Color.BLACK);
            }
        });
	}
}
