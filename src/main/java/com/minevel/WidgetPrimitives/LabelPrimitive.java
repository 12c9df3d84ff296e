/*
 * Draws a widget label described by a HashMap element: an optional fill colour, an image requested
 * through ImageManager, an optional border, and text painted straight onto the canvas, with an
 * off-screen TextViewCustomFont used only to measure the text and break it into lines. The
 * constructor reads element keys and registers local broadcast receivers. initialize then reads
 * more keys, installs a click, drag or swipe handler, sets the toggled state from stored
 * favourites and usually calls replaceImage, which applies colours, text, padding and the image
 * request. onDraw may measure the text, write a new size back into element, notify the controller
 * and call relayoutView, which turns the stored frame into RelativeLayout params. The element map
 * is shared state: the drag handler, the media receiver and the size logic all write into it, and
 * later reads see those values.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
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
import com.minevel.ViewsCustomFont.TextViewCustomFont;
import com.minevel.media.APSMediaPlayer;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class LabelPrimitive extends RoundedImageView {
	/**
	 * Supplies the host activity, the avi used for image requests, the imgsToLoad map and the
	 * size-change callback; onDestroy sets it to null.
	 */
	private WidgetViewController widgetController;
	public String avi;
	/**
	 * Selects the alternative keys (abc, an, ai, aa) in replaceImage and the click handler; each
	 * click flips it, and initialize sets it when a matching favourite is stored.
	 */
	private boolean backgroundToggled = false;
	/**
	 * onDraw tests multiLine before autoWidth, so when both "ah" and "aw" are "yes" the label
	 * grows in height and keeps its width.
	 */
	private boolean multiLine = false;
	private boolean autoWidth = false;
	private boolean border = false;
	/**
	 * Border stroke width in element units; it stays 0 unless border is on, and relayoutView adds
	 * it twice to each dimension.
	 */
	private int borders = 0;
	private int cornerRadius = 0;
	
	/**
	 * Snapshot of the global orientation; relayoutView compares it with the current value to
	 * detect a rotation and reload the image.
	 */
	private boolean currentOrientationIsLandscape;
	private RectF rectCorner = null;
	private Paint paintCorner;
	private Paint paintBackground;
	
	/**
	 * Measured and laid out by hand in onDraw; its Layout supplies the line breaks and its paint
	 * is used to draw the text.
	 */
	private TextViewCustomFont textView;
	/**
	 * Null or empty means no text is drawn; replaceImage and the zone-name receiver both replace
	 * it.
	 */
	private String textLabel = null;
	private String selectedImage = null;
	private float horizontalTextPosition;
	private float verticalTextPosition;
	private String textHorizontalAlign;
	private String textVerticalAlign;
	/**
	 * Padding in element units; it is converted with getIntegerRatio for drawing, but added
	 * unconverted to sizes that are stored back into element.
	 */
	private int leftPadding, rightPadding, topPadding, bottomPadding;
	/**
	 * When greater than zero, onDraw takes the line-by-line path even if the whole text fits on
	 * one line.
	 */
	private int forceNewLines;
    public String bz;
    public String mp;
    public String zn;
	/**
	 * alpha sets the opacity of the layer in onDraw and is the target of fades; relayoutView
	 * animates from oldalpha to alpha, and an alpha of 0 hides the view and stops clicks.
	 */
	public float alpha = 1.0f;
	public float oldalpha = 1.0f;
	/**
	 * Fade duration in seconds for the bz receiver, e.g. 0.5 gives 500 ms.
	 */
	public float bzad = 0.5f;
	public boolean drag;
	public boolean dragx;
	public boolean dragy;
	/**
	 * Snap animation duration in milliseconds.
	 */
	public int snapd;
	/**
	 * Drag bounds in element units; a maxx or maxy of -1 means the screen width or height from
	 * UtilitiesClass.
	 */
	public int minx;
	public int miny;
	public int maxx;
	public int maxy;
	/**
	 * Rotation in degrees applied to the canvas before anything is drawn.
	 */
	public int angle;
	private HashMap<String, Object> element;
	public int height;
	public int width;
	/**
	 * The frame in element units; relayoutView converts it to pixels, and onDraw and the drag
	 * handler write to it.
	 */
	public int x;
	public int y;
	public boolean scaleVertically = true;
	
	public LabelPrimitive(Context context) {
		super(context);
	}
	
	/**
	 * widgetController must be non-null here, because its activity is needed before any field is
	 * set. Each receiver is registered only when its key is present, and registration failures are
	 * ignored. drag defaults to "no" but dragx and dragy default to "yes", so setting only "drag"
	 * allows movement on both axes.
	 */
	public LabelPrimitive(HashMap<String, Object> element, WidgetViewController widgetController) {
		this(widgetController.parentActivity);
		this.element = element;
		this.avi = GenericViewController.getVarValueString(element, element, "avi", "");
		this.widgetController = widgetController;
		
		currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
		bz = GenericViewController.getVarValueString(element, element, "bz", null);
        if(bz != null){
        	try {
            LocalBroadcastManager.getInstance(widgetController.parentActivity).registerReceiver(primitiveEnableBackButtonZone, new IntentFilter("primitiveEnableBackButtonZone"));
        	}catch(Exception e){}
        }
        
        bzad = GenericViewController.getVarValueFloat(element, element, "bzad", 0.5f);
		
    	zn = GenericViewController.getVarValueString(element, element, "zn", null);
    	if(zn != null){
    		try {
        	LocalBroadcastManager.getInstance(widgetController.parentActivity).registerReceiver(primitiveChangeZoneName, new IntentFilter("primitiveChangeZoneName"));
        	}catch(Exception e){}
    	}

    	mp = GenericViewController.getVarValueString(element, element, "mp", null);
    	if(mp != null){
    		try {
            LocalBroadcastManager.getInstance(widgetController.parentActivity).registerReceiver(mediaPlayerUpdated, new IntentFilter("com.minevel.mp.notifications.update"));
    		}catch(Exception e){}
		}
    	
    	drag = GenericViewController.getVarValueString(element, element, "drag", "no").equals("yes");
    	dragx = GenericViewController.getVarValueString(element, element, "dragx", "yes").equals("yes");
    	dragy = GenericViewController.getVarValueString(element, element, "dragy", "yes").equals("yes");
    	// The value is read in seconds and truncated to milliseconds, e.g. 0.25 becomes 250.
    	snapd = (int) (GenericViewController.getVarValueFloat(element, element, "snapd", 0) * 1000);
    	
    	minx = GenericViewController.getVarValueInteger(element, element, "minx", 0);
    	miny = GenericViewController.getVarValueInteger(element, element, "miny", 0);
    	maxx = GenericViewController.getVarValueInteger(element, element, "maxx", -1);
    	maxy = GenericViewController.getVarValueInteger(element, element, "maxy", -1);
    	angle = GenericViewController.getVarValueInteger(element, element, "angle", 0);
    	
		paintCorner = new Paint();
		paintCorner.setStyle(Paint.Style.STROKE);
		paintCorner.setAntiAlias(true);
		
		paintBackground = new Paint();
		paintBackground.setStyle(Paint.Style.FILL);
		paintBackground.setAntiAlias(true);
		
		textView = new TextViewCustomFont(widgetController.parentActivity);
		textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Fades the whole view when an intent's navz equals bz: from 0 to the current alpha when
	 * "show" is true (the default), otherwise from alpha to 0.
	 */
	private BroadcastReceiver primitiveEnableBackButtonZone = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, Intent intent){
			String navz = intent.getStringExtra("navz");
			boolean show = intent.getBooleanExtra("show", true);
			if(navz != null && bz != null && navz.equals(bz)){
				AlphaAnimation aa;
				if(show){
					aa = new AlphaAnimation(0.0f, alpha);
				}else{
					aa = new AlphaAnimation(alpha, 0.0f);
				}
	        	aa.setDuration((int)(bzad * 1000));
				LabelPrimitive.this.startAnimation(aa);
			}
		}
	};
	
	/**
	 * Only textLabel changes; textView keeps the text it was last given by replaceImage.
	 */
	private BroadcastReceiver primitiveChangeZoneName = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent){
			String navz = intent.getStringExtra("navz");
			String title = intent.getStringExtra("title");
			if(navz != null && zn != null && navz.equals(zn) && title != null){
				textLabel = title;
				LabelPrimitive.this.postInvalidate();
			}
		}
	};
	
	/**
	 * "pd" shows the playback time, "td" the duration and "rd" the time remaining, all in
	 * milliseconds. Writing both "n" and "an" shows the same text whether or not the label is
	 * toggled. Any other mp value only calls replaceImage.
	 */
	private BroadcastReceiver mediaPlayerUpdated = new BroadcastReceiver() {
		@Override
        public void onReceive(Context context, Intent intent){
        	if(mp != null){
            	if(mp.equals("pd")){
            		String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().currentPlaybackTime());
            		element.put("n", temp);
            		element.put("an", temp);
            	}else if(mp.equals("td")){
            		String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().duration());
            		element.put("n", temp);
            		element.put("an", temp);
            	}else if(mp.equals("rd")){
            		// E.g. a duration of 200000 ms with 65000 ms played gives 135000, shown as
            		// "02:15".
            		String temp = stringFromTimeInterval(APSMediaPlayer.getInstance().duration() - APSMediaPlayer.getInstance().currentPlaybackTime());
            		element.put("n", temp);
            		element.put("an", temp);
            	}
            	replaceImage();
        	}
		}
	};
	
	boolean firstRun = true;
	@Override
	protected void onDraw(Canvas canvas) {
		// The rect always starts at 0,0 and is resized on every draw, so the fill and the border
		// follow layout changes.
		if (rectCorner == null) {
			rectCorner = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		} else {
			rectCorner.right = getMeasuredWidth();
			rectCorner.bottom = getMeasuredHeight();
		}
		
		// E.g. an alpha of 0.5 gives Math.round(127.5) = 128. Everything drawn until
		// restoreToCount gets this opacity, so every return path must restore the layer.
		int layer = canvas.saveLayerAlpha(rectCorner, Math.round(alpha * 255), Canvas.ALL_SAVE_FLAG);
		 // Rotates about the canvas origin, the view's top left corner, and affects the fill, the
		 // image, the text and the border.
		 canvas.rotate(angle);
		setVisibility(View.VISIBLE);
		
		// The fill is drawn before super.onDraw, so the image appears on top of it.
		if (paintBackground.getColor() != Color.TRANSPARENT) {
			canvas.drawRoundRect(rectCorner, cornerRadius, cornerRadius, paintBackground);
		}
		super.onDraw(canvas);
		
		if (textLabel != null && !textLabel.equals("")) {
			// A fixed-size label measures the text view to exactly this view's size, so its Layout
			// wraps lines at this width.
			if (autoWidth == false && multiLine == false) {
				textView.measure(	MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
				textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
			} else if (multiLine) {
				textView.setSingleLine(false);
				textView.measure(	MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
				
				FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
				// This height includes leading; the drawing step below recomputes it without
				// leading.
				int textHeight = Math.round(	Math.abs(fontMetrics.ascent) +
												Math.abs(fontMetrics.descent) +
												Math.abs(fontMetrics.leading));
				
				int maximumLines = GenericViewController.getVarValueInteger(element, element, "nl", Integer.MAX_VALUE);
				if(maximumLines <= 0) maximumLines = Integer.MAX_VALUE;
				
				maximumLines = Math.min(maximumLines, textView.getLineCount());
				
				// The result is one line height more than the number of lines. E.g. a 20 px line
				// and 3 lines give 20 + 60 = 80 px, which is converted to element units before the
				// top and bottom padding are added.
				int tempHeight = UtilitiesClass.androidYToiPhone(textHeight + (textHeight * Math.min(maximumLines, textView.getLineCount())), scaleVertically) + topPadding + bottomPadding;
				// firstRun forces at least one size report. On a change the new height is stored
				// under the tablet or phone keys, the controller is told and the method returns
				// without drawing text; the next draw, after relayout, paints it. The controller
				// lays the label out with "ahe" added, so that is part of an unchanged height.
				if(tempHeight + GenericViewController.getVarValueInteger(element, element, "ahe", 0) != height || firstRun){
					firstRun = false;
					height = tempHeight;
					// "h" and "lh" (or "padh" and "padlh" on tablets) get the same value, so
					// either key read later sees the new height.
					this.element.put(GlobalSettings.deviceIsTablet ? "padh":"h", height);
					this.element.put(GlobalSettings.deviceIsTablet ? "padlh":"lh", height);
					widgetController.widgetSizeChanged(this);
					relayoutView(0);
					canvas.restoreToCount(layer);
					return;
				}
			} else if (autoWidth) {
				// E.g. a text that measures 120 px with 5 and 5 side padding stores
				// androidXToiPhone(120) + 10. Unlike the height branch, no "ahe" term is added.
				textView.setSingleLine(true);
				textView.measure(	MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
									MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
				textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
				
				int tempWidth = UtilitiesClass.androidXToiPhone((int) textView.getPaint().measureText(textLabel)) + leftPadding + rightPadding;
				if(tempWidth != width || firstRun){
					firstRun = false;
					width = tempWidth;
					this.element.put(GlobalSettings.deviceIsTablet ? "padw":"w", width);
					this.element.put(GlobalSettings.deviceIsTablet ? "padlw":"lw", width);
					widgetController.widgetSizeChanged(this);
					relayoutView(0);
					canvas.restoreToCount(layer);
					return;
				}
			}
			
			// Clamped so that one line is never taller than the view, e.g. a 34 px line in a 30 px
			// view becomes 29.
			FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
			int textHeight = Math.round(	Math.abs(fontMetrics.ascent) +
											Math.abs(fontMetrics.descent));
			if (textHeight > getMeasuredHeight()) {
				textHeight = getMeasuredHeight() - 1;
			}
			int maximumLines = GenericViewController.getVarValueInteger(element, element, "nl", Integer.MAX_VALUE);
			if(maximumLines <= 0) maximumLines = Integer.MAX_VALUE;
			
			maximumLines = Math.min(maximumLines, textView.getLineCount());
			
			// verticalTextPosition holds the usable height here. It is used to count how many
			// lines fit when not multiLine, e.g. 100 - 10 - 10 = 80 with 20 px lines gives 4
			// lines.
			verticalTextPosition = getMeasuredHeight()	- GenericViewController.getIntegerRatio(topPadding) -
														GenericViewController.getIntegerRatio(bottomPadding);
			maximumLines = Math.min(maximumLines, multiLine ? textView.getLineCount() : (int) Math.floor(verticalTextPosition / textHeight));
			// The value is the baseline of the first line. "t" puts it one line below the top
			// padding. "b" places it so the last line's descent meets the bottom padding, e.g. 100
			// + 20 - 10 - 40 - 5 = 65 for two 20 px lines with a descent of 5. Any other value
			// centres the lines, e.g. (100 - 20 - 40) / 2 + 20 + 10 = 50.
			if (textVerticalAlign.equals("t")) {
				verticalTextPosition = GenericViewController.getIntegerRatio(topPadding) + textHeight;
			} else if (textVerticalAlign.equals("b")) {
				verticalTextPosition =  getMeasuredHeight() + textHeight - GenericViewController.getIntegerRatio(bottomPadding) -
										(maximumLines * textHeight) - Math.abs(fontMetrics.descent);
			} else {
				verticalTextPosition = (getMeasuredHeight() -
										GenericViewController.getIntegerRatio(topPadding) -
										GenericViewController.getIntegerRatio(bottomPadding) -
										(maximumLines * textHeight)) / 2 + textHeight +
										GenericViewController.getIntegerRatio(topPadding);
			}
			
			float textWidth = textView.getPaint().measureText(textLabel);
			// Takes the line-by-line path when the whole text is wider than the padded width or
			// when forced new lines were counted.
			if (textWidth > getMeasuredWidth() -
							GenericViewController.getIntegerRatio(leftPadding) -
							GenericViewController.getIntegerRatio(rightPadding) || forceNewLines > 0) { // we must display next line(s) of text
				int currentPosition = (int) verticalTextPosition;
				for (int i = 0; i < maximumLines; ++i) {
					// Line bounds come from the text view's Layout, so textLabel must hold the
					// same string the text view laid out.
					String textString = textLabel.substring(textView.getLayout().getLineStart(i),
															textView.getLayout().getLineEnd(i));
					textWidth = textView.getPaint().measureText(textString);
					// The last drawn line gets an ellipsis when further lines exist beyond it, or
					// when every line is drawn but the last is wider than the view (&& binds
					// tighter than ||).
					if (i == maximumLines - 1 &&
						(i != textView.getLineCount() - 1 || maximumLines == textView.getLineCount() &&
						textWidth > getMeasuredWidth() && getMeasuredWidth() > 0)) {
						if (textString.length() > 4) {
							try{
							// breakText counts the characters that fit within the padded width;
							// four fewer are kept and "..." is appended, e.g. 30 fitting
							// characters keep 26. If fewer than four fit, substring throws and the
							// line is left as it was.
							textString = textString.substring(0, textView.getPaint().breakText(textString,
																			true,
																			getMeasuredWidth() -
																			GenericViewController.getIntegerRatio(leftPadding) -
																			GenericViewController.getIntegerRatio(rightPadding),
																			null) - 4) + "...";
							}catch(Exception err){
							}
						} else {
							textString = "...";
						}
					}
					
					// textWidth is the width of the line before any ellipsis was added.
					if (textHorizontalAlign.equals("l")) {
						horizontalTextPosition = GenericViewController.getIntegerRatio(leftPadding);
					} else if (textHorizontalAlign.equals("r")) {
						horizontalTextPosition = getMeasuredWidth() - textWidth - GenericViewController.getIntegerRatio(rightPadding);
					} else {
						horizontalTextPosition = (getMeasuredWidth() -
												GenericViewController.getIntegerRatio(leftPadding) -
												GenericViewController.getIntegerRatio(rightPadding) -
												textWidth) / 2 +
												GenericViewController.getIntegerRatio(leftPadding);
					}

					// Line breaks are stripped because drawText paints one line, and Layout lines
					// keep their trailing newline.
					canvas.drawText(textString.replace("\r\n", "").replace("\n", ""),
									horizontalTextPosition,
									currentPosition,
									textView.getPaint());
					
					// Each following line's baseline moves down by the line height plus the
					// leading.
					currentPosition += textHeight + Math.abs(fontMetrics.leading);
				}
			} else { // only one line of text
				if (textHorizontalAlign.equals("l")) {
					horizontalTextPosition = GenericViewController.getIntegerRatio(leftPadding);
				} else if (textHorizontalAlign.equals("r")) {
					horizontalTextPosition = getMeasuredWidth() -
											textWidth -
											GenericViewController.getIntegerRatio(rightPadding);
				} else {
					horizontalTextPosition = (getMeasuredWidth() -
												GenericViewController.getIntegerRatio(leftPadding) -
												GenericViewController.getIntegerRatio(rightPadding) -
												textWidth) / 2 +
												GenericViewController.getIntegerRatio(leftPadding);
				}
				
				canvas.drawText(textLabel.replace("\r\n", "").replace("\n", ""),
								horizontalTextPosition,
								verticalTextPosition,
								textView.getPaint());
			}
		}
		
		// The border is drawn last, over the image and the text, and only when it is enabled and
		// not transparent.
		if (border && paintCorner.getColor() != Color.TRANSPARENT) {
			canvas.drawRoundRect(rectCorner, cornerRadius, cornerRadius, paintCorner);
		}
		canvas.restoreToCount(layer);
	}
	
	/**
	 * Runs after construction. Passing true skips replaceImage, so the caller must then call it
	 * before anything is shown. When "border" is "yes", the width defaults to 1.
	 */
	public void initialize(boolean doNotInitialize) {
		border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes");
		if (border) {
			borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);
		}
		
		cornerRadius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
		autoWidth = GenericViewController.getVarValueString(element, element, "aw", "no").equals("yes");
		multiLine = GenericViewController.getVarValueString(element, element, "ah", "no").equals("yes") ? true : false;
		
		if(GenericViewController.getVarValueString(element, element, "a", null) != null){
			// The click listener exists only when "a" is set. A toggled label runs the "aa" action
			// if present, otherwise "a"; the toggle happens afterwards, so it applies to the next
			// click.
			setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (backgroundToggled && element.get("aa") != null) {
						ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "a"), widgetController);
					} else if (element.get("a") != null) {
						ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(element), widgetController);
					}
					toggleBackground();
				}
			});
		}
				
		// drag takes precedence over swipe; only one touch listener is installed.
		if(drag){
			// Returning true consumes every event, so while drag is on, the view's own touch
			// handling, including click dispatch, does not run.
			setOnTouchListener(new OnTouchListener() {
				private float mLastTouchX;
				private float mLastTouchY;
				public boolean onTouch(View v, MotionEvent event) {
					final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) LabelPrimitive.this.getLayoutParams();
					switch (event.getAction()) {
					  case MotionEvent.ACTION_DOWN: {
					      // The drag is bracketed by touchEnablerWidget broadcasts, with
					      // touchState false on down and true on up.
					      LocalBroadcastManager.getInstance(LabelPrimitive.this.widgetController.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
						  mLastTouchX = event.getRawX();
						  mLastTouchY = event.getRawY();
					    break;
					  }
					  case MotionEvent.ACTION_MOVE: {
					    final float x = event.getRawX();
					    final float y = event.getRawY();
					    
					    // Deltas use raw screen coordinates, so moving the view does not skew
					    // them; each step is measured from the previous event.
					    int dx = (int) (x - mLastTouchX);
					    int dy = (int) (y - mLastTouchY);
					    
					    if(dragx){
						    params.leftMargin += dx;
						    // A step that would leave the bounds is undone on that axis as a
						    // whole, so a fast move that would overshoot leaves the view short of
						    // the edge rather than at it.
						    if(params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid(maxx != -1 ? maxx : UtilitiesClass.getWidth())){
						    	params.leftMargin -= dx;
						    }
						    // The new position is stored back in element units, so a later
						    // relayoutView or redraw uses the dragged place.
						    LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padx":"x", UtilitiesClass.androidXToiPhone(params.leftMargin));
						    LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", UtilitiesClass.androidXToiPhone(params.leftMargin));
					    }
					    
					    if(dragy){
						    params.topMargin += dy;
						    if(params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(maxy != -1 ? maxy : UtilitiesClass.getHeight(), scaleVertically)){
						    	params.topMargin -= dy;
						    }
						    LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "pady":"y", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
						    LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
					    }
					    LabelPrimitive.this.setLayoutParams(params);
					    mLastTouchX = x;
					    mLastTouchY = y;
					    break;
					  }
					  case MotionEvent.ACTION_UP: {
					      LocalBroadcastManager.getInstance(LabelPrimitive.this.widgetController.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));

						  // In landscape the "snaplx" and "snaply" lists are read instead; sorting
						  // makes ties go to the smaller value.
						  ArrayList<Integer> snapx = GenericViewController.getVarArrayInteger(LabelPrimitive.this.element, LabelPrimitive.this.element, GlobalSettings.currentOrientationIsLandscape ? "snaplx" : "snapx", null);
						  if(snapx != null)
							  Collections.sort(snapx);
						  ArrayList<Integer> snapy = GenericViewController.getVarArrayInteger(LabelPrimitive.this.element, LabelPrimitive.this.element, GlobalSettings.currentOrientationIsLandscape ? "snaply" : "snapy", null);
						  if(snapy != null)
							Collections.sort(snapy);
							
						  if(snapx != null){
							  // A value replaces the current pick only when it is strictly closer.
							  // E.g. for 0, 100, 200 a drop at 140 picks 100, and a drop at 150
							  // also keeps 100.
							  if(snapx.size() != 1){
								  int closest = snapx.get(0);
								  LabelPrimitive.this.x = UtilitiesClass.androidXToiPhone(params.leftMargin);
								  for (int value : snapx){
									  if(Math.abs(LabelPrimitive.this.x - closest) > Math.abs(value - LabelPrimitive.this.x)){
										  closest = value;
									  }
								  }
								  LabelPrimitive.this.x = closest;
					    		  LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padx":"x", LabelPrimitive.this.x);
					    		  LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", LabelPrimitive.this.x);
							  }else{
								  // A one-entry list always snaps to that value, wherever the
								  // label was dropped.
								  LabelPrimitive.this.x = snapx.get(0);
				    		      LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padx":"x", LabelPrimitive.this.x);
				    		      LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padlx":"lx", LabelPrimitive.this.x);
							  }
						  }
						  if(snapy != null){
							  if(snapy.size() != 1){
								  int closest = snapy.get(0);
								  LabelPrimitive.this.y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);
								  for (int value : snapy){
									  if(Math.abs(LabelPrimitive.this.y - closest) > Math.abs(value - LabelPrimitive.this.y)){
										  closest = value;
									  }
								  }
								  LabelPrimitive.this.y = closest;
					    		  LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "pady":"y", LabelPrimitive.this.y);
					    		  LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", LabelPrimitive.this.y);
							  }else{
								  LabelPrimitive.this.y = snapy.get(0);
				    		      LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "pady":"y", LabelPrimitive.this.y);
				    		      LabelPrimitive.this.element.put(GlobalSettings.deviceIsTablet ? "padly":"ly", LabelPrimitive.this.y);
							  }
						  }
						  if(snapx != null || snapy != null){
					      	// Animates from the dropped margins to the snapped position over snapd
					      	// milliseconds; an axis without a snap list stays where it was dropped.
					      	ResizeAnimation ra = new ResizeAnimation(LabelPrimitive.this, params.leftMargin, params.topMargin, snapx != null ? UtilitiesClass.iPhoneXToAndroid(LabelPrimitive.this.x) : params.leftMargin, snapy != null ? UtilitiesClass.iPhoneYToAndroid(LabelPrimitive.this.y, LabelPrimitive.this.scaleVertically) : params.topMargin);
					      	ra.setDuration(snapd);
					      	LabelPrimitive.this.startAnimation(ra);
						  }
						  mLastTouchX = event.getRawX();
						  mLastTouchY = event.getRawY();
					    break;
					  }
					}
					return true;
				}
			});
		}else if(GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes")){
			// Each swipe direction runs the action stored under its own prefix: swl, swr, swt or
			// swb.
			setOnTouchListener(new OnSwipeTouchListener(widgetController.parentActivity){

				@Override
				public boolean onSwipeLeft() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), widgetController);
					return true;
				}
				
				@Override
				public boolean onSwipeRight() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), widgetController);
					return true;
				}
				
				@Override
				public boolean onSwipeTop() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), widgetController);
					return true;
				}
				
				@Override
				public boolean onSwipeBottom() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), widgetController);
					return true;
				}
				
			});
		}
		
		if (element.get("afavcat") != null) {
			// Favourites are read from shared preferences under "appc_favs" plus afavcat. An entry
			// matches when its itm equals afavitm and either its appc_favs_key equals afavkey or
			// it has no key. A match only ever sets the flag; it never clears it.
			String categoryName = "appc_favs" + GenericViewController.getString(element, "afavcat");
			ArrayList<HashMap<String, Object>> allFavs = (ArrayList<HashMap<String, Object>>) ACoreServices.getFromSharedPreferences(categoryName, new ArrayList<HashMap<String,Object>>());
			
			for(int i = 0; i < allFavs.size(); i++) {
				HashMap<String, Object> favoritesEntity = allFavs.get(i);
				if (favoritesEntity.get("itm") != null &&
					element.get("afavitm") != null &&
					GenericViewController.getString(favoritesEntity, "itm").equals(GenericViewController.getString(element, "afavitm")) &&
					((favoritesEntity.get("appc_favs_key") != null &&
					element.get("afavkey") != null &&
					GenericViewController.getString(favoritesEntity, "appc_favs_key").equals(GenericViewController.getString(element, "afavkey"))) ||
					favoritesEntity.get("appc_favs_key") == null)) {
					backgroundToggled = true;
				}
			}
		}
		
		if(doNotInitialize == false) this.replaceImage();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void relayoutView(int duration) {
		widgetController.parentActivity.runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) LabelPrimitive.this.getLayoutParams();
				// The laid out size is width and height grown by twice the border width; the fields
				// keep the frame, so onDraw compares them with the text's size.
				int width = LabelPrimitive.this.width + (LabelPrimitive.this.borders * 2);
				// E.g. a width of 100 with a border of 2 is laid out as 104.
				int height = LabelPrimitive.this.height + (LabelPrimitive.this.borders * 2);
				
				// A rotation is noticed here and reloads the image, because the image key is read
				// with the landscape-aware getter.
				if(currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape) {
					currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
					LabelPrimitive.this.replaceImage();
				}
			
				if (duration == 0) {
					params.width = UtilitiesClass.iPhoneXToAndroid(width);
					params.height = UtilitiesClass.iPhoneYToAndroid(height, LabelPrimitive.this.scaleVertically);
					params.leftMargin = UtilitiesClass.iPhoneXToAndroid(LabelPrimitive.this.x);
					params.topMargin = UtilitiesClass.iPhoneYToAndroid(LabelPrimitive.this.y, LabelPrimitive.this.scaleVertically);
					
					LabelPrimitive.this.setLayoutParams(params);
					
					
					AlphaAnimation aa = new AlphaAnimation(LabelPrimitive.this.oldalpha,LabelPrimitive.this.alpha);
					aa.setDuration(0);
					LabelPrimitive.this.startAnimation(aa);
				} else {
					AnimationSet anims = new AnimationSet(true);
					anims.setInterpolator(new LinearInterpolator());
					ResizeAnimation ra = new ResizeAnimation(LabelPrimitive.this,
														params.width,
														params.height,
														UtilitiesClass.iPhoneXToAndroid(width),
														UtilitiesClass.iPhoneYToAndroid(height, LabelPrimitive.this.scaleVertically),
														params.leftMargin,
														params.topMargin,
														UtilitiesClass.iPhoneXToAndroid(LabelPrimitive.this.x),
														UtilitiesClass.iPhoneYToAndroid(LabelPrimitive.this.y, LabelPrimitive.this.scaleVertically));
					
					AlphaAnimation aa = new AlphaAnimation(LabelPrimitive.this.oldalpha,LabelPrimitive.this.alpha);
					anims.addAnimation(ra);
					anims.addAnimation(aa);
					anims.setDuration(duration);
					LabelPrimitive.this.startAnimation(anims);
				}

				// An alpha of 0 hides and disables the view; any "td" other than "no" leaves a
				// visible label unclickable.
				if(LabelPrimitive.this.alpha == 0){
					LabelPrimitive.this.setVisibility(View.GONE);
					LabelPrimitive.this.setClickable(false);
				}else{
					LabelPrimitive.this.setVisibility(View.VISIBLE);
					if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no")){
						LabelPrimitive.this.setClickable(true);
					}else{
						LabelPrimitive.this.setClickable(false);
					}
				}
				LabelPrimitive.this.invalidate();
			}
		});
	}
	
	@SuppressWarnings("deprecation")
	public void replaceImage() {
		//BACKGROUND
		String bc;
		if(backgroundToggled && element.get("abc") != null){
			bc = GenericViewController.getString(element, "abc");
		}else{
			bc = GenericViewController.getVarValueString(element, element, "bc", "transparent");
		}
		
		// Without a border, paintCorner takes the fill colour, but onDraw draws it only when
		// border is on.
		if (border) {
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "000000")));
		} else {
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}
		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));
		
		//TEXT
		textLabel = GenericViewController.localizedString((backgroundToggled && element.get("an") != null) ? GenericViewController.getString(element, "an") : GenericViewController.getVarValueString(element, element, "n", null));
		if(textView != null && textLabel != null){
			textView.setCustomText(textLabel);
			// textLabel is read back from the text view so that onDraw's substring indices match
			// the view's Layout.
			textLabel = textView.getText().toString();
			textHorizontalAlign = GenericViewController.getVarValueString(element, element, "na", "l");
			textVerticalAlign = GenericViewController.getVarValueString(element, element, "nva", "c");
			
			// setMaxLines is applied only for nl > 0, which caps the line count onDraw reads.
			if (GenericViewController.getVarValueInteger(element, element, "nl", 0) > 0) {
				textView.setMaxLines(GenericViewController.getInteger(element, "nl"));
			}
			
			textView.setTypeface(GenericViewController.getVarValueString(element, element, "nf", "default"));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(element, element, "ns", 13));
			textView.setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "nc", "000000")));
			// onDraw draws with the text view's paint directly, so the paint must carry the text
			// colour.
			textView.getPaint().setColor(textView.getTextColors().getDefaultColor());
			
			if(this.element.get("np") != null) {
				// "np" accepts "a" for all sides, "v::h" for top and bottom then left and right,
				// or "t::r::b::l"; e.g. "4::8" gives 4 above and below and 8 at the sides. Three
				// parts leave the padding unchanged, and a non-numeric part makes Integer.parseInt
				// throw out of this method.
				String[] padding = GenericViewController.getString(element, "np").split("::", -1);
				if (padding.length == 1) {
					topPadding = bottomPadding = leftPadding = rightPadding = Integer.parseInt(padding[0]);
				} else if (padding.length == 2) {
					topPadding = bottomPadding = Integer.parseInt(padding[0]);
					leftPadding = rightPadding = Integer.parseInt(padding[1]);
				} else if (padding.length == 4) {
					topPadding = Integer.parseInt(padding[0]);
					bottomPadding = Integer.parseInt(padding[2]);
					leftPadding = Integer.parseInt(padding[3]);
					rightPadding = Integer.parseInt(padding[1]);
				}
			} else {
				leftPadding   = GenericViewController.getVarValueInteger(this.element, this.element, "lnp", 0);
				rightPadding  = GenericViewController.getVarValueInteger(this.element, this.element, "rnp", 0);
				topPadding    = GenericViewController.getVarValueInteger(this.element, this.element, "tnp", 0);
				bottomPadding = GenericViewController.getVarValueInteger(this.element, this.element, "bnp", 0);
			}
			
			// The text view gets converted padding so its Layout wraps within the padded width.
			textView.setPadding(GenericViewController.getIntegerRatio(leftPadding),
								GenericViewController.getIntegerRatio(topPadding),
								GenericViewController.getIntegerRatio(rightPadding),
								GenericViewController.getIntegerRatio(bottomPadding));
		}
		
		//IMAGE
		selectedImage = backgroundToggled ? GenericViewController.getVarValueStringLandscape(element, element, "ai", GenericViewController.getVarValueStringLandscape(element, element, "i", null)) : GenericViewController.getVarValueStringLandscape(element, element, "i", null);
		
		if (selectedImage != null) {
			// The tag holds the last requested image, so the same image is not fetched again.
			if (this.getTag() == null || (this.getTag() != null && !((String)this.getTag()).equals(selectedImage))) {
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = widgetController.avi;
				// A pixel size is requested only once both frame dimensions are known.
				if(this.width != 0 && this.height != 0){
					imgreq.width = UtilitiesClass.iPhoneXToAndroid(this.width);
					imgreq.height = UtilitiesClass.iPhoneYToAndroid(this.height, this.scaleVertically);
				}
				imgreq.url = selectedImage;
				imgreq.labelPrimitive = true;
				imgreq.radius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
				imgreq.imageView = this;
				// Cap insets are used only when both ilc and itc are nonzero; otherwise the "icm"
				// content mode applies, default "stf".
				if(GenericViewController.getVarValueInteger(element, element, "ilc", 0) != 0 && GenericViewController.getVarValueInteger(element, element, "itc", 0) != 0) {
					imgreq.leftCap = GenericViewController.getVarValueInteger(element, element, "ilc", 0);
					imgreq.topCap = GenericViewController.getVarValueInteger(element, element, "itc", 0);
				} else {
					imgreq.contentMode = GenericViewController.getVarValueString(element, element, "icm", "stf");
				}

				// The request is recorded in the controller's imgsToLoad, keyed by this view,
				// before the fetch starts.
				widgetController.imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
				this.setTag(selectedImage);
				selectedImage = null;
			}
		} else {
			// Without an image, the background, bitmap and tag are cleared, so a later image will
			// be requested again.
			if(getBackground() != null){
				getBackground().setCallback(null);
				setBackgroundDrawable(null);
			}
			setImageBitmap(null);
			setTag(null);
		}
		
		if(this.alpha == 0 || ! GenericViewController.getVarValueString(element, element, "td", "no").equals("no")){
			setClickable(false);
		}else{
			setClickable(true);
		}
		
		// With "fnl" set to "yes", textLabel must be non-null. Consecutive delimiters merge, so
		// "a\n\nb" counts 1 and "a\nb\nc" counts 2. A "\r\n" text is counted by both tokenizers,
		// so "a\r\nb" gives 2; onDraw only checks whether the count is above zero.
		forceNewLines = 0;
		if (GenericViewController.getVarValueString(element, element, "fnl", "no").equals("yes") && (textLabel.contains("\r\n") || textLabel.contains("\n"))) {
			if (textLabel.contains("\r\n")) {
				forceNewLines += (new StringTokenizer(textLabel, "\r\n")).countTokens() - 1;
			}
			if (textLabel.contains("\n")) {
				forceNewLines += (new StringTokenizer(textLabel, "\n")).countTokens() - 1;
			}
		}
		this.postInvalidate();
	}
	
	/**
	 * Returns the height in element units, as last set by the caller or by onDraw.
	 */
	public int contentHeight() {
		return height;
	}
	
	/**
	 * && binds tighter than ||, so an image pair needs both "i" and "ai". E.g. with only "i" set,
	 * nothing is redrawn, but the flag still flips and changes which action the next click runs.
	 */
	public void toggleBackground() {
		backgroundToggled = !backgroundToggled;
		
		// The other colour, text or pair of images is shown at once.
		if (element.get("abc") != null || element.get("an") != null || element.get("i") != null && element.get("ai") != null) this.replaceImage();
	}
	
	/**
	 * Clearing the tag makes the next replaceImage request the image again.
	 */
	public void recycleImages() {
		if(getBackground() != null){
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		setImageBitmap(null);
		setTag(null);
	}
	
	/**
	 * Each receiver is unregistered separately, so one that was never registered does not stop the
	 * others. After this, widgetController is null, so relayoutView, or a replaceImage that
	 * requests an image, would throw a NullPointerException.
	 */
	public void onDestroy() {
		if(getBackground() != null){
			getBackground().setCallback(null);
			setBackgroundDrawable(null);
		}
		setImageBitmap(null);
		
		try{
			LocalBroadcastManager.getInstance(widgetController.parentActivity).unregisterReceiver(primitiveEnableBackButtonZone);
		}catch(Exception err){
		}
		try{
			LocalBroadcastManager.getInstance(widgetController.parentActivity).unregisterReceiver(primitiveChangeZoneName);
		}catch(Exception err){
		}
		try{
			LocalBroadcastManager.getInstance(widgetController.parentActivity).unregisterReceiver(mediaPlayerUpdated);
		}catch(Exception err){
		}
		widgetController = null;
	}
	
	/**
	 * The interval is in milliseconds, and the variable hours first holds the total seconds. E.g.
	 * 3725000 gives "01:02:05" and 65000 gives "01:05".
	 */
	public String stringFromTimeInterval(int interval) {
		int hours = interval / 1000;
		int seconds = hours % 60;
		int minutes = (hours / 60) % 60;
		hours = hours / 3600;
		return hours > 0 ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds) : String.format(Locale.US, "%02d:%02d", minutes, seconds);
	}
}
