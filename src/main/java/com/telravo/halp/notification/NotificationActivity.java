/*
 * Shows the push-notification switch. Its state is read from the default shared preferences (true
 * when the key is absent), and each toggle is written back at once. onResume colours the status
 * bar and reports the screen view; a tracker error is only printed.
 */
package com.telravo.halp.notification;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.network.AppConstants;

/**
 * Notification settings: one switch for push notifications, kept in the default shared
 * preferences under PUSH_ENABLED (on unless turned off).
 */
public class NotificationActivity extends Activity {

	public static final String PUSH_ENABLED = "push_notifications";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		CompoundButton push = (CompoundButton)findViewById(R.id.swPush);
		// The state is set before the listener is attached, so this first setChecked does not
		// write back to preferences.
		push.setChecked(prefs.getBoolean(PUSH_ENABLED, true));
		push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// commit writes synchronously, so the value is stored before the listener returns.
				prefs.edit().putBoolean(PUSH_ENABLED, isChecked).commit();
			}
		});
	}

	protected void onResume()
	{
		super.onResume();

		AppConstants.setStatusBarColor(this);

		try
		{
			HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.NOTIFICATION_SETTINGS);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
