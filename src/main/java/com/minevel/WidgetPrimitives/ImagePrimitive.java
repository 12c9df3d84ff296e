/*
 * An image view for one element described by a settings map. It picks which image and colours to
 * show, draws a filled rounded background and an optional border under a whole-view alpha and
 * rotation, and places itself from element coordinates. The map constructor keeps the map and
 * reads the fade and drag settings. initialize then wires the click, drag or swipe handlers and
 * the receivers and, unless told not to, calls replaceImage, which picks colours and an image
 * source and hands loading to ImageManager. A shared backgroundToggled flag switches between the
 * normal and alternative colour, image and action; relayoutView places and fades the view on the
 * UI thread, and onDestroy detaches images and receivers and must come last.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minevel.CoreServices.ACoreServices;
import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;
import com.minevel.media.APSMediaPlayer;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ImagePrimitive extends RoundedImageView {

	/**
	 * Chooses the alternative set: when true, replaceImage prefers abc over bc and ai over i, and
	 * a click prefers the aa action; clicks, media playback and a favourites match in initialize
	 * change it.
	 */
	private boolean backgroundToggled = false;
	
	private boolean border = false;
	/**
	 * Border width in pixels: the stroke width of the border paint, and in relayoutView added on
	 * each side of the size, e.g. width 100 with borders 2 becomes 104.
	 */
	private int borders = 0;
	
	/**
	 * Corner radius passed to drawRoundRect for background and border; read in initialize, so it
	 * stays 0 until then.
	 */
	private float cr = 0;
	/**
	 * Reused drawing bounds; left and top stay 0 and onDraw refreshes right and bottom from the
	 * measured size on each frame.
	 */
	private RectF rectCorner = null;
	private Paint paintCorner;
	private Paint paintBackground;
	
	/**
	 * Position and size in element units; relayoutView converts them to pixels with
	 * iPhoneXToAndroid and iPhoneYToAndroid, and a snapped drag writes the snapped position back
	 * into x and y.
	 */
	public int x;
	public int y;
	
	public int width;
	public int height;
	
	/**
	 * Read in initialize; when set, the media playback receiver drives backgroundToggled and
	 * clicks no longer flip it.
	 */
	private String mp;
	
	/**
	 * Orientation seen at the last image choice; relayoutView compares it with GlobalSettings to
	 * choose the image again after a rotation.
	 */
	private boolean currentOrientationIsLandscape;
	
	/**
	 * Whole-view opacity from 0 to 1: onDraw draws into a layer with Math.round(alpha * 255), e.g.
	 * 0.5 gives 128, and relayoutView fades from oldalpha to alpha; 0 hides the view and makes it
	 * unclickable.
	 */
	public float alpha = 1.0f;
	public float oldalpha = 1.0f;
	
	public String bz;
	public String avi;
	/**
	 * Seconds for the bz fade, multiplied by 1000 for the animation, e.g. 0.5 gives 500 ms.
	 */
	public float bzad = 0.5f;
	
	/**
	 * Both must be non-null for the form image path in replaceImage and for formImageChanged to
	 * react.
	 */
	private String gid;
	private String gkey;
	
	/**
	 * Drag settings: dragx and dragy allow each axis, snapd is the snap animation length in ms,
	 * and min and max bound the margins in element units, with -1 for a max meaning the screen
	 * width or height.
	 */
	public boolean drag;
	public boolean dragx;
	public boolean dragy;
	public int snapd;
	public int minx;
	public int miny;
	public int maxx;
	public int maxy;
	
	/**
	 * Raw screen coordinates of the previous touch event; ACTION_MOVE measures each step from
	 * them.
	 */
	private float mLastTouchX, mLastTouchY;
	
	/**
	 * Degrees passed to canvas.rotate in onDraw, turning around the view's top-left corner.
	 */
	public int angle;
	
	/**
	 * Passed to every Y conversion, so positions, sizes and image requests share the same vertical
	 * scaling.
	 */
	public boolean scaleVertically = true;
	
	private WidgetViewController wvc;
	
    /**
     * Reloads the image when a form broadcast names this view's gid and gkey; replaceImage
     * registers it.
     */
    private BroadcastReceiver formImageChanged = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{			
			if(gid!=null && gkey!=null)
			{
				if(intent.getStringExtra("gid").equals(gid) && intent.getStringExtra("gkey").equals(gkey))
				{
					replaceImage();
				}
			}
		}
	};
	
	/**
	 * Fades the view in or out when a broadcast's navz equals bz; registered in the constructor
	 * only when bz is set.
	 */
	private BroadcastReceiver primitiveEnableBackButtonZone = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String navz = intent.getStringExtra("navz");
			boolean show = intent.getBooleanExtra("show", true);
									
			if(navz!=null)
			{
				if(bz!=null)
				{
					if(navz.equals(bz))
					{
						// Showing fades from 0 up to the current alpha and hiding fades from alpha
						// to 0; show counts as true when the extra is absent.
						AlphaAnimation aa = null;
						if(show)
						{
							aa = new AlphaAnimation(0.0f, alpha);
						}
						else
						{
							aa = new AlphaAnimation(alpha, 0.0f);
						}
						
						aa.setDuration((int)(bzad*1000));
						startAnimation(aa);
					}
				}
			}
		}
	};

    /**
     * Sets backgroundToggled to whether the shared player is playing and redraws, so with mp set
     * the alternative colour and image follow playback; registered in initialize.
     */
    private BroadcastReceiver mediaPlaybackStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (APSMediaPlayer.getInstance().playbackState() == APSMediaPlayer.MPMoviePlaybackState.MPMoviePlaybackPlaying) {
                backgroundToggled = true;
            }
            else
            {
                backgroundToggled = false;
            }
            replaceImage();
        }
    };
	    
    /**
     * Leaves element and wvc null, so initialize, replaceImage, relayoutView and onDestroy need
     * the map constructor.
     */
    public ImagePrimitive(Context context)
    {
        super(context);
    }
    
	/**
	 * Reads the settings that initialize does not; the map is kept by reference, and drag and snap
	 * later write positions back into it.
	 */
	public ImagePrimitive(HashMap<String, Object> e, WidgetViewController w) {
		super(w.parentActivity);
		
		element = e;
		avi = GenericViewController.getVarValueString(e, e, "avi", "");
		wvc = w;
		currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
		gid = GenericViewController.getVarValueString(e, e, "gid", null);
		gkey = GenericViewController.getVarValueString(e, e, "gkey", null);
		bz = GenericViewController.getVarValueString(e, e, "bz", null);
		if(bz!=null)
		{
			try
			{
				LocalBroadcastManager.getInstance(w.parentActivity).registerReceiver(primitiveEnableBackButtonZone, new IntentFilter("primitiveEnableBackButtonZone"));
			}
			catch(Exception exx)
			{
				
			}
		}
		bzad = GenericViewController.getVarValueFloat(e, e, "bzad", 0.5f);
		// drag is on only for the value yes, while dragx and dragy are on unless set to something
		// other than yes.
		drag = GenericViewController.getVarValueString(e, e, "drag", "no").equals("yes") ? true : false;
		dragx = GenericViewController.getVarValueString(e, e, "dragx", "yes").equals("yes") ? true : false;
		dragy = GenericViewController.getVarValueString(e, e, "dragy", "yes").equals("yes") ? true : false;
		// snapd is given in seconds and stored in ms, e.g. 0.25 gives 250.
		snapd = (int)(GenericViewController.getVarValueFloat(e, e, "snapd", 0.0f)*1000.0f);
		minx = GenericViewController.getVarValueInteger(e, e, "minx", 0);
		miny = GenericViewController.getVarValueInteger(e, e, "miny", 0);
		// -1 means no configured maximum; the move handler then bounds by the screen size.
		maxx = GenericViewController.getVarValueInteger(e, e, "maxx", -1);
		maxy = GenericViewController.getVarValueInteger(e, e, "maxy", -1);
		angle = GenericViewController.getVarValueInteger(e, e, "angle", 0);

		// The border paint strokes the outline and the background paint fills; replaceImage sets
		// their colours.
		paintCorner = new Paint();
		paintCorner.setStyle(Style.STROKE);
		paintCorner.setAntiAlias(true);
		paintCorner.setDither(true);
		paintCorner.setFilterBitmap(true);
		
		paintBackground = new Paint();
		paintBackground.setStyle(Style.FILL);
		paintBackground.setAntiAlias(true);
		paintBackground.setDither(true);
		paintBackground.setFilterBitmap(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
			
		// The rectangle follows the measured size so the background, border and alpha layer cover
		// the whole view after a resize.
		if(rectCorner==null)
		{
			rectCorner = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		}
		else
		{
			rectCorner.right = getMeasuredWidth();
			rectCorner.bottom = getMeasuredHeight();
		}
				
		// Everything drawn up to restoreToCount, the image included, is blended at the view's
		// alpha as one layer.
		int layer = canvas.saveLayerAlpha(rectCorner, Math.round(alpha * 255), Canvas.ALL_SAVE_FLAG);

        canvas.rotate(angle);
				
		// A transparent colour skips the fill; bc defaults to transparent in replaceImage.
		if(paintBackground.getColor()!=Color.TRANSPARENT)
		{
			canvas.drawRoundRect(rectCorner, cr, cr, paintBackground);
		}
				
		// The image is drawn between background and border, so the border stays on top.
		super.onDraw(canvas);
		
		if(border)
		{				
			if(paintCorner.getColor()!=Color.TRANSPARENT)
			{					
				canvas.drawRoundRect(rectCorner, cr, cr, paintCorner);
			}
		}

		canvas.restoreToCount(layer);
	}
	
	private HashMap<String, Object> element;
	
	/**
	 * Wires listeners and receivers from the element; doNotInitialize true skips the final
	 * replaceImage, so the caller must load the image later.
	 */
	public void initialize(boolean doNotInitialize)
	{	
		border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes") ? true : false;
		
		if(border)
		{
			// Width defaults to 1 when border is yes; without a border it stays 0 and adds nothing
			// in relayoutView.
			borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);			
		}

		cr = GenericViewController.getVarValueIntegerRatio(element, element, "cr", 0);
		
		// A click handler is attached only when the element has an a setting, though it also runs
		// the aa action while toggled.
		if(GenericViewController.getVarValueString(element, element, "a", null)!=null)
		{
		    setOnClickListener(new View.OnClickListener() {
					
				@Override
				public void onClick(View v) 
				{				    	
					// The aa action is used only while toggled; otherwise the plain a action runs
					// if present.
					if (backgroundToggled && element.get("aa") != null) {
                        ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "a"), wvc);
                    }
                    else if(element.get("a")!=null){
                        ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(element), wvc);
                    }

				    // Without mp each click flips the alternative state after the action has run;
				    // with mp the playback receiver sets it instead.
				    if(mp==null) {
                        toggleBackground();
                    }

				}
			});
		}

        // mp is read after the click listener is attached, but the listener reads it only at click
        // time, so it sees this value.
        mp = GenericViewController.getVarValueString(element, element, "mp", null);

        if (mp != null){
            try
            {
                LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(mediaPlaybackStateChanged, new IntentFilter("com.minevel.mp.notifications.statuschanged"));
            }
            catch(Exception exx)
            {

            }
        }
		
		if(drag)
		{
	        // Takes over touch handling while drag is on; returning true consumes every event, so
	        // the view's own click handling does not run and the swipe branch is skipped.
	        setOnTouchListener(new OnTouchListener() {
	   	     			
	    			@Override
	    			public boolean onTouch(View v, MotionEvent event) 
	    			{
	    				// Requires a RelativeLayout parent, since position is carried in
	    				// leftMargin and topMargin.
	    				final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
	    				
	    				switch (event.getAction()) 
	    				{
	    			    	case MotionEvent.ACTION_DOWN:
	    			    	{
	    			    		
								// Tells other widgets to stop taking touches while the drag lasts;
								// ACTION_UP turns them back on.
								Intent intent_disable = new Intent("touchEnablerWidget").putExtra("touchState", false);							
								LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(intent_disable);
	    			    		
	    		                // Raw coordinates are screen-based, so moving the view does not
	    		                // shift the reference point between events.
	    		                final float x = event.getRawX();
	    		                final float y = event.getRawY();	    		        
	    		                
	    		                mLastTouchX = x;
	    		                mLastTouchY = y;
	    		                
	    		    		    break;
	    			    	}
	    			    	case MotionEvent.ACTION_UP:
	    			    	{	
	    			    		
								Intent intent_enable = new Intent("touchEnablerWidget").putExtra("touchState", true);							
								LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(intent_enable);
	    			    		
	    			    		// Snap targets come from the landscape or portrait list for the
	    			    		// current orientation and are sorted, so a tie goes to the smaller
	    			    		// target.
	    			    		ArrayList<Integer> snapx = GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
	    			    		if(snapx!=null)
	    			    		{
	    			    			Collections.sort(snapx);
	    			    		}
	    			    		
	    			    		ArrayList<Integer> snapy = GenericViewController.getVarArrayInteger(element, element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
	    			    		if(snapy!=null)
	    			    		{
	    			    			Collections.sort(snapy);
	    			    		}
	    			    		
	    			    		if (snapx!=null)
	    			    		{
	    			    			// With several targets the nearest to the dropped position
	    			    			// wins; with one target the view always goes there.
	    			    			if(snapx.size()!=1)
	    			    			{
	    			    				// Nearest-value search, e.g. targets 0, 100, 200 and x
	    			    				// 130: 0 changes nothing (130 is not more than 130), 100
	    			    				// replaces it (130 > 30), 200 does not (30 < 70), so x
	    			    				// becomes 100.
	    			    				int closest = snapx.get(0); 
		    			    			
		    			    			// This x is the field, because the local x of this case is
		    			    			// declared further down; the snapped value stays in it for
		    			    			// the animation and later layouts.
		    			    			x = UtilitiesClass.androidXToiPhone(params.leftMargin);
		    			    			
		    			    			for (int value: snapx)
		    			    			{
		    			    				if( Math.abs(x - closest) > Math.abs(value - x))
		    			    				{
		    			    					closest = value;
		    			    				}
		    			    			}
		    			    			
		    			    			x = closest;
		    			    			
		    			    			// Both the portrait and landscape keys are written, under
		    			    			// pad names on tablets, so the snapped spot holds in
		    			    			// either orientation.
		    			    			element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
		    			    			element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
	    			    			}
	    			    			else
	    			    			{
	    			    				x = snapx.get(0);
	    			    				
	    			    				element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
	    			    				element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
	    			    			}
	    			    		}
	    			    		
	    			    		if (snapy!=null)
	    			    		{
	    			    			if(snapy.size()!=1)
	    			    			{	    			    			
	    			    				// Same nearest search as for x, applied to the top margin.
	    			    				int closest = snapy.get(0); 
		    			    			
		    			    			y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);
		    			    			
		    			    			for (int value: snapy)
		    			    			{
		    			    				if( Math.abs(y - closest) > Math.abs(value - y))
		    			    				{
		    			    					closest = value;
		    			    				}
		    			    			}
		    			    			
		    			    			y = closest;
		    			    			
		    			    			element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
		    			    			element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
	    			    			}
	    			    			else
	    			    			{
	    			    				y = snapy.get(0);
	    			    				
	    			    				element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
	    			    				element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
	    			    			}
	    			    		}
	    			    		// Animates from the current margins to the snapped position,
	    			    		// taking snapd milliseconds; an axis without a snap list stays put.
	    			    		if (snapx!=null || snapy!=null )
		    			    	{
	    			    			ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this, params.leftMargin, params.topMargin, snapx!=null ? UtilitiesClass.iPhoneXToAndroid(x) : params.leftMargin, snapy!=null ? UtilitiesClass.iPhoneYToAndroid(y, scaleVertically) : params.topMargin);
	    			    			ra.setDuration(snapd);    			    		
	    			    			startAnimation(ra);
		    			    	}
	    			    		final float x = event.getRawX();
		    		            final float y = event.getRawY();	    		        
		    		                
		    		            mLastTouchX = x;
		    		            mLastTouchY = y;
	    			    		
	    			    		break;
	    			    	}
	    			    	case MotionEvent.ACTION_MOVE:
	    			    	{
	    			    		final float x = event.getRawX();
	    		                final float y = event.getRawY();	    		        
	    		                
	    		                // Per-event step in pixels, truncated toward zero, e.g. 3.7 moves
	    		                // 3.
	    		                final int dx = (int) (x - mLastTouchX);
	    		                final int dy = (int) (y - mLastTouchY);
	    		                
	    		                if(dragx)
	    		                {
	    		                	// A step that leaves the bounds is undone whole rather than
	    		                	// clamped, e.g. margin 10, step -15 and min 0 gives -5, so it
	    		                	// returns to 10.
	    		                	params.leftMargin = params.leftMargin + dx;
	    		                	
	    		                	if( params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx!=-1 ? maxx : UtilitiesClass.getWidth()) )
	    		                	{
	    		                		params.leftMargin = params.leftMargin - dx;
	    		                	}
	    		                	
	    		                	// The element keeps the dragged position in element units for
	    		                	// both orientations, as in the snap code.
	    		                	element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", UtilitiesClass.androidXToiPhone(params.leftMargin));
	    		                	element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", UtilitiesClass.androidXToiPhone(params.leftMargin));
	    		                }	
	    		                
	    		                if(dragy)
	    		                {
	    		                	params.topMargin = params.topMargin + dy;
	    		                	
	    		                	if( params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy!=-1 ? maxy : UtilitiesClass.getHeight(), scaleVertically) )
	    		                	{
	    		                		params.topMargin = params.topMargin - dy;
	    		                	}
	    		                	
	    		                	element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
	    		                	element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
	    		                }
	    		                
	    		                // Applying the changed params moves the view; the last touch is
	    		                // updated even when a step was undone.
	    		                setLayoutParams(params);
	    		        
	    		                mLastTouchX = x;
	    		                mLastTouchY = y;
	    			    		
	    			    		break;
	    			    	}
	    				}
	    				
	    				return true;
	    			}
	    		});
		}
		else if(GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes"))
		{
			setOnTouchListener(new OnSwipeTouchListener(wvc.parentActivity)
			{				
				public boolean onSwipeLeft() 
				{
					// Each direction runs the action found under its own prefix: swl, swr, swt or
					// swb.
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), wvc);		
					return true;
				}
				
				public boolean onSwipeRight() 
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), wvc);
					return true;
				}
				
				public boolean onSwipeTop() 
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), wvc);
					return true;
				}
				
				public boolean onSwipeBottom() 
				{
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), wvc);
					return true;
				}
		        
		    });
		}
		
		// Marks the view toggled when the stored favourites list for this category holds the
		// element's afavitm item.
		if(element.get("afavcat")!=null)
		{	
			// The preferences key is appc_favs followed by the afavcat value; an absent key yields
			// an empty list, so nothing is toggled.
			String key = "appc_favs" + GenericViewController.getString(element, "afavcat");
							
			ArrayList<HashMap<String, Object>> favs = (ArrayList<HashMap<String, Object>>)ACoreServices.getFromSharedPreferences(key, new ArrayList<HashMap<String, Object>>());
			
			for(int i=0; i<favs.size(); i++)
			{
				HashMap<String, Object> fv = favs.get(i);
				
				if(fv.get("itm")!=null && element.get("afavitm")!=null)
				{
					if(GenericViewController.getString(fv, "itm").equals(GenericViewController.getString(element, "afavitm")))
					{
						// Matches when both keys exist and are equal, or when the stored favourite
						// has no key at all.
						if((fv.get("appc_favs_key")!=null && element.get("afavkey")!=null) && (GenericViewController.getString(fv, "appc_favs_key").equals(GenericViewController.getString(element, "afavkey"))) || fv.get("appc_favs_key")==null)
						{
                            backgroundToggled = true;							
						}
					}
				}
			}
		}
		
		if(!doNotInitialize)
		{
			replaceImage();
		}
	}
	
	/**
	 * Applies x, y, width, height and alpha on the UI thread, animating over duration ms unless it
	 * is 0.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void relayoutView(final int duration)
	{
		wvc.parentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
				
				width = width + 2 * borders;		
				height = height + 2 * borders;
				
								
				// After a rotation the image is chosen again, since replaceImage uses the
				// landscape-aware lookups.
				if(currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape)
				{
					currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;					
					replaceImage();
				}							
				
				// Zero duration sets the params directly; a zero-length alpha animation still
				// applies the new opacity.
				if (duration==0)
				{										
					params.width = UtilitiesClass.iPhoneXToAndroid(width);
					params.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
					
					params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x);
					params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);				
					
					setLayoutParams(params);
					
					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
					aa.setDuration(0);
					startAnimation(aa);
				}
				else
				{
					// Resize and fade share one linear interpolator and duration, so size,
					// position and opacity arrive together.
					AnimationSet anims = new AnimationSet(true);
					anims.setInterpolator(new LinearInterpolator());
					
					ResizeAnimation ra = new ResizeAnimation(ImagePrimitive.this, params.width, params.height, UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically), params.leftMargin, params.topMargin, UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));				
					
					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
									
					anims.addAnimation(ra);
					anims.addAnimation(aa);
										
					anims.setDuration(duration);
					startAnimation(anims);
				}
				
				// Opacity 0 removes the view from layout and clicks; otherwise a td value other
				// than no keeps it unclickable.
				if(alpha==0)
				{
					setVisibility(View.GONE);
					setClickable(false);
				}
				else
				{
					setVisibility(View.VISIBLE);
					if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no"))
					{
						setClickable(true);
					}
					else
					{
						setClickable(false);
					}
				}
			}
		});
	}
		
	/**
	 * Picks colours and an image source from backgroundToggled and the element: a form image under
	 * gid and gkey wins, otherwise the i or ai source goes to ImageManager, and no source clears
	 * the view.
	 */
	public void replaceImage()
	{
		String bc;

        // abc is used only while toggled and present; otherwise bc, defaulting to transparent.
        if (backgroundToggled && element.get("abc")!=null) {
            bc = GenericViewController.getString(element, "abc");
        }
        else {
            bc = GenericViewController.getVarValueString(element, element, "bc", "transparent");
        }
		
		if(border)
		{
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "000000")));
		}
		else
		{			
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}
		
		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));
		
		boolean shouldContinue = true;
		
		// Unregistering first keeps repeated calls from adding further registrations of the same
		// receiver.
		if (gid != null && gkey != null) {
			try {
				LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(formImageChanged);
			}
			catch (Exception ex) {
				
			}
			
			try {
				LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(formImageChanged, new IntentFilter("formImageChanged"));
			}
			catch (Exception ex) {
				
			}
			
			final HashMap<String, Object> data = UtilitiesClass.dataForForm(gid);
			
			// Only a byte array is decoded as the image; any other value falls through to the i
			// and ai path.
			if (data != null && data.get(gkey) instanceof byte[]) {
				byte[] temp = (byte[]) data.get(gkey);
				setImageBitmap(BitmapFactory.decodeByteArray(temp, 0, temp.length));
				shouldContinue = false;
			}
		}
		
		if (shouldContinue) {
			String selectedImage;
			
			if (backgroundToggled)
			{
				// ai falls back to i, so toggling without an ai keeps the normal image.
				selectedImage = GenericViewController.getVarValueStringLandscape(element, element, "ai", GenericViewController.getVarValueStringLandscape(element, element, "i", null));
			}
			else
			{
				selectedImage = GenericViewController.getVarValueStringLandscape(element, element, "i", null);
			}
			
			if(selectedImage!=null)
			{
				// The tag holds the last requested source, so the same source is not requested
				// twice; recycleImages clears it to force a reload.
				if(getTag()==null || (getTag()!=null && !((String)getTag()).equals(selectedImage)) )
				{
					ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
					
					imgreq.aviOfView = wvc.avi;
					
					// The pixel target size is sent only when both dimensions are known.
					if(width!=0 && height!=0)
					{
						imgreq.width = UtilitiesClass.iPhoneXToAndroid(width);
						imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
					}
					
					imgreq.url = selectedImage;
					imgreq.radius = GenericViewController.getVarValueIntegerRatio(element, element, "cr", 0);
					
					imgreq.imageView = ImagePrimitive.this;
					
					// Cap insets are used only when both ilc and itc are non-zero; otherwise icm
					// sets the content mode, default stf.
					if(GenericViewController.getVarValueInteger(element, element, "ilc", 0)!=0 && GenericViewController.getVarValueInteger(element, element, "itc", 0)!=0)
					{
						imgreq.leftCap = GenericViewController.getVarValueInteger(element, element, "ilc", 0);
						imgreq.topCap = GenericViewController.getVarValueInteger(element, element, "itc", 0);
					}
					else
					{
						imgreq.contentMode= GenericViewController.getVarValueString(element, element, "icm", "stf");
					}
					
					// The request is also recorded in the controller's imgsToLoad under this view
					// before loading starts.
					wvc.imgsToLoad.put(imgreq.imageView, imgreq);
										
					ImageManager.getInstance().getImage(imgreq);
					setTag(selectedImage);
				}				
			}
			else
			{
				if (getBackground()!=null)
				{
					getBackground().setCallback(null);
					setBackgroundDrawable(null);
				}
				
				setImageBitmap(null);
				
				setTag(null);				
			}
		}

		// Same clickability rule as in relayoutView.
		if(alpha!=0)
		{
			if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no") )
			{
				setClickable(true);
			}
			else
			{
				setClickable(false);
			}
		}
		else
		{
			setClickable(false);
		}
		
		// postInvalidate schedules the redraw, so the new paint colours show even when called off
		// the UI thread.
		postInvalidate();
	}
	
	/**
	 * Returns the stored height in element units, not the measured pixel height.
	 */
	public int contentHeight()
	{
		return height;
	}
	
	public void toggleBackground() {
		backgroundToggled = backgroundToggled ? false : true;
        // The view is refreshed when there is another colour or both i and ai exist; otherwise
        // the new flag takes effect on the next replaceImage.
        if(element.get("abc")!=null || element.get("i")!=null && element.get("ai")!=null) {
            replaceImage();
        }
	}
	
	/**
	 * Drops the image and background and clears the tag, so the next replaceImage requests the
	 * image again.
	 */
	public void recycleImages()
	{
		if (getBackground()!=null)
		{
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		
		setImageBitmap(null);
		
		setTag(null);
	}

    /**
     * Releases images and unregisters all three receivers, each in its own try so one failure does
     * not skip the rest; wvc is cleared, so nothing that uses it may run afterwards.
     */
    public void onDestroy() {
        if (getBackground()!=null)
        {
            getBackground().setCallback(null);
            setBackgroundDrawable(null);
        }

        setImageBitmap(null);

        try {
            LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(formImageChanged);
        }
        catch (Exception ex) {

        }

        try {
            LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(primitiveEnableBackButtonZone);
        }
        catch (Exception ex) {

        }

        try {
            LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(mediaPlaybackStateChanged);
        }
        catch (Exception ex) {

        }

        wvc = null;
    }
}
