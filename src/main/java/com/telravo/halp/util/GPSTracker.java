package com.telravo.halp.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.telravo.halp.network.AppConstants;

/**
 * Reads the device's last known location and keeps it in AppConstants.latitude/longitude.
 * Runs as a started service, or is used directly through GPSTracker(Context).
 */
public class GPSTracker extends Service {

	private static final String TAG = "GPSTracker";

	private Context mContext;
	private Location location;

	/**
	 * Used by the system to start the service; mContext stays null until onStartCommand.
	 */
	public GPSTracker() {
	}

	public GPSTracker(Context context) {
		mContext = context;
		// Made this way it is a plain object, not a running service; only the given context's
		// location manager is used.
		getLocation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = this;
		getLocation();
		// Each start reads once; a killed service is not restarted.
		return START_NOT_STICKY;
	}

	/**
	 * The newest last known fix of the GPS and network providers, or null when there is none;
	 * a fix is also stored in AppConstants.
	 */
	public Location getLocation() {
		if (mContext == null)
			return null;
		try {
			LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null)
				return null;
			Location gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
			Location network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
			// The more recent fix wins; on equal times GPS is kept.
			if (gps != null && network != null)
				location = gps.getTime() >= network.getTime() ? gps : network;
			else
				location = gps != null ? gps : network;
			// When both are null, location becomes null but AppConstants keeps its earlier values.
			if (location != null) {
				AppConstants.latitude = String.valueOf(location.getLatitude());
				AppConstants.longitude = String.valueOf(location.getLongitude());
			}
		} catch (SecurityException e) {
			// The last location read earlier, if any, is returned unchanged.
			Log.e(TAG, "No location permission: " + e);
		}
		return location;
	}

	private Location lastKnown(LocationManager manager, String provider) {
		try {
			return manager.getLastKnownLocation(provider);
		} catch (IllegalArgumentException e) {
			// The device has no such provider.
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
