/*
 * Shows one RoundedImageView per element in a horizontal scroll view. On every layout and scroll,
 * each cover is turned and shrunk by its distance from the middle of the visible area.
 * configureChild rebuilds the covers and queues their images with ImageManager, recording them in
 * imgsToLoad so GenericViewController can free and reload them. Side padding of half the free
 * width lets the end covers reach the middle.
 */
package com.minevel.GenericViews;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.makeramen.RoundedImageView;
import com.minevel.Main.MainActivity;
import com.minevel.Utilities.ImageManager;
import com.minevel.Utilities.UtilitiesClass;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A cover flow of the images (key i) of the screen's elements, covers of cw x ch points (configs).
 * The cover in the middle faces the viewer; the others are turned away and smaller. A widget screen
 * whose syncx names this view moves it along with its own horizontal scroll (scrollx:y:).
 */
public class CoverFlowController extends GenericViewController {

	private HorizontalScrollView flow;
	private LinearLayout covers;
	/**
	 * Cover width in pixels, set by configureChild and read by the padding runnable; it is 0 until
	 * then.
	 */
	private int coverWidth = 0;

	public CoverFlowController(Context context) {
		super(context);
	}

	public CoverFlowController(MainActivity context, Intent intent) {
		super(context, intent);
	}

	@Override
	public View initializeChild() {
		covers = new LinearLayout(getContext());
		covers.setGravity(Gravity.CENTER_VERTICAL);
		flow = new HorizontalScrollView(getContext()) {
			@Override
			protected void onSizeChanged(final int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// the first and the last cover can come to the middle too
				post(new Runnable() {
					public void run() {
						// For a 1080 px view and 400 px covers the padding is 340 px on each side,
						// so at scroll 0 the first cover's centre is at 540, the middle. It is
						// never negative when covers are wider than the view.
						int side = Math.max(0, (w - coverWidth) / 2);
						covers.setPadding(side, 0, side, 0);
					}
				});
			}

			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);
				// New padding or new children move the covers, so the turn is recomputed from
				// their new positions.
				turnCovers();
			}

			@Override
			protected void onScrollChanged(int l, int t, int oldl, int oldt) {
				super.onScrollChanged(l, t, oldl, oldt);
				turnCovers();
			}
		};
		flow.setHorizontalScrollBarEnabled(false);
		flow.addView(covers, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return flow;
	}

	@Override
	public void configureChild() {
		// Removes the old covers and their image requests, so a second call doesn't stack them.
		covers.removeAllViews();
		imgsToLoad.clear();
		// Width and height are in points, converted to pixels. The height follows scaleVertically,
		// like the view's own frame.
		coverWidth = UtilitiesClass.iPhoneXToAndroid(getVarValueInteger(configs, configs, "cw", 200));
		int coverHeight = UtilitiesClass.iPhoneYToAndroid(getVarValueInteger(configs, configs, "ch", 200), scaleVertically);
		for (HashMap<String, Object> element : elements) {
			RoundedImageView cover = new RoundedImageView(getContext());
			covers.addView(cover, new LinearLayout.LayoutParams(coverWidth, coverHeight));
			ImageManager.ImageRequest imgreq = new ImageManager.ImageRequest(getVarValueString(element, element, "i", null), coverWidth, coverHeight);
			imgreq.imageView = cover;
			imgreq.aviOfView = avi;
			// icm is read from the element first, then configs, with "aft" as the default.
			imgreq.contentMode = getVarValueString(element, configs, "icm", "aft");
			imgsToLoad.put(cover, imgreq);
			ImageManager.getInstance().getImage(imgreq);
		}
	}

	// -1 left of the middle, 0 in it, 1 right of it: turned by up to 50 degrees, 80% in size
	private void turnCovers() {
		// The middle of the visible part, in the scroll content's coordinates, which are the ones
		// cover.getLeft() uses.
		float middle = flow.getScrollX() + flow.getWidth() / 2f;
		for (int i = 0; i < covers.getChildCount(); i++) {
			View cover = covers.getChildAt(i);
			// Distance from the middle in cover widths, clamped to -1..1. A 400 px cover centred
			// 200 px right of the middle gives 0.5, so it turns -25 degrees and scales to 0.9.
			float offset = Math.max(-1, Math.min(1, (cover.getLeft() + cover.getWidth() / 2f - middle) / cover.getWidth()));
			cover.setRotationY(-50 * offset);
			cover.setScaleX(1 - 0.2f * Math.abs(offset));
			cover.setScaleY(1 - 0.2f * Math.abs(offset));
		}
	}

	// x in points; a y after it is not used
	public void scrollx_y_(ArrayList<String> args) {
		// The scroll view keeps the position within its range, and onScrollChanged then turns the
		// covers.
		flow.scrollTo(UtilitiesClass.iPhoneXToAndroid(Integer.parseInt(args.get(0))), 0);
	}
}
