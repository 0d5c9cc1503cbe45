// Stand-in for Google Play Services (location): LocationServices.API for a GoogleApiClient, and
// FusedLocationApi, which answers the device's last known location from Android's
// LocationManager: the newest fix of any enabled provider, or null if there is none.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

	public static final Api API = new Api("LocationServices.API", false);

	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

		@Override
		public Location getLastLocation(GoogleApiClient client) {
			if (client == null || !client.isConnected())
				return null;
			LocationManager manager = (LocationManager) client.getContext()
					.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null)
				return null;
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				// A missing permission gives no fix here; the real API throws SecurityException
				// instead.
				try {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && (best == null || location.getTime() > best.getTime()))
						best = location;
				} catch (SecurityException e) {
					// No location permission for this provider: it gives no answer.
				}
			}
			return best;
		}
	};

	private LocationServices() {
	}
}
