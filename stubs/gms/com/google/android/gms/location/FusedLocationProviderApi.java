// Stand-in for Google Play Services (location): the fused location provider, reached through
// LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

	/** The device's last known location, or null when none is known or the client is not connected. */
	Location getLastLocation(GoogleApiClient client);
}
