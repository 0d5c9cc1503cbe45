/*
 * Checks, under Robolectric, how pushed JSON messages become notifications and where tapping them
 * leads. push delivers a payload to the listener service, and open checks a notification's title
 * and text and returns the Intent its tap would launch. Review and follow payloads must open their
 * screens with the id copied across, and back on those screens must finish them and start the
 * drawer home. Payloads missing their JSON, kind or id post nothing, and neither does any payload
 * while the settings switch is off.
 */
package com.telravo.halp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dormerix.gcm.MyGcmListenerService;
import com.telravo.halp.notification.NotificationActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.SingleReviewNew;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends HalpTestCase {

	/** Delivers one push message as the GCM stand-in does and returns the posted notifications. */
	private List<Notification> push(String json) {
		// The listener reads the sender and the JSON body from these two extras; building the
		// service with this Intent and calling startCommand once delivers exactly one message.
		Intent message = new Intent(context, MyGcmListenerService.class);
		message.putExtra("from", "1234567890");
		message.putExtra("message", json);
		Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
		// getAllNotifications returns every notification the shadow manager currently holds, not
		// only those this call posted.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The notification's title and text, and the Intent its tap starts. */
	private Intent open(Notification notification, String title, String text) {
		assertEquals(title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved Intent is the one wrapped in the notification's content PendingIntent, so the
		// test can inspect the tap's target without launching anything.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	/**
	 * getNextStartedActivity removes the entry it returns, so each call checks the start caused by
	 * this one back press.
	 */
	private void backGoesHome(android.app.Activity screen) {
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		assertEquals(SlideDrawer.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aReviewPushOpensThatReviewAndBackGoesHome() throws Exception {
		signIn("asha@example.com", "secret1");
		List<Notification> posted = push("{\"notify_for\":\"review\",\"review_id\":\"3\"}");
		assertEquals(1, posted.size());
		Intent tap = open(posted.get(0), "Review Notification", "Your review was commented.");
		assertEquals(SingleReviewNew.class.getName(), tap.getComponent().getClassName());
		assertEquals("3", tap.getStringExtra("review_id"));

		SingleReviewNew review = start(SingleReviewNew.class, tap);
		final TextView text = (TextView) review.findViewById(R.id.tvReview);
		// The review body loads asynchronously, so the test polls until the loaded text replaces
		// whatever the view shows first.
		waitFor(() -> text.getText().toString().startsWith("Quiet, airy studio"));
		backGoesHome(review);
		// The first entry must now carry id 4, so a second review push has to replace the earlier
		// notification instead of adding another before it.
		Notification next = push("{\"notify_for\":\"review\",\"review_id\":\"4\"}").get(0);
		assertEquals("4", open(next, "Review Notification", "Your review was commented.").getStringExtra("review_id"));
	}

	@Test
	public void aFollowPushOpensTheFollowersAndBackGoesHome() throws Exception {
		signIn("asha@example.com", "secret1");
		List<Notification> posted = push("{\"notify_for\":\"follow\",\"user_id\":\"1\"}");
		assertEquals(1, posted.size());
		Intent tap = open(posted.get(0), "Follow Notification", "Someone following.");
		assertEquals(FollowingActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("1", tap.getStringExtra("user_id"));
		assertEquals("followers", tap.getStringExtra("followtype"));

		FollowingActivity followers = start(FollowingActivity.class, tap);
		final ListView list = (ListView) followers.findViewById(R.id.lvFollowing);
		// Three follower rows are expected, and the title bar must read Followers, matching the
		// followtype extra checked above.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("Followers", ((TextView) followers.findViewById(R.id.topnavibar)).getText().toString());
		backGoesHome(followers);
	}

	@Test
	public void aMessageWithoutItsJsonOrItsIdPostsNothing() throws Exception {
		// Three rejected shapes: an empty body, a review kind that carries user_id instead of
		// review_id, and a review_id with no notify_for kind.
		assertTrue(push("").isEmpty());
		assertTrue(push("{\"notify_for\":\"review\",\"user_id\":\"1\"}").isEmpty());
		assertTrue(push("{\"review_id\":\"3\"}").isEmpty());
	}

	@Test
	public void theSettingsSwitchTurnsPushesOffAndShowsItsState() throws Exception {
		NotificationActivity settings = start(NotificationActivity.class, new Intent(context, NotificationActivity.class));
		CompoundButton swPush = (CompoundButton) settings.findViewById(R.id.swPush);
		// With nothing stored yet the switch reads as on; one click must store false under
		// PUSH_ENABLED, after which a valid review push is dropped.
		assertTrue(swPush.isChecked());
		swPush.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NotificationActivity.PUSH_ENABLED, true));
		assertTrue(push("{\"notify_for\":\"review\",\"review_id\":\"3\"}").isEmpty());

		// A fresh instance must read the stored false back into the switch, so its state comes
		// from preferences rather than from the earlier instance.
		settings = start(NotificationActivity.class, new Intent(context, NotificationActivity.class));
		assertFalse(((CompoundButton) settings.findViewById(R.id.swPush)).isChecked());
	}
}
