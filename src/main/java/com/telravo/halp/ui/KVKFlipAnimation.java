package com.telravo.halp.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over about its vertical axis: the first half rotates fromView away, then
 * fromView is hidden, toView shown, and the second half rotates it in. After reverse() the turn
 * goes back, from toView to fromView.
 */
public class KVKFlipAnimation extends Animation {

	private final View fromView;
	private final View toView;
	/**
	 * Only reverse() changes this, and nothing sets it back to true.
	 */
	private boolean forward = true;

	private Camera camera;
	private float centerX, centerY;

	public KVKFlipAnimation(View fromView, View toView) {
		this.fromView = fromView;
		this.toView = toView;
		setDuration(700);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		forward = false;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		centerX = width / 2f;
		centerY = height / 2f;
		camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Forward at 0.25 of the time: 45 degrees, negated to -45; at 0.5 it jumps to 90 and falls
		// to 0 at the end.
		float degrees = 180f * interpolatedTime;

		// Half way the card is edge-on: swap the faces and finish the turn from -90 to 0.
		if (interpolatedTime >= 0.5f) {
			degrees -= 180f;
			View hide = forward ? fromView : toView;
			View show = forward ? toView : fromView;
			// Checked first, so frames after the midpoint do not set the visibility again.
			if (hide.getVisibility() != View.GONE)
				hide.setVisibility(View.GONE);
			if (show.getVisibility() != View.VISIBLE)
				show.setVisibility(View.VISIBLE);
		}
		if (forward)
			degrees = -degrees;

		Matrix matrix = t.getMatrix();
		camera.save();
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the view's centre instead of its top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
