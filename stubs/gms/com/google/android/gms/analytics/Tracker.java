// Stand-in for Google Play Services (analytics): keeps every hit it is sent, in order, each with
// the current screen name under "&cd" as the real tracker adds it; getHits() reads them back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker() {
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/**
	 * Kept in memory only; the real Tracker dispatches hits to Google Analytics.
	 */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>();
		if (screenName != null)
			hit.put("&cd", screenName);
		if (params != null)
			hit.putAll(params);
		hits.add(Collections.unmodifiableMap(hit));
	}

	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}
}
