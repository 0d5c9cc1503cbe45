/*
 * Activity where the signed-in user changes their password. onCreate loads the login id from the
 * local database. Tapping done validates the three fields and posts old and new passwords to the
 * change-password endpoint in an AsyncTask behind a modal progress dialog. parseResponseJson turns
 * the server status into an alert. On success it first writes the new password into the stored
 * credentials and closes the screen once the alert is dismissed.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePassword extends Activity implements OnClickListener{

	private ImageView done = null;
	private EditText oldpassword = null;
	private EditText newpassword = null;
	private EditText reenterpassword = null;
	/**
	 * This is set once in onCreate from the stored credentials and sent as login_id in the
	 * request.
	 */
	private String login_id = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_change_password);
		
		done = (ImageView)findViewById(R.id.done);
        done.setOnClickListener(this);
        
        oldpassword = (EditText)findViewById(R.id.oldpassword);
		newpassword = (EditText)findViewById(R.id.newpassword);
		reenterpassword = (EditText)findViewById(R.id.reenterpassword);
		
		AppConstants.setFont(oldpassword, false);
		AppConstants.setFont(newpassword, false);
		AppConstants.setFont(reenterpassword, false);
		
		HalpDB halpDB = new HalpDB(this);
		User userCredentials = halpDB.getUserCredentials();
		login_id = userCredentials.login_id;
		
	}

	@Override
	public void onClick(View v)
	{
		if(v==done)
		{
			// Values are trimmed, so a field of only spaces counts as empty, and surrounding
			// spaces are never part of the password.
			String oldPwd = oldpassword.getText().toString().trim();
			String newPwd = newpassword.getText().toString().trim();
			String reEnterPwd = reenterpassword.getText().toString().trim();
			
			boolean isError = false;
			
			// Checks stop at the first empty field, and any empty field gives the same
			// mandatory-field alert.
			if(oldPwd==null || oldPwd.length()==0)
				isError = true;
			else if(newPwd==null || newPwd.length()==0)
				isError = true;
			else if(reEnterPwd==null || reEnterPwd.length()==0)
				isError = true;
			
			if(isError)
				showAlert(getResources().getString(R.string.mandatory_field_error), false);
			else
			{
				// Length is counted after trimming. For example, "abc12 " becomes "abc12", has 5
				// characters and is rejected with a toast instead of an alert.
				if(newPwd!=null && newPwd.length()<6)
					AppConstants.showToastMessage("Password should be of minimum 6 characters length.");
				else
				{
					// The request is sent only when both new-password entries match exactly;
					// otherwise the password_incorrect alert is shown.
					if(newPwd.equals(reEnterPwd))
					{
						// The request body is built on the UI thread before the task starts. It is
						// final so the anonymous task can read it from its background thread.
						final JSONObject changePassword = new JSONObject();
		        		
		        		try
			        	{
		        			changePassword.put("login_id", login_id);
		        			changePassword.put("old_password", oldPwd);
		        			changePassword.put("new_password", newPwd);
		        			changePassword.put("device_type", reenterpassword);
						} 
		        		catch (JSONException e) 
		        		{
							e.printStackTrace();
						}
		        		
		        		AsyncTask<String, String, HalpResponse> changePasswordTask = new AsyncTask<String, String, HalpResponse>() 
		        		{
		        			ProgressDialog progressDialog = null;
		        			NetworkManager manager = null;
		        			
		        			protected void onPreExecute() 
				        	{
		        				super.onPreExecute();
		        				
		        				manager = new NetworkManager(ChangePassword.this);
		        				
		        				try
		        				{
		        					if(progressDialog==null)
					        		{
					        			// The dialog is indeterminate. Its key listener returns
					        			// true for every key, so keys such as back are consumed
					        			// and cannot dismiss it while the request runs.
					        			progressDialog = ProgressDialog.show(ChangePassword.this, "", "Loading...", true);
					        			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
											
											@Override
											public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) 
											{
												try
												{
													progressDialog.setCancelable(false);
												}
												catch(Exception ex)
												{
													ex.printStackTrace();
												}
												
												return true;
											}
										});
					        		}
		        				}
		        				catch(Exception ex)
		        				{
		        					ex.printStackTrace();
		        				}
				        	}
		        			
		        			protected HalpResponse doInBackground(String... postURL) 
		        			{
		        				// This runs off the UI thread and returns whatever HalpResponse
		        				// the network manager produces, including timeout codes.
		        				HalpResponse response = manager.requestPost(changePassword.toString(), AppConstants.BASE_URL + AppConstants.CHANGE_PASSWORD); 
		        				
		        		        return response;
		        			}
		
		        			protected void onPostExecute(HalpResponse result) 
		        			{
		        				super.onPostExecute(result);
		        				
		        				if(progressDialog!=null)
		        	         		progressDialog.dismiss();
		        				
		        				// reEnterPwd equals newPwd at this point, so the value stored on
		        				// success is the new password.
		        				parseResponseJson(result, reEnterPwd);
		        			}
		        		};
	
		        		changePasswordTask.execute();
					}
					else
					{
						String errMsg = getResources().getString(R.string.password_incorrect);
				    	showAlert(errMsg, false);
					}
				}
			}
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so only OK closes it. When isFinish is true, OK also closes
	 * the activity.
	 */
	public void showAlert(String message, final boolean isFinish)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
               .setCancelable(false)
               .setNegativeButton("OK", new DialogInterface.OnClickListener() 
               {
                   public void onClick(DialogInterface dialog, int id) 
                   {
                		dialog.dismiss();
                		
                		if(isFinish)
                			finish();
                   }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Both the SUCCESS and FAILURE codes carry a body with a status field. TIMEOUT shows the
	 * network_timeout alert. Other codes and unreadable JSON show nothing to the user.
	 */
	private void parseResponseJson(HalpResponse halpResponse, String newPassword)
	{
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || 
				halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			String result = halpResponse.getResponse();
			
			System.out.println("RESPONSE : " + result);
			
			JSONObject jsonObj = null;
			
			try
			{
				jsonObj = new JSONObject(result);

				String status = jsonObj.getString("status");
				
				if(status.equals("success"))
				{
					// The stored credentials are updated before the alert. Later reads of the
					// local user record then see the new password even if the screen is left at
					// once.
					HalpDB halpDB = new HalpDB(this);
					User userCredentials = halpDB.getUserCredentials();
					userCredentials.password = newPassword;
					halpDB.setUserCredentials(userCredentials);
					
					String message = jsonObj.getString("message");
					showAlert(message, true);
				}
				else if(status.equals("failure"))
				{
					String message = jsonObj.getString("message");
					showAlert(message, false);
				}
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
		{
			String errMsg = getResources().getString(R.string.network_timeout);
	    	showAlert(errMsg, false);
		}
	}
	
	/**
	 * The screen view is recorded on every resume. Any exception from tracking is caught, so the
	 * screen still shows.
	 */
	protected void onResume()
	{
		super.onResume();
		
		AppConstants.setStatusBarColor(this);
		
		try
        {
            HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.CHANGE_PASSWORD);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
	}
}
