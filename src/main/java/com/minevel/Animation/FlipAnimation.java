/*
 * Rotates a view about its vertical axis through a Camera, moving the angle linearly from
 * fromDegrees to toDegrees as the animation's time goes from 0 to 1. The framework calls
 * initialize before it applies any frame, and that is where the Camera is made. Each frame then
 * rebuilds the transformation's matrix from that Camera and moves the pivot to (centerX, centerY).
 */
package com.minevel.Animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/* Turns a view about the vertical axis through (centerX, centerY), in 3-D, from fromDegrees to toDegrees */
public class FlipAnimation extends Animation {

	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private Camera camera;

	public FlipAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is made here and not in the constructor, so applyTransformation depends on
		// initialize having run first.
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float t, Transformation transformation) {
		Matrix matrix = transformation.getMatrix();
		// save and restore keep rotations from adding up across frames, so each frame starts from
		// the camera's untransformed state.
		camera.save();
		// The angle is linear in t: from 0 to 180 degrees, t = 0.5 gives 90 degrees and the view
		// is edge-on.
		camera.rotateY(fromDegrees + (toDegrees - fromDegrees) * t);
		camera.getMatrix(matrix);
		camera.restore();
		// The pre and post translates move the pivot: points are shifted so the centre sits at the
		// origin, rotated, then shifted back. Without them the view would turn about its top-left
		// corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
