// Stand-in for Google Play Services (analytics): one instance per process, handing out Trackers.
// Nothing is sent anywhere; each Tracker keeps its hits.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	private GoogleAnalytics() {
	}

	/** A new Tracker; configResId names its tracker XML, which the stand-in does not read. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
