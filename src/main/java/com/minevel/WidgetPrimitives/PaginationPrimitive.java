/*
 * Shows a page-indicator widget that is built from a dictionary of settings and kept in step with
 * a paged view through local broadcasts. The second constructor reads the element's identifiers,
 * builds the PageControl and registers two receivers. initialize then sets the background, adds an
 * optional image and attaches the indicator. The receivers pass page counts and page changes to
 * the indicator only when the broadcast names this widget's parent. relayoutView moves, resizes
 * and fades the view toward the public x, y, width, height and alpha fields, and onDestroy
 * unregisters the receivers.
 */
package com.minevel.WidgetPrimitives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.minevel.GenericViews.GenericViewController;
import com.minevel.GenericViews.WidgetViewController;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.PageControl;
import com.minevel.Views.ResizeAnimation;
import com.makeramen.RoundedImageView;

import java.util.HashMap;

public class PaginationPrimitive extends  RelativeLayout {
    private PageControl holder;
    /**
     * Frame in design units. relayoutView and the image request convert these values with
     * iPhoneXToAndroid and iPhoneYToAndroid, so they are never used as pixels directly.
     */
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Target opacity. relayoutView fades from oldalpha to this value, and a value of exactly 0
     * hides the view with GONE.
     */
    public float alpha;
    public float oldalpha;
    /**
     * Passed to every vertical conversion, for height and y alike.
     */
    public boolean scaleVertically;


    public String avi;
    private String parent;
    private WidgetViewController wvc;
    private HashMap<String, Object> element;
    private boolean border;
    /**
     * Stroke width, which stays 0 unless border is yes. It is also the inset of the background
     * image, so the image sits inside the stroke.
     */
    private int borders = 0;

    /**
     * Leaves element, wvc and holder unset, so initialize, the receivers and onDestroy need the
     * second constructor.
     */
    public PaginationPrimitive(Context context) {
        super(context);
        alpha = 1.0f;
        oldalpha = 1.0f;
        scaleVertically = true;
    }
    public PaginationPrimitive(HashMap<String, Object> elem, WidgetViewController widgetViewController) {
        super(widgetViewController.parentActivity);
        element = elem;
        avi = GenericViewController.getVarValueString(element, elem, "avi", "");
        parent = GenericViewController.getVarValueString(element, elem, "parent", "");
        wvc = widgetViewController;
        alpha = 1.0f;
        oldalpha = 1.0f;
        scaleVertically = true;


        // The indicator is created here but is attached only at the end of initialize. The i and
        // si values default to null when they are absent.
        holder = new PageControl(widgetViewController.parentActivity,  GenericViewController.getVarValueString(element, elem, "i", null), GenericViewController.getVarValueString(element, elem, "si", null));
        // Registering here ties the receivers to the activity's broadcast manager until onDestroy
        // unregisters them, and the widget keeps receiving until then.
        LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(pagesCounted, new IntentFilter("pagesCounted"));
        LocalBroadcastManager.getInstance(wvc.parentActivity).registerReceiver(pageChanged, new IntentFilter("pageChanged"));

    }

    /**
     * Runs once after construction, because holder can have only one parent and adding it a second
     * time would fail. width and height must already be set for the image request to carry a size.
     */
    public void initialize() {
        border = GenericViewController.getVarValueString(element, element, "border", "no").equals("yes");
        if (border) {
            borders = GenericViewController.getVarValueInteger(element, element, "borders", 1);
        }

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);


        String bc = GenericViewController.getVarValueString(element, element, "bc", "transparent");
        // Any positive cr picks a rounded background, but the drawn radius is a fixed 10 on every
        // corner. The cr value itself only goes to the image request.
        if(GenericViewController.getVarValueInteger(element, element, "cr", 0) > 0) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(UtilitiesClass.getColorFromString(bc));
            // Eight values: an x and a y radius for each of the four corners.
            gd.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });
            if (border) {
                gd.setStroke(GenericViewController.getVarValueInteger(element, element, "borders", 1), UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "ffffff")));
            }
            setBackgroundDrawable(gd);


        } else if (border) {
            // Square corners with a stroke of borders width. For example, border yes with no
            // borders key gives a 1-pixel outline.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(UtilitiesClass.getColorFromString(bc));
            gd.setStroke(borders, UtilitiesClass.getColorFromString(GenericViewController.getVarValueString(element, element, "borderc", "ffffff")));
            setBackgroundDrawable(gd);
        }
        else {
            // With no border and no radius the background is a plain color, transparent by
            // default.
            setBackgroundColor(UtilitiesClass.getColorFromString(bc));
        }
        String bi = GenericViewController.getVarValueString(element, element, "bi", null);

        if (bi != null) {

            RoundedImageView iv = new RoundedImageView(wvc.parentActivity);
            LayoutParams ivparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Margins equal to the stroke width keep the image from covering the outline, and they
            // are 0 when there is no border.
            ivparams.setMargins(borders, borders, borders, borders);
            iv.setLayoutParams(ivparams);
            addView(iv);
            // The image view repeats the background color only when a color other than transparent
            // was given.
            if (!bc.equals("transparent"))
                iv.setBackgroundColor(UtilitiesClass.getColorFromString(bc));

            ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest();
            imgreq.aviOfView = wvc.avi;
            // A size is sent only when both values are nonzero; otherwise the request carries no
            // dimensions.
            if(width != 0 && height != 0) {
                imgreq.width = UtilitiesClass.iPhoneXToAndroid(width);
                imgreq.height = UtilitiesClass.iPhoneYToAndroid(height, scaleVertically);
            }
            imgreq.url = bi;
            imgreq.radius = GenericViewController.getVarValueInteger(element, element, "cr", 0);
            imgreq.backgroundLayout = this;
            imgreq.imageView = iv;

            // Cap insets are used only when both ilc and itc are nonzero. Otherwise the image is
            // scaled with the icm content mode, which defaults to stf.
            if (GenericViewController.getVarValueInteger(element, element, "ilc", 0) != 0 && GenericViewController.getVarValueInteger(element, element, "itc", 0) != 0) {

                imgreq.leftCap = GenericViewController.getVarValueInteger(element, element, "ilc", 0);
                imgreq.topCap = GenericViewController.getVarValueInteger(element, element, "itc", 0);
            }
            else {
                imgreq.contentMode = GenericViewController.getVarValueString(element, element, "icm", "stf");

            }
            ImageManager.getInstance().getImage(imgreq);
        }
        // Added last so the indicator is drawn above the background image.
        addView(holder);

    }

    /**
     * Adds pages to the indicator when either the avi or the navz extra equals this widget's
     * parent, and a missing pages extra adds 0. equals is called on both extras, so a broadcast
     * needs both strings.
     */
    private BroadcastReceiver pagesCounted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String avi = intent.getStringExtra("avi");
            String navz = intent.getStringExtra("navz");
            int pages = intent.getIntExtra("pages", 0);

            if (avi.equals(parent) || navz.equals(parent)) {
                holder.addPages(pages);
            }

        }
    };

    /**
     * Moves the indicator to the given page under the same parent match, and a missing page extra
     * passes -1.
     */
    private BroadcastReceiver pageChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String avi = intent.getStringExtra("avi");
            String navz = intent.getStringExtra("navz");
            int page = intent.getIntExtra("page", -1);

            if (avi.equals(parent) || navz.equals(parent)) {
                holder.changePage(page);
            }

        }
    };


    /**
     * Posted so it runs on the UI thread after pending layout work, reading the params that
     * initialize set. Nothing happens when the converted frame matches the params and alpha equals
     * oldalpha.
     */
    public void relayoutView(final int duration) {
        post(new Runnable() {

            @Override
            public void run() {


                // The cast relies on RelativeLayout parameters, as set in initialize.
                LayoutParams arlp = (LayoutParams)getLayoutParams();


                if (arlp.width != UtilitiesClass.iPhoneXToAndroid(PaginationPrimitive.this.width) || arlp.height != UtilitiesClass.iPhoneYToAndroid(PaginationPrimitive.this.height, PaginationPrimitive.this.scaleVertically)
                        || arlp.topMargin != UtilitiesClass.iPhoneYToAndroid(PaginationPrimitive.this.y, PaginationPrimitive.this.scaleVertically) || arlp.leftMargin != UtilitiesClass.iPhoneXToAndroid(PaginationPrimitive.this.x) || (oldalpha != alpha)) {
                    // A zero duration applies the frame at once. The zero-length AlphaAnimation
                    // with fill-after holds the new opacity, because the fade is an animation and
                    // not the view's alpha property.
                    if (duration == 0) {
                        arlp.width = UtilitiesClass.iPhoneXToAndroid(PaginationPrimitive.this.width);
                        arlp.height = UtilitiesClass.iPhoneYToAndroid(PaginationPrimitive.this.height, PaginationPrimitive.this.scaleVertically);
                        arlp.leftMargin = UtilitiesClass.iPhoneXToAndroid(PaginationPrimitive.this.x);
                        arlp.topMargin = UtilitiesClass.iPhoneYToAndroid(PaginationPrimitive.this.y, PaginationPrimitive.this.scaleVertically);
                        setLayoutParams(arlp);


                        AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);

                        aa.setDuration(0);
                        aa.setFillAfter(true);
                        startAnimation(aa);
                    }

                    else {
                        // One linear interpolator and one duration cover both parts, so size,
                        // position and opacity change together. Fill-after keeps the final state.
                        AnimationSet as = new AnimationSet(true);

                        as.setInterpolator(new LinearInterpolator());
                        as.setFillAfter(true);

                        // Resizes from the current params to the converted target frame, taking
                        // width and height first, then the left and top margins.
                        ResizeAnimation resizeAnim = new ResizeAnimation(PaginationPrimitive.this,
                                arlp.width, arlp.height,
                                UtilitiesClass.iPhoneXToAndroid(width), UtilitiesClass.iPhoneYToAndroid(height, scaleVertically),
                                arlp.leftMargin, arlp.topMargin,
                                UtilitiesClass.iPhoneXToAndroid(x), UtilitiesClass.iPhoneYToAndroid(y, scaleVertically));
                        AlphaAnimation aa = new AlphaAnimation(oldalpha, alpha);
                        as.addAnimation(resizeAnim);
                        as.addAnimation(aa);
                        as.setDuration(duration);
                        startAnimation(as);
                    }
                    // Visibility depends only on the target alpha: 0 removes the view from layout,
                    // and any other value shows it.
                    if (alpha == 0.0f) {
                        setVisibility(View.GONE);
                    }
                    else
                    {
                        setVisibility(View.VISIBLE);
                    }
                }

            }
        });
    }
    /**
     * Returns the design-unit height, not the converted pixel height.
     */
    public int contentHeight() {
        return height;
    }

    /**
     * Unregisters both receivers. It reads wvc and then clears it, so initialize cannot follow it,
     * and it needs a view made by the second constructor.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(pagesCounted);
        LocalBroadcastManager.getInstance(wvc.parentActivity).unregisterReceiver(pageChanged);
        wvc = null;
    }
}
