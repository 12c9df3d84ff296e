/*
 * Animates a view's size and position by rewriting its layout params on each frame. The public
 * constructors choose whether width and height change. applyTransformation interpolates each value
 * with step and requests a layout only when something differs. willChangeBounds tells the
 * framework that bounds move.
 */
package com.minevel.Views;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/* Moves (and resizes) a view by writing its RelativeLayout params; at the end they hold the target values exactly */
public class ResizeAnimation extends Animation {

	private final View view;
	private final boolean resize;
	/**
	 * Pixel values written straight into the params; left and top go to leftMargin and topMargin.
	 */
	private final int fromWidth, fromHeight, toWidth, toHeight;
	private final int fromLeft, fromTop, toLeft, toTop;

	// margins only, width and height are left alone
	public ResizeAnimation(View v, int fromLeft, int fromTop, int toLeft, int toTop) {
		// With resize false the zero sizes are unused, and width and height are read back from the
		// params on each frame.
		this(v, false, 0, 0, 0, 0, fromLeft, fromTop, toLeft, toTop);
	}

	public ResizeAnimation(View v, int fromWidth, int fromHeight, int toWidth, int toHeight, int fromLeft, int fromTop, int toLeft, int toTop) {
		this(v, true, fromWidth, fromHeight, toWidth, toHeight, fromLeft, fromTop, toLeft, toTop);
	}

	private ResizeAnimation(View v, boolean resize, int fromWidth, int fromHeight, int toWidth, int toHeight, int fromLeft, int fromTop, int toLeft, int toTop) {
		view = v;
		this.resize = resize;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
		this.fromLeft = fromLeft;
		this.fromTop = fromTop;
		this.toLeft = toLeft;
		this.toTop = toTop;
	}

	private static int step(int from, int to, float t) {
		// Linear with rounding: from 10 to 110, t 0.25 gives 35 and t 1 gives exactly 110.
		return from + Math.round((to - from) * t);
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		// The view must sit in a RelativeLayout; params of any other type make this cast throw.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
		int width = resize ? step(fromWidth, toWidth, t) : params.width;
		int height = resize ? step(fromHeight, toHeight, t) : params.height;
		int left = step(fromLeft, toLeft, t);
		int top = step(fromTop, toTop, t);
		// a filled-after animation is applied again on every draw: lay out only on a change
		if (width != params.width || height != params.height || left != params.leftMargin || top != params.topMargin) {
			params.width = width;
			params.height = height;
			params.leftMargin = left;
			params.topMargin = top;
			view.requestLayout();
		}
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
