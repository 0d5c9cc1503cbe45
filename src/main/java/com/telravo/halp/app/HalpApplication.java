package com.telravo.halp.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dormerix.analytics.AnalyticsTrackers;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telravo.halp.network.AppConstants;

/**
 * The application object: one Volley queue and image loader for the whole app, and screen
 * tracking.
 */
public class HalpApplication extends Application {

	private static HalpApplication mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set first so that getInstance, which toasts and screen tracking use, is never
		// null once the app has started.
		mInstance = this;

		AppConstants.density = getResources().getDisplayMetrics().density;

		try {
			AnalyticsTrackers.initialize(this);
		} catch (IllegalStateException e) {
			// Already initialized by an earlier application object in this process.
		}
	}

	/**
	 * This returns null only before onCreate has run.
	 */
	public static synchronized HalpApplication getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		// The queue is created on first use from the application context, so it outlives every
		// activity.
		if (mRequestQueue == null)
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null)
			mImageLoader = new ImageLoader(getRequestQueue(), new BitmapCache());
		return mImageLoader;
	}

	public synchronized void trackScreenView(String screenName) {
		Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP_TRACKER);
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Memory cache for the image loader, sized to an eighth of the heap, counted in kilobytes.
	 */
	private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapCache() {
			// maxMemory is in bytes, so the limit is in KB. A 256 MB heap gives 262144 / 8 = 32768
			// KB.
			super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
		}

		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// The size is in KB to match the limit. A 1000x500 ARGB_8888 bitmap is 4000 * 500 /
			// 1024 = 1953. A bitmap under 1 KB counts as 0.
			return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
