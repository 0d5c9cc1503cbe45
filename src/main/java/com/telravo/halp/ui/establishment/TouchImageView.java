/*
 * Shows its image through an ImageView matrix that starts as a centred fit and is changed by pinch
 * and drag gestures. The scale listener and onTouchEvent both change the same matrix and then call
 * fitInside, which shifts the picture so it covers the view or stays centred. scale holds the zoom
 * relative to that fit, so 1 means unzoomed. A new drawable or a size change resets both.
 */
package com.telravo.halp.ui.establishment;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image that can be zoomed with two fingers (1x to 4x) and dragged while zoomed.
 */
public class TouchImageView extends NetworkImageView {

	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 4f;

	private final Matrix matrix = new Matrix();
	private ScaleGestureDetector scaleDetector;
	private float scale = MIN_SCALE;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Clamps the total zoom, then turns the clamp back into a step. At scale 3.5, a
				// factor of 2 would give 7, which is held to 4, so the step applied is 4 / 3.5 ≈
				// 1.14.
				float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
				factor = newScale / scale;
				scale = newScale;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fitInside();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may set a drawable before this class's fields exist.
		if (scaleDetector != null)
			resetZoom();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetZoom();
	}

	/**
	 * Fits the picture inside the view, centred, at 1x.
	 */
	private void resetZoom() {
		scale = MIN_SCALE;
		matrix.reset();
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
			// Takes the smaller ratio so the whole picture fits. A 1000×500 image in a 500×500
			// view gives 0.5, then 125 px margins top and bottom.
			float fit = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
			matrix.postScale(fit, fit);
			matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * fit) / 2f, (getHeight() - d.getIntrinsicHeight() * fit) / 2f);
		}
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Pans only while zoomed and not during a pinch. The last point still updates, so the
			// next move starts from here.
			if (scale > MIN_SCALE && !scaleDetector.isInProgress()) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				fitInside();
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Any lift at 1x counts as a click; a lift while zoomed does not.
			if (scale == MIN_SCALE)
				performClick();
			break;
		}
		// While zoomed, ancestors are asked not to intercept, so drags pan the picture.
		getParent().requestDisallowInterceptTouchEvent(scale > MIN_SCALE);
		// Consumes every event, so the rest of each gesture keeps coming to this view.
		return true;
	}

	/**
	 * Keeps the zoomed picture covering the view, or centred where it is smaller than the view.
	 */
	private void fitInside() {
		Drawable d = getDrawable();
		if (d != null) {
			float[] v = new float[9];
			matrix.getValues(v);
			float width = d.getIntrinsicWidth() * v[Matrix.MSCALE_X];
			float height = d.getIntrinsicHeight() * v[Matrix.MSCALE_Y];
			float dx = limit(v[Matrix.MTRANS_X], getWidth(), width);
			float dy = limit(v[Matrix.MTRANS_Y], getHeight(), height);
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	/**
	 * Returns the shift that corrects one axis. Content no larger than the view is centred; larger
	 * content may not leave a gap at either edge. With view 500 and content 800, trans 100 gives
	 * −100, and trans −400 gives +100, closing the right-hand gap.
	 */
	private float limit(float trans, float viewSize, float contentSize) {
		if (contentSize <= viewSize)
			return (viewSize - contentSize) / 2f - trans;
		if (trans > 0)
			return -trans;
		if (trans + contentSize < viewSize)
			return viewSize - contentSize - trans;
		return 0;
	}
}
