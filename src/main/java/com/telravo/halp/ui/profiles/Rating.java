/*
 * Shows a panel that slides in, where the user picks a star rating for an employee and submits it.
 * Tapping the submit view slides the panel out and posts the login id, employee id and rating in
 * the background behind a progress dialog. On success, the overall rating from the response goes
 * back to the caller as the "rate" extra with RESULT_OK. A failure marked for display, or a
 * timeout, shows an alert whose OK returns RESULT_CANCELED. Back slides the panel out and finishes
 * once the animation ends.
 */
package com.telravo.halp.ui.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.telravo.halp.R;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import org.json.JSONObject;

public class Rating extends Activity implements View.OnClickListener {

	private LinearLayout ratinglayout = null;

	private Animation animation = null;

	private RalewaySemiBoldTextView change = null;

	private ProgressDialog progressDialog = null;

	private RatingBar rating_bar = null;

	/**
	 * Stays empty unless the starting Intent supplies employee_id.
	 */
	private String employee_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rating);

		ratinglayout = (LinearLayout) findViewById(R.id.ratinglayout);

		rating_bar = (RatingBar) findViewById(R.id.rating_bar);

		change = (RalewaySemiBoldTextView) findViewById(R.id.change);
		change.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			employee_id = bundle.getString("employee_id");
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The slide-in replays each time the window regains focus, not only the first time it is
		// shown.
		if (hasFocus) {
			ratinglayout.startAnimation(AnimationUtils.loadAnimation(this,
					R.anim.slide_in));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled;

		// Only the first Back key-down of a press starts the slide-out; it is not passed to super,
		// and the activity closes through finish when the animation ends.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {

			animationEnd(true);

			handled = false;

		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;

	}

	/**
	 * Plays the slide-out on the panel; only when isFromBack is true does the end of the animation
	 * finish the activity. The submit path passes false and leaves finishing to parseResponse or
	 * the alert.
	 */
	public void animationEnd(final boolean isFromBack) {

		animation = AnimationUtils.loadAnimation(this, R.anim.slie_out);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (isFromBack) {

					finish();
				}
			}

		});

		ratinglayout.startAnimation(animation);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {

		// The tap is matched by comparing the view with the submit view.
		if (change == v) {
			animationEnd(false);

			HalpDB halpDB = new HalpDB(this);
			String login_id = halpDB.getLoginID();

			// The rating float is sent as a string, e.g. 3.5 becomes "3.5".
			float rate = rating_bar.getRating();
			final JSONObject rateJSON = new JSONObject();
			try {
				rateJSON.put("login_id", login_id);
				rateJSON.put("employee_id", employee_id);
				rateJSON.put("rate", "" + rate);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			System.out.println("Sending JSON:" + rateJSON.toString());

			new AsyncTask<String, String, HalpResponse>() {
				NetworkManager manager = null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					manager = new NetworkManager(Rating.this);
					try {
						// The dialog is created once and shown again on later submits. Its key
						// listener returns true for every key, Back included, so keys cannot
						// dismiss it while the request runs.
						if (progressDialog == null) {
							progressDialog = ProgressDialog.show(Rating.this,
									"", "Loading...", true);
							progressDialog
									.setOnKeyListener(new DialogInterface.OnKeyListener() {
										@Override
										public boolean onKey(
												DialogInterface adialog,
												int keyCode, KeyEvent event) {
											try {
												progressDialog.setCancelable(false);
											} catch (Exception ex) {
												ex.printStackTrace();
											}
											return true;
										}
									});
						} else
							progressDialog.show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				protected HalpResponse doInBackground(String... params) {

					return manager.requestPost(rateJSON.toString(),
							AppConstants.BASE_URL
									+ AppConstants.EMPLOYEE_RATING);
				}

				@Override
				protected void onPostExecute(HalpResponse result) {
					super.onPostExecute(result);
					// The progress dialog is dismissed before parsing, so any alert or finish that
					// follows happens with it gone.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					parseResponse(result);
				}
			}.execute();

		}
	}

	private void parseResponse(HalpResponse halpResponse) {

		// SUCCESS and FAILURE codes both carry a JSON body whose status decides the result;
		// TIMEOUT shows an alert, and other codes do nothing.
		if ((halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS)
				|| (halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)) {
			String result = halpResponse.getResponse();
			System.out.println("RESPONSE : " + result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					String overallRating = jsonObj.getString("rating");
					Intent intent = new Intent();
					intent.putExtra("rate", overallRating);
					setResult(RESULT_OK, intent);
					finish();
				} else if (status.equals("failure")) {
					// A failure alert appears only when display is "show", in any case; otherwise
					// nothing is shown and the screen stays open.
					if (jsonObj.has("display")
							&& jsonObj.getString("display")
									.equalsIgnoreCase("show")) {
						String message = jsonObj.getString("message");
						showAlert(message);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	public void showAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							// OK also closes the progress dialog and ends the activity with
							// RESULT_CANCELED, so every alert from this class closes the rating
							// screen.
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								if (progressDialog != null)
									progressDialog.dismiss();
								setResult(RESULT_CANCELED);
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.setStatusBarColor(this);
	}

}
