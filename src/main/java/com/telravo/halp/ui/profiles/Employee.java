/*
 * Shows one employee's profile. onCreate reads the employee id from the launching intent and binds
 * the views, then getProfileData fetches the profile on a background task. parseResponseJson turns
 * the JSON reply into an EmployeeDO, and prepareUI fills the text fields and loads and blurs the
 * photo. The parsed employeeDO field is shared state: the rating bar's touch listener and
 * onActivityResult both read it, and a new rating coming back from the Rating screen is written
 * into it. On back, the activity returns a "refresh" flag telling the caller whether the rating
 * changed; with no network it shows a toast and finishes at once.
 */
package com.telravo.halp.ui.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.EmployeeDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.util.FastBlur;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee extends Activity {
	
	private Context mContext;
	/**
	 * employee_id is used both in the profile request URL and as the extra passed to the Rating
	 * screen.
	 */
	private String employee_id, emp_name, emp_age, profile_pic, emp_rating;
	/**
	 * Null until parseResponseJson reads a success reply; the touch listener and onActivityResult
	 * depend on it being set.
	 */
	private EmployeeDO employeeDO;
	
	private RalewaySemiBoldTextView employeeName, employeeLocation, employeeRating, header_bio,
									header_fee, header_spec, header_cert;
	private RalewayRegularTextView value_bio, value_fee, value_spec, value_cert;
	private RatingBar rating_bar = null;
	private RelativeLayout rlFrame = null;
	private ImageView ivEmployeeImage, ivFrameImage;
	private ProgressBar progressBar;
	
	/**
	 * Request code that onActivityResult matches to recognise the result coming back from the
	 * Rating screen.
	 */
	private final int REQUEST_RATING = 1000;
	
	/**
	 * Set to true once a new rating comes back, then returned to the caller as "refresh" in
	 * onBackPressed.
	 */
	private boolean refreshEstSummary = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_employee);
		
		mContext = this;
		
		// The launching intent must carry extras; if it has none, bundle is null and the getString
		// calls below throw.
		final Bundle bundle = getIntent().getExtras();
		employee_id = bundle.getString("employee_id");
		emp_name = bundle.getString("name");
		emp_age = bundle.getString("emp_age");
		profile_pic = bundle.getString("profile_pic");
		emp_rating = bundle.getString("emp_rating");
		
		// Views must be bound before the fetch, since prepareUI and the toast branch below both
		// use these fields.
		initializeControls();
		
		if(NetworkUtility.isNetAvailable(mContext)) {
			getProfileData();
		} else {
			progressBar.setVisibility(View.GONE);
			AppConstants.showToastMessage("Intenet connection not available.");
			finish();
		}
	}
	
	public void initializeControls() {
		employeeName = (RalewaySemiBoldTextView) findViewById(R.id.name);
		employeeLocation = (RalewaySemiBoldTextView) findViewById(R.id.location);
		employeeRating = (RalewaySemiBoldTextView) findViewById(R.id.rating);
		
		header_bio = (RalewaySemiBoldTextView) findViewById(R.id.header_bio);
		header_fee = (RalewaySemiBoldTextView) findViewById(R.id.header_fee);
		header_spec = (RalewaySemiBoldTextView) findViewById(R.id.header_spec);
		header_cert = (RalewaySemiBoldTextView) findViewById(R.id.header_cert);
		
		value_bio = (RalewayRegularTextView) findViewById(R.id.value_bio);
		value_fee = (RalewayRegularTextView) findViewById(R.id.value_fee);
		value_spec = (RalewayRegularTextView) findViewById(R.id.value_spec);
		value_cert = (RalewayRegularTextView) findViewById(R.id.value_cert);
		
		rlFrame = (RelativeLayout) findViewById(R.id.rlFrame);
		ivEmployeeImage = (ImageView) findViewById(R.id.ivEmployeeImage);
		ivFrameImage = (ImageView) findViewById(R.id.ivFrameImage);
		
		rating_bar = (RatingBar) findViewById(R.id.rating_bar);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// A touch opens the Rating screen once, on its first event, and only after the profile has
		// loaded; returning true keeps the whole gesture from the bar itself.
		rating_bar.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() != MotionEvent.ACTION_DOWN || employeeDO == null)
					return true;
				Intent intent = new Intent(Employee.this, Rating.class);
				intent.putExtra("rate", employeeDO.ratings);
				intent.putExtra("employee_id", employee_id);
				startActivityForResult(intent, REQUEST_RATING);
				return true;
			}
		});
	}
	
	/**
	 * Get employee profile from server.
	 */
	public void getProfileData() {
		// The stored login id becomes a path segment of the profile URL built in doInBackground.
		HalpDB halpDB = new HalpDB(this);
		final String login_id = halpDB.getLoginID();
		
		// onPreExecute and onPostExecute run on the UI thread, and only doInBackground makes the
		// blocking GET request; the non-cancelable dialog stays up until parsing finishes,
		// whatever the outcome.
		new AsyncTask<String, String, HalpResponse>(){
			NetworkManager manager = null;
			ProgressDialog dialog = null;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				dialog = new ProgressDialog(mContext);
				dialog.setMessage("Loading...");
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
				manager = new NetworkManager(Employee.this);
			}
			
			@Override
			protected HalpResponse doInBackground(String... params) {
				// The URL is BASE_URL + PROFILE + "/" + login_id + "/emp/" + employee_id; for
				// example, login "7" and employee "42" end in ".../7/emp/42".
				String strRequestUrl = AppConstants.BASE_URL + AppConstants.PROFILE + "/" + login_id + "/" + "emp"
										+ "/" + employee_id;
				Log.i("REQUEST URL : ", strRequestUrl);
				HalpResponse response = manager.requestGet(strRequestUrl);
				return response;
			}
			
			@Override
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				
				// parseResponseJson shows its own alerts, so a null result here just leaves the
				// views unfilled.
				employeeDO = parseResponseJson(response);
				if(employeeDO!=null)
					prepareUI(employeeDO);
				
				if(dialog!=null)
					dialog.dismiss();
			}
			
		}.execute();
	}
	
	/**
	 * Parse profile response.
	 */
	public EmployeeDO parseResponseJson(HalpResponse halpResponse) {
		// Both SUCCESS and FAILURE codes are expected to carry a JSON body with a "status" field;
		// any other code skips parsing.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || 
				halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			System.out.println(result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				
				// The "user" object is read only on success, so a failure reply without it still
				// shows its message.
				if(status.equals("success")) {
					// Every key is read with getString, so a missing key throws JSONException,
					// which the catch below only prints.
					JSONObject userJson = jsonObj.getJSONObject("user");
					employeeDO = new EmployeeDO();
					
					employeeDO.user_id = userJson.getString("user_id");
					employeeDO.name = userJson.getString("name");
					employeeDO.city = userJson.getString("city");
					employeeDO.phone_number = userJson.getString("phone_number");
					employeeDO.about_yourself = userJson.getString("about_yourself");
					employeeDO.profile_photo = userJson.getString("profile_photo");
					employeeDO.thumb_url = userJson.getString("thumb_url");
					employeeDO.photos = userJson.getString("photos");
					employeeDO.been_here = userJson.getString("been_here");
					employeeDO.bookmarks = userJson.getString("bookmarks");
					employeeDO.followers = userJson.getString("followers");
					employeeDO.following = userJson.getString("following");
					employeeDO.follow = userJson.getString("follow");
					employeeDO.reviews = userJson.getString("reviews");
					employeeDO.ratings = userJson.getString("ratings");
					employeeDO.account_type = userJson.getString("account_type");
					
					employeeDO.bio = userJson.getString("bio");
					employeeDO.fee = userJson.getString("fee");
					employeeDO.specialization = userJson.getString("specialization");
					employeeDO.certificates = userJson.getString("certificates");
				} 
				else if(status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The field is returned rather than a local, so a "failure" status returns whatever
			// employeeDO already held, which is null on first load.
			return employeeDO;
		}
		
		// Only a timeout gets an alert; any other response code returns null without telling the
		// user.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
		return null;
	}
	
	/**
	 * Prepare UI.
	 */
	private void prepareUI(EmployeeDO employeeDO) {
		employeeName.setText(employeeDO.name);
		employeeLocation.setText(employeeDO.city);
		employeeRating.setText(employeeDO.ratings);
		// ratings must parse as a float: "4.5" sets four and a half stars, while a non-numeric
		// string throws NumberFormatException.
		rating_bar.setRating(Float.parseFloat(employeeDO.ratings));
		
		// For each section, a non-empty value makes the header and value visible; an empty one
		// writes "N/A" and leaves visibility as the layout set it.
		if(employeeDO.bio.length()>0) {
			header_bio.setVisibility(View.VISIBLE);
			value_bio.setVisibility(View.VISIBLE);
			value_bio.setText(employeeDO.bio);
		} else
			value_bio.setText("N/A");
		
		if(employeeDO.fee.length()>0) {
			header_fee.setVisibility(View.VISIBLE);
			value_fee.setVisibility(View.VISIBLE);
			value_fee.setText(employeeDO.fee);
		} else
			value_fee.setText("N/A");
		
		if(employeeDO.specialization.length()>0) {
			header_spec.setVisibility(View.VISIBLE);
			value_spec.setVisibility(View.VISIBLE);
			value_spec.setText(employeeDO.specialization);
		} else
			value_spec.setText("N/A");
		
		if(employeeDO.certificates.length()>0) {
			header_cert.setVisibility(View.VISIBLE);
			value_cert.setVisibility(View.VISIBLE);
			value_cert.setText(employeeDO.certificates);
		} else
			value_cert.setText("N/A");
		
		
		// An empty photo URL skips image loading, so the frame keeps its layout background.
		if(employeeDO.profile_photo.length() > 0) {
			ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();

			// Volley's ImageLoader can call onResponse first with a null bitmap on a cache miss
			// and again once the image loads, so the null check below waits for the real bitmap.
			imageLoader.get(employeeDO.profile_photo, new ImageLoader.ImageListener() {

		        @Override
		        public void onErrorResponse(VolleyError error) {
		            Log.e("onErrorResponse", "" + error);
		        }

		        @Override
		        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

		            if (response.getBitmap() != null) {
		                Bitmap bitmap = response.getBitmap();
		                ivEmployeeImage.setImageBitmap(bitmap);
		                	
		                	try {
		                			// A blurred copy of the photo becomes the frame's background;
		                			// if blurring throws, the error is only printed and the sharp
		                			// photo is still shown.
		                			rlFrame.setBackgroundDrawable(new BitmapDrawable(getResources(), FastBlur.doBlur(bitmap, 50, false)));
		                	} catch (Exception e) {
								e.printStackTrace();
							}
		            }
		        }
		    });
		} else
			Log.e("Employee", "No profile photo.");
	}
	
	/**
	 * Modal message with a single OK button; setCancelable(false) means the back key does not
	 * dismiss it.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK result from the Rating screen is handled; it must return a "rate" string
		// extra that parses as a float.
		if(resultCode == RESULT_OK) {
			if(requestCode == REQUEST_RATING) {
				String rating = data.getExtras().getString("rate");
				// employeeDO is non-null here because the touch listener starts the Rating screen
				// only after the profile has loaded.
				employeeDO.ratings = rating;
				rating_bar.setRating(Float.parseFloat(employeeDO.ratings));
    			employeeRating.setText(employeeDO.ratings);
    			
    			refreshEstSummary = true;
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The status bar colour is set again on every resume, not just once at creation.
		AppConstants.setStatusBarColor(this);
		
		try {
			// A failure in screen tracking is caught and printed, so it never stops the screen
			// from resuming.
			HalpApplication.getInstance().trackScreenView("Employee Profile");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		// The result is always RESULT_OK, so the caller must read "refresh" to learn whether the
		// rating changed.
		intent.putExtra("refresh", refreshEstSummary);
		setResult(RESULT_OK, intent);
		
		super.onBackPressed();
	}
}
