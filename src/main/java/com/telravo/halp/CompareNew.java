/*
 * Compares two establishments side by side: the one named in the launching Intent fills the left
 * column, and the one picked in CompareList fills the right. On first creation the activity starts
 * CompareList for a result. The reply either finishes the screen or starts two independent POSTs
 * to GET_ESTABLISHMENT. Both POSTs share the pendingRequests counter that drives the progress bar.
 * Each reply is parsed by parseResponseJson and written into the column view captured for its
 * request.
 */
package com.telravo.halp;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.util.NetworkUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compares the establishment it was started for with one picked in CompareList: both are loaded
 * from GET_ESTABLISHMENT and shown side by side. Picking nothing closes the screen.
 */
public class CompareNew extends Activity {

	/**
	 * Request code that onActivityResult matches to recognise the picker's answer.
	 */
	private final int REQUEST_COMPARE_LIST = 1;

	private String loginId = null;
	private String establishmentId = null;
	private String latitude = null;
	private String longitude = null;
	private View left = null;
	private View right = null;
	private ProgressBar progressBar = null;
	/**
	 * Requests started but not yet answered. It is changed only in onPreExecute and onPostExecute,
	 * which both run on the UI thread, so the two tasks never race on it.
	 */
	private int pendingRequests = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compare_new);

		// These four extras are reused in both request bodies; CompareList is given the ids under
		// different keys ("loginid", "establishmentid").
		Bundle b = getIntent().getExtras();
		loginId = b.getString("login_id");
		establishmentId = b.getString("establishment_id");
		latitude = b.getString("latitude");
		longitude = b.getString("longitude");

		left = findViewById(R.id.colLeft);
		right = findViewById(R.id.colRight);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// After a recreation such as a rotation, savedInstanceState is non-null, so the picker is
		// not launched a second time.
		if(savedInstanceState == null)
		{
			Intent intent = new Intent(this, CompareList.class);
			intent.putExtra("loginid", loginId);
			intent.putExtra("establishmentid", establishmentId);
			startActivityForResult(intent, REQUEST_COMPARE_LIST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_COMPARE_LIST)
		{
			String otherId = null;
			// A cancelled picker or a missing result Intent leaves otherId null, which the next
			// check handles like an empty pick by finishing.
			if(resultCode == RESULT_OK && data != null)
				otherId = data.getStringExtra("establishmentid");

			if(otherId == null || otherId.isEmpty())
			{
				finish();
				return;
			}

			if(NetworkUtility.isNetAvailable(this))
			{
				// The two replies may arrive in either order; each task writes only into the
				// column it was given, so order does not matter.
				getEstablishment(establishmentId, left);
				getEstablishment(otherId, right);
			}
			else
				AppConstants.showToastMessage("Internet connection not available.");
		}
	}

	/**
	 * Same request as EstablishmentUI's getEstablishment; the reply fills the given column.
	 */
	private void getEstablishment(String id, final View column)
	{
		// org.json drops a key whose value is null, so a missing latitude or longitude extra is
		// simply absent from the body.
		final JSONObject establishmentJson = new JSONObject();
		try
		{
			establishmentJson.put("login_id", loginId);
			establishmentJson.put("establishment_id", id);
			establishmentJson.put("latitude", latitude);
			establishmentJson.put("longitude", longitude);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Incremented before the request starts, so the counter covers the request while
				// it runs in the background.
				pendingRequests++;
				progressBar.setVisibility(View.VISIBLE);
				manager = new NetworkManager(CompareNew.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				return manager.requestPost(establishmentJson.toString(),
						AppConstants.BASE_URL + AppConstants.GET_ESTABLISHMENT);
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// With two requests the first reply takes the count from 2 to 1 and the bar stays,
				// and the second takes it to 0 and hides it.
				if(--pendingRequests == 0)
					progressBar.setVisibility(View.GONE);
				parseResponseJson(result, column);
			}
		}.execute();
	}

	private void parseResponseJson(HalpResponse halpResponse, View column)
	{
		// A 400 reply is parsed as well, because it carries the server's "failure" status and
		// message.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS ||
				halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			try
			{
				JSONObject jsonObj = new JSONObject(halpResponse.getResponse());
				String status = jsonObj.getString("status");

				if(status.equals("success"))
				{
					JSONObject est = jsonObj.getJSONObject("establishment");

					String distance;
					try
					{
						// The server's distance is in miles, and multiplying by 1.60934 gives
						// kilometres: "2.5" becomes 4.02335, formatted as "4.0km"; non-numeric
						// text falls back to "0.0km".
						distance = String.format("%.1f", Float.parseFloat(est.getString("distance")) * 1.60934) + "km";
					}
					catch (NumberFormatException e)
					{
						distance = "0.0km";
					}

					// Photos: the listed ones plus "remaining"; reviews: the listed ones plus
					// "more_reviews", the count EstablishmentUI shows in its REVIEWS header.
					int photos = 0;
					// optJSONObject gives null when "photos" is missing or not an object, so the
					// count stays 0; with 4 thumbs and remaining "6" it is 10.
					JSONObject photosJson = est.optJSONObject("photos");
					if(photosJson != null)
						photos = photosJson.getJSONArray("thumb_urls").length() + Integer.parseInt(photosJson.getString("remaining"));

					int reviews = 0;
					JSONObject reviewsJson = est.optJSONObject("reviews");
					if(reviewsJson != null)
					{
						JSONArray list = reviewsJson.getJSONArray("reviews");
						// For example, 3 listed reviews plus more_reviews 12 gives 15.
						reviews = list.length() + reviewsJson.getInt("more_reviews");
					}

					// No text is set until every value above has been read, so a missing key
					// leaves the column blank and shows the loading-error toast instead.
					setText(column, R.id.tvCmpName, est.getString("name"));
					setText(column, R.id.tvCmpRating, est.getString("establishment_ratings"));
					setText(column, R.id.tvCmpDistance, distance);
					setText(column, R.id.tvCmpAddress, est.getString("address1") + ", " + est.getString("address2")
							+ "\n" + est.getString("locality") + ", " + est.getString("city"));
					setText(column, R.id.tvCmpReviews, reviews + "");
					setText(column, R.id.tvCmpPhotos, photos + "");
				}
				else if(status.equals("failure"))
				{
					AppConstants.showToastMessage(jsonObj.getString("message"));
				}
			}
			catch (Exception e)
			{
				// This catch also takes a NumberFormatException from the "remaining" count, not
				// only JSON errors.
				e.printStackTrace();
				AppConstants.showToastMessage(getResources().getString(R.string.error_loadingUI));
			}
		}
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			// Any other response code shows nothing, and its column stays empty.
			AppConstants.showToastMessage(getResources().getString(R.string.network_timeout));
		}
	}

	/**
	 * The lookup is scoped to the column, so both columns can use the same view ids.
	 */
	private void setText(View column, int id, String text)
	{
		((TextView) column.findViewById(id)).setText(text);
	}

	protected void onResume()
	{
		super.onResume();

		AppConstants.setStatusBarColor(this);

		try
		{
			// Errors from the analytics call are caught so that tracking cannot stop the screen
			// from resuming.
			HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.COMPARE_ESTABLISHMENTS);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
