/*
 * Robolectric tests for the establishment detail screen reached from search results. The static
 * helpers are package-visible so other test classes can reuse them with their own HalpTestCase;
 * open() needs a signed-in session, which its one-argument overload sets up before searching. The
 * tests check the rendered details, that the bookmark, check-in and been-here toggles change and
 * are still changed on a fresh open and in the bookmarks list, the intents started for call,
 * directions, share, camera and reviews, and the alerts for an id the server rejects and for a
 * stopped backend.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.establishment.EstablishmentReview;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.establishment.WriteReviewNew;
import com.telravo.halp.ui.profiles.UserProfile;
import com.telravo.halp.util.GPSTracker;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EstablishmentTest extends HalpTestCase {

	/**
	 * Searches from the home screen as SlideDrawer does, taps the first row of the results and
	 * starts EstablishmentUI with the intent the row builds, loaded.
	 */
	static EstablishmentUI open(HalpTestCase test, String search) throws Exception {
		// Constructed only for its side effects, since the reference is not kept; it is created
		// with the test context before the list starts.
		new GPSTracker(test.context);
		Intent intent = new Intent(test.context, EstablishmentAll.class);
		// These extras match the list's default sort: distance, descending, opened from search.
		intent.putExtra("orderby", "desc");
		intent.putExtra("searchby", search);
		intent.putExtra("sortby", "distance");
		intent.putExtra("fromwhere", "search");
		final EstablishmentAll all = test.start(EstablishmentAll.class, intent);
		final RecyclerView list = (RecyclerView) all.findViewById(R.id.list);
		// Unlike binding rows through the adapter, this reads real children, so it waits until the
		// RecyclerView has laid out at least one and then clicks the first.
		test.waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.main).performClick();
		final EstablishmentUI ui = test.start(EstablishmentUI.class, shadowOf(all).getNextStartedActivity());
		// The detail screen counts as loaded once its progress layout is GONE.
		test.waitFor(() -> ui.findViewById(R.id.progresslayout).getVisibility() == View.GONE);
		return ui;
	}

	/**
	 * The signed-in user and this search select the establishment whose id is later asserted as
	 * "1".
	 */
	static EstablishmentUI open(HalpTestCase test) throws Exception {
		test.signIn("asha@example.com", "secret1");
		return open(test, "Iron Temple");
	}

	/** Hands the finished child's result back to the caller that started it with the intent. */
	static void returnTo(android.app.Activity caller, Intent started, android.app.Activity child) {
		// The child's own result code and intent are passed back; idling the main looper then runs
		// whatever the caller's result handling posted before the test asserts.
		shadowOf(caller).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(android.app.Activity activity, int id) {
		// Searches the whole decor view, so views outside the content layout are found too.
		return text(activity.getWindow().getDecorView(), id);
	}

	static int icon(EstablishmentUI ui, int id) {
		return shadowOf(((android.widget.ImageView) ui.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheEstablishment() throws Exception {
		EstablishmentUI ui = open(this);
		assertEquals("Iron Temple Gym", text(ui, R.id.establishment_name));
		assertEquals("Indiranagar, Bengaluru", text(ui, R.id.establishment_location));
		assertEquals("4.0", text(ui, R.id.establishment_rating));
		assertEquals(4.0f, ((RatingBar) ui.findViewById(R.id.rating_bar)).getRating(), 0.01);
		assertEquals("12, 100 Feet Road, Above Cafe Dalia", text(ui, R.id.establishment_address));
		// Distance depends on the device location, so only its shape is checked, for example
		// "3.1km" with exactly one decimal.
		assertTrue(text(ui, R.id.direction).matches("[0-9]+\\.[0-9]km"));
		assertTrue(((NetworkImageView) ui.findViewById(R.id.banner)).getImageURL().endsWith("banner_1.png"));
		assertTrue(((NetworkImageView) ui.findViewById(R.id.map)).getImageURL().endsWith("12.9784,77.6408"));
		assertPictured(ui.getWindow().getDecorView(), R.id.call, R.id.writereview, R.id.camera, R.id.share);

		// Both the photo roll and the rate-card strip stop at five children, the fifth being a
		// text tile that reads "1\nMore".
		ViewGroup photos = (ViewGroup) ui.findViewById(R.id.llPhotoRoll);
		assertEquals(5, photos.getChildCount());
		assertEquals("1\nMore", ((TextView) photos.getChildAt(4)).getText().toString());
		ViewGroup cards = (ViewGroup) ui.findViewById(R.id.llRateImages);
		assertEquals(5, cards.getChildCount());
		assertEquals("1\nMore", ((TextView) cards.getChildAt(4)).getText().toString());
		ViewGroup features = (ViewGroup) ui.findViewById(R.id.llFeature);
		assertEquals("EQUIPMENT", text(features.getChildAt(0), R.id.header));
		assertEquals("FEATURES", text(features.getChildAt(1), R.id.header));
		assertEquals("Parking, Air Conditioned", ((TextView) ((ViewGroup) features.getChildAt(1).findViewById(R.id.textlayout)).getChildAt(0)).getText().toString());

		assertTrue(text(ui, R.id.timings).contains("05:30 AM - 01:00 PM"));
		// Open status depends on the time the test runs, so any of the three labels is accepted.
		assertTrue(Arrays.asList("Open Now", "Break Time", "Closed").contains(text(ui, R.id.openstatus)));

		ViewGroup trainers = (ViewGroup) ((ViewGroup) ui.findViewById(R.id.llTrainers)).getChildAt(0);
		assertEquals("TRAINERS", text(trainers, R.id.header_trainers));
		ViewGroup rows = (ViewGroup) trainers.findViewById(R.id.llTrainersList);
		assertEquals("Karan Das", text(rows.getChildAt(0), R.id.trainername));
		assertEquals("4.3", text(rows.getChildAt(0), R.id.trainerrating));

		// Three of the four reviews are listed and the rest sit behind "Read 1 More"; one listed
		// review belongs to the signed-in user and is labelled "You".
		ViewGroup reviews = (ViewGroup) ui.findViewById(R.id.llReviewsList);
		assertEquals(3, reviews.getChildCount());
		assertEquals("REVIEWS(4)", text(ui, R.id.header_reviews));
		assertEquals("Read 1 More", text(ui, R.id.tvReadMore));
		boolean own = false;
		for (int i = 0; i < reviews.getChildCount(); i++)
			own |= text(reviews.getChildAt(i), R.id.reviewername).equals("You");
		assertTrue(own);
	}

	@Test
	public void bookmarkCheckInAndBeenHereToggleAndStay() throws Exception {
		final EstablishmentUI ui = open(this);
		assertEquals(R.drawable.icon_establishment_actions_bookmark_off, icon(ui, R.id.bookmark));
		assertEquals(R.drawable.icon_establishment_actions_checkin_on, icon(ui, R.id.checkin));
		assertEquals(R.drawable.icon_establishment_actions_been_here_on, icon(ui, R.id.beenhere));
		// Each toggle is clicked in turn, and the loop waits until that icon's resource differs
		// from before, since the change comes after a server answer.
		for (final int id : new int[] {R.id.bookmark, R.id.checkin, R.id.beenhere}) {
			final int before = icon(ui, id);
			click(ui, id);
			waitFor(() -> icon(ui, id) != before);
		}

		// A fresh open reloads from the server, so all three icons being flipped shows that the
		// changes were kept.
		EstablishmentUI again = open(this, "Iron Temple");
		assertEquals(R.drawable.icon_establishment_actions_bookmark_on, icon(again, R.id.bookmark));
		assertEquals(R.drawable.icon_establishment_actions_checkin_off, icon(again, R.id.checkin));
		assertEquals(R.drawable.icon_establishment_actions_been_here_off, icon(again, R.id.beenhere));

		// Opens the user's own bookmark list; the extras name the action type and mark it as the
		// signed-in user's own.
		Intent intent = new Intent(context, BookmarksActivity.class);
		intent.putExtra("actiontype", "bookmark");
		intent.putExtra("self", "yes");
		final BookmarksActivity bookmarks = start(BookmarksActivity.class, intent);
		final android.widget.ListView list = (android.widget.ListView) bookmarks.findViewById(R.id.lvBookmarks);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			listed |= text(list.getAdapter().getView(i, null, list), R.id.tvPhotoUserName).equals("Iron Temple Gym");
		assertTrue(listed);
	}

	@Test
	public void callDirectionsShareAndCamera() throws Exception {
		EstablishmentUI ui = open(this);
		click(ui, R.id.call);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("08041230001", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent call = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:08041230001", call.getDataString());

		// Directions open the maps app with the device location as source and the establishment's
		// coordinates as destination.
		click(ui, R.id.directionslayout);
		Intent maps = shadowOf(ui).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", maps.getComponent().getPackageName());
		assertTrue(maps.getDataString().endsWith("saddr=12.9716,77.5946&daddr=12.9784,77.6408"));

		click(ui, R.id.share);
		Intent chooser = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is a link built from the server's base URL and the establishment id.
		assertEquals(server.baseUrl() + "establishment/1", send.getStringExtra(Intent.EXTRA_TEXT));

		click(ui, R.id.camera);
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Add Photo", choice.getTitle().toString());
		// Item 1 of the "Add Photo" dialog starts a pick intent for a result.
		choice.clickOnItem(1);
		org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(ui).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returning RESULT_OK with an empty intent must leave the progress layout hidden.
		shadowOf(ui).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent());
		assertEquals(View.GONE, ui.findViewById(R.id.progresslayout).getVisibility());
	}

	@Test
	public void reviewsOpenTheirScreens() throws Exception {
		EstablishmentUI ui = open(this);
		ViewGroup reviews = (ViewGroup) ui.findViewById(R.id.llReviewsList);
		for (int i = 0; i < reviews.getChildCount(); i++) {
			View review = reviews.getChildAt(i);
			review.findViewById(R.id.reviewerimage).performClick();
			Intent profile = shadowOf(ui).getNextStartedActivity();
			// Tapping the image of the user's own review starts nothing; other reviewers open
			// their profiles, with ids 2 to 4.
			if (text(review, R.id.reviewername).equals("You")) {
				assertNull(profile);
			} else {
				assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
				assertTrue(profile.getStringExtra("userid").matches("[234]"));
			}
		}
		reviews.getChildAt(0).findViewById(R.id.review).performClick();
		Intent single = shadowOf(ui).getNextStartedActivity();
		assertEquals(SingleReviewNew.class.getName(), single.getComponent().getClassName());
		assertEquals("1001", single.getStringExtra("login_id"));
		assertEquals("9", single.getStringExtra("review_id"));
		assertEquals("EstablishmentUI", single.getStringExtra("from"));

		click(ui, R.id.tvReadMore);
		Intent more = shadowOf(ui).getNextStartedActivity();
		assertEquals(EstablishmentReview.class.getName(), more.getComponent().getClassName());
		assertEquals("1", more.getStringExtra("establishmentid"));
		assertEquals("Indiranagar, Bengaluru", more.getStringExtra("location"));

		click(ui, R.id.tvWriteYourReview);
		Intent write = shadowOf(ui).getNextStartedActivity();
		assertEquals(WriteReviewNew.class.getName(), write.getComponent().getClassName());
		assertEquals("1001", write.getStringExtra("loginid"));
		assertEquals("1", write.getStringExtra("establishmentid"));
		// A new review is sent with review id "0" and type "new".
		assertEquals("0", write.getStringExtra("reviewid"));
		assertEquals("new", write.getStringExtra("type"));
	}

	@Test
	public void anEstablishmentTheServerDoesNotKnowShowsItsMessage() throws Exception {
		signIn("asha@example.com", "secret1");
		Intent intent = new Intent(context, EstablishmentUI.class);
		// The server does not know id 99, and it answers with the message asserted below.
		intent.putExtra("establishmentid", "99");
		intent.putStringArrayListExtra("tags", new java.util.ArrayList<String>());
		final EstablishmentUI ui = start(EstablishmentUI.class, intent);
		waitFor(() -> dialogShown());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This establishment is not available.", shadowOf(alert).getMessage().toString());
		assertEquals(View.GONE, ui.findViewById(R.id.progresslayout).getVisibility());
		// With no details loaded, these controls start no activity and open no dialog, which the
		// identity check on the latest alert confirms.
		for (int id : new int[] {R.id.call, R.id.bookmark, R.id.checkin, R.id.beenhere, R.id.tvReadMore})
			click(ui, id);
		assertNull(shadowOf(ui).getNextStartedActivity());
		assertTrue(alert == ShadowAlertDialog.getLatestAlertDialog());

		// The negative button dismisses the first alert before the second screen is started with
		// the same intent.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		server.stop();
		final EstablishmentUI away = start(EstablishmentUI.class, intent);
		waitFor(() -> dialogShown());
		assertEquals(away.getString(R.string.network_timeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, away.findViewById(R.id.progresslayout).getVisibility());
	}
}
