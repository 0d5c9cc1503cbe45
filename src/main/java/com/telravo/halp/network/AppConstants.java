/*
 * Holds what the screens share as statics. This covers the endpoint paths appended to BASE_URL and
 * the status codes that replies are matched against. It also holds mutable process-wide state:
 * position, density, flags, cached categories and tags. The UI helpers set fonts, tint the status
 * bar, check location providers, hide the keyboard and show toasts. showToastMessage uses the
 * HalpApplication instance as its Context, so it needs that instance to have been created.
 */
package com.telravo.halp.network;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.Tag;

public class AppConstants {

	// The backend's root, a setting: -Dhalp.base_url=... points the app at a server; by default this machine.
	public static String BASE_URL = System.getProperty("halp.base_url", "http://localhost:8080/");

	public static final String SIGN_IN = "user/signin";
	public static final String PROFILE = "profile";
	public static final String PROFILE_UPDATE = "profile/update";
	public static final String REMOVE_PROFILE_PICTURE = "profile/remove-picture";
	public static final String CHANGE_PASSWORD = "user/change-password";
	public static final String USER_FEED = "user/feed";
	public static final String USER_FOLLOW = "user/follow";
	public static final String USER_REVIEWS = "user/reviews";
	public static final String PHOTOS = "user/photos";
	public static final String TAG_ALL = "tag/all";
	public static final String NEAR_BY = "establishment/nearby";
	public static final String ESTABLISHMENT_ALL = "establishment/all";
	public static final String GET_ESTABLISHMENT = "establishment/get";
	public static final String ESTABLISHMENT_SAVE_ACTIONS = "establishment/save-actions";
	public static final String ESTABLISHMENT_PHOTOS = "establishment/photos";
	public static final String ESTABLISHMENT_RATING = "establishment/rating";
	public static final String EMPLOYEE_RATING = "employee/rating";
	public static final String ESTABLISHMENT_COMPARE_LIST = "establishment/compare-list";
	public static final String ESTABLISHMENT_GET_MORE_REVIEWS = "review/more";
	public static final String ESTABLISHMENT_SINGLE_REVIEWS = "review/single";
	public static final String ESTABLISHMENT_ADD_COMMENT = "review/add-comment";
	public static final String ESTABLISHMENT_REVIEW_REPORT = "review/report";
	public static final String ESTABLISHMENT_REVIEW_DELETE = "review/delete";
	public static final String ESTABLISHMENT_REVIEW_SAVE = "review/save";
	public static final String ESTABLISHMENT_REVIEW_REMOVE = "review/remove-photo";
	public static final String REVIEW_PHOTOS_DELETE = "review/photos-delete";

	// The device's last known position, as text, kept by GPSTracker.
	public static String latitude = "0.0";
	public static String longitude = "0.0";

	// Screen density, set by HalpApplication from the display metrics.
	public static float density = 1.0f;

	public static boolean isNearBy = false;
	public static boolean isReviewClick = false;
	public static boolean isProfileImageChanged = false;

	// Categories loaded on the home screen, and the tags picked in the filter.
	public static ArrayList<HomeCategory> mCategories = new ArrayList<HomeCategory>();
	/**
	 * These are plain static lists, so every screen in the process sees and changes the same
	 * instances.
	 */
	public static ArrayList<Tag> mTagsList = new ArrayList<Tag>();

	public static final String FONT_REGULAR = "font/Raleway-Regular.ttf";
	public static final String FONT_SEMI_BOLD = "font/Raleway-SemiBold.ttf";

	/**
	 * These are the HTTP codes compared against HalpResponse.getResponseCode(); screens parse the
	 * body for 200 and 400, and report 408 as a timeout.
	 */
	public static class NetworkResponse {
		public static final int SUCCESS = 200;
		public static final int FAILURE = 400;
		public static final int TIMEOUT = 408;
	}

	/**
	 * Loaded lazily by setFont and kept for the life of the process.
	 */
	private static Typeface regular, semiBold;

	/**
	 * Gives the text field the app's regular font, or its semi-bold one; each is read from the
	 * assets once.
	 */
	public static void setFont(TextView textView, boolean bold) {
		// Both faces are loaded together when regular is null, so semiBold is set whenever regular
		// is.
		if (regular == null) {
			regular = Typeface.createFromAsset(textView.getContext().getAssets(), FONT_REGULAR);
			semiBold = Typeface.createFromAsset(textView.getContext().getAssets(), FONT_SEMI_BOLD);
		}
		textView.setTypeface(bold ? semiBold : regular);
	}

	/**
	 * Tints the status bar with the navigation bar colour (API 21 and later).
	 */
	public static void setStatusBarColor(Activity activity) {
		// Window.setStatusBarColor exists only from API 21, so older devices are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window window = activity.getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(activity.getResources().getColor(R.color.tab_navigation_bar));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the GPS or the network location provider is enabled; otherwise asks the user to
	 * turn location on and answers false.
	 */
	public static boolean getGPSStatus(Activity activity) {
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		if (manager != null) {
			try {
				// Either provider is enough; an exception from the check leaves enabled false.
				enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Answering false also shows this toast, so callers need not show their own message.
		if (!enabled)
			showToastMessage("Please enable location services.");
		return enabled;
	}

	public static void hideSoftKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// A null view is skipped because its window token is needed to hide the keyboard.
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showToastMessage(String message) {
		// The application context lets the toast appear even while the calling activity is
		// finishing.
		Toast.makeText(HalpApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
	}
}
