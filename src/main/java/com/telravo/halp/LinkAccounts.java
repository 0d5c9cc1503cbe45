/*
 * Links a Google account through Google+ sign-in. The client is built in onCreate, but it connects
 * only when the connect button is tapped. Its connection callbacks then set the status text:
 * "Linked" on connect, and "Not linked" on suspension or failure. onStop disconnects a connected
 * client, and the text keeps whatever the last callback wrote.
 */
package com.telravo.halp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.network.AppConstants;

/**
 * Linked accounts: the Google account row. Connect signs in with Google+ and the status text
 * shows whether the account is linked.
 */
public class LinkAccounts extends Activity implements OnClickListener,
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private TextView googleStatus = null;
	private Button connect = null;
	private GoogleApiClient mGoogleApiClient = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_link_accounts);

		googleStatus = (TextView)findViewById(R.id.tvGoogleStatus);
		connect = (Button)findViewById(R.id.btnGoogleConnect);
		connect.setOnClickListener(this);

		// Building the client does not connect it; the Plus login scope is requested when
		// connect() runs.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN).build();
	}

	@Override
	public void onClick(View v)
	{
		// Only the connect button has this activity as its listener, so an identity check is
		// enough.
		if(v==connect)
		{
			googleStatus.setText("Connecting...");
			// connect() returns at once, and the outcome arrives later in onConnected or
			// onConnectionFailed.
			mGoogleApiClient.connect();
		}
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		googleStatus.setText("Linked");
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		googleStatus.setText("Not linked");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// The ConnectionResult is not inspected, so every failure shows the same text.
		googleStatus.setText("Not linked");
	}

	protected void onStop()
	{
		super.onStop();
		// Only a connected client is disconnected.
		if(mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	protected void onResume()
	{
		super.onResume();

		AppConstants.setStatusBarColor(this);

		try
		{
			HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.LINK_ACCOUNTS);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
