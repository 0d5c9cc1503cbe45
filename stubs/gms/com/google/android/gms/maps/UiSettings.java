// Stand-in for Google Play Services (maps): a GoogleMap's gesture settings, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}
}
