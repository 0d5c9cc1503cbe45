/*
 * Applies the app font via AppConstants.setFont in all three constructors, after super, so the
 * view gets it whether built in code or inflated from XML; it passes false where the semi-bold
 * view passes true.
 */
package com.telravo.ui.halp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;

/**
 * A TextView in the app's regular font (assets font/Raleway-Regular.ttf).
 */
public class RalewayRegularTextView extends TextView {

	public RalewayRegularTextView(Context context) {
		super(context);
		AppConstants.setFont(this, false);
	}

	public RalewayRegularTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		AppConstants.setFont(this, false);
	}

	public RalewayRegularTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		AppConstants.setFont(this, false);
	}
}
