/*
 * Reports whether the device has a connected network, answering false for a null context, a
 * missing connectivity service or no active network.
 */
package com.telravo.halp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtility {

	/**
	 * True when the device has a connected network.
	 */
	public static boolean isNetAvailable(Context context) {
		if (context == null)
			return false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null)
			return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
