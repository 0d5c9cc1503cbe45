package com.telravo.ui.halp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;

/**
 * A TextView in the app's semi-bold font (assets font/Raleway-SemiBold.ttf).
 */
public class RalewaySemiBoldTextView extends TextView {

	public RalewaySemiBoldTextView(Context context) {
		super(context);
		init(context);
	}

	public RalewaySemiBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RalewaySemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), AppConstants.FONT_SEMI_BOLD));
	}
}
