/*
 * Set as a view's touch listener and subclass it. onTouch records the view and feeds every event
 * to a gesture detector. The detector's fling handler compares the two motion axes and calls one
 * of the four swipe hooks, which by default handle nothing.
 */
package com.minevel.Views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/* Turns flings into swipe calls; override the directions wanted and return true when handled */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final int SWIPE_DISTANCE = 100;
	private static final int SWIPE_VELOCITY = 100;

	private final GestureDetector gestureDetector;
	private View view;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is what lets the detector receive the rest of the
				// gesture and report flings.
				return true;
			}

			// the listener takes every touch, so a tap is passed on as the view's click
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// onTouch sets view just before the event reaches the detector.
				return view.performClick();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The larger axis decides. dx 150 and dy 40 with velocityX 300 call onSwipeRight,
				// while a dx of 80 is under the 100 px distance and returns false.
				if (Math.abs(dx) > Math.abs(dy)) {
					if (Math.abs(dx) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY)
						return dx > 0 ? onSwipeRight() : onSwipeLeft();
				} else if (Math.abs(dy) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
					return dy > 0 ? onSwipeBottom() : onSwipeTop();
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		view = v;
		return gestureDetector.onTouchEvent(event);
	}

	public boolean onSwipeLeft() {
		return false;
	}

	public boolean onSwipeRight() {
		return false;
	}

	public boolean onSwipeTop() {
		return false;
	}

	public boolean onSwipeBottom() {
		return false;
	}
}
