/*
 * Tests the home screen: a header that shows the stored user at once and the server's copy after
 * resume, a start with no stored user, drawer rows and profile photo opening their screens, sign
 * out with its confirm dialog, the about screen and linked accounts. home signs in and starts the
 * home screen with the intent the login screen started. row taps a drawer row's text and waits
 * until the screen either starts an activity or shows a dialog, then returns the started intent,
 * null when only a dialog came. Tests read the stored user and login id through HalpDB to check
 * what the screens saved or cleared.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telravo.halp.about.AboutActivity;
import com.telravo.halp.modal.User;
import com.telravo.halp.notification.NotificationActivity;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.profiles.MyProfile;
import com.telravo.halp.ui.profiles.MyReviewNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends HalpTestCase {

	private SlideDrawer home() throws Exception {
		return start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The home screen's tab fragment of the type. */
	static <T> T fragment(SlideDrawer home, Class<T> type) {
		// Returns the first support fragment of the given type, or null when none is attached.
		for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		return null;
	}

	/** Whether the drawable is the user's 64-pixel photo from the server, not a 48-pixel placeholder. */
	private static boolean served(Drawable drawable) {
		// Any other drawable kind, or a bitmap of another width, counts as not yet served.
		return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 64;
	}

	/** Taps a drawer row's text and answers the screen it starts (null when it starts none). */
	private Intent row(final SlideDrawer home, int position) throws Exception {
		RecyclerView rows = (RecyclerView) home.findViewById(R.id.recyclerview);
		rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rowText).performClick();
		// Peeking leaves the intent in place for the next line to take; the dialog check covers
		// the sign-out row, which starts nothing and asks first.
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null || dialogShown());
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void theHeaderShowsTheStoredUserAtOnceAndTheServersOnResume() throws Exception {
		Intent next = signIn("asha@example.com", "secret1");
		HalpDB db = new HalpDB(context);
		User stale = new User();
		stale.user_followers = "7";
		// A stored user with a follower count the server does not have is written before the home
		// screen is made, so the header's first values can only come from the database.
		db.setUserCredentials(stale);

		// Only onCreate runs here, so the header shows the stored user before any resume-time
		// fetch.
		ActivityController<SlideDrawer> controller = Robolectric.buildActivity(SlideDrawer.class, next).create();
		final SlideDrawer home = controller.get();
		assertEquals("Asha Rao", text(home, R.id.name));
		assertEquals("7 followers", text(home, R.id.followers));
		controller.start().postCreate(null).resume().visible();
		// After the rest of the lifecycle, the follower count and both pictures must change to the
		// server's values, and the database must hold the new count too.
		waitFor(() -> text(home, R.id.followers).equals("3 followers")
				&& served(((ImageView) home.findViewById(R.id.ivBlur)).getBackground())
				&& served(((ImageView) home.findViewById(R.id.profileimage)).getDrawable()));
		assertEquals("2 following", text(home, R.id.following));
		assertEquals("3", db.getUserCredentials().user_followers);
		db.setCategoryVersionCheck("3");
		// Storing the category version twice keeps the last one, read back as the number 4.
		db.setCategoryVersionCheck("4");
		assertEquals(4, db.getCategoryVersionCheck());
	}

	@Test
	public void theHomeScreenIsMadeAndResumedWhenNoUserIsStored() throws Exception {
		// No sign-in ran, so the home screen goes through its whole lifecycle with nothing stored
		// and must stay open with an empty name.
		SlideDrawer home = Robolectric.buildActivity(SlideDrawer.class, new Intent(context, SlideDrawer.class)).create().start().resume().visible().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertEquals("", text(home, R.id.name));
	}

	@Test
	public void theDrawerRowsOpenTheirScreens() throws Exception {
		SlideDrawer home = home();
		RecyclerView rows = (RecyclerView) home.findViewById(R.id.recyclerview);
		// The reviews row shows the user's review count, which it also passes on in the count
		// extra.
		assertEquals("3", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.review_count)).getText().toString());

		Intent reviews = row(home, 0);
		assertEquals(MyReviewNew.class.getName(), reviews.getComponent().getClassName());
		assertEquals("1", reviews.getStringExtra("userid"));
		assertEquals("yes", reviews.getStringExtra("self"));
		assertEquals("3", reviews.getStringExtra("count"));
		// Row 1 opens the profile screen in edit mode, while the profile photo opens it with type
		// myprofile.
		assertEquals("editprofile", row(home, 1).getStringExtra("type"));
		assertEquals(NotificationActivity.class.getName(), row(home, 2).getComponent().getClassName());
		assertEquals(LinkAccounts.class.getName(), row(home, 3).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), row(home, 4).getComponent().getClassName());

		home.findViewById(R.id.profileimage).performClick();
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("myprofile", profile.getStringExtra("type"));
	}

	@Test
	public void signOutAsksAndOnOkForgetsTheUserAndOpensLogin() throws Exception {
		SlideDrawer home = home();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Both preferences are set first, so their reset after sign out can be seen.
		prefs.edit().putBoolean("SENT_TOKEN_TO_SERVER", true).putString("REGISTRATION_TOKEN", "abc").commit();

		// The sign-out row starts nothing and asks first, so row returns null.
		assertNull(row(home, 5));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to logout?", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(home.isFinishing());
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		HalpDB db = new HalpDB(context);
		assertNull(db.getUserCredentials());
		assertNull(db.getLoginID());
		// Sign out also clears the push token state: the sent flag becomes false and the token
		// "0".
		assertFalse(prefs.getBoolean("SENT_TOKEN_TO_SERVER", true));
		assertEquals("0", prefs.getString("REGISTRATION_TOKEN", ""));
	}

	@Test
	public void cancellingSignOutKeepsTheUser() throws Exception {
		SlideDrawer home = home();
		row(home, 5);
		// The negative button leaves the home screen open, starts nothing and keeps the stored
		// login id.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertNull(shadowOf(home).getNextStartedActivity());
		assertEquals("1001", new HalpDB(context).getLoginID());
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() throws Exception {
		AboutActivity about = start(AboutActivity.class, row(home(), 4));
		assertEquals(context.getString(R.string.app_name), text(about, R.id.tvAppName));
		assertEquals("Version 1.0", text(about, R.id.tvVersion));
	}

	@Test
	public void linkedAccountsTriesGoogleAndShowsItNotLinked() throws Exception {
		LinkAccounts link = start(LinkAccounts.class, row(home(), 3));
		assertEquals("Not linked", text(link, R.id.tvGoogleStatus));
		link.findViewById(R.id.btnGoogleConnect).performClick();
		// Tapping connect shows "Connecting..." at once; once the looper idles the status is back
		// to "Not linked".
		assertEquals("Connecting...", text(link, R.id.tvGoogleStatus));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Not linked", text(link, R.id.tvGoogleStatus));
	}
}
