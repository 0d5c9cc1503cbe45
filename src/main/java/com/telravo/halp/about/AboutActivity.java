/*
 * Shows the app name from resources and the installed version name read from the package manager.
 */
package com.telravo.halp.about;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.network.AppConstants;

/**
 * About screen: the app name and its version name.
 */
public class AboutActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		TextView appName = (TextView)findViewById(R.id.tvAppName);
		TextView version = (TextView)findViewById(R.id.tvVersion);

		appName.setText(getString(R.string.app_name));

		String versionName = "";
		try
		{
			// The app looks up its own package, so the lookup normally succeeds; if it throws,
			// versionName stays empty and the text reads "Version ".
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		version.setText("Version " + versionName);
	}

	protected void onResume()
	{
		super.onResume();

		AppConstants.setStatusBarColor(this);

		try
		{
			// Analytics errors are caught so they cannot stop the screen from resuming.
			HalpApplication.getInstance().trackScreenView(AnalyticsScreenNames.ABOUT);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
