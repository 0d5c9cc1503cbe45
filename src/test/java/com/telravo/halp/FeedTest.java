/*
 * Robolectric tests for the feed shown on the third page of the home pager. feed() signs in,
 * selects that page, idles the main looper so the fragment exists, then waits for the list
 * adapter. Rows are built through getView with no view to reuse, so each read inflates a fresh
 * row. position() finds a row by a visible section and its text. scrollToEnd() also returns when
 * no further page arrives, so the tests can show the feed stopping at its last item. The tests
 * cover paging, row taps, pull to refresh with and without a backend, a recycled photo row,
 * parsing a review with null photos, and the delete option on full-size photos.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.modal.Feeds;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.Feed;
import com.telravo.halp.ui.FeedParser;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.profiles.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends HalpTestCase {

	private SlideDrawer home;
	private Feed feed;
	private ListView list;

	/** Signs in, opens the FEED tab and waits for its first page. */
	private void feed() throws Exception {
		feed("asha@example.com", "secret1");
	}

	private void feed(String email, String password) throws Exception {
		home = start(SlideDrawer.class, signIn(email, password));
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		feed = HomeTest.fragment(home, Feed.class);
		list = (ListView) feed.getView().findViewById(R.id.listview);
		waitFor(() -> list.getAdapter() != null);
	}

	/** The row at the position, as the adapter builds it. */
	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The first row whose section is shown and whose text view holds the text. */
	private View row(int section, int id, String text) {
		return row(position(section, id, text));
	}

	/**
	 * Returns the first matching index; when none matches it throws, so a missing row fails the
	 * test instead of yielding -1.
	 */
	private int position(int section, int id, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(i);
			if (row.findViewById(section).getVisibility() == View.VISIBLE && text(row, id).equals(text))
				return i;
		}
		throw new AssertionError("no such row");
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private Intent tap(View parent, int id) {
		parent.findViewById(id).performClick();
		// Gives null when the click started no activity.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Scrolls to the last row and waits for the next page, or for the answer that there is none. */
	private void scrollToEnd() throws Exception {
		// The count is taken before scrolling so the wait below can tell whether the adapter grew.
		final int count = list.getAdapter().getCount();
		list.setSelection(count - 1);
		// Done when rows were added or the progress bar is no longer shown; the second case covers
		// a request that returns nothing new or fails.
		waitFor(() -> list.getAdapter().getCount() > count || !feed.getView().findViewById(R.id.progressBar).isShown());
	}

	@Test
	public void theFeedShowsTheNewestItemsAndOlderOnesOnScrolling() throws Exception {
		feed();
		// Pages hold ten items each: 10 after the first load, 20 after one scroll.
		assertEquals(10, list.getAdapter().getCount());
		View rating = row(0);
		assertEquals("Meera Iyer", text(rating, R.id.tvRatingUserName));
		assertEquals("rated 4.0 for", text(rating, R.id.tvRatingLabel));
		assertEquals("Cubbon Court Tennis", text(rating, R.id.tvRatingEstablishmentName));
		assertEquals("2, Cunningham Road,Bengaluru", text(rating, R.id.tvRatingAddress));
		assertTrue(text(rating, R.id.tvRatingAddedOn).endsWith(" ago"));
		assertEquals("0 Comments", text(row(1), R.id.tvReviewCommentCount));
		// The comment count is singular for 1 and plural for 0.
		assertEquals("1 Comment", text(row(9), R.id.tvReviewCommentCount));
		View photo = row(8);
		assertEquals("You", text(photo, R.id.tvPhotoUserName));
		assertEquals("Iron Temple Gym", text(photo, R.id.tvPhotoEstablishmentName));
		assertEquals(server.baseUrl() + "images/photo_11.png", ((NetworkImageView) photo.findViewById(R.id.ivPhoto_0)).getImageURL());

		scrollToEnd();
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("checked in at", text(row(10), R.id.tvCheckinLabel));
		View follow = row(19);
		assertEquals("Meera Iyer", text(follow, R.id.tvFollowingUserName));
		assertEquals("Vikram Shetty", text(follow, R.id.tvFollowingEstablishmentName));
		assertEquals("3 reviews, 2 followers", text(follow, R.id.tvFollowingAddress));
		scrollToEnd();
		View photos = row(22);
		assertEquals(View.VISIBLE, photos.findViewById(R.id.tvMorePhotos).getVisibility());
		assertEquals("1\nmore", text(photos, R.id.tvMorePhotos));
		assertTrue(((NetworkImageView) photos.findViewById(R.id.ivPhoto_3)).getImageURL().endsWith(".png"));
		scrollToEnd();
		// The third scroll brings the total to 37; a fourth adds nothing, and scrollToEnd still
		// returns because the progress bar hides.
		assertEquals(37, list.getAdapter().getCount());
		scrollToEnd();
		assertEquals(37, list.getAdapter().getCount());
	}

	@Test
	public void aRowOpensItsUserPlaceAndReview() throws Exception {
		feed();
		View review = row(1);
		Intent user = tap(review, R.id.llReviewUser);
		assertEquals(UserProfile.class.getName(), user.getComponent().getClassName());
		assertEquals("3", user.getStringExtra("userid"));
		Intent place = tap(review, R.id.llReviewUser2);
		assertEquals(EstablishmentUI.class.getName(), place.getComponent().getClassName());
		assertEquals("8", place.getStringExtra("establishmentid"));
		for (int id : new int[] {R.id.tvReviewComment, R.id.tvReviewCommentCount}) {
			Intent single = tap(review, id);
			assertEquals(SingleReviewNew.class.getName(), single.getComponent().getClassName());
			assertEquals("11", single.getStringExtra("review_id"));
			assertEquals("Feed", single.getStringExtra("from"));
		}
		// Back from the review the feed loads again, and the list is told at once that its rows went.
		feed.onResume();
		assertEquals(0, list.getCount());
		// The reload brings back the first page of ten.
		waitFor(() -> list.getAdapter().getCount() == 10);
	}

	@Test
	public void pullingToRefreshAsksAgainAndStopsTheSpinner() throws Exception {
		feed();
		scrollToEnd();
		// A follow is posted straight to the server so the refreshed first page starts with a new
		// follow item.
		new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1001").put("user_id", "4")
				.put("follow", "yes").toString(), server.baseUrl() + "user/follow");
		list.setSelection(0);
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.getView().findViewById(R.id.swipe_refresh_layout);
		// The spinner is set by hand because onRefresh is called directly instead of through a
		// pull gesture; the wait checks that the feed clears it.
		swipe.setRefreshing(true);
		feed.onRefresh();
		waitFor(() -> !swipe.isRefreshing());
		// A refresh replaces the twenty loaded rows with a new first page of ten.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Rahul Menon", text(row(0), R.id.tvFollowingEstablishmentName));
		assertEquals("Meera Iyer", text(row(1), R.id.tvRatingUserName));

		// Without the backend the spinner stops, and paging goes on once it answers again.
		AppConstants.BASE_URL = "http://127.0.0.1:1/";
		// Pointing the base URL at port 1 on loopback makes the requests fail; the spinner must
		// still stop.
		swipe.setRefreshing(true);
		feed.onRefresh();
		waitFor(() -> !swipe.isRefreshing());
		// This scroll fails and returns once the progress bar hides; after the URL is restored,
		// the next scroll loads page two, giving 20.
		scrollToEnd();
		AppConstants.BASE_URL = server.baseUrl();
		scrollToEnd();
		assertEquals(20, list.getAdapter().getCount());
	}

	@Test
	public void aRecycledPhotoRowShowsOnlyItsOwnPhotos() throws Exception {
		feed("rahul@example.com", "secret4");
		scrollToEnd();
		// Finds the signed-in user's photo row and a photo row for another establishment that
		// shows the small photos section.
		int mine = position(R.id.llPhotos, R.id.tvPhotoUserName, "You");
		int five = position(R.id.llPhotos, R.id.tvPhotoEstablishmentName, "Lotus Yoga Studio");
		View row = list.getAdapter().getView(mine, null, list);
		// The same view is rebound as the reused view for the other row, then rebound back to the
		// user's row, so image URLs from the other binding must be cleared.
		list.getAdapter().getView(five, row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llSmallPhotos).getVisibility());
		list.getAdapter().getView(mine, row, list);
		for (int id : new int[] {R.id.ivPhotoUserThumb, R.id.ivPhoto_1, R.id.ivPhoto_2, R.id.ivPhoto_3})
			assertTrue(TextUtils.isEmpty(((NetworkImageView) row.findViewById(id)).getImageURL()));

		// A review whose photos are null parses with its text and no photos.
		JSONObject answer = new JSONObject(new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1001")
				.put("first_index_id", "0").put("last_index_id", "0").toString(), server.baseUrl() + "user/feed").getResponse());
		JSONObject review = answer.getJSONArray("feeds").getJSONObject(1).getJSONObject("establishment_review");
		review.put("photos", JSONObject.NULL);
		Feeds parsed = new FeedParser().getFeedList(answer.toString()).get(1);
		assertEquals(review.getString("text"), parsed.establishment_review.text);
		assertNull(parsed.establishment_review.photos);
	}

	@Test
	public void theUsersOwnPhotoCanBeDeletedFromTheFullImage() throws Exception {
		feed();
		// Row 8 is the signed-in user's photo; tapping it opens the full-size image dialog.
		row(8).findViewById(R.id.ivPhoto_0).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertEquals("You", ((TextView) full.findViewById(R.id.tvUserName)).getText().toString());
		full.findViewById(R.id.ivDelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete the image?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the delete is confirmed, the feed drops to nine items and the dialog closes; the
		// next item moves up to row 8, which is a review.
		waitFor(() -> list.getAdapter().getCount() == 9);
		assertFalse(full.isShowing());
		assertEquals("reviewed", text(row(8), R.id.tvReviewLabel));
	}

	@Test
	public void anotherUsersPhotoOffersNoDelete() throws Exception {
		feed();
		row(5).findViewById(R.id.ivPhoto_0).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertEquals("Meera Iyer", ((TextView) full.findViewById(R.id.tvUserName)).getText().toString());
		// The delete control is GONE for a photo posted by someone else.
		assertEquals(View.GONE, full.findViewById(R.id.ivDelete).getVisibility());
	}
}
