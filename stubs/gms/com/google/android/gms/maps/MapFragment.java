// Stand-in for Google Play Services (maps): a framework Fragment (declared in a layout with
// <fragment class="com.google.android.gms.maps.MapFragment">) whose getMap() returns its
// GoogleMap at once. Its view is a plain empty area: no map tiles are drawn.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	public GoogleMap getMap() {
		// Never null here; the real getMap() can return null.
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE8E6E1);
		return view;
	}
}
