package com.telravo.halp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.EstablishmentUI;

import halpserver.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against a fresh backend stand-in, with the device at the seed's city. */
@RunWith(RobolectricTestRunner.class)
public abstract class HalpTestCase {

	protected BackendServer server;
	protected Context context;

	@Before
	public void startBackend() {
		server = BackendServer.start(0);
		// BASE_URL is static, so every test points it at its own new server.
		AppConstants.BASE_URL = server.baseUrl();
		context = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(12.9716);
		location.setLongitude(77.5946);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(location);
	}

	@After
	public void stopBackend() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds: background tasks answer on it. The looper's
	 * clock moves on with the wait, so delayed posts such as the image loader's batched replies run.
	 */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// This is a wall-clock limit: a condition that never holds fails after 15 seconds instead
		// of hanging.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// The real sleep gives background threads time to answer before the next looper turn.
			Thread.sleep(20);
		}
	}

	/** Signs in through the launcher and returns the started home screen's intent. */
	protected Intent signIn(String email, String password) throws Exception {
		final Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.etEmail)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(R.id.btnSignIn).performClick();
		waitFor(new Callable<Boolean>() {
			// An error dialog also ends the wait, so a refused sign-in does not run to the
			// timeout. The intent returned is then null.
			public Boolean call() { return login.isFinishing() || dialogShown(); }
		});
		return shadowOf(login).getNextStartedActivity();
	}

	/** Whether an alert other than a progress dialog is showing. */
	protected boolean dialogShown() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A progress dialog is an AlertDialog too. It is excluded so that a spinner does not count
		// as an answer.
		return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
	}

	/** The intent the feed and the lists open an establishment with. */
	protected Intent establishmentIntent(String establishmentId) {
		Intent intent = new Intent(context, EstablishmentUI.class);
		intent.putExtra("establishmentid", establishmentId);
		intent.putExtra("latitude", AppConstants.latitude);
		intent.putExtra("longitude", AppConstants.longitude);
		intent.putStringArrayListExtra("tags", new ArrayList<String>());
		return intent;
	}

	/** Starts an activity with the given intent and runs the looper until it has loaded. */
	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs what the lifecycle posted to the looper before the activity is handed back.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Asserts that each of the ImageViews under the parent has a picture to show. */
	protected static void assertPictured(View parent, int... ids) {
		for (int id : ids)
			assertNotNull(((ImageView) parent.findViewById(id)).getDrawable());
	}

	/** Asserts that each of the laid-out views ends inside the activity's window. */
	protected static void assertInside(Activity activity, int... ids) {
		for (int id : ids) {
			View view = activity.findViewById(id);
			int[] at = new int[2];
			view.getLocationInWindow(at);
			// at[0] is the left edge in window coordinates. The view needs a width, and its right
			// edge must not pass the window's.
			assertTrue(view.getWidth() > 0 && at[0] + view.getWidth() <= activity.getWindow().getDecorView().getWidth());
		}
	}

	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
