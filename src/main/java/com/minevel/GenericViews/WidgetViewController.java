/*
 * Turns a list of element maps into child views laid out absolutely inside a RelativeLayout
 * bucket, which initializeChild wraps in either a vertical or a horizontal scroll view depending
 * on the configs. Each element becomes either a nested view controller (when it has vt and px) or
 * an image, label, text field, media slider or pagination primitive. The elements, views and
 * dependencies lists are kept parallel by index, so element i describes views.get(i) and
 * dependencies.get(i) lists the widgets stacked below it. String commands such as refa_, reaa_,
 * toggle_ and rpa_ edit the element maps, and relayout then pushes the recomputed frames and
 * alphas onto the views. Each nested controller also gets its own backstack, so push, pop, replace
 * and their variants can swap the controller shown in one slot, and the snap methods capture the
 * drawing cache to a file or a request.
 */
package com.minevel.GenericViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevel.Animation.FlipAnimation;
import com.minevel.CoreServices.CoreGlobalSettings;
import com.minevel.CoreServices.DebugClass;
import com.minevel.DataManagement.DataRequest;
import com.minevel.Dolphin.R;
import com.minevel.Main.GlobalSettings;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ActionManager;
import com.minevel.Utilities.ImageUtilities;
import com.minevel.Utilities.UtilitiesClass;
import com.minevel.Views.HorizontalScrollViewWidget;
import com.minevel.Views.ScrollViewWidget;
import com.minevel.WidgetPrimitives.ImagePrimitive;
import com.minevel.WidgetPrimitives.LabelPrimitive;
import com.minevel.WidgetPrimitives.MediaSliderPrimitive;
import com.minevel.WidgetPrimitives.PaginationPrimitive;
import com.minevel.WidgetPrimitives.TextFieldPrimitive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/* Lays out widget primitives and nested view controllers inside a scrollable bucket */
public class WidgetViewController extends GenericViewController {

    /**
     * Plain holder for one computed frame in the units getSize returns. relayout and addWidget
     * copy its four values straight into a child's x, y, width and height without any further
     * conversion.
     */
    public static class FrameElement {
        int x, y, width, height;
        public FrameElement(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public int heightAvailable;


    
    /**
     * Any layout changes are managed with the bucket view
     * This is then positioned inside the scroll view
     */
    public RelativeLayout bucket;

    /* The vertical scroll view */
    public ScrollViewWidget scrollView = null;
    /* the horizontal scroll view */
    public HorizontalScrollViewWidget hScrollView = null;
    /* one backstack of nested view controllers per widget */
    public ArrayList<ArrayList<GenericViewController>> backstackViews;
    /* avi of a cover flow view that follows the horizontal scroll position */
    public String syncx = null;

    /* counter used to build unique widgetID values */
    private int childNo = 0;

    // the views representing this elements
    private ArrayList<View> views;

    // for each widget, the indexes of the widgets whose position depends on its position and height
    // def :: yof -> y + h
    private ArrayList<ArrayList<Integer>> dependencies;
    /**
     * Registered in initializeChild for the local broadcast "touchEnablerWidget" and unregistered
     * in onStop. It forwards the touchState extra, which defaults to true when absent, together
     * with the avi extra to whichever scroll view exists. initializeChild creates only one of the
     * two scroll views, so exactly one branch applies for a given layout, and after removeViews
     * both are null and the broadcast is ignored.
     */
    private BroadcastReceiver touchEnablerWidget = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(scrollView != null) {
                scrollView.enableScroll(intent.getBooleanExtra("touchState", true), intent.getStringExtra("avi"));
            } else if(hScrollView != null) {
                hScrollView.enableScroll(intent.getBooleanExtra("touchState", true), intent.getStringExtra("avi"));
            }

        }
    };
    /* snaps the horizontal scroll view to whole pages */
    private boolean pagination = false;
    public int halfPage = 0;
    /* remote address the snapshot is sent to */
    private String snapPath = null;
    /**
     * Decides where continueSnap sends the captured bitmap. The snap entry points set it just
     * before startSnap, and continueSnap resets it to kAPSSnapTypeNone at the end. With None no
     * file is written and no request is made; only the hide and show steps run.
     */
    private enum SnapType {
        kAPSSnapTypeNone,
        kAPSSnapTypePhotos,
        kAPSSnapTypeDocuments,
        kAPSSnapTypeRemote
    }
    /**
     * Guard against overlapping captures. startSnap sets it and continueSnap clears it at the end;
     * while it is true, startSnap ignores further requests.
     */
    public boolean snapStarted = false;
    /**
     * Custom toast text for a photo snap, set by snap_. The toast runnable clears it after
     * showing, so it applies to one capture only.
     */
    private String snapText = null;
    private SnapType snapType;
    /**
     * Twice the screen width in pixels, set in configureChild. configureChild loads images only
     * for widgets whose right edge falls within it, and initOrRestore uses it as the width of the
     * window that keeps images loaded.
     */
    private int widthBoundary;

    public WidgetViewController(Context context) {
        super(context);
    }

    public WidgetViewController(MainActivity context, Intent intent) {
        super(context, intent);
    }
    
    /**
     * Tears children down in list order: a nested controller is dropped from
     * GlobalSettings.activeViews and stopped, each primitive kind gets its onDestroy, and then the
     * view leaves the bucket. Afterwards the lists, the bucket and both scroll views are cleared
     * and set to null, so addWidget and the backstack methods need a new initializeChild before
     * they can be used again.
     */
    public void removeViews() {
		

        if(views != null && views.size() > 0) {    

            for(int i=0; i<views.size(); i++) {
                View view = views.get(i);
                // nested view controller ends up here
                if(view instanceof GenericViewController) {

                    // Only controllers with an avi are removed from activeViews; a controller
                    // without one is still stopped.
                    if(((GenericViewController) view).avi != null) {
                        GlobalSettings.activeViews.remove(((GenericViewController) view).avi);                    
                    }

                    ((GenericViewController) view).onStop();
                } else if(view instanceof LabelPrimitive) {

                    ((LabelPrimitive) view).onDestroy();

                } else if (view instanceof ImagePrimitive) {

                    ((ImagePrimitive) view).onDestroy();

                } else if (view instanceof TextFieldPrimitive) {

                    ((TextFieldPrimitive) view).onDestroy();

                } else if (view instanceof MediaSliderPrimitive) {

                    ((MediaSliderPrimitive) view).onDestroy();

                } else if (view instanceof PaginationPrimitive) {

                    ((PaginationPrimitive) view).onDestroy();

                }
                
                // remove the childView from me
                bucket.removeView(view);
            }

            // clear array after all views are destroyed
            views.clear();
            // With views null, relayout, getViewForId and the lifecycle forwards below all see no
            // children and do nothing until initializeChild builds a new list.
            views = null;
        }

        if(backstackViews != null) {
            backstackViews.clear();
            backstackViews = null;
        }

        if(dependencies != null) {
            dependencies.clear();
            dependencies = null;
        }

        if(bucket != null) {

            // removeAllViews also clears bucket children when views was already null and the loop
            // above was skipped.
            bucket.removeAllViews();
            bucket = null;

        }

        if(scrollView != null) {

            scrollView.removeAllViews();
            scrollView = null;
        }

        if(hScrollView != null) {

            hScrollView.removeAllViews();
            hScrollView = null;

        }
    }

    @Override
    public void onPause(boolean deallocate) {
        // The superclass pauses first. Only nested controllers receive the pause, with the same
        // deallocate flag; primitives are left as they are.
        super.onPause(deallocate);

        if (views != null && views.size() > 0) {
            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                // nested view controller ends up here
                if (view instanceof GenericViewController) {

                    // change paused state on nested views
                    ((GenericViewController)view).onPause(deallocate);
                    
                }
            }

        }
        
    }
    
    @Override
    public void restoreImages() {
        // Forwards to nested controllers only; primitives reload their images through replaceImage
        // in configureChild and initOrRestore instead.
        super.restoreImages();

        if(views != null && views.size() > 0) {
            for(int i=0; i<views.size(); i++) {
                View view = views.get(i);
                // nested view controller ends up here
                if(view instanceof GenericViewController) {


                    ((GenericViewController) view).restoreImages();
                }

            }
        }


    }

    @Override
    public void recycleImages() {
        // Mirrors restoreImages: only nested controllers recycle here, primitives recycle through
        // initOrRestore.
        super.recycleImages();

        if(views != null && views.size() > 0) {
            for(int i=0; i<views.size(); i++) {
                View view = views.get(i);
                // nested view controller ends up here
                if(view instanceof GenericViewController) {


                    ((GenericViewController) view).recycleImages();
                }

            }
        }


    }

    @Override
    public void onResume() {
        // Nested controllers resume before the orientation check, so a relayout below reaches
        // children that are already running again.
        super.onResume();

        if (views != null && views.size() > 0) {
            for (View view : views) {
                // nested view controller ends up here
                if (view instanceof GenericViewController) {

                    // change paused state on nested views
                    ((GenericViewController)view).onResume();
                    
                }
            }

        }

        // landscape change relayout
        if(lastSeenInLandscape != GlobalSettings.currentOrientationIsLandscape) {

            // Frames come from orientation-prefixed keys, so an orientation change since the view
            // was last seen needs new page widths and new frames.
            if(hScrollView != null) {

                // The page width is this controller's width in points converted to pixels, or the
                // full screen width in pixels when width is 0.
                hScrollView.setFeatureWidth(width != 0 ? UtilitiesClass.iPhoneXToAndroid(width) : UtilitiesClass.getWidth());

            }

            // relayout the controller to reflect new positions on landscape/portrait of primitives/vcs
            relayout();
            
        }

    }

    /**
     * Stops and removes all nested views and unregisters the touch receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        
        // Children are stopped and destroyed before the receiver goes away; removeViews also nulls
        // both scroll views, so a late broadcast would find nothing to forward to.
        removeViews();

        // Uses the same LocalBroadcastManager instance as the registration in initializeChild.
        LocalBroadcastManager.getInstance(parentActivity).unregisterReceiver(touchEnablerWidget);
        touchEnablerWidget = null;

    }
    
    /* gets the size of element from element array as int or in % */
    public int getSize(String key, HashMap<String,Object> component, float scale) {
        String toReturn = "0";

        // getVarValueString reads key from the component with "0" as default, so a missing key
        // yields 0; the value is either a plain number or a number followed by %.
        toReturn = GenericViewController.getVarValueString(component, component, key, "0");
        // empty values count as 0
        if(toReturn.trim().length() == 0) {
            toReturn = "0";
        }

        // no percentage measurements, return the value as is in points and NOT pixels
        if(!toReturn.contains("%")) {

            // Plain values are rounded, so "12.6" gives 13. Percentages take the share of scale,
            // so "50%" with scale 320 gives round(0.5 * 320) = 160. Float.parseFloat throws
            // NumberFormatException for non-numeric text, and that exception reaches the caller.
            return Math.round(Float.parseFloat(toReturn));
        } else {
            // return percentage of the given scale
            return Math.round((Float.parseFloat(toReturn.replace("%", "")) / 100) * scale);
        }
    }

    /* returns a FrameElement struct which contains the x y width and height of the element */
    public FrameElement getFrameForElement(HashMap<String, Object> element) {
        // compute the positions and size of the element within the parent
        String preprefix = "";
        // The key prefix is pad on tablets and gains an l in landscape, giving x, lx, padx or
        // padlx. There is no fallback to the unprefixed key, so a tablet element without padx gets
        // x = 0 through getSize's default.
        if(GlobalSettings.deviceIsTablet) {
            preprefix = "pad";
        }

        String prefix = preprefix;
        if(GlobalSettings.currentOrientationIsLandscape) {
            prefix = prefix + "l";
        }

        // x and w use this controller's width as the percentage base, or the screen width
        // converted to points when width is 0.
        int x = getSize(prefix + "x", element, width != 0 ? width : UtilitiesClass.androidXToiPhone(UtilitiesClass.getWidth()));
        // y and h use this controller's height, or the screen height minus the tab bar, this
        // controller's navigation bar and its menu, converted to points with scaleVertically.
        // Example: 40% of a 500-point base gives y = 200.
        int y = getSize(prefix + "y", element, height != 0 ? height : UtilitiesClass.androidYToiPhone(UtilitiesClass.getHeight() - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically));
        int w = getSize(prefix + "w", element, width != 0 ? width : UtilitiesClass.androidXToiPhone(UtilitiesClass.getWidth()));
        int h = getSize(prefix + "h", element, height != 0 ? height : UtilitiesClass.androidYToiPhone(UtilitiesClass.getHeight() - (GlobalSettings.tabBarView != null ? GlobalSettings.tabBarView.imgTabHeight : 0) - (navigationBarLayout != null ? navigationBarLayout.getLayoutParams().height : 0) - (mMenu != null ? mMenu.height : 0), scaleVertically));

        return new FrameElement(x, y, w, h);
    }

    /* returns the opacity from values in element data */
    public float getAlphaForElement(HashMap<String, Object> element) {
        // Same prefix rules as getFrameForElement, so alpha follows device and orientation the
        // same way as the frame does.
        String preprefix = "";
        if(GlobalSettings.deviceIsTablet) {
            preprefix = "pad";
        }

        String prefix = preprefix;
        if(GlobalSettings.currentOrientationIsLandscape) {
            prefix = prefix + "l";
        }

        // see if alpha is available with 1 as the default value
        float alpha = 1.0f;
        // The prefixed key wins, the plain alpha key is the fallback, and 1.0 is used when neither
        // exists. Example: on a phone in landscape with no lalpha and alpha "0.5", the result is
        // 0.5; with lalpha "0.2" present, it is 0.2.
        if(element.get(prefix + "alpha") != null) {

            alpha = Float.parseFloat(GenericViewController.getString(element, prefix + "alpha"));
            
        } else if(element.get("alpha") != null) {
            // plain alpha is used when no prefixed value is set
            alpha = Float.parseFloat(GenericViewController.getString(element, "alpha"));
        }

        return alpha;
    }

    @Override
    public int contentHeight() {
        // Reports the laid-out view height, which a parent WidgetViewController reads in
        // widgetSizeChanged when this controller is nested.
        return getHeight();
    }
    
    @Override
    public View initializeChild() {
        // Fresh lists are created here and filled by configureChild; removeViews is the reverse
        // and nulls them.
        views = new ArrayList<View>();
        backstackViews = new ArrayList<ArrayList<GenericViewController>>();

        bucket = new RelativeLayout(parentActivity);
        // this sets unique id to the child view of the scroll view
        bucket.setId(R.id.widgetID);

        dependencies = new ArrayList<ArrayList<Integer>>();

        // sv defaults to yes; scaleVertically feeds the vertical point conversions in
        // getFrameForElement and scrollx_y_.
        scaleVertically = GenericViewController.getVarValueString(configs, configs, "sv", "yes").equals("yes");

        // pagination is ONLY for horizontal scrolling
        pagination = GenericViewController.getVarValueString(configs, configs, "pg", "no").equals("yes");

        // syncx holds the key of a view in GlobalSettings.activeViews that scrollx_y_ forwards
        // horizontal positions to; it stays null when the config has no syncx.
        syncx = GenericViewController.getVarValueString(configs, configs, "syncx", null);

        // Registered each time the child is built; onStop is the matching unregister.
        LocalBroadcastManager.getInstance(parentActivity).registerReceiver(touchEnablerWidget, new IntentFilter("touchEnablerWidget"));

        // A vertical scroll view is built only when scrolld resolves to y and dvs is no. scrolld
        // defaults to x when pagination is on, so pg=yes alone selects the horizontal layout, and
        // any other combination, including dvs=yes with scrolld=y, falls into the horizontal
        // branch.
        if (GenericViewController.getVarValueString(configs, configs, "scrolld", pagination ? "x" : "y").equals("y") && GenericViewController.getVarValueString(configs, configs, "dvs", "no").equals("no")) {
            // apply the main element vertical scroll view
            scrollView = new ScrollViewWidget(parentActivity, this, GenericViewController.getVarValueString(configs, configs, "dvs", "no").equals("yes") ? false : true);

            // add the bucket into the scrollview
            scrollView.addView(bucket);

            // show or hide scrollbar. default is SHOW
            if(GenericViewController.getVarValueString(configs, configs, "hvs", "no").equals("yes")) {
                scrollView.setVerticalScrollBarEnabled(false);
            }

            // The scroll view, not the bucket, is returned as this controller's child view;
            // widgets are still added to bucket.
            return scrollView;
        } else {
            // apply the main element HORIZONTAL scroll view

            hScrollView = new HorizontalScrollViewWidget(parentActivity, this, width != 0 ? UtilitiesClass.iPhoneXToAndroid(width) : UtilitiesClass.getWidth(), pagination, !GenericViewController.getVarValueString(configs, configs, "dhs", "no").equals("yes"));

            // add the bucket into the scrollview
            hScrollView.addView(bucket);


            // show or hide scrollbar. default is SHOW
            if(GenericViewController.getVarValueString(configs, configs, "hhs", "no").equals("yes")) {
                hScrollView.setHorizontalScrollBarEnabled(false);
            }

            // The horizontal view gets the page width in pixels and the pagination flag at
            // construction, and onResume and onConfigurationChanged update that width later.
            return hScrollView;

        }

    }

    public void removeWidget(String avi) {

        // select the view
        View view = getViewForId(avi);
        // getViewForId returns null for an unknown avi, and indexOf(null) gives -1 because
        // addWidget and the backstack methods add only non-null views, which is what the guard
        // below relies on.
        int pos = views.indexOf(view);

        // an unknown avi removes nothing
        if(pos == -1) {
            return;
        }

        // A nested controller's backstack is emptied in place, so the other controllers keep their
        // backstack positions. The same position is removed from views and elements, and the
        // dependencies follow the elements.
        if(view instanceof GenericViewController) {
            backstackViews.set(((GenericViewController) view).namePositionOfViewInBackstack, new ArrayList<GenericViewController>());
        }
        views.remove(pos);
        // elements and dependencies lose the same position as views, so element i keeps describing
        // views.get(i).
        elements.remove(pos);
        dependencies.remove(pos);
        // Example: removing position 2 turns a dependent list [2, 3, 5] into [3, 5] and then [2,
        // 4], so each index still names the same widget after the shift.
        for(ArrayList<Integer> dependents : dependencies) {
            dependents.remove(Integer.valueOf(pos));
            for(int i=0; i<dependents.size(); i++) {
                if(dependents.get(i) > pos) {
                    dependents.set(i, dependents.get(i) - 1);
                }
            }
        }

    }

    /**
     * Matches each element's ahid value, not its avi, and returns the first match. When nothing
     * matches it returns 0, so an unmatched ahyrel in addWidget attaches the widget to the first
     * element's dependency list.
     */
    public int indexOfWidgetForAvi(String avi) {

        for (int i = 0; i < elements.size(); i++) {

            HashMap<String, Object> element = elements.get(i);

            if(GenericViewController.getVarValueString(element, element, "ahid", "").equals(avi)) {
                // indexOf compares maps by content, so an earlier element with identical entries
                // would be returned in place of i.
                return elements.indexOf(element);
            }
        }

        return 0;

    }

    /**
     * Builds one child from one element. The element must already sit at its final position in
     * elements, since the ahy step finds it with indexOf, and dependencies must already hold one
     * list per element, as configureChild arranges. An element that becomes no view is removed
     * from elements, which shifts the later positions down by one.
     */
    public void addWidget(HashMap<String, Object> element) {

        View childs = null;

        FrameElement frame;
        // vt names the controller type handed to UtilitiesClass.getViewControllerOfType, and px
        // travels to it as the paramXml intent extra.
        if(element.get("vt") != null && element.get("px") != null) {
        
            frame = getFrameForElement(element);

            // instantiate the nested view controller
            GenericViewController childViewController = UtilitiesClass.getViewControllerOfType(parentActivity, GenericViewController.getString(element, "vt"), new Intent().putExtra("paramXml", GenericViewController.getString(element, "px")));
            
            // proxy the dispatch url automatically to work with widgets
            childViewController.dispatch = GenericViewController.getVarValueString(element, element, "durl", dispatch);
            // The child's sv comes from the element or this controller's configs, with yes as
            // default.
            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            // nav defaults to no, so nested controllers ignore navigation configs unless the
            // element sets nav=yes.
            if(GenericViewController.getVarValueString(element, element, "nav", "no").equals("no")) {
                childViewController.ignoreNavigationConfigs = true;
            }

            // set the parent of view controller to THIS
            childViewController.widgetParent = this;

            // we're hudless here
            childViewController.hudlessLoad = true;

            // drag defaults to no while dragx and dragy default to yes, so setting drag=yes alone
            // allows movement on both axes.
            childViewController.drag = GenericViewController.getVarValueString(element, element, "drag", "no").equals("yes");
            childViewController.dragx = GenericViewController.getVarValueString(element, element, "dragx", "yes").equals("yes");
            childViewController.dragy = GenericViewController.getVarValueString(element, element, "dragy", "yes").equals("yes");
            // multiply by 1000 to get int milliseconds
            childViewController.snapd = (int)((GenericViewController.getVarValueFloat(element, element, "snapd", 0.0f)) * 1000);
            // minx and miny default to 0 and maxx and maxy to -1. The snapd line above scales
            // seconds to milliseconds and truncates, so snapd 0.25 gives 250 and 0.0005 gives 0.
            childViewController.minx = GenericViewController.getVarValueInteger(element, element, "minx", 0);
            childViewController.miny = GenericViewController.getVarValueInteger(element, element, "miny", 0);
            childViewController.maxx = GenericViewController.getVarValueInteger(element, element, "maxx", -1);
            childViewController.maxy = GenericViewController.getVarValueInteger(element, element, "maxy", -1);
            // navz defaults to empty; getViewForId matches controllers on either avi or navz, and
            // push and the replace methods copy navz to the view that takes over the slot.
            childViewController.navz = GenericViewController.getVarValueString(element, element, "navz", "");


            // The avi is set only when present, so getViewForId can find this controller by avi
            // only when the element has one.
            if(element.get("avi") != null) {
                childViewController.avi = GenericViewController.getString(element, "avi");
            }

            childViewController.isSplitMaster = GenericViewController.getVarValueString(element, element, "master", "no").equals("yes");

            // master=yes shares this controller's own attachedRequestData map with the child.
            // Otherwise, when post resolves to yes (the default), the child gets a new map holding
            // this controller's width and height and a referrer taken from avi; with post=no the
            // child's request data is left untouched.
            if(GenericViewController.getVarValueString(element, element, "master", "no").equals("yes")) {
                childViewController.attachedRequestData = attachedRequestData;
            } else if(GenericViewController.getVarValueString(element, configs, "post", "yes").equals("yes")) {
                // create a new request data with views size

                childViewController.attachedRequestData = new HashMap<String, Object>();
                childViewController.attachedRequestData.put("view-width", width);
                childViewController.attachedRequestData.put("view-height", height);
                childViewController.attachedRequestData.put("referrer", GenericViewController.getVarValueString(element, element, "master", "no").equals("yes") ? parent.avi : avi);
                
                // data is copied only when present; without it the key is left out of the map.
                String data = GenericViewController.getVarValueString(element, element, "data", null);
                if(data != null) {
                    // we have data here in string format
                    childViewController.attachedRequestData.put("data", data);
                }
            }

            if(GenericViewController.getVarValueString(element, element, "loc", "no").equals("yes")) {

                childViewController.locationRequestData = true;

            }

            // loca is mapped through UtilitiesClass.getAccuracy only when set; otherwise the child
            // keeps whatever accuracy it had.
            String accuracy = GenericViewController.getVarValueString(element, element, "loca", null);
            if(accuracy != null) {
                childViewController.locationRequestAccuracy = UtilitiesClass.getAccuracy(accuracy);
            }

            // These values give the starting geometry; relayout later recomputes the frame from
            // the same element keys.
            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;

            // keep the original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);

            // alpha and oldalpha start equal, so the first relayout records the element's own
            // alpha as the previous value.
            childViewController.alpha = childViewController.oldalpha;

            // ah is set on the child here, while widgetSizeChanged checks the element's own ah
            // before resizing the slot.
            childViewController.ah = GenericViewController.getVarValueString(element, element, "ah", "no").equals("yes");

            // get next available index
            childViewController.namePositionOfViewInBackstack = backstackViews.size();

            // start the backstack of this widget with the single view controller
            ArrayList<GenericViewController> backstack = new ArrayList<GenericViewController>();
            // The namePositionOfViewInBackstack line above takes backstackViews.size() just before
            // this list is added, so the first nested controller gets slot 0 and the second slot
            // 1; primitives take no slot, so slot numbers do not match element positions.
            backstack.add(childViewController);
            backstackViews.add(backstack);

            childs = childViewController;


        } else if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("image")) {

            // Primitive branches take their frame and alpha from the element the same way nested
            // controllers do, but get no backstack, request data or drag settings.
            frame = getFrameForElement(element);

            ImagePrimitive childViewController = new ImagePrimitive(element, this);
            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;
            // get original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);
            childViewController.alpha = childViewController.oldalpha;

            childs = childViewController;


        } else if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("label")) {

            frame = getFrameForElement(element);

            LabelPrimitive childViewController = new LabelPrimitive(element, this);
            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;
            // get original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);
            childViewController.alpha = childViewController.oldalpha;

            childs = childViewController;

        } else if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("textfield")) {

            frame = getFrameForElement(element);

            TextFieldPrimitive childViewController = new TextFieldPrimitive(element, this);

            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;
            // get original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);
            childViewController.alpha = childViewController.oldalpha;

            childs = childViewController;

        } else if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("mediaslider")) {

            frame = getFrameForElement(element);

            MediaSliderPrimitive childViewController = new MediaSliderPrimitive(element, this);
            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;
            // get original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);
            childViewController.alpha = childViewController.oldalpha;

            childs = childViewController;
        } else if(GenericViewController.getVarValueString(element, element, "type", "empty").equals("pagination")) {

            frame = getFrameForElement(element);

            PaginationPrimitive childViewController = new PaginationPrimitive(element, this);
            childViewController.scaleVertically = GenericViewController.getVarValueString(element, configs, "sv", "yes").equals("yes");

            childViewController.x = frame.x;
            childViewController.y = frame.y;
            childViewController.width = frame.width;
            childViewController.height = frame.height;
            // get original alpha for future relayouts
            childViewController.oldalpha = getAlphaForElement(element);
            childViewController.alpha = childViewController.oldalpha;

            childs = childViewController;
        }

        // add the child to the bucket if not null, otherwise drop the unknown element
        if(childs != null) {
            // when the height changes of the view, reposition all the other layouts
            if(GenericViewController.getVarValueString(element, element, "ahy", "no").equals("yes")) {

                // currentIndex is this element's position in elements. With ahyrel the parent is
                // the element whose ahid matches; otherwise it is the element just before.
                // Example: element 3 with ahy=yes and no ahyrel is appended to
                // dependencies.get(2), so a height change of element 2 moves element 3. The first
                // element without ahyrel gets no parent.
                int currentIndex = elements.indexOf(element);

                // if it's NOT the first view OR it already has a parent set,
                // add it to the dependencies of the widget above or of the named one
                if (currentIndex > 0 || element.get("ahyrel") != null) {

                    // add the current position in the elements array to the array of the parent position
                    dependencies.get(element.get("ahyrel") != null ? indexOfWidgetForAvi(GenericViewController.getString(element, "ahyrel")) : currentIndex - 1).add(currentIndex);

                }

            }

            // widgetID is w followed by childNo, which counts only widgets actually added.
            // configureChild does not reset childNo, so the ids keep growing across rebuilds.
            element.put("widgetID", "w" + childNo);

            // Bucket order and views order match here, which push, pop and poptr rely on when they
            // use bucket.indexOfChild as a views index.
            bucket.addView(childs);
            views.add(childs);

            childNo++;

        } else {

            // Dropping the element keeps elements parallel with views; configureChild iterates a
            // copy, so this removal does not skip the next entry.
            elements.remove(element);

        }

    }

    /**
     * Rebuilds every child from elements. The lists are cleared first, and dependencies gets one
     * empty list per element before any addWidget runs, because addWidget indexes into it by
     * element position. The children are then added, initialized, laid out once, and given images
     * only when they lie near the left part of the bucket.
     */
    @Override
    public void configureChild() {


        // add all elements
        if(bucket != null && views != null && backstackViews != null && dependencies != null) {

            bucket.removeAllViews();
            views.clear();

            backstackViews.clear();
            dependencies.clear();

            // Example: on a 1080 px wide screen the boundary is 2160 px.
            widthBoundary = UtilitiesClass.getWidth() * 2;

            if (elements != null && elements.size() > 0) {
                for(int i=0; i<elements.size(); i++) {

                    dependencies.add(new ArrayList<Integer>());
                }

                // copy because addWidget may remove elements
                final ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>(elements);
                // runOnUiThread runs at once when called on the UI thread and posts otherwise, so
                // callers cannot assume the widgets exist when configureChild returns.
                parentActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        for(int i=0; i<temp.size(); i++) {

                            addWidget(temp.get(i));

                        }

                        // init the controllers
                        for(int i=0; i<views.size(); i++) {
                            // Children are initialized only after all of them are added and before
                            // the relayout below, which then sets their frames from the element
                            // maps; PaginationPrimitive's initialize takes no argument.
                            View view = views.get(i);
                            if(view instanceof GenericViewController) {
                                ((GenericViewController)view).initialize(true);
                            } else if(view instanceof LabelPrimitive) {
                                ((LabelPrimitive)view).initialize(true);
                            } else if(view instanceof ImagePrimitive) {
                                ((ImagePrimitive)view).initialize(true);
                            } else if(view instanceof TextFieldPrimitive) {
                                ((TextFieldPrimitive)view).initialize(true);
                            } else if(view instanceof MediaSliderPrimitive) {
                                ((MediaSliderPrimitive)view).initialize(true);
                            } else if(view instanceof PaginationPrimitive) {
                                ((PaginationPrimitive)view).initialize();
                            }
                        }

                        // widgets added, relayout
                        relayout();



                        // load images only for widgets within the width boundary
                        for(int i=0; i<views.size(); i++) {
                            View view = views.get(i);
                            // leftMargin plus width is the child's right edge inside the bucket,
                            // read from its RelativeLayout params.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();

                            // Example: with a 2160 px boundary, a widget at leftMargin 1800 with
                            // width 300 ends at 2100 and loads now, while one at 2000 with width
                            // 300 ends at 2300 and waits for initOrRestore.
                            if(params.leftMargin + params.width <= widthBoundary) {
                                if(view instanceof GenericViewController) {
                                    ((GenericViewController)view).restoreImages();
                                } else if(view instanceof LabelPrimitive) {
                                    ((LabelPrimitive)view).replaceImage();
                                } else if(view instanceof ImagePrimitive) {
                                    ((ImagePrimitive)view).replaceImage();
                                } else if(view instanceof TextFieldPrimitive) {
                                    ((TextFieldPrimitive)view).replaceImage();
                                } else if(view instanceof MediaSliderPrimitive) {
                                    ((MediaSliderPrimitive)view).replaceImage();
                                }
                            }
                        }

                    }
                });

            }

        }
    }

    // returns TRUE if the widget at index has dependent widgets that were repositioned
    public boolean repositionWidgetsForParentAtIndex(int index) {


        // Reads the parent's stored y and h, or the pad-prefixed values on tablets, for both
        // orientations at once, sets each dependent's y to the parent's bottom plus its own yof
        // and its ly to the landscape bottom plus lyof, and then recurses into that dependent. It
        // returns true whenever the list is non-empty, even if no dependent had ahy=yes.
        HashMap<String, Object> element = elements.get(index);

        ArrayList<Integer> dependendWidgets = dependencies.get(index);

        if(dependendWidgets.size() != 0) {

            for(int i=0; i<dependendWidgets.size(); i++) {

                int dependentIndex = dependendWidgets.get(i);

                // A widget listed as its own dependent is skipped, which keeps the recursion from
                // calling itself at the same index.
                if(dependentIndex != index) {


                    HashMap<String, Object> lowerElement = elements.get(dependentIndex);

                    // recheck here, just to be sure
                    if(GenericViewController.getVarValueString(lowerElement, lowerElement, "ahy", "no").equals("yes")) {

                        // Example on a phone: parent y 100 and h 50 with the dependent's yof 10
                        // give the dependent y 160; the landscape value comes separately from the
                        // parent's ly and lh with lyof.
                        int topElementY = 0;

                        // the bottom edge of the widget above

                        if (GlobalSettings.deviceIsTablet) {

                            // Tablet keys are used instead of the phone ones, so phone and tablet
                            // layouts are adjusted independently.
                            topElementY = GenericViewController.getVarValueInteger(element, element, "pady", 0) + GenericViewController.getVarValueInteger(element, element, "padh", 0);

                        } else {

                            topElementY = GenericViewController.getVarValueInteger(element, element, "y", 0) + GenericViewController.getVarValueInteger(element, element, "h", 0);

                        }

                        int topElementLY = 0;
                        if (GlobalSettings.deviceIsTablet) {

                            topElementLY = GenericViewController.getVarValueInteger(element, element, "padly", 0) + GenericViewController.getVarValueInteger(element, element, "padlh", 0);

                        } else {

                            topElementLY = GenericViewController.getVarValueInteger(element, element, "ly", 0) + GenericViewController.getVarValueInteger(element, element, "lh", 0);

                        }

                        if (GlobalSettings.deviceIsTablet) {

                            // Only the dependent's stored keys change here; its view moves when
                            // the caller runs relayout.
                            lowerElement.put("pady", topElementY + GenericViewController.getVarValueInteger(lowerElement, lowerElement, "padyof", 0));
                            lowerElement.put("padly", topElementLY + GenericViewController.getVarValueInteger(lowerElement, lowerElement, "padlyof", 0));

                        } else {

                            // The recursion that follows walks down the chain, so a widget below
                            // this dependent also moves to the dependent's new bottom.
                            lowerElement.put("y", topElementY + GenericViewController.getVarValueInteger(lowerElement, lowerElement, "yof", 0));
                            lowerElement.put("ly", topElementLY + GenericViewController.getVarValueInteger(lowerElement, lowerElement, "lyof", 0));

                        }


                        // reposition the widgets that depend on the moved one
                        repositionWidgetsForParentAtIndex(dependentIndex);
                    }

                }
            }

            // True tells widgetSizeChanged to relayout every widget rather than only the resized
            // one.
            return true;

        }

        return false;
    }

    /* Called when a nested view or primitive changes its height */
    public void widgetSizeChanged(View view) {

        // Views that are not tracked, or whose position has no element, are ignored, since the
        // element is found by the view's position.
        if(views.indexOf(view) == -1 || views.indexOf(view) >= elements.size()) {

            return;

        }

        HashMap<String, Object> element = elements.get(views.indexOf(view));

        // ahh stays 0 for kinds other than controllers, labels and pagination, in which case the
        // stored height becomes just ahe.
        int ahh = 0;
        // when a nested view controller or a primitive widget changes height, we need to react
        if(view instanceof GenericViewController) {

            ahh = ((GenericViewController)view).contentHeight();

        } else if(view instanceof LabelPrimitive) {

            ahh = ((LabelPrimitive)view).contentHeight();

        } else if(view instanceof PaginationPrimitive) {

            ahh = ((PaginationPrimitive)view).contentHeight();

        }

        // contentHeight returning Integer.MAX_VALUE is taken as no height to report, and nothing
        // changes.
        if(GenericViewController.getVarValueString(element, element, "ah", "no").equals("yes") && ahh != Integer.MAX_VALUE) {

            // we need to add ahe() to the "h"

            int currentViewHeight = ahh + GenericViewController.getVarValueInteger(element, element, "ahe", 0);

            // Both portrait and landscape heights take the new value, so the size holds in either
            // orientation. Example: contentHeight 240 with ahe 16 stores 256.
            if(GlobalSettings.deviceIsTablet) {

                element.put("padh", currentViewHeight);
                // reset lh to new value
                element.put("padlh", currentViewHeight);

            } else {

                element.put("h", currentViewHeight);
                // reset lh to new value
                element.put("lh", currentViewHeight);

            }

            // recursively setup all nested depenent positions
            if(repositionWidgetsForParentAtIndex(views.indexOf(view))) {

                // When dependents moved, every widget is relaid out without animation; otherwise
                // only the resized widget is.
                relayout(0);

            } else {

                relayout(view, element, 0);

            }

        }


    }

    // refa_ applied to every element whose key list contains the given key
    public void refk_(ArrayList<String> args) {
        // args.get(0) is the key and the rest are refa_'s arguments after the index. For every
        // element whose key list contains the key, the first argument is replaced by that
        // element's position and refa_ runs.
        String key = args.get(0);

        // look up the key manually in the elements array
        for(int i=0; i<elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);

            if(element.get("key") != null) {
                String elementkey = element.get("key").toString();

                // split the key list on "::" and drop empty parts
                ArrayList<String> ekeys = new ArrayList<String>();
                // The -1 limit keeps trailing empty parts, which the length check then drops, so
                // "a::::b::" yields [a, b].
                String[] temp = elementkey.split("::", -1);
                for(int j=0; j<temp.length; j++) {

                    String tempEl = temp[j];

                    if(tempEl.length() > 0) {

                        ekeys.add(tempEl);

                    }
                }

                for(int k=0; k<ekeys.size(); k++) {

                    String ekey = ekeys.get(k);

                    if(ekey.equals(key)) {

                        // args is modified in place, so after a match args.get(0) holds an index;
                        // the key was saved in a local first, so later elements are still compared
                        // against it. A key listed twice on one element applies the change twice,
                        // which matters for rel+ and rel- values.
                        args.remove(0);
                        // insert the new found index as avi
                        args.add(0, i + "");

                        refa_(args);

                    }
                }
            }
        }
    }

    public void ref_(ArrayList<String> arguments) {

        // Translates an avi or navz to its views position and hands off to refa_, which expects
        // that position first.
        View view = getViewForId(arguments.get(0));
        if(view == null) {
            DebugClass.Log("View not found ref_");
            return;
        }

        arguments.remove(0);

        // insert the new found index as avi
        arguments.add(0, views.indexOf(view) + "");

        refa_(arguments);

    }

    // "rel-N" and "rel+N" change the current value relatively, "same" keeps it
    public void setRelativePositionOnElement(HashMap<String, Object> element, String argument, String coordinate) {
        // same leaves the key untouched. Any value containing rel is relative and a minus anywhere
        // subtracts, so rel-20 on x 100 gives 80 and rel+20 gives 120. Other values are stored as
        // given.
        if(!argument.equals("same")) {
            if(argument.contains("rel"))  {

                if(argument.contains("-")) {

                    argument = argument.replace("rel-", "");
                    float number = Float.parseFloat(argument);
                    // getFloat reads the value already stored, so relative changes accumulate
                    // across calls.
                    float currentViewProperty = GenericViewController.getFloat(element, coordinate);

                    // subtract
                    element.put(coordinate, currentViewProperty - number);

                } else {


                    argument = argument.replace("rel+", "");
                    float number = Float.parseFloat(argument);
                    float currentViewProperty = GenericViewController.getFloat(element, coordinate);

                    // add
                    element.put(coordinate, currentViewProperty + number);


                }

            } else {

                // Absolute values may end in %, which getSize later resolves against this
                // controller's size.
                element.put(coordinate, argument);

            }

        }

    }

    /**
     * Applies new frame values to the widget at the position in arguments.get(0) and runs a single
     * relayout of that widget, animated over the optional duration. refk_ and ref_ call it after
     * putting a position first.
     */
    public void refa_(ArrayList<String> arguments) {
//        avi:x:y:w:h:ad
//        avi:x:y:w:h:lx:ly:lw:lh:ad
//        avi:x:y:w:h:lx:ly:lw:lh:padx:pady:padw:padh:ad
//        avi:x:y:w:h:lx:ly:lw:lh:padx:pady:padw:padh:padlx:padly:padlw:padlh:ad

        if(arguments.size() < 5) {

            DebugClass.Log("Insufficient arguments");
            return;

        }

        // replace null values with empty strings
        for(int i=0; i<arguments.size(); i++) {
            // Nulls become empty strings so the checks below do not throw; an empty coordinate is
            // then stored as is, and getSize reads it as 0.
            if(arguments.get(i) == null) {
                arguments.remove(i);
                arguments.add(i, "");
            }
        }

        String ad;

        // arguments.get(0) must be a position in views; parseInt and get throw for anything else.
        View view = views.get(Integer.parseInt(arguments.get(0)));
        if(view == null) {
            DebugClass.Log("View not found refa_");
            return;
        }

        HashMap<String, Object> element = elements.get(views.indexOf(view));

        // make sure the correct elements are filled
        setRelativePositionOnElement(element, arguments.get(1), "x");
        setRelativePositionOnElement(element, arguments.get(2), "y");
        setRelativePositionOnElement(element, arguments.get(3), "w");
        setRelativePositionOnElement(element, arguments.get(4), "h");

        // no landscape position supplied, just position
        float animationDuration = 0;
        // The argument count selects how many sets are applied: 5 or 6 set x, y, w and h; 10 adds
        // the landscape set; 14 adds pad; 17 or 18 add padl. In the 6, 10, 14 and 18 forms the
        // last argument is the duration in seconds.
        if(arguments.size() == 5 || arguments.size() == 6) {

            ad = arguments.size() == 6 ? arguments.get(5) : "";
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            // Example: "0.3" becomes 300 ms in the relayout call at the end.
            animationDuration = Float.parseFloat(ad);

        } else {

            setRelativePositionOnElement(element, arguments.get(5), "lx");
            setRelativePositionOnElement(element, arguments.get(6), "ly");
            setRelativePositionOnElement(element, arguments.get(7), "lw");
            setRelativePositionOnElement(element, arguments.get(8), "lh");

            if(arguments.size() == 10) {

                ad = arguments.get(9);
                // if animation duration is empty, assume 0
                if(ad.length() == 0) {
                    ad = "0";
                }

                animationDuration = Float.parseFloat(ad);

            } else {

                setRelativePositionOnElement(element, arguments.get(9), "padx");
                setRelativePositionOnElement(element, arguments.get(10), "pady");
                setRelativePositionOnElement(element, arguments.get(11), "padw");
                setRelativePositionOnElement(element, arguments.get(12), "padh");

                if(arguments.size() == 14) {

                    ad = arguments.get(13);
                    // if animation duration is empty, assume 0
                    if(ad.length() == 0) {
                        ad = "0";
                    }

                    animationDuration = Float.parseFloat(ad);

                } else {

                    setRelativePositionOnElement(element, arguments.get(13), "padlx");
                    setRelativePositionOnElement(element, arguments.get(14), "padly");
                    setRelativePositionOnElement(element, arguments.get(15), "padlw");
                    setRelativePositionOnElement(element, arguments.get(16), "padlh");

                    if(arguments.size() == 18) {

                        ad = arguments.get(17);
                        // if animation duration is empty, assume 0
                        if(ad.length() == 0) {
                            ad = "0";
                        }

                        animationDuration = Float.parseFloat(ad);

                    }

                }

            }

        }

        // post relayout once
        relayout(view, element, (int)(animationDuration*1000));

    }

    // expects: key:alpha:lalpha:padalpha:padlalpha[:animDuration]
    public void reak_(ArrayList<String> args) {
        if(args.size() < 5) {

            DebugClass.Log("reak_ Insufficient arguments");
            return;

        }

        // The key is kept in a local because args.get(0) is overwritten with the position on each
        // match, as in refk_.
        String key = args.get(0);

        // look up the key manually in the elements array
        for(int i=0; i<elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);

            if(element.get("key") != null) {
                String elementkey = element.get("key").toString();

                // split the key list on "::" and drop empty parts
                ArrayList<String> ekeys = new ArrayList<String>();
                String[] temp = elementkey.split("::", -1);
                for(int j=0; j<temp.length; j++) {

                    String tempEl = temp[j];

                    if(tempEl.length() > 0) {

                        ekeys.add(tempEl);

                    }
                }

                for(int k=0; k<ekeys.size(); k++) {

                    String ekey = ekeys.get(k);

                    if(ekey.equals(key)) {

                        args.remove(0);
                        // insert the new found index as avi
                        args.add(0, i + "");

                        // reaa_ receives the same args list, so it reads the position just put in
                        // first place.
                        reaa_(args);

                    }
                }

            }
        }
    }

    public void rea_(ArrayList<String> arguments) {
        if(arguments.size() < 5) {

            DebugClass.Log("Insufficient arguments");
            return;

        }

        // The avi is resolved with getViewForId, so a controller's navz also works; an unknown
        // value only logs.
        View view = getViewForId(arguments.get(0));
        if(view == null) {
            DebugClass.Log("View not found");
            return;
        }

        // replace the avi with the index of the view
        arguments.remove(0);
        arguments.add(0, String.valueOf(views.indexOf(view)));

        reaa_(arguments);

    }

    // expects: index:alpha:lalpha:padalpha:padlalpha[:animDuration]
    public void reaa_(ArrayList<String> arguments) {

        // replace null values with empty strings
        for(int i=0; i<arguments.size(); i++) {
            if(arguments.get(i) == null) {
                arguments.remove(i);
                arguments.add(i, "");
            }
        }

        // The position comes straight from the first argument and selects an element; each alpha
        // slot is stored as given unless it is same, so alpha, lalpha, padalpha and padlalpha can
        // be set independently.
        HashMap<String, Object> element = elements.get(Integer.parseInt(arguments.get(0)));



        // getAlphaForElement later picks the stored value for the current device and orientation,
        // falling back to plain alpha.
        if(!arguments.get(1).equals("same")) {
            element.put("alpha", arguments.get(1));
        }
        if(!arguments.get(2).equals("same")) {
            element.put("lalpha", arguments.get(2));
        }
        if(!arguments.get(3).equals("same")) {
            element.put("padalpha", arguments.get(3));
        }
        if(!arguments.get(4).equals("same")) {
            element.put("padlalpha", arguments.get(4));
        }

        float animationDuration = 0;
        // Only a sixth argument is a duration; for example "1.5" gives 1500 ms.
        if(arguments.size() == 6) {

            String ad = arguments.get(5);
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            animationDuration = Float.parseFloat(ad);

        }

        // The view is found through the element's position; relayout saves the child's current
        // alpha as oldalpha before applying the new one.
        View view = views.get(elements.indexOf(element));

        // post relayout once
        relayout(view, element, (int)(animationDuration*1000));

    }

    /**
     * Arguments are avi, a property name, then a first and a second value set. With 4 or 5
     * arguments each set has one value; 6 or 7 add the l-prefixed key, 8 or 9 add pad, 10 or 11
     * add padl. An odd count carries the duration as the last argument.
     */
    public void toggle_(ArrayList<String> arguments) {

        if(arguments.size() < 4) {

            DebugClass.Log("Insufficient arguments");
            return;

        }


        // replace null values with empty strings
        for(int i=0; i<arguments.size(); i++) {
            if(arguments.get(i) == null) {
                arguments.remove(i);
                arguments.add(i, "");
            }
        }

        float animationDuration = 0;

        View view = getViewForId(arguments.get(0));
        if(view == null) {
            DebugClass.Log("View not found");
            return;
        }

        // type is the base key; the other orientation and device keys are built by prefixing l,
        // pad or padl.
        String type = arguments.get(1);

        HashMap<String, Object> element = elements.get(views.indexOf(view));

        boolean holdsFirstValues = false;

        // the element currently holds the first set of values
        if((arguments.size() == 4 || arguments.size() == 5) && element.get(type).equals(arguments.get(2))) {
            // The element counts as holding the first set when every first-set value other than
            // same equals the stored value; in all other cases the first set is applied. Example:
            // avi, x, 10, 50 on an element with x 10 switches x to 50, and the next identical call
            // switches it back to 10.
            holdsFirstValues = true;
        } else if((arguments.size() == 6 || arguments.size() == 7) && ((arguments.get(2).equals("same") || element.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || element.get("l" + type).equals(arguments.get(3))))) {
            holdsFirstValues = true;
        } else if((arguments.size() == 8 || arguments.size() == 9) && ((arguments.get(2).equals("same") || element.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || element.get("l" + type).equals(arguments.get(3))) && (arguments.get(4).equals("same") || element.get("pad" + type).equals(arguments.get(4))))) {
            holdsFirstValues = true;
        } else if((arguments.size() == 10 || arguments.size() == 11) && ((arguments.get(2).equals("same") || element.get(type).equals(arguments.get(2))) && (arguments.get(3).equals("same") || element.get("l" + type).equals(arguments.get(3))) && (arguments.get(4).equals("same") || element.get("pad" + type).equals(arguments.get(4))) && (arguments.get(5).equals("same") || element.get("padl" + type).equals(arguments.get(5))))) {
            holdsFirstValues = true;
        }


        if(holdsFirstValues) {
            // switch to the second set of values

            if((arguments.size() == 4 || arguments.size() == 5)) {

                // The 4 or 5 form has no same handling and stores the value as given.
                element.put(type, arguments.get(3));

            } else if((arguments.size() == 6 || arguments.size() == 7)) {

                if(!arguments.get(4).equals("same")) {
                    element.put(type, arguments.get(4));
                }

                if(!arguments.get(5).equals("same")) {
                    element.put("l" + type, arguments.get(5));
                }

            } else if((arguments.size() == 8 || arguments.size() == 9)) {

                if(!arguments.get(5).equals("same")) {
                    element.put(type, arguments.get(5));
                }

                if(!arguments.get(6).equals("same")) {
                    element.put("l" + type, arguments.get(6));
                }

                if(!arguments.get(7).equals("same")) {
                    element.put("pad" + type, arguments.get(7));
                }

            } else {

                if(!arguments.get(6).equals("same")) {
                    element.put(type, arguments.get(6));
                }

                if(!arguments.get(7).equals("same")) {
                    element.put("l" + type, arguments.get(7));
                }

                if(!arguments.get(8).equals("same")) {
                    element.put("pad" + type, arguments.get(8));
                }

                if(!arguments.get(9).equals("same")) {
                    element.put("padl" + type, arguments.get(9));
                }

            }


        } else {
            // switch to the first set of values
            if((arguments.size() == 4 || arguments.size() == 5)) {

                element.put(type, arguments.get(2));

            } else if((arguments.size() == 6 || arguments.size() == 7)) {

                if(!arguments.get(2).equals("same")) {
                    element.put(type, arguments.get(2));
                }

                if(!arguments.get(3).equals("same")) {
                    element.put("l" + type, arguments.get(3));
                }

            } else if((arguments.size() == 8 || arguments.size() == 9)) {

                if(!arguments.get(2).equals("same")) {
                    element.put(type, arguments.get(2));
                }

                if(!arguments.get(3).equals("same")) {
                    element.put("l" + type, arguments.get(3));
                }

                if(!arguments.get(4).equals("same")) {
                    element.put("pad" + type, arguments.get(4));
                }

            } else {

                if(!arguments.get(2).equals("same")) {
                    element.put(type, arguments.get(2));
                }

                if(!arguments.get(3).equals("same")) {
                    element.put("l" + type, arguments.get(3));
                }

                if(!arguments.get(4).equals("same")) {
                    element.put("pad" + type, arguments.get(4));
                }

                if(!arguments.get(5).equals("same")) {
                    element.put("padl" + type, arguments.get(5));
                }

            }
        }

        // The duration sits at the last index of the odd forms: 4, 6, 8 or 10.
        if(arguments.size() == 5) {

            String ad = arguments.get(4);
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            animationDuration = Float.parseFloat(ad);

        } else if(arguments.size() == 7) {

            String ad = arguments.get(6);
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            animationDuration = Float.parseFloat(ad);

        } else if(arguments.size() == 9) {

            String ad = arguments.get(8);
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            animationDuration = Float.parseFloat(ad);

        } else if(arguments.size() == 11) {

            String ad = arguments.get(10);
            // if animation duration is empty, assume 0
            if(ad.length() == 0) {
                ad = "0";
            }

            // Unlike refa_, the whole controller is relaid out, so any other widget whose keys
            // changed also moves with this duration.
            animationDuration = Float.parseFloat(ad);

        }


        // post relayout once
        relayout((int)(animationDuration*1000));

    }

    public void tws_(ArrayList<String> arguments) {
        // Only image and label primitives handle toggleBackground; any other view, or null for an
        // unknown avi, is only logged.
        View view = getViewForId(arguments.get(0));
        if(view instanceof ImagePrimitive || view instanceof LabelPrimitive) {

            if(view instanceof ImagePrimitive) {

                ((ImagePrimitive) view).toggleBackground();

            } else if(view instanceof LabelPrimitive) {

                ((LabelPrimitive) view).toggleBackground();

            }


        } else {

            DebugClass.Log("Only images and labels are toggleable!");

        }
    }

    public void refreshl_(ArrayList<String> arguments) {

        // Redraws an image or label primitive through replaceImage; other views, including null
        // for an unknown avi, are only logged.
        View view = getViewForId(arguments.get(0));
        if(view instanceof ImagePrimitive || view instanceof LabelPrimitive) {

            if(view instanceof ImagePrimitive) {

                ((ImagePrimitive) view).replaceImage();

            } else if(view instanceof LabelPrimitive) {

                ((LabelPrimitive) view).replaceImage();

            } else if(view instanceof TextFieldPrimitive) {

                ((TextFieldPrimitive) view).replaceImage();

            } else if(view instanceof MediaSliderPrimitive) {

                ((MediaSliderPrimitive) view).replaceImage();

            }


        } else {

            DebugClass.Log("Only images and labels are toggleable!");

        }

    }


    // finds a child view by its avi value or, for view controllers, by its navz value
    public View getViewForId(String avi) {

        // Scans views in order and returns the first match. Each primitive kind is matched on its
        // own avi field, and only nested controllers also match on navz. Returns null when nothing
        // matches or views is null or empty.
        if (views != null && views.size() > 0) {
            for (int i = 0; i < views.size(); i++) {
                View child = views.get(i);
                if(child instanceof GenericViewController) {
                    GenericViewController gen = (GenericViewController) child;
                    if((gen.avi != null && gen.avi.equals(avi)) || (gen.navz != null && gen.navz.equals(avi))) {
                        return child;
                    }
                } else if(child instanceof ImagePrimitive) {
                    ImagePrimitive img = (ImagePrimitive) child;
                    if(img.avi != null && img.avi.equals(avi)) {
                        return child;
                    }
                } else if(child instanceof LabelPrimitive) {
                    LabelPrimitive lbl = (LabelPrimitive) child;
                    if(lbl.avi != null && lbl.avi.equals(avi)) {
                        return child;
                    }
                } else if(child instanceof TextFieldPrimitive) {
                    TextFieldPrimitive lbl = (TextFieldPrimitive) child;
                    if(lbl.avi != null && lbl.avi.equals(avi)) {
                        return child;
                    }
                } else if(child instanceof MediaSliderPrimitive) {
                    MediaSliderPrimitive lbl = (MediaSliderPrimitive) child;
                    if(lbl.avi != null && lbl.avi.equals(avi)) {
                        return child;
                    }
                } else if(child instanceof PaginationPrimitive) {
                    PaginationPrimitive lbl = (PaginationPrimitive) child;
                    if(lbl.avi != null && lbl.avi.equals(avi)) {
                        return child;
                    }
                }
            }
        }

        return null;

    }


    // sets properties on the primitive with the given avi
    public void rps_(ArrayList<String> args) {
        if(args.size() < 3) {

            DebugClass.Log("rps_ Insufficient arguments");
            return;

        }

        // After the lookup the avi is swapped for the views position, which is the form rpa_
        // expects.
        View view = getViewForId(args.get(0));
        if(view == null) {

            DebugClass.Log("No view found!");
            return;

        } else {

            // remove avi and add index as first element, rest is the same
            args.remove(0);
            args.add(0, views.indexOf(view) + "");

            rpa_(args);

        }
        
    }

    // sets properties on every primitive whose key list contains the given key
    @Override
    public void rpsk_(ArrayList<String> args) {
        if(args.size() < 3) {

            DebugClass.Log("rpsk_ Insufficient arguments");
            return;

        }

        // Same key matching as refk_: each element whose "::" list contains the key gets rpa_ with
        // its position put first.
        String key = args.get(0);

        // look up the key manually in the elements array
        for(int i=0; i<elements.size(); i++) {
            HashMap<String, Object> element = elements.get(i);
            
            if(element.get("key") != null) {
                String elementkey = element.get("key").toString();
                
                // split the key list on "::" and drop empty parts
                ArrayList<String> ekeys = new ArrayList<String>();
                String[] temp = elementkey.split("::", -1);
                for(int j=0; j<temp.length; j++) {

                    String tempEl = temp[j];
                    
                    if(tempEl.length() > 0) {
                        
                        ekeys.add(tempEl);
                        
                    }
                }

                for(int k=0; k<ekeys.size(); k++) {
                    
                    String ekey = ekeys.get(k);
                    
                    if(ekey.equals(key)) {
                        
                        args.remove(0);
                        // insert the new found index as avi
                        args.add(0, i + "");

                        rpa_(args);
                        
                    }
                }

            }
        }
    }

    // expects: index followed by value:key pairs
    @Override
    public void rpa_(ArrayList<String> args) {


        // Arguments are a position followed by value and key pairs, so [3, v, k] stores v under k
        // on widget 3. The pair count is (size - 1) / 2, so a trailing value without a key is
        // ignored.
        if(args.size() < 3) {

            DebugClass.Log("rpa_ Insufficient arguments");
            return;

        }


        // parseInt throws NumberFormatException for a non-numeric position.
        int viewPos = Integer.parseInt(args.get(0));


        View view = null;
        // A position at or past the end leaves view null, which is logged below.
        if (views != null && views.size() > viewPos) {
            view = views.get(viewPos);
        }


        if(view == null) {

            DebugClass.Log("No view found!");
            return;

        }

        // Only image and label primitives accept property changes.
        if(!(view instanceof ImagePrimitive || view instanceof LabelPrimitive)) {

            DebugClass.Log("Perform this action on image or label!");
            return;

        }

        // update the properties and redraw the primitive
        HashMap<String, Object> element = elements.get(views.indexOf(view));

        // Each pair is read value first, key second: value at i * 2 + 1 and key at i * 2 + 2.
        for(int i=0; i<(args.size() - 1) / 2; i++) {
            String key = args.get((i * 2) + 2);
            String value = args.get((i * 2) + 1);

            if(key == null) {
                key = "";
            }
            if(value == null) {
                value = "";
            }

            // pr and rspr values carry __ in place of ::, and a and rsa values carry _ in place of
            // :, so "a__b" becomes "a::b" and "x_y_" becomes "x:y:".
            if(key.equals("pr") || key.equals("rspr")) {
                // restore the separators encoded in the value
                value = value.replace("__", "::");
            } else if(key.equals("a") || key.equals("rsa")) {
                value = value.replace("_", ":");
            }

            DebugClass.Log("Setting value " + value + " for property " + key);

            // set the value for the property
            element.put(key, value);
        }
        // force image update
        if(view instanceof ImagePrimitive) {
            ((ImagePrimitive)view).replaceImage();
        } else if(view instanceof TextFieldPrimitive) {
            ((TextFieldPrimitive)view).replaceImage();
        } else if(view instanceof MediaSliderPrimitive) {
            ((MediaSliderPrimitive)view).replaceImage();
        } else {
            // force label update
            ((LabelPrimitive)view).replaceImage();
        }

    }

    // applies the element's frame and alpha to the child view
    public void relayout(View child, HashMap<String, Object> element, int duration) {

        // The frame is recomputed from the element on every call, so map edits made by refa_,
        // toggle_ or widgetSizeChanged take effect here. Each child's current alpha becomes
        // oldalpha before the new one is set, so relayoutView gets both values along with the
        // duration in milliseconds.
        FrameElement frame = getFrameForElement(element);

        if(child instanceof GenericViewController) {

            GenericViewController view = ((GenericViewController) child);

            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            // set current alpha to oldAlpha and get new alpha from element values
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            // A nested WidgetViewController also relays out its own children without animation,
            // since their percentages are taken of its new width and height.
            view.relayoutView(duration);

            // relayout nested children too
            if(child instanceof WidgetViewController) {
                ((WidgetViewController)child).relayout();
            }

        } else if(child instanceof ImagePrimitive) {

            ImagePrimitive view = ((ImagePrimitive) child);
            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            view.relayoutView(duration);

        } else if(child instanceof LabelPrimitive) {

            LabelPrimitive view = ((LabelPrimitive) child);
            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            view.relayoutView(duration);

        } else if(child instanceof TextFieldPrimitive) {

            TextFieldPrimitive view = ((TextFieldPrimitive) child);
            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            view.relayoutView(duration);

        } else if(child instanceof MediaSliderPrimitive) {

            MediaSliderPrimitive view = ((MediaSliderPrimitive) child);
            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            view.relayoutView(duration);

        } else if(child instanceof PaginationPrimitive) {

            PaginationPrimitive view = ((PaginationPrimitive) child);
            view.x = frame.x;
            view.y = frame.y;
            view.width = frame.width;
            view.height = frame.height;
            view.oldalpha = view.alpha;
            view.alpha = getAlphaForElement(element);

            view.relayoutView(duration);

        }


    }

    public void relayoutWithExclude(View view) {

        // relayout all widgets only when the given view is not one of them
        if (elements != null && elements.size() > 0 && views != null && views.size() > 0) {

            for (int i = 0; i < elements.size(); i++) {

                if(views.indexOf(view) == -1) {

                    relayout(views.get(i), elements.get(i), 0);

                }


            }
        }

    }

    /**
     * Walks elements by position and pairs each with views.get(i), so views must be at least as
     * long as elements.
     */
    public void relayout(int duration) {
        if (elements != null && elements.size() > 0 && views != null && views.size() > 0) {


            for (int i = 0; i < elements.size(); i++) {

                relayout(views.get(i), elements.get(i), duration);

            }
        }
    }

    /**
     * Same as relayout(0); the size checks repeat the ones inside.
     */
    public void relayout() {
        if (elements != null && elements.size() > 0 && views != null && views.size() > 0) {

            relayout(0);

        }
    }

    /**
     * Pops the top controller of oldView's backstack when a view lies beneath it; a backstack with
     * a single view is left alone.
     */
    public void pop(GenericViewController oldView) {
        
        ArrayList<GenericViewController> backstack = backstackViews.get(oldView.namePositionOfViewInBackstack);

        // can pop since there is a view beneath this one
        if(backstack.size() > 1) {

            // The bucket position is taken before any change and reused for the animation and the
            // views list, so bucket and views keep the same order.
            int indexOfWidgetForAvi = bucket.indexOfChild(oldView);

            backstack.remove(oldView);

            // the view now on top of the backstack
            GenericViewController newView = backstack.get(backstack.size() - 1);

            // tell the back button zone whether to show
            try {

                // The back button zone named by navz is told to show only while more than one view
                // remains; any exception from the broadcast is swallowed.
                LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

            } catch (Exception ex) {}

            // With forward false, doAnimations stops oldView once its animation ends, or at once
            // when there is no animation.
            doAnimations(indexOfWidgetForAvi, oldView, newView, false);

            // replace view in views array
            views.remove(oldView);
            views.add(indexOfWidgetForAvi, newView);

            // activeViews switches to the revealed view, which is resumed rather than rebuilt
            // because push only paused it.
            GlobalSettings.activeViews.remove(oldView.avi);

            // start up the old view
            newView.onResume();

            // update activeViews
            GlobalSettings.activeViews.put(newView.avi, newView);

        }
    }

    public void poptr(String delegateAvi) {

        // The bucket child position is used as the views index and the elements index alike; the
        // backstack is the one the view belongs to.
        int indexOfWidgetForAvi = bucket.indexOfChild((GenericViewController) getViewForId(delegateAvi));

        ArrayList<GenericViewController> backstack = backstackViews.get(((GenericViewController) getViewForId(delegateAvi)).namePositionOfViewInBackstack);

        // can pop since there is a view beneath this one
        if(backstack.size() > 1) {

            // Example: with a backstack of root, A, B the loop stops A, the clear leaves only
            // root, and B is stopped after the swap below.
            GenericViewController oldView = backstack.get(backstack.size() - 1);
            GenericViewController newView = backstack.get(0);

            // Only the root view is kept. The views between the root and the top are stopped here,
            // the top view below.
            for(int i=1; i<backstack.size() - 1; i++) {
                backstack.get(i).onStop();
            }
            backstack.clear();
            backstack.add(newView);
            
            // replace the old view with this generic view controller
            bucket.removeView(oldView);
            // No animation runs here; the root goes straight back into the same bucket position,
            // and its images are restored below.
            bucket.addView(newView, indexOfWidgetForAvi);

            // replace view in views array
            views.remove(oldView);
            views.add(indexOfWidgetForAvi, newView);
            
            oldView.onStop();

            // NO ANIMATION

            // update the back button back to it's root orientation
            try {

                LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

            } catch (Exception ex) {}

            // start up the old view
            newView.onResume();

            newView.restoreImages();

            // relayout applies the slot's element frame to the restored root.
            relayout(newView, elements.get(indexOfWidgetForAvi), 0);

        }

    }

    /**
     * Pops down to the view whose avi equals toAvi, stopping every view above it, and swaps
     * without animation like poptr. When toAvi is not in the backstack nothing changes.
     */
    public void popt_(String delegateAvi, String toAvi) {

        int indexOfWidgetForAvi = bucket.indexOfChild((GenericViewController) getViewForId(delegateAvi));

        ArrayList<GenericViewController> backstack = backstackViews.get(((GenericViewController) getViewForId(delegateAvi)).namePositionOfViewInBackstack);

        // can pop since there is a view beneath this one
        if(backstack.size() > 1) {

            GenericViewController oldView = backstack.get(backstack.size() - 1);

            int positionOfToAvi = -1;

            for(int i=0; i<backstack.size(); i++) {

                if(backstack.get(i).avi.equals(toAvi)) {

                    positionOfToAvi = i;
                    break;

                }

            }

            // A missing toAvi leaves the backstack, bucket and views unchanged.
            if(positionOfToAvi != -1) {

                GenericViewController newView = backstack.get(positionOfToAvi);

                // everything above the target view is removed
                for(int i=backstack.size() - 1; i > positionOfToAvi; i--) {

                    // Removing from the top down keeps the lower indexes valid while the list
                    // shrinks; the top view, oldView, is among those stopped.
                    GenericViewController oldUnderView = backstack.remove(i);
                    oldUnderView.onStop();

                }

                // replace the old view with this generic view controller
                bucket.removeView(oldView);
                bucket.addView(newView, indexOfWidgetForAvi);

                // replace view in views array
                views.remove(oldView);
                views.add(indexOfWidgetForAvi, newView);
                
                // NO ANIMATION

                // update the back button back to it's root orientation
                try {

                    LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

                } catch (Exception ex) {}

                // start up the old view
                newView.onResume();

                newView.restoreImages();

                relayout(newView, elements.get(indexOfWidgetForAvi), 0);

            }


        }

    }

    /**
     * Pushes newView over oldView in the same slot. It inherits the slot's drag settings, navz,
     * frame and alpha, gets a back button, and joins the backstack after the animation starts.
     * oldView is only paused so pop can resume it later; nothing happens when oldView is not in
     * the bucket.
     */
    public void push(GenericViewController newView, String newViewAvi, GenericViewController oldView) {


        ArrayList<GenericViewController> backstack = backstackViews.get(oldView.namePositionOfViewInBackstack);

        // A bucket position of -1 means oldView is not shown here, and the push is skipped.
        int indexOfOldView = bucket.indexOfChild(oldView);

        if(indexOfOldView != -1) {

            // the new view takes over the widget settings of the old one
            newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs;
            newView.drag = oldView.drag;
            newView.dragx = oldView.dragx;
            newView.dragy = oldView.dragy;
            newView.snapd = oldView.snapd;
            newView.minx = oldView.minx;
            newView.miny = oldView.miny;
            newView.maxx = oldView.maxx;
            newView.maxy = oldView.maxy;
            newView.navz = oldView.navz;
            newView.parent = oldView;
            newView.widgetParent = this;
            // Sharing the backstack position keeps every view in the stack pointing at the same
            // list in backstackViews.
            newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
            newView.x = oldView.x;
            newView.y = oldView.y;
            newView.width = oldView.width;
            newView.height = oldView.height;
            newView.alpha = oldView.alpha;
            newView.oldalpha = oldView.oldalpha;

            // add a back button unless one is already in the left position
            if(newView.buttons == null) {
                // set up buttons array
                newView.buttons = new ArrayList<HashMap<String, Object>>();
            }


            // A back button is added only when no existing button sits at p=ln, so a custom left
            // button is kept.
            boolean addButton = true;

            for(int i=0; i<newView.buttons.size(); i++) {

                HashMap<String, Object> button = newView.buttons.get(i);

                if(GenericViewController.getVarValueString(button, button, "p", "").equals("ln")) {

                    addButton = false;
                    break;

                }

            }

            // buttons contain left position, don't replace but add
            if(addButton) {

                HashMap<String, Object> backButton = new HashMap<String, Object>();

                // The back button's text is the old view's title config, or the localized "Back"
                // when it has none.
                backButton.put("t", GenericViewController.getVarValueString(oldView.configs, oldView.configs, "title", GenericViewController.localizedString("Back")));
                backButton.put("p", "ln");
                backButton.put("br", "yes");
                backButton.put("a", "pop");
                newView.buttons.add(backButton);

            }

            // only pause the old one, it stays in the backstack
            oldView.onPause(false);

            // With forward true, doAnimations initializes newView once it is shown, either after
            // the start animation or at once.
            doAnimations(indexOfOldView, oldView, newView, true);


            // always add new view controller to the backstack views
            backstack.add(newView);

            // replace view in views array
            views.remove(oldView);
            views.add(indexOfOldView, newView);


            // update the back button
            try {

                LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

            } catch (Exception ex) {}


        }

    }

    /**
     * Replaces oldView and every view above it with newView. Settings come from oldView, while the
     * animation and the bucket position come from the top view, which is the one on screen. When
     * oldView is not in this backstack, the top view is used instead.
     */
    public void replace(GenericViewController newView, String newViewAvi, GenericViewController oldView) {

        ArrayList<GenericViewController> backstack = backstackViews.get(oldView.namePositionOfViewInBackstack);
        int indexOfView = backstack.indexOf(oldView);

        GenericViewController viewToReplace = backstack.get(backstack.size()-1);

        int indexOfOldView = bucket.indexOfChild(viewToReplace);

        // fall back to the top of the backstack when the old view is not in it
        if(indexOfView == -1) {

            // Falling back to the top view makes the removal loop below drop only that view.
            oldView = viewToReplace;
            indexOfView = backstack.indexOf(oldView);

        }

        // the new view takes over the widget settings of the old one
        newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs;
        newView.drag = oldView.drag;
        newView.dragx = oldView.dragx;
        newView.dragy = oldView.dragy;
        newView.snapd = oldView.snapd;
        newView.minx = oldView.minx;
        newView.miny = oldView.miny;
        newView.maxx = oldView.maxx;
        newView.maxy = oldView.maxy;
        newView.navz = oldView.navz;
        // Unlike push, parent is copied from oldView, so the new view takes the place of the
        // replaced one rather than sitting above it.
        newView.parent = oldView.parent;
        newView.widgetParent = this;
        newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
        newView.x = oldView.x;
        newView.y = oldView.y;
        newView.width = oldView.width;
        newView.height = oldView.height;
        newView.alpha = oldView.alpha;
        newView.oldalpha = oldView.oldalpha;

        // doAnimations runs before the backstack changes, while viewToReplace is still in the
        // bucket at indexOfOldView.
        doAnimations(indexOfOldView, viewToReplace, newView, true);


        // remove the old view and every view above it
        for(int i=backstack.size() - 1; i >= indexOfView; i--) {

            // Example: a backstack root, A, B with oldView A removes B and then A, leaving root
            // and then newView. A removed view is dropped from activeViews only when it is
            // registered there.
            GenericViewController removedVC = backstack.remove(i);
            if(GlobalSettings.activeViews.containsValue(removedVC)) {
                GlobalSettings.activeViews.remove(removedVC.avi);
            }
            // The stop happens right after the animation starts; with forward true, doAnimations
            // does not stop the outgoing view itself.
            removedVC.onStop();

        }

        // add to backstack the new view
        backstack.add(newView);

        // replace view in views array
        views.remove(viewToReplace);
        views.add(indexOfOldView, newView);

        // update the back button
        try {

            LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

        } catch (Exception ex) {}

    }

    public void replaceAll(GenericViewController newView, String newViewAvi, GenericViewController oldView) {

        // replaces the whole backstack with the new view
        ArrayList<GenericViewController> backstack = backstackViews.get(oldView.namePositionOfViewInBackstack);

        // The top view is the one on screen, so its bucket position is where newView goes.
        GenericViewController viewToReplace = backstack.get(backstack.size()-1);

        int indexOfOldView = bucket.indexOfChild(viewToReplace);

        // the new view takes over the widget settings of the old one
        newView.ignoreNavigationConfigs = oldView.ignoreNavigationConfigs;
        newView.drag = oldView.drag;
        newView.dragx = oldView.dragx;
        newView.dragy = oldView.dragy;
        newView.snapd = oldView.snapd;
        newView.minx = oldView.minx;
        newView.miny = oldView.miny;
        newView.maxx = oldView.maxx;
        newView.maxy = oldView.maxy;
        newView.navz = oldView.navz;
        newView.parent = oldView.parent;
        newView.widgetParent = this;
        newView.namePositionOfViewInBackstack = oldView.namePositionOfViewInBackstack;
        newView.x = oldView.x;
        newView.y = oldView.y;
        newView.width = oldView.width;
        newView.height = oldView.height;
        newView.alpha = oldView.alpha;
        newView.oldalpha = oldView.oldalpha;

        doAnimations(indexOfOldView, viewToReplace, newView, true);


        // Every view is removed, so after newView is added the backstack has size 1 and the back
        // button zone is hidden.
        for(int i=backstack.size() - 1; i >= 0; i--) {

            GenericViewController removedVC = backstack.remove(i);
            if(GlobalSettings.activeViews.containsValue(removedVC)) {
                GlobalSettings.activeViews.remove(removedVC.avi);
            }
            removedVC.onStop();

        }

        // add to backstack the new view
        backstack.add(newView);

        // replace view in views array
        views.remove(viewToReplace);
        views.add(indexOfOldView, newView);



        // update the back button
        try {

            LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(new Intent("primitiveEnableBackButtonZone").putExtra("navz", newView.navz).putExtra("show", backstack.size() > 1));

        } catch (Exception ex) {}

    }

    /**
     * Position of the view in views, or -1 when it is not there; it is also the position of its
     * element.
     */
    public int indexOfView(View view) {
        return views.indexOf(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The page width is updated before relayout, as in onResume, so both the paging and the
        // frames follow the new orientation.
        super.onConfigurationChanged(newConfig);
        // reset feature width on orientation change
        if(hScrollView != null) {
            hScrollView.setFeatureWidth(width != 0 ? UtilitiesClass.iPhoneXToAndroid(width) : UtilitiesClass.getWidth());
        }

        relayout();
    }


    public void scrollx_y_(ArrayList<String> args) {
        // Vertical scrolling uses the ratio values directly. Horizontal scrolling converts points
        // to pixels and sets the page index to round(amount / featureWidth). For example, 2160 px
        // with 1080 px pages gives page 2.
        if(scrollView != null) {

            scrollView.scrollTo(GenericViewController.getIntegerRatio(args.get(0)), GenericViewController.getIntegerRatio(args.get(1)));

        } else if(hScrollView != null) {

            // convert the point value into pixels
            int amount = UtilitiesClass.iPhoneXToAndroid(Integer.parseInt(args.get(0)));


            // keep the active page in step with the new position
            hScrollView.mActiveFeature = Math.round(amount / hScrollView.featureWidth);

            // The vertical offset is converted with scaleVertically; both arguments go through
            // parseInt, which throws on decimal text.
            hScrollView.scrollTo(amount, UtilitiesClass.iPhoneYToAndroid(Integer.parseInt(args.get(1)), scaleVertically));

            // also see if we have a linked view, and if so tell it to update to the same position
            GenericViewController view = GlobalSettings.activeViews.get(syncx);
            // Only a CoverFlowController registered under syncx follows, and it receives the
            // original x in points as the pr of a scrollx:y: action.
            if(view instanceof CoverFlowController) {

                HashMap<String, Object> dict = new HashMap<String, Object>();
                dict.put("a", "scrollx:y:");
                // ONLY PASS X
                dict.put("pr", args.get(0));
                ActionManager.getInstance().performAction(ActionManager.actionFromDictionary(dict), view);

            }
        }
    }
    
    public void scrollrx_ry_(ArrayList<String> args) {
        // Relative scroll by the converted amounts, with no clamping and no page update.
        if(scrollView != null) {

            scrollView.scrollBy(GenericViewController.getIntegerRatio(args.get(0)), GenericViewController.getIntegerRatio(args.get(1)));

        } else if(hScrollView != null) {

            hScrollView.scrollBy(GenericViewController.getIntegerRatio(args.get(0)), GenericViewController.getIntegerRatio(args.get(1)));

        }
    }
    
    public void scrollpx_py_(ArrayList<String> args) {
        // Arguments are fractions of the bucket size, so 0.5 on a 2000 px tall bucket gives y =
        // 1000.
        int x = (int) (bucket.getWidth() * Float.parseFloat(args.get(0)));
        int y = (int) (bucket.getHeight() * Float.parseFloat(args.get(1)));
        
        if(scrollView != null) {

            // Each axis is clamped to 0 through content size minus viewport size. The second check
            // handles content smaller than the viewport, where that upper bound is negative.
            // Example: bucket 2000, viewport 800 and y 1500 clamps to 1200.
            if (x < 0) {
                x = 0;
            } else if (x > bucket.getWidth() - scrollView.getWidth()) {
                x = bucket.getWidth() - scrollView.getWidth();
            }
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            } else if (y > bucket.getHeight() - scrollView.getHeight()) {
                y = bucket.getHeight() - scrollView.getHeight();
            }
            if (y < 0) {
                y = 0;
            }

            scrollView.scrollTo(x, y);

        } else {

            // The same clamping applies to the horizontal scroll view, the only other layout
            // initializeChild creates.
            if (x < 0) {
                x = 0;
            } else if (x > bucket.getWidth() - hScrollView.getWidth()) {
                x = bucket.getWidth() - hScrollView.getWidth();
            }
            if (x < 0) {
                x = 0;
            }

            if (y < 0) {
                y = 0;
            } else if (y > bucket.getHeight() - hScrollView.getHeight()) {
                y = bucket.getHeight() - hScrollView.getHeight();
            }
            if (y < 0) {
                y = 0;
            }
            hScrollView.scrollTo(x, y);

        }
    }
    
    public void nextp(ArrayList<String> arguments) {
        // Works only in paginated layouts, and from the last page it wraps to page 0, so with 4
        // pages index 3 goes to 0.
        if(pagination) {

            if (hScrollView.mActiveFeature + 1 == hScrollView.getNoPages()) {
                // first page
                hScrollView.smoothScrollToPage(0);
            } else {
                hScrollView.smoothScrollToPage(hScrollView.mActiveFeature + 1);
            }

        }
    }
    
    public void prevp(ArrayList<String> arguments) {
        // Wraps the other way: from page 0 it goes to the last page, getNoPages() - 1.
        if(pagination) {

            if (hScrollView.mActiveFeature - 1 < 0) {
                // last page
                hScrollView.smoothScrollToPage(hScrollView.getNoPages() - 1);
            } else {
                hScrollView.smoothScrollToPage(hScrollView.mActiveFeature - 1);
            }

        }
    }
    
    public void gotop_(ArrayList<String> arguments) {
        // The page number must be an integer from 0 to getNoPages() - 1; parseInt throws for
        // non-numeric text.
        if(pagination) {

            // see if it's a valid request
            int newPage = Integer.parseInt(arguments.get(0));
            // Page numbers outside the pages are rejected.
            if (newPage < hScrollView.getNoPages() && newPage >= 0) {
                hScrollView.smoothScrollToPage(newPage);
            }


        }
    }

    /**
     * With type None, continueSnap only hides and shows the hs views and the camera picture; no
     * file is written and no request is sent.
     */
    public void snap(ArrayList<String> args) {
        snapType = SnapType.kAPSSnapTypeNone;
        startSnap();
    }

    /**
     * Photo mode with a one-time toast text; snapd below is the same without custom text.
     */
    public void snap_(ArrayList<String> args) {
        // para is snapText
        snapText = args.get(0);
        snapType = SnapType.kAPSSnapTypePhotos;
        startSnap();
    }

    public void snapd(ArrayList<String> args) {
        snapType = SnapType.kAPSSnapTypePhotos;
        startSnap();
    }
    
    /**
     * The capture is sent to snapPath through a request instead of being saved on the device.
     */
    public void snapto_(ArrayList<String> args) {
        snapType = SnapType.kAPSSnapTypeRemote;
        snapPath = args.get(0);
        startSnap();
    }
    
    // 1. iterate over the array and hide the views that are supposed to be hidden
    // 2. call snap on the camera view controller if there is one
    // 3. otherwise continue the snap here
    public void startSnap() {
        // A second call while snapStarted is true is ignored.
        if(snapStarted == false) {

            // start the snap
            snapStarted = true;

            // see which views should be hidden prior to snap and which one to get the image from
            View view = null;
            View snapTarget = null;
            HashMap<String, Object> element;

            // Views whose element has hs=yes are hidden before capture and shown again at the end
            // of continueSnap; views and elements must line up for this pairing.
            for (int i = 0; i < views.size(); i++) {
                view = views.get(i);
                element = elements.get(i);

                if (GenericViewController.getVarValueString(element, element, "hs", "no").equals("yes")) {
                    view.setVisibility(View.INVISIBLE);
                }

                // When several camera controllers exist, the last one found becomes the target.
                if (view instanceof CameraViewController) {
                    snapTarget = view;
                }

            }

            // With a camera the snap is handed to it; otherwise continueSnap runs at once with a
            // null camera.
            if(snapTarget != null) {

                ((CameraViewController)snapTarget).snap(null);

            } else {

                continueSnap(null);

            }

        }
    }

    // cv is the optional camera view
    public void continueSnap(CameraViewController cv) {

        // get a snapshot of the view without its background
        Drawable bg = getBackground();
        // The background is cleared only while the drawing cache is built and then restored, so
        // the capture holds the content without it.
        if (bg != null)
            setBackgroundColor(Color.TRANSPARENT);

        setDrawingCacheEnabled(true);
        buildDrawingCache();

        if (bg != null)
            setBackgroundDrawable(bg);

        if(snapType == SnapType.kAPSSnapTypePhotos) {

            // write the snapshot in an png
            File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".png");
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {

                // mkdirs on the file path creates a directory with the file's name, delete removes
                // that directory again, and createNewFile makes the empty file; the parent folders
                // remain.
                file.mkdirs();
                file.delete();
                file.createNewFile();

                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);

                // PNG is lossless, so the quality value 100 has no effect on the output.
                getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();

                // Disabling the drawing cache after writing releases the cached bitmap.
                setDrawingCacheEnabled(false);


                // Tell the media scanner about the new file so that it is
                // immediately available to the user.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(file);
                mediaScanIntent.setData(contentUri);
                parentActivity.sendBroadcast(mediaScanIntent);

                // The toast is shown on the UI thread of the current view's activity.
                GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show toast
                        Toast.makeText(GlobalSettings.currentView.parentActivity, GenericViewController.localizedString(snapText != null ? snapText : "Photo Saved"), Toast.LENGTH_SHORT).show();

                        // the custom text is used only once
                        snapText = null;

                    }
                });

            } catch (FileNotFoundException e) {
                DebugClass.Log("FNF EX: " + Log.getStackTraceString(e));
            } catch (IOException e) {
                DebugClass.Log("IO EX: " + Log.getStackTraceString(e));
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {

                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }

        } else if(snapType == SnapType.kAPSSnapTypeDocuments) {

            String imagePickerRelPath = "screens-" + avi + "/screen-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(new Date()) + ".jpg";
            String completeImagePath = CoreGlobalSettings.getIntFilesDir() + imagePickerRelPath + GenericViewController.getString(GlobalSettings.imagePickerAdapter.imagePickerSettings, "gid") + "/";
            DebugClass.Log("Writing snap image to: " + completeImagePath);
            File file = new File(completeImagePath);
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;

            try {

                file.mkdirs();
                file.delete();
                file.createNewFile();

                fos = new FileOutputStream(file);
                bos = new BufferedOutputStream(fos);

                getDrawingCache().compress(Bitmap.CompressFormat.PNG, 100, bos);
                bos.flush();

                setDrawingCacheEnabled(false);


                GlobalSettings.currentView.parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // show toast
                        Toast.makeText(GlobalSettings.currentView.parentActivity, "Photo saved", Toast.LENGTH_SHORT).show();

                    }
                });

            } catch (FileNotFoundException e) {
                DebugClass.Log("FNF EX: " + Log.getStackTraceString(e));
            } catch (IOException e) {
                DebugClass.Log("IO EX: " + Log.getStackTraceString(e));
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {

                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                    }
                }
            }

        } else if(snapType == SnapType.kAPSSnapTypeRemote) {

            // A NavigatorController carries the request, and the bitmap travels as its image entry
            // after ImageUtilities.convertBitmaptoBlob.
            NavigatorController nav = new NavigatorController(parentActivity);
            if(!nav.started) {

                nav.delegate = this;
                DataRequest request = new DataRequest(snapPath, nav, GenericViewController.localizedString("Loading"));
                request.data = new HashMap<String, Object>();

                // send the snapshot as an image blob
                request.data.put("image", ImageUtilities.convertBitmaptoBlob(getDrawingCache()));
                // The drawing cache is released once the blob has been made.
                setDrawingCacheEnabled(false);


                nav.request = request;
                nav.navigate();

            }

        }

        // show back all elements that were hidden before capture if any
        View view = null;
        HashMap<String, Object> element;
        // Visibility is restored for every snap type, including when writing failed, because the
        // IO exceptions above are caught.
        for (int i = 0; i < views.size(); i++) {
            view = views.get(i);
            element = elements.get(i);

            if (GenericViewController.getVarValueString(element, element, "hs", "no").equals("yes")) {
                view.setVisibility(View.VISIBLE);
            }
        }

        // The camera picture is hidden unless snapf is set to something other than no.
        if(cv != null && GenericViewController.getVarValueString(configs, configs, "snapf", "no").equals("no")) {

            cv.hidepic(null);

        }

        // Resetting both fields lets the next snap start and leaves no output type set.
        snapStarted = false;
        snapType = SnapType.kAPSSnapTypeNone;

    }


    // old view controller will be hidden, new one will be shown
    // using the animation stored on the view that is pushed or popped
    public void doAnimations(final int indexOfWidgetForAvi, final GenericViewController start, final GenericViewController end, final boolean forward) {


        // Pushes read the incoming view's lastAnimation and pops the outgoing view's, so a pop
        // plays the mirror image of the animation that pushed the view.
        Animation startAnimation = null;
        final Animation endAnimation;
        String animationFromString = "0";

        // for backs, look up from the view being removed
        if(forward) {

            animationFromString = end.lastAnimation;

        } else {

            animationFromString = start.lastAnimation;

        }

        // Values 0, 1 or 10, 2 or 20, 5 or 50, 6 or 60, 7 or 70 and 8 or 80 pick an animation; any
        // other number leaves startAnimation null and the views swap at once.
        switch (Integer.parseInt(animationFromString)) {

            case 0: {

                // slide
                if(forward) {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_left);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_right);

                } else {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_out_right);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.slide_in_left);

                }

                break;
            }

            // flip
            case 1:
            case 10: {

                // The start view turns from 0 to 90 and the end view from -90 to 0, each in 100
                // ms, and the pop turns the other way; case 2 uses the opposite directions.
                if (forward) {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
                    endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);

                } else {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
                    endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);

                }

                startAnimation.setDuration(100);
                startAnimation.setInterpolator(new AccelerateInterpolator());
                endAnimation.setDuration(100);
                endAnimation.setInterpolator(new AccelerateInterpolator());

                break;
            }
            // flip
            case 2:
            case 20: {

                // Mirror of case 1: a push here turns like a pop there.
                if (forward) {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(0, -90, start.getWidth() / 2, start.getHeight() / 2);
                    endAnimation = new FlipAnimation(90, 0, start.getWidth() / 2, start.getHeight() / 2);

                } else {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(0, 90, start.getWidth() / 2, start.getHeight() / 2);
                    endAnimation = new FlipAnimation(-90, 0, start.getWidth() / 2, start.getHeight() / 2);

                }

                startAnimation.setDuration(100);
                startAnimation.setInterpolator(new AccelerateInterpolator());
                endAnimation.setDuration(100);
                endAnimation.setInterpolator(new AccelerateInterpolator());

                break;
            }

            // fade and pop
            case 5:
            case 50: {

                // Push fades out the old view and pops in the new one; pop plays pop_out on the
                // outgoing view and fades the revealed one in.
                if(forward) {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.pop_in);

                } else {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.pop_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);

                }

                break;
            }

            // fade and fall
            case 6:
            case 60: {

                if(forward) {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fall_in);

                } else {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fall_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);

                }

                break;
            }

            // fade
            case 7:
            case 70: {

                if(forward) {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);

                } else {

                    startAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_out);
                    endAnimation = AnimationUtils.loadAnimation(parentActivity, R.anim.fade_in);

                }

                break;
            }


            // flip
            case 8:
            case 80: {

                if (forward) {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(0, -180, start.getWidth() / 2, start.getHeight() / 2);
                    // dont need this
                    endAnimation = null;

                } else {

                    // 3D flip animation
                    startAnimation = new FlipAnimation(-180, 0, start.getWidth() / 2, start.getHeight() / 2);
                    // dont need this
                    endAnimation = null;

                }

                // Case 8 has only a start animation, turning 180 degrees in 200 ms, and the end
                // view appears without one.
                startAnimation.setDuration(200);
                startAnimation.setInterpolator(new AccelerateInterpolator());

                break;
            }


            // Unknown values set no animations; the immediate swap below is used.
            default: {
                endAnimation = null;
                break;
            }


        }

        // The start animation runs on the outgoing view's content and navigation bar. After its
        // duration, the incoming view is added hidden at the saved bucket index, the outgoing one
        // is removed, and in a later post the incoming view is shown, initialized on a push, and
        // given its own animation.
        if(startAnimation != null) {

            // we have animations, so actually start them
            if(start.childView != null) {
                start.childView.startAnimation(startAnimation);
            }
            if(start.navigationBarLayout != null) {
                start.navigationBarLayout.startAnimation(startAnimation);
            }

            // post after delay to detach the views and replace them if needed
            postDelayed(new Runnable() {
                public void run() {

                    // A popped view is stopped once its animation has ended, before it leaves the
                    // bucket.
                    if(!forward) {

                        start.onStop();

                    }

                    // The incoming view stays GONE while inserted so it does not show before its
                    // own animation begins.
                    end.setVisibility(View.GONE);

                    // Adding before removing keeps the slot: start shifts to index + 1, and after
                    // its removal end sits at indexOfWidgetForAvi.
                    bucket.addView(end, indexOfWidgetForAvi);
                    bucket.removeView(start);

                    post(new Runnable() {
                        public void run() {
                            end.setVisibility(View.VISIBLE);

                            // pushed views are initialized when shown
                            if(forward) {
                                end.initialize();
                            }

                            if(endAnimation != null) {
                                end.childView.startAnimation(endAnimation);
                                if(end.navigationBarLayout != null) {
                                    end.navigationBarLayout.startAnimation(endAnimation);
                                }
                            }
                        }
                    });


                }
            }, startAnimation.getDuration());

        } else {

            // replace immidiately
            bucket.removeView(start);
            // This is the branch with no animation. The swap happens at once and the incoming view
            // is always initialized, even on a pop. A popped view is stopped at once.
            bucket.addView(end, indexOfWidgetForAvi);
            end.initialize();
            if(!forward) {
                start.onStop();
            }

        }

    }

    /**
     * rightBounds is a right edge in bucket pixels. Widgets whose right edge lies within
     * widthBoundary pixels to its left restore or reload images, and all others recycle theirs.
     * Example: with rightBounds 3240 and widthBoundary 2160, right edges from 1080 to 3240 load.
     */
    public void initOrRestore(int rightBounds) {

        // load images for widgets within the bounds and recycle the others
        for(int i=0; i<views.size(); i++) {
            View view = views.get(i);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int rightEdge = params.leftMargin + params.width;
            int leftBounds = rightBounds - widthBoundary;

            // Both ends are inclusive, so a widget ending exactly at leftBounds or rightBounds
            // still loads.
            if(rightEdge <= rightBounds && rightEdge >= leftBounds) {
                if(view instanceof GenericViewController) {
                    ((GenericViewController)view).restoreImages();
                } else if(view instanceof LabelPrimitive) {
                    ((LabelPrimitive)view).replaceImage();
                } else if(view instanceof ImagePrimitive) {
                    ((ImagePrimitive)view).replaceImage();
                } else if(view instanceof TextFieldPrimitive) {
                    ((TextFieldPrimitive)view).replaceImage();
                } else if(view instanceof MediaSliderPrimitive) {
                    ((MediaSliderPrimitive)view).replaceImage();
                }
            } else {

                // Recycling frees images of widgets outside the window; they reload through
                // restoreImages or replaceImage when a later call puts them back inside it.
                if(view instanceof GenericViewController) {
                    ((GenericViewController)view).recycleImages();
                } else if(view instanceof LabelPrimitive) {
                    ((LabelPrimitive)view).recycleImages();
                } else if(view instanceof ImagePrimitive) {
                    ((ImagePrimitive)view).recycleImages();
                } else if(view instanceof TextFieldPrimitive) {
                    ((TextFieldPrimitive)view).recycleImages();
                } else if(view instanceof MediaSliderPrimitive) {
                    ((MediaSliderPrimitive)view).recycleImages();
                }
            }
        }

    }
}
