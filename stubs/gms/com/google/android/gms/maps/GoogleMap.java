// Stand-in for Google Play Services (maps): the map of a MapFragment. It draws nothing; it keeps
// the markers it is given (clear() removes them), the camera target and zoom, and the
// listeners. clickMarker(marker) is a tap on a marker: it hands the marker to the
// OnMarkerClickListener, as a tap on the real map would.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationButtonClickListener {
		boolean onMyLocationButtonClick();
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private int nextMarkerId;
	private LatLng cameraTarget;
	private float cameraZoom;
	private OnMarkerClickListener markerClickListener;
	private OnMyLocationButtonClickListener myLocationButtonClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (nextMarkerId++), options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	/** The markers now on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/** A tap on a marker. Returns what the listener returns, or false with no listener or no such marker. */
	public boolean clickMarker(Marker marker) {
		if (markerClickListener == null || !markers.contains(marker))
			return false;
		return markerClickListener.onMarkerClick(marker);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
		// Kept but never called: this map has no my-location button.
		myLocationButtonClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	public void animateCamera(CameraUpdate update) {
		// Moves at once with no animation, unlike the real map.
		moveCamera(update);
	}

	/** The camera's target, or null before the camera was moved. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	public float getCameraZoom() {
		return cameraZoom;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}
}
