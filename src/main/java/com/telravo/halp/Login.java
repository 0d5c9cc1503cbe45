/*
 * The launcher's sign-in screen. When HalpDB already holds a login id, onCreate goes straight to
 * SlideDrawer without building any views. Otherwise a tap on sign-in checks the two fields, then
 * posts them to SIGN_IN from an AsyncTask behind a modal progress dialog. parseResponseJson turns
 * a success reply into a User, replaces the stored credentials and opens home. Server failure
 * messages and timeouts are shown in an alert.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.SlideDrawer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher: the sign-in screen. A user already stored in HalpDB goes straight to SlideDrawer.
 */
public class Login extends Activity implements OnClickListener{

	private EditText email = null;
	private EditText password = null;
	private Button signin = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		HalpDB halpDB = new HalpDB(this);
		// This check runs before setContentView, so for a stored user the view fields stay null
		// and no listener is set.
		if(halpDB.getLoginID() != null)
		{
			openHome();
			return;
		}

		setContentView(R.layout.activity_login);

		email = (EditText)findViewById(R.id.etEmail);
		password = (EditText)findViewById(R.id.etPassword);
		signin = (Button)findViewById(R.id.btnSignIn);
		signin.setOnClickListener(this);

		AppConstants.setFont(email, false);
		AppConstants.setFont(password, false);
	}

	private void openHome()
	{
		Intent intent = new Intent(this, SlideDrawer.class);
		startActivity(intent);
		// Finishing removes sign-in from the back stack, so Back from home does not return here.
		finish();
	}

	@Override
	public void onClick(View v)
	{
		if(v==signin)
		{
			// Both values are trimmed, so spaces around the password are dropped, and input of
			// spaces only counts as empty.
			final String emailId = email.getText().toString().trim();
			final String pwd = password.getText().toString().trim();

			if(emailId.length()==0 || pwd.length()==0)
			{
				AppConstants.showToastMessage(getString(R.string.mandatory_field_error));
				return;
			}

			AppConstants.hideSoftKeyboard(this, password);

			final JSONObject signinJson = new JSONObject();
			try
			{
				signinJson.put("email", emailId);
				signinJson.put("password", pwd);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// The task captures emailId and pwd, so parseResponseJson receives the typed values
			// alongside the reply.
			AsyncTask<String, String, HalpResponse> signinTask = new AsyncTask<String, String, HalpResponse>()
			{
				ProgressDialog progressDialog = null;
				NetworkManager manager = null;

				protected void onPreExecute()
				{
					super.onPreExecute();
					manager = new NetworkManager(Login.this);
					try
					{
						// The dialog is indeterminate; if showing it throws, progressDialog stays
						// null and the request still runs.
						progressDialog = ProgressDialog.show(Login.this, "", "Loading...", true);
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event)
							{
								// Consuming every key, Back included, keeps the dialog up until
								// the reply dismisses it.
								return true;
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}

				protected HalpResponse doInBackground(String... params)
				{
					return manager.requestPost(signinJson.toString(), AppConstants.BASE_URL + AppConstants.SIGN_IN);
				}

				protected void onPostExecute(HalpResponse result)
				{
					super.onPostExecute(result);
					// The dialog is dismissed for every response code, before parsing.
					if(progressDialog!=null)
						progressDialog.dismiss();
					parseResponseJson(result, emailId, pwd);
				}
			};
			signinTask.execute();
		}
	}

	/**
	 * The user fields are read from the answer itself, or from its "user" object when it has one
	 * (the shape MyProfile reads); key names are those of the profile answer.
	 */
	private void parseResponseJson(HalpResponse halpResponse, String emailId, String pwd)
	{
		// Codes other than 200, 400 and 408 end here with no message to the user.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS ||
				halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			String result = halpResponse.getResponse();
			System.out.println("RESPONSE : " + result);
			try
			{
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");

				if(status.equals("success"))
				{
					// For example, {"status":"success","user":{...}} is read from "user", while a
					// flat reply is read from its top level.
					JSONObject jsonUser = jsonObj.has("user") ? jsonObj.getJSONObject("user") : jsonObj;

					User user = new User();
					// login_id, user_id and name are required: if one is missing, getString
					// throws, the catch below only prints it, and the screen stays as it is.
					user.login_id = jsonUser.getString("login_id");
					user.user_id = jsonUser.getString("user_id");
					user.name = jsonUser.getString("name");
					// Email and password are taken from what was typed, not from the reply;
					// login_type is fixed to "NATIVE".
					user.email = emailId;
					user.password = pwd;
					user.login_type = "NATIVE";
					// Optional fields default to "" for text and "0" for counts.
					user.server_token = jsonUser.optString("server_token", "");
					user.current_location = jsonUser.optString("city", "");
					user.phone = jsonUser.optString("phone_number", "");
					user.about = jsonUser.optString("about_yourself", "");
					user.photoURL = jsonUser.optString("profile_photo", "");
					user.user_followers = jsonUser.optString("followers", "0");
					user.user_following = jsonUser.optString("following", "0");
					user.user_reviews = jsonUser.optString("reviews", "0");
					user.user_beenhere = jsonUser.optString("been_here", "0");
					user.user_bookmarks = jsonUser.optString("bookmarks", "0");
					user.user_rating = jsonUser.optString("ratings", "0");

					// Both tables only ever insert, so earlier rows are dropped first.
					HalpDB halpDB = new HalpDB(this);
					halpDB.clearUserCredentials();
					halpDB.clearLoginCredentials();
					// The second value stored is the status text, which on this branch is always
					// "success".
					halpDB.setLoginCredentials(emailId, status);
					halpDB.setUserCredentials(user);

					openHome();
				}
				else if(status.equals("failure"))
				{
					showAlert(jsonObj.getString("message"));
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	/**
	 * The alert cannot be cancelled by touching outside it or pressing Back; only OK closes it.
	 */
	public void showAlert(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setNegativeButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onResume()
	{
		super.onResume();

		AppConstants.setStatusBarColor(this);

		try
		{
			HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.SIGN_IN);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
