package com.telravo.halp.ui;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The search overlay of the home screen: a plain white panel over the tabs that takes the
 * touches meant for the views beneath it.
 */
public class Search extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout overlay = new FrameLayout(inflater.getContext());
		overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.setBackgroundColor(Color.WHITE);
		// Being clickable makes the panel consume touches; without it they fall through to the
		// views beneath.
		overlay.setClickable(true);
		return overlay;
	}
}
