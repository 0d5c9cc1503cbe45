/*
 * Applies the app font via AppConstants.setFont with true in all three constructors, after super,
 * so the view gets it whether built in code or inflated from XML; the regular view passes false.
 */
package com.telravo.ui.halp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;

/**
 * A TextView in the app's semi-bold font (assets font/Raleway-SemiBold.ttf).
 */
public class RalewaySemiBoldTextView extends TextView {

	public RalewaySemiBoldTextView(Context context) {
		super(context);
		AppConstants.setFont(this, true);
	}

	public RalewaySemiBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		AppConstants.setFont(this, true);
	}

	public RalewaySemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		AppConstants.setFont(this, true);
	}
}
