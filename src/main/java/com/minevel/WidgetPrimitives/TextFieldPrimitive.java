/*
 * A single-line text field built from a map of settings that draws its own rounded fill and
 * border, can be dragged with snapping or react to swipes, and keeps form storage under gid and
 * gkey in step with its text. The constructor reads the drag settings and creates the paints.
 * initialize then reads the border and corner radius, installs either the drag or the swipe touch
 * listener, and calls replaceImage unless told not to. replaceImage applies colors, padding,
 * stored or default text, keyboard options, listeners and an optional background image.
 * relayoutView, run on the UI thread, turns x, y, width, height and alpha into layout params and
 * animations, and calls replaceImage again when the orientation has changed. The element map is
 * shared state: it is read for settings and written back with the position while dragging.
 */
package com.minevel.WidgetPrimitives;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Main.GlobalSettings;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.ImageReceivedInterface;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.OnSwipeTouchListener;
import com.minevel.Views.ResizeAnimation;
import com.minevel.ViewsCustomFont.EditTextCustomFont;
import com.makeramen.RoundedImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TextFieldPrimitive extends EditTextCustomFont{

	/**
	 * Kept in the units that UtilitiesClass.iPhoneXToAndroid and iPhoneYToAndroid convert from;
	 * relayoutView turns them into pixel layout params, and drag snapping writes x and y back in
	 * the same units.
	 */
	public int x, y, width, height;

	/**
	 * alpha is the opacity of the layer in onDraw and the end value of relayoutView's
	 * AlphaAnimation, which starts from oldalpha; an alpha of 0 makes relayoutView hide the view
	 * and make it non-clickable.
	 */
	public float alpha = 1.0f;
	public float oldalpha = 1.0f;

	public boolean scaleVertically = true;

	public String avi;

	private HashMap<String, Object> element;
	private WidgetViewController wvc;
	/**
	 * Captured at construction; relayoutView compares it with the global value and reruns
	 * replaceImage when they differ.
	 */
	private boolean currentOrientationIsLandscape;

	private String gid;
	private String gkey;

	public boolean drag;
	public boolean dragx;
	public boolean dragy;
	/**
	 * Duration of the snap animation in milliseconds.
	 */
	public int snapd;

	/**
	 * Drag bounds in element units; a maxx or maxy of -1 means UtilitiesClass.getWidth() or
	 * getHeight() is used as the bound.
	 */
	public int minx;
	public int miny;
	public int maxx;
	public int maxy;

	/**
	 * Raw screen coordinates of the last touch; each move is measured from them, so the view
	 * moving under the finger does not distort the delta.
	 */
	private float mLastTouchX;
	private float mLastTouchY;

	private boolean border = false;
	/**
	 * Stroke width of the border, read only when border is on; relayoutView adds it to both sides
	 * of width and height.
	 */
	private int borders = 0;

	/**
	 * Radius passed to drawRoundRect for both the fill and the border.
	 */
	private float cr=0;

	private Paint paintCorner;
	private Paint paintBackground;
	private RectF rectCorner = null;

	private int leftPadding;
	private int rightPadding;

	private int topPadding;

	private int bottomPadding;

	/**
	 * Held so replaceImage can remove the previous watcher before adding a new one.
	 */
	private TextWatcher formWatcher = null;


	public TextFieldPrimitive(Context context) {
		super(context);
	}

	public TextFieldPrimitive(HashMap<String, Object> element, WidgetViewController wvc) {
		super(wvc.parentActivity);

		this.element = element;
		this.avi = GenericViewController.getVarValueString(element, element, "avi", "");
		this.wvc = wvc;
		this.currentOrientationIsLandscape =  GlobalSettings.currentOrientationIsLandscape;

		this.gid = GenericViewController.getVarValueString(element, element, "gid", null);
		this.gkey = GenericViewController.getVarValueString(element, element, "gkey", null);

		// Dragging is off unless "drag" is "yes", while each axis stays draggable unless "dragx"
		// or "dragy" is set to something other than "yes".
		this.drag = GenericViewController.getVarValueString(element, element, "drag", "no").equals("yes");
		this.dragx = GenericViewController.getVarValueString(element, element, "dragx", "yes").equals("yes");
		this.dragy = GenericViewController.getVarValueString(element, element, "dragy", "yes").equals("yes");

		// The setting is read as a float and scaled by 1000 with truncation, e.g. 0.25 becomes 250
		// ms.
		this.snapd = (int)(GenericViewController.getVarValueFloat(element, element, "snapd", 0)*1000.0f);


		this.minx = GenericViewController.getVarValueInteger(element, element, "minx", 0);
		this.miny = GenericViewController.getVarValueInteger(element, element, "miny", 0);
		this.maxx = GenericViewController.getVarValueInteger(element, element, "maxx", -1);
		this.maxy = GenericViewController.getVarValueInteger(element, element, "maxy", -1);


		// Both paints are created once here; replaceImage only sets their colors and the border
		// width.
		paintCorner = new Paint();
		paintCorner.setStyle( Paint.Style.STROKE );
		paintCorner.setAntiAlias( true );

		paintBackground = new Paint();
		paintBackground.setStyle( Paint.Style.FILL );
		paintBackground.setAntiAlias( true );

	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(rectCorner == null) {
			// The rectangle is reused between draws and only moved and resized.
			rectCorner = new RectF();
		}
		// It sits at the view's scroll offset, since the canvas is already moved by the scroll.
		rectCorner.set(getScrollX(), getScrollY(), getScrollX() + getMeasuredWidth(), getScrollY() + getMeasuredHeight());
		
		// Everything drawn until restoreToCount (the fill, the text from super.onDraw and the
		// border) passes through one layer at this alpha, e.g. alpha 0.5 gives Math.round(127.5) =
		// 128.
		int layer = canvas.saveLayerAlpha(rectCorner, Math.round(alpha*255.0f), Canvas.ALL_SAVE_FLAG);

		// draw the inner background
		if (paintBackground.getColor() != Color.TRANSPARENT) {
			// Drawn before super.onDraw so the text sits on top; when the parsed bc color is
			// Color.TRANSPARENT the fill is skipped.
			canvas.drawRoundRect(rectCorner, cr, cr, paintBackground);
		}

		super.onDraw(canvas);

		// paint the rounded rect
		if (border && paintCorner.getColor() != Color.TRANSPARENT) {
			// Drawn after the text, so the border lies over it; with border off the paint still
			// holds the bc color but nothing is drawn.
			canvas.drawRoundRect(rectCorner, cr, cr, paintCorner);
		}
		
		canvas.restoreToCount(layer);
	}

	/**
	 * With doNotInitialize true, replaceImage is skipped, so colors, padding, text, keyboard
	 * options and listeners are not applied until replaceImage runs later.
	 */
	public void initialize(boolean doNotInitialize){

		// The border must be read before replaceImage runs, since that method sets the border
		// paint from border and borders.
		border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes");
		if(border){
			borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);

		}

		cr = GenericViewController.getVarValueInteger(element, element, "cr", 0);

		// Only one touch listener is installed: swiping is only considered when dragging is off.
		if(drag){

			setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// The view's position is its RelativeLayout margins, so the parent must supply
					// RelativeLayout.LayoutParams.
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

					switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN: {
						// The broadcast with touchState false at the start of a drag is paired
						// with touchState true when the finger lifts.
						LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", false));
						mLastTouchX = event.getRawX();
						mLastTouchY = event.getRawY();
						break;
					}

					case MotionEvent.ACTION_UP:

						LocalBroadcastManager.getInstance(wvc.parentActivity).sendBroadcast(new Intent("touchEnablerWidget").putExtra("touchState", true));


						// The snap list depends on the current orientation; sorting it ascending
						// means that on equal distances the smaller snap point wins.
						ArrayList<Integer> snapx = GenericViewController.getVarArrayInteger(element,element,GlobalSettings.currentOrientationIsLandscape?"snaplx":"snapx", null);
						if (snapx != null) {
							Collections.sort(snapx);
						}
						ArrayList<Integer> snapy = GenericViewController.getVarArrayInteger(element,element,GlobalSettings.currentOrientationIsLandscape?"snaply":"snapy", null);
						if (snapy != null){
							Collections.sort(snapy);
						}

						if (snapx != null) {
							// With several points the nearest to the dropped position is chosen,
							// e.g. x 130 with [0, 100, 200]: 0 is 130 away, 100 is 30 away and
							// replaces it, and 200 at 70 does not beat 30, giving 100.
							if (snapx.size() != 1) {

								int closestVal = snapx.get(0);
								x = UtilitiesClass.androidXToiPhone(params.leftMargin);

								for (int val : snapx) {

									if (Math.abs(x - closestVal) > Math.abs(val - x)) {
										closestVal = val;
									}
								}

								x = closestVal;
								// The snapped value is written to both the portrait and the
								// landscape key, using the tablet keys on tablets.
								element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
								element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);

							} else {

								// A single snap point is taken directly, without measuring the
								// distance.
								x = snapx.get(0);
								element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", x);
								element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", x);
							}
						}

						if (snapy != null) {
							if (snapy.size() != 1) {

								int closestVal = snapy.get(0);
								// The vertical position comes from topMargin converted back to
								// element units, with the same vertical scaling as the forward
								// conversion.
								y = UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically);

								for (int val : snapy) {
									if (Math.abs(y - closestVal) > Math.abs(val - y)) {
										closestVal = val;
									}
								}

								y = closestVal;

								element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
								element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);

							} else {
								y = snapy.get(0);
								element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", y);
								element.put(GlobalSettings.deviceIsTablet ? "padly" : "ly", y);
							}
						}

						// The animation targets the snapped x and y fields; an axis without a snap
						// list stays where it was dropped.
						if (snapx != null || snapy != null) {
							// Animates the margins from the drop position to the snapped targets
							// over snapd milliseconds.
							ResizeAnimation ra = new ResizeAnimation(TextFieldPrimitive.this,  params.leftMargin, params.topMargin, snapx != null ? UtilitiesClass.iPhoneXToAndroid(x) : params.leftMargin, snapy != null ? UtilitiesClass.iPhoneYToAndroid(y, scaleVertically) : params.topMargin);
							ra.setDuration(snapd);
							startAnimation(ra);
						}

						// Stores the lift position, so the last touch point is current when the
						// next gesture starts.
						mLastTouchX = event.getRawX();
						mLastTouchY = event.getRawY();

						break;
					case MotionEvent.ACTION_MOVE:

						final float x = event.getRawX();
						final float y = event.getRawY();

						int dx = (int) (x - mLastTouchX);
						int dy = (int) (y - mLastTouchY);

						if(dragx){
							params.leftMargin += dx;
							// A step that would put the left edge outside the converted bounds is
							// undone, so the view stays where it was instead of being clamped to
							// the edge.
							if(params.leftMargin < UtilitiesClass.iPhoneXToAndroid(minx) || params.leftMargin > UtilitiesClass.iPhoneXToAndroid((maxx != -1)?maxx:UtilitiesClass.getWidth())) {
								params.leftMargin -= dx;
							}

							// The element is updated on every move step, so the stored position
							// follows the finger even without snapping.
							element.put(GlobalSettings.deviceIsTablet ? "padx" : "x", UtilitiesClass.androidXToiPhone(params.leftMargin));
							element.put(GlobalSettings.deviceIsTablet ? "padlx" : "lx", UtilitiesClass.androidXToiPhone(params.leftMargin));
						}

						if(dragy){
							params.topMargin += dy;
							if(params.topMargin < UtilitiesClass.iPhoneYToAndroid(miny, scaleVertically) || params.topMargin > UtilitiesClass.iPhoneYToAndroid(((maxy != -1)?maxy:UtilitiesClass.getHeight()), scaleVertically)) {
								params.topMargin -= dy;
							}

							element.put(GlobalSettings.deviceIsTablet ? "pady" : "y", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
							element.put(GlobalSettings.deviceIsTablet ?"padly" : "ly", UtilitiesClass.androidYToiPhone(params.topMargin, scaleVertically));
						}

						setLayoutParams(params);

						mLastTouchX = x;
						mLastTouchY = y;
						break;
					}

					// Consuming every event keeps the field's own touch handling from running
					// while dragging is enabled, so touches on it don't focus it or fire its click
					// listener.
					return true;

				}
			});
		} else if(GenericViewController.getVarValueString(element, element, "swipe", "no").equals("yes")){
			// Each swipe direction runs the action that ActionManager builds from the element with
			// the prefix swl, swr, swt or swb.
			setOnTouchListener(new OnSwipeTouchListener(wvc.parentActivity) {
				@Override
				public boolean onSwipeLeft() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swl"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeRight() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swr"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeTop() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swt"), wvc);
					return true;
				}

				@Override
				public boolean onSwipeBottom() {
					ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element, "swb"), wvc);
					return true;
				}
			});
		}

		if(!doNotInitialize) {
			replaceImage();
		}

	}

	/**
	 * Posts the layout to the UI thread, so it may be called from any thread; a duration of 0
	 * applies the new size, position and alpha at once.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void relayoutView(final int duration){
		wvc.parentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();

				// The border is added on both sides, e.g. width 100 with borders 2 becomes 104
				// before conversion.
				width+=borders*2;
				height+=borders*2;

				// After a rotation, replaceImage rereads the settings, including the
				// landscape-aware image key.
				if(currentOrientationIsLandscape != GlobalSettings.currentOrientationIsLandscape){
					currentOrientationIsLandscape = GlobalSettings.currentOrientationIsLandscape;
					replaceImage();
				}

				if(duration == 0){
					params.width = UtilitiesClass.iPhoneXToAndroid(width);
					params.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
					params.leftMargin = UtilitiesClass.iPhoneXToAndroid(x);
					params.topMargin = UtilitiesClass.iPhoneYToAndroid(y, scaleVertically);

					setLayoutParams(params);

					// A zero-length AlphaAnimation sets the opacity to alpha at once.
					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
					aa.setDuration(0);
					startAnimation(aa);
				} else {
					// The resize and the fade share a linear interpolator and the same duration,
					// so they run together.
					AnimationSet anims = new AnimationSet(true);
					anims.setInterpolator(new LinearInterpolator());

					ResizeAnimation ra = new ResizeAnimation(TextFieldPrimitive.this, params.width, params.height, UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically), params.leftMargin, params.topMargin,UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));

					AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);

					anims.addAnimation(ra);
					anims.addAnimation(aa);

					anims.setDuration(duration);

					startAnimation(anims);
				}


				// Visibility and clickability are set at once, without waiting for the animation;
				// clicks are enabled only when alpha is non-zero and "td" is "no".
				if(alpha == 0){
					setVisibility(View.GONE);
					setClickable(false);
				} else {
					setVisibility(View.VISIBLE);
					if(GenericViewController.getVarValueString(element, element, "td", "no").equals("no")){
						setClickable(true);
					} else {
						setClickable(false);
					}
				}

				invalidate();
			}
		});
	}

	/**
	 * Can run more than once (from initialize and after a rotation), so it replaces the text
	 * watcher rather than stacking watchers, and it only requests an image that differs from the
	 * one recorded in the tag.
	 */
	public void replaceImage(){
String bc = GenericViewController.getVarValueString(element, element, "bc", "transparent");
		
		// With a border, the stroke uses borderc (default "000000") and the width from borders.
		if(border){
			paintCorner.setStrokeWidth(borders);
			paintCorner.setColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "000000")));
		
		} else {
			paintCorner.setColor(UtilitiesClass.getColorFromString(bc));
		}

		paintBackground.setColor(UtilitiesClass.getColorFromString(bc));
		

		// Splitting with limit -1 keeps trailing empty parts, so "4::" counts as two values and
		// fails in parseInt. One value pads every side, two mean vertical then horizontal (e.g.
		// "4::8" gives top and bottom 4, left and right 8), and four mean top, right, bottom,
		// left; any other count keeps the paddings from the previous call, and a non-numeric part
		// throws NumberFormatException.
		if(element.get("np") != null){

			String[] np = GenericViewController.getString(element, "np").split("::",-1);

			if(np.length == 1){
					
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = topPadding;

				leftPadding = topPadding;
				rightPadding = topPadding;
			} else if(np.length == 2){
				
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = topPadding;

				leftPadding = Integer.parseInt(np[1]);
				rightPadding = leftPadding;
			} else if(np.length == 4){
				
				topPadding = Integer.parseInt(np[0]);
				bottomPadding = Integer.parseInt(np[2]);
				leftPadding = Integer.parseInt(np[3]);
				rightPadding = Integer.parseInt(np[1]);
			}
		} else {
			leftPadding = GenericViewController.getVarValueInteger(element, element, "lnp", 0);
			rightPadding = GenericViewController.getVarValueInteger(element, element, "rnp", 0);
			topPadding = GenericViewController.getVarValueInteger(element, element, "tnp", 0);
			bottomPadding = GenericViewController.getVarValueInteger(element, element, "bnp", 0);
		}

		setPadding(GenericViewController.getIntegerRatio(leftPadding), GenericViewController.getIntegerRatio(topPadding), GenericViewController.getIntegerRatio(rightPadding), GenericViewController.getIntegerRatio(bottomPadding));


		// When "res" is "yes" the stored value is first cleared to an empty string, so the "dv"
		// default below takes over.
		if(GenericViewController.getVarValueString(element, element, "res", "no").equals("yes")){
			UtilitiesClass.putDataToGID(gid, gkey, "");
		}


		HashMap<String, Object> fData = UtilitiesClass.dataForForm(gid);

		// The default "dv" is shown and saved when the stored value is missing or empty; otherwise
		// any stored value is shown, and with neither the current text stays as it is.
		if((fData.get(gkey) == null || (fData.get(gkey) != null && GenericViewController.getString(fData, gkey).length() == 0)) && element.get("dv") != null) {
			String defaultValue = GenericViewController.getString(element, "dv");
			setCustomText(defaultValue);
			UtilitiesClass.putDataToGID(gid, gkey,defaultValue);
		}
		else {
			if(fData.get(gkey) != null) setCustomText(GenericViewController.getString(fData, gkey));
		}



		setHint(GenericViewController.getVarValueLocalizedString(element, element, "plh", ""));
		// The view background is made transparent so the round-rect fill from onDraw is what
		// shows, unless a background image is set further down.
		setBackgroundColor(Color.TRANSPARENT);
		setHintTextColor(Color.LTGRAY);
		setEllipsize(TextUtils.TruncateAt.END);
		setSingleLine(true);
		setMaxLines(1);


		setTypeface(GenericViewController.getVarValueString(element, element, "nf", "default"));
		setTextSize(TypedValue.COMPLEX_UNIT_SP, GenericViewController.getVarValueInteger(element, element, "ns", 15));
		setTextColor(UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "nc", "000000")));
		// The horizontal alignment from "na" is combined with vertical centering.
		setGravity(UtilitiesClass.getTextAlignment(GenericViewController.getVarValueString(element, element, "na", "l")) | Gravity.CENTER_VERTICAL);

		// "alph" and "nap" give plain text; "ea", "u", "nbp" and "decp" pick the listed variants;
		// any other value falls through to a number keyboard.
		String kt = GenericViewController.getVarValueString(element, element, "kt","alph");

		if(kt.equals("alph") || kt.equals("nap")){
			setInputType(InputType.TYPE_CLASS_TEXT);
		} else if(kt.equals("ea")){
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if(kt.equals("u")){
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		} else if(kt.equals("nbp")){
			setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if(kt.equals("decp")){
			setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else {
			setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		if(GenericViewController.getVarValueString(element, element, "sec", "no").equals("yes")){
			setTransformationMethod(new PasswordTransformationMethod());
		}

		// Capitalisation flags are ORed onto the input type chosen above, so they must come after
		// it.
		String at = GenericViewController.getVarValueString(element, element, "at", "no");
		if(!at.equals("no")){
			if(at.equals("s")){
				setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			} else if(at.equals("w")){
				setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			} else if(at.equals("ac")){
				setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			}
		}

		// "no" turns off suggestions; "yes" asks for auto-correct; "default" leaves the type as
		// is.
		String act = GenericViewController.getVarValueString(element, element, "act", "default");
		if(!act.equals("default")){
			if(act.equals("no")){
				setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
			} else if(act.equals("yes")){
				setInputType(getInputType() | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
			}
		}

				// The default "3" gives a Next key; values not listed leave the IME options
				// unchanged.
				String kdbt = GenericViewController.getVarValueString(element, element, "kdbt", "3");

				if(kdbt.equals("0") || kdbt.equals("6")){
					setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else if(kdbt.equals("1")){
					setImeOptions(EditorInfo.IME_ACTION_GO);
				} else if(kdbt.equals("3")){
					setImeOptions(EditorInfo.IME_ACTION_NEXT);
				} else if(kdbt.equals("4")){
					setImeOptions(EditorInfo.IME_ACTION_SEARCH);
				} else if(kdbt.equals("5")){
					setImeOptions(EditorInfo.IME_ACTION_SEND);
				}


		if(GenericViewController.getVarValueString(element, element, "sel", "no").equals("yes")){

			// simulate a tap so the field gets focus
			Handler handler = new Handler();
			// After 500 ms a synthetic down and up at (0,0) are dispatched and then recycled; they
			// pass through whichever touch listener initialize installed.
			handler.postDelayed(new Runnable() {
				public void run() {
					long downTime = SystemClock.uptimeMillis();
					long eventTime = SystemClock.uptimeMillis();
					MotionEvent motionEvent2 = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, 0, 0,0);
					MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);

					dispatchTouchEvent(motionEvent2);
					dispatchTouchEvent(motionEvent);

					motionEvent2.recycle();
					motionEvent.recycle();
				}
			}, 500);

		}

		// One watcher at a time, however often this runs.
		removeTextChangedListener(formWatcher);
		// Every text change is copied into form storage under gid and gkey, so the stored form
		// data follows what the user types.
		addTextChangedListener(formWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				UtilitiesClass.putDataToGID(gid, gkey, String.valueOf(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});


		// A tap runs the action ActionManager builds from the element with the prefix "s".
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionManager.getInstance().performAction(ActionManager.alternativeActionFromDictionaryWithPrefix(element,"s"), wvc);
			}
		});


		// hide the keyboard and run the action unless moving to the next field

		setOnEditorActionListener(new OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // For Next the listener returns false, so the default handling moves focus on;
		        // every other action closes the keyboard and runs the element's "a" action if one
		        // is set.
		        if (actionId != EditorInfo.IME_ACTION_NEXT) 
		        {
		            InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            handled = true;
		            if (element.get("a") != null) {
						ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(element), wvc);
					}
		        }		        
		        return handled;
		    }
		});
		
		// does primitive have specified image ?


		String selectedImage = GenericViewController.getVarValueStringLandscape(element, element, "i", null);

		
		if (selectedImage != null) {
			// The tag holds the last requested image key, so a repeat call with the same image
			// sends no new request.
			if (getTag() == null || (getTag() != null && !((String)getTag()).equals(selectedImage))) {
				
				ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
				imgreq.aviOfView = wvc.avi;
				
				// A target size is sent only when both width and height are non-zero.
				if (width != 0 && height != 0) {
					imgreq.width = UtilitiesClass.iPhoneXToAndroid(width);
					imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
				}
				
				imgreq.url = selectedImage;
				imgreq.imageView = new RoundedImageView(wvc.parentActivity);
				imgreq.labelPrimitive = true;
				imgreq.radius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
				// Cap insets are used only when both "ilc" and "itc" are non-zero; otherwise the
				// "icm" content mode (default "stf") applies.
				if (GenericViewController.getVarValueInteger(element, element, "ilc", 0) != 0 && GenericViewController.getVarValueInteger(element, element, "itc", 0) != 0) {
					imgreq.leftCap = GenericViewController.getVarValueInteger(element, element, "ilc", 0);
					imgreq.topCap = GenericViewController.getVarValueInteger(element, element, "itc", 0);
				} else {
					imgreq.contentMode = GenericViewController.getVarValueString(element, element, "icm", "stf");
				}
				
				imgreq.imageReceivedInterface = new ImageReceivedInterface() {
					@Override
					public void result(ImageManager.ImageRequest imgreq, Bitmap bmp, Bitmap resourceSizedImage) {

						// The bitmap becomes the view background, which is drawn before onDraw, so
						// a non-transparent bc fill covers it.
						setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));

					}

				};
				
				// The request is registered in the controller's imgsToLoad map, keyed by the new
				// RoundedImageView.
				wvc.imgsToLoad.put(imgreq.imageView, imgreq);
				ImageManager.getInstance().getImage(imgreq);
				
				// The tag is set right after the request, before the bitmap arrives, so a second
				// call meanwhile does not send the request again.
				setTag(selectedImage);
				
			}
		} else {
			// With no image, the old drawable is detached and removed, and the tag is cleared so a
			// later image is requested again.
			if (getBackground()!=null) {
				Drawable d = getBackground();
				d.setCallback(null);
				setBackgroundDrawable(null);
			}
			setTag(null);
		}

			// Same clickable rule as in relayoutView.
			if (alpha != 0 && GenericViewController.getVarValueString(element, element, "td", "no").equals("no") ) {
			setClickable(true);
		} else {
			setClickable(false);
		}
			postInvalidate();
		

	}

	/**
	 * Returns height in element units, including any border padding that relayoutView has added.
	 */
	public int contentHeight() {
		return height;
	}

	/**
	 * Clearing the tag makes the next replaceImage request the image again.
	 */
	public void recycleImages() {
		
		if (getBackground()!=null) {
			Drawable d = getBackground();
			d.setCallback(null);
			setBackgroundDrawable(null);
		}
		setTag(null);
		
	}

	/**
	 * Methods that use wvc, such as relayoutView, replaceImage and the action listeners, need it
	 * to be set, so they must be called before this.
	 */
	public void onDestroy() {
		if (getBackground()!=null) {
			Drawable d = getBackground();
			d.setCallback(null);
			setBackgroundDrawable(null);
		}
		wvc=null;
	}
}
