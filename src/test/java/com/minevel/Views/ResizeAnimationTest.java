/*
 * Runs ResizeAnimation through an AnimationSet, sampled past its end, and checks that the view's
 * layout params land exactly on the targets. Both constructor forms are used on the same view: one
 * that changes size and margins, and one that changes only the margins.
 */
package com.minevel.Views;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResizeAnimationTest {

	/**
	 * Samples at 0, 37, …, 370 ms. Because 37 × 9 = 333, one sample falls exactly on the end and
	 * one comes after it, so the last write is at full progress. The result is read back from the
	 * view, which is where the animation writes.
	 */
	private static RelativeLayout.LayoutParams run(View view, ResizeAnimation animation) {
		// as the primitives run it: in a set with a shared linear interpolator, kept after the end
		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new LinearInterpolator());
		set.setFillAfter(true);
		set.addAnimation(animation);
		set.setDuration(333);
		set.initialize(100, 100, 1000, 1000);
		set.setStartTime(0);
		for (long time = 0; time <= 400; time += 37)
			set.getTransformation(time, new Transformation());
		return (RelativeLayout.LayoutParams) view.getLayoutParams();
	}

	// The layout params (not a drawing matrix) end exactly on the targets; the margins-only form leaves the size
	@Test
	public void paramsEndExactlyOnTheTargets() {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new RelativeLayout.LayoutParams(10, 20));

		// As the assertions read it, this goes from 10×20 with margins 0,0 to 333×101 with margins
		// 77,55.
		RelativeLayout.LayoutParams params = run(view, new ResizeAnimation(view, 10, 20, 333, 101, 0, 0, 77, 55));
		assertEquals(333, params.width);
		assertEquals(101, params.height);
		assertEquals(77, params.leftMargin);
		assertEquals(55, params.topMargin);

		// The second run starts from the first run's end margins, 77,55. Width and height keep the
		// 333×101 set by the first run.
		params = run(view, new ResizeAnimation(view, 77, 55, 3, 1001));
		assertEquals(333, params.width);
		assertEquals(101, params.height);
		assertEquals(3, params.leftMargin);
		assertEquals(1001, params.topMargin);
	}
}
