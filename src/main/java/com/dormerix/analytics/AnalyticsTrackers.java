/*
 * Process-wide holder for Google Analytics trackers. initialize must run exactly once before any
 * getInstance call. get then builds each target's tracker on first request from the app_tracker
 * XML and caches it, so later calls return the same Tracker. Every entry point is synchronized, so
 * concurrent first calls cannot build two trackers.
 */
package com.dormerix.analytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.telravo.halp.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Used to access {@link Tracker}s.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP_TRACKER
    }

    private static AnalyticsTrackers sInstance;

    /**
     * A second call throws rather than replacing the instance, so trackers already handed out stay
     * the only ones.
     */
    public static synchronized void initialize(Context context) {
        if (sInstance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();
    private final Context mContext;

    /**
     * Don't instantiate directly - use {@link #getInstance()} instead.
     */
    private AnalyticsTrackers(Context context) {
        // The application context outlives any single activity, so the singleton does not keep the
        // caller's activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * The target is checked against the cache first. Only a cache miss reaches the switch, and
     * there an unlisted enum value throws IllegalArgumentException.
     */
    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            switch(target) {
                case APP_TRACKER:
                    Tracker tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
                    mTrackers.put(target, tracker);
                    break;

                default:
                    throw new IllegalArgumentException("Unhandled analytics target " + target);
            }
        }

        return mTrackers.get(target);
    }
}
