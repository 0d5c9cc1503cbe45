/*
 * Tests the two-tab reviews screen opened from an establishment's Read More link, where one tab
 * lists all reviews and the other lists reviews by people the user follows. openReviews signs in,
 * fixes the location, opens the establishment, clicks the link, starts the recorded Intent and
 * waits for both tab adapters. Rows are read by measuring and laying out each RecyclerView so its
 * children exist, and write posts reviews directly through NetworkManager to push a list past one
 * page. The tests cover tab counts, paging on scroll and its retry after a failure, reporting,
 * recreation, row navigation and deleting a photo from the gallery.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.UploadImage;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.establishment.AllReviews;
import com.telravo.halp.ui.establishment.EstablishmentReview;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.FollowingReviewsFragment;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.profiles.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviewsTest extends HalpTestCase {

	/**
	 * Kept so tests can read the establishment screen's views and hand it the reviews screen's
	 * result after openReviews has returned.
	 */
	private EstablishmentUI establishment;

	/** Signs in, opens the establishment as its list does and taps "Read N More". */
	private EstablishmentReview openReviews(String email, String password, String establishmentId) throws Exception {
		signIn(email, password);
		// Fixed coordinates are set before the establishment opens, so its distance and requests
		// have a location to use.
		AppConstants.latitude = "12.9716";
		AppConstants.longitude = "77.5946";
		establishment = start(EstablishmentUI.class, establishmentIntent(establishmentId));
		final TextView readMore = (TextView) establishment.findViewById(R.id.tvReadMore);
		// The link only takes the Read N More form once the establishment's reviews have loaded,
		// so this wait marks the end of that load.
		waitFor(() -> readMore.getText().toString().matches("Read \\d+ More"));
		readMore.performClick();
		final EstablishmentReview reviews = start(EstablishmentReview.class, shadowOf(establishment).getNextStartedActivity());
		waitFor(() -> list(reviews, 0).getAdapter() != null && list(reviews, 1).getAdapter() != null);
		return reviews;
	}

	private void write(String loginId, String establishmentId, String text) throws Exception {
		// review_id 0 with a new text saves a new review; two such calls are why the paging tests
		// expect ALL (6) where the first test sees ALL (4).
		new NetworkManager(context).requestPost(new JSONObject().put("login_id", loginId).put("establishment_id", establishmentId)
				.put("review_id", "0").put("review", text).toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_REVIEW_SAVE);
	}

	private Fragment tab(EstablishmentReview reviews, int index) {
		// Index 0 picks the AllReviews fragment and index 1 the FollowingReviewsFragment: whether
		// the fragment is an AllReviews must match index being 0, and the second check skips
		// fragments of any other type; null comes back if the tab does not exist.
		for (Fragment fragment : reviews.getSupportFragmentManager().getFragments())
			if (fragment instanceof AllReviews == (index == 0) && (fragment instanceof AllReviews || fragment instanceof FollowingReviewsFragment))
				return fragment;
		return null;
	}

	private RecyclerView list(EstablishmentReview reviews, int index) {
		RecyclerView list = (RecyclerView) tab(reviews, index).getView().findViewById(R.id.list);
		// Measuring and laying out at 480 by 800 makes the RecyclerView bind only the rows that
		// fit that area; getChildCount then counts those rows, not the adapter's items.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/** The texts of the views named by id in each row of a tab. */
	private List<String> column(EstablishmentReview reviews, int index, int id) {
		List<String> texts = new ArrayList<>();
		RecyclerView list = list(reviews, index);
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	private View row(EstablishmentReview reviews, int index, String reviewText) {
		RecyclerView list = list(reviews, index);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.tvReview)).getText().toString().equals(reviewText))
				return list.getChildAt(i);
		return null;
	}

	private String tabTitle(EstablishmentReview reviews, int index) {
		// The title is read from the tabs widget's first child, whose children are the tab views
		// in tab order.
		return ((TextView) ((ViewGroup) reviews.tabs.getChildAt(0)).getChildAt(index)).getText().toString();
	}

	/**
	 * Exact review bodies let row find a review by its text whatever position it holds in a tab.
	 */
	private static final String ASHA_ON_LOTUS = "Quiet, airy studio with patient instructors. The 7 am Hatha class is the best start to the day.";
	private static final String ASHA_ON_IRON = "The trainers fixed my squat in two sessions. Worth the fee.";

	@Test
	public void readMoreShowsTheEstablishmentAndBothTabsWithCounts() throws Exception {
		// Five uploads are made before the screen opens; the ASHA_ON_IRON row in both tabs must
		// then show five photo views.
		for (int i = 0; i < 5; i++)
			new UploadImage().uploadFile("stubs/data/images/photo_1.png", "1/1001/7", "", "review");
		EstablishmentReview reviews = openReviews("vikram@example.com", "secret2", "1");
		assertEquals("Iron Temple Gym", ((TextView) reviews.findViewById(R.id.establishment_name)).getText().toString());
		assertEquals("Indiranagar, Bengaluru", ((TextView) reviews.findViewById(R.id.establishment_location)).getText().toString());
		// The reviews screen must show the same distance as the establishment screen, ignoring
		// surrounding whitespace.
		assertEquals(((TextView) establishment.findViewById(R.id.direction)).getText().toString().trim(),
				((TextView) reviews.findViewById(R.id.tvDistance)).getText().toString());
		assertEquals("ALL (4)", tabTitle(reviews, 0));
		assertEquals("FOLLOWING (2)", tabTitle(reviews, 1));
		// The signed-in user's own review appears as You in the fourth row, and its report link is
		// hidden.
		assertEquals("[Rahul Menon, Asha Rao, Meera Iyer, You]", column(reviews, 0, R.id.tvReviewerName).toString());
		assertEquals("[Asha Rao, Meera Iyer]", column(reviews, 1, R.id.tvReviewerName).toString());
		assertEquals("[0 comments, 1 comment, 0 comments, 1 comment]", column(reviews, 0, R.id.tvCommentCount).toString());
		assertEquals(View.GONE, list(reviews, 0).getChildAt(3).findViewById(R.id.tvReport).getVisibility());
		for (int tab = 0; tab < 2; tab++)
			assertEquals(5, ((ViewGroup) row(reviews, tab, ASHA_ON_IRON).findViewById(R.id.llPhotoRoll)).getChildCount());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		write("1003", "1", "Second visit: still good.");
		write("1003", "1", "Third visit: crowded.");
		final EstablishmentReview reviews = openReviews("asha@example.com", "secret1", "1");
		assertEquals("ALL (6)", tabTitle(reviews, 0));
		assertEquals("FOLLOWING (4)", tabTitle(reviews, 1));
		// The first page holds five of the six reviews, leaving one for a scroll to fetch.
		assertEquals(5, list(reviews, 0).getAdapter().getItemCount());
		// Resumed twice with the list on screen, each tab asks for its first page once, and the
		// list scrolls while that page is on its way.
		for (int i = 0; i < 2; i++) {
			final int index = i, count = list(reviews, i).getAdapter().getItemCount();
			tab(reviews, index).onResume();
			tab(reviews, index).onResume();
			// No rows are visible right after the resumes, so the reload has cleared the list and
			// its first page is still in flight when the scroll below runs.
			assertEquals(0, list(reviews, index).getChildCount());
			list(reviews, index).scrollBy(0, 5000);
			waitFor(() -> list(reviews, index).getAdapter().getItemCount() == count);
			// A 1.5 second pause lets any duplicate first-page reply or early next-page request
			// arrive; the count must still match, so neither the second resume nor the scroll
			// added rows.
			final long settled = System.currentTimeMillis() + 1500;
			waitFor(() -> System.currentTimeMillis() > settled);
			assertEquals(count, list(reviews, index).getAdapter().getItemCount());
		}
		// Only once the first page has settled does scrolling to the end fetch the sixth review.
		list(reviews, 0).scrollBy(0, 5000);
		waitFor(() -> list(reviews, 0).getAdapter().getItemCount() == 6);
	}

	@Test
	public void aPageThatTimedOutIsAskedForAgain() throws Exception {
		write("1003", "1", "Second visit: still good.");
		write("1003", "1", "Third visit: crowded.");
		final EstablishmentReview reviews = openReviews("asha@example.com", "secret1", "1");
		String backend = AppConstants.BASE_URL;
		// Changing the base URL makes tab 0's next-page request and tab 1's reload both fail.
		AppConstants.BASE_URL = "http://127.0.0.1:1/";
		list(reviews, 0).scrollBy(0, 5000);
		tab(reviews, 1).onResume();
		waitFor(() -> tab(reviews, 0).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE
				&& tab(reviews, 1).getView().findViewById(R.id.progressBar).getVisibility() == View.GONE);
		// Once both progress bars are hidden the failure must have shown a dialog.
		assertTrue(dialogShown());
		AppConstants.BASE_URL = backend;
		// With the real URL restored, scrolling away and back must ask for the failed page again
		// instead of treating it as loaded, and tab 1 reloads through onResume.
		list(reviews, 0).scrollBy(0, -5000);
		list(reviews, 0).scrollBy(0, 5000);
		tab(reviews, 1).onResume();
		waitFor(() -> list(reviews, 0).getAdapter().getItemCount() == 6 && list(reviews, 1).getAdapter().getItemCount() == 4);
	}

	@Test
	public void aReportAnsweredAfterTheListReloadedRemovesTheReportedReview() throws Exception {
		final EstablishmentReview reviews = openReviews("vikram@example.com", "secret2", "1");
		// left holds each tab's expected reviewer column after that tab's top row has been
		// reported.
		String[] left = { "[Asha Rao, Meera Iyer, You]", "[Meera Iyer]" };
		for (int i = 0; i < 2; i++) {
			final int index = i;
			list(reviews, index).getChildAt(0).findViewById(R.id.tvReport).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.etReport)).setText("Spam");
			dialog.findViewById(R.id.tvOk).performClick();
			// The tab reloads before the report's reply arrives, so the reply must still remove
			// the row from the freshly loaded list.
			tab(reviews, index).onResume();
			waitFor(() -> column(reviews, index, R.id.tvReviewerName).toString().equals(left[index]));
		}
	}

	@Test
	public void bothTabsComeBackWhenTheScreenIsRecreated() throws Exception {
		EstablishmentReview reviews = openReviews("vikram@example.com", "secret2", "1");
		// A separate controller builds another instance from the same Intent so that recreate can
		// be driven on it; afterwards each fragment type must be found again in its slot.
		ActivityController<EstablishmentReview> controller = Robolectric.buildActivity(EstablishmentReview.class, reviews.getIntent()).setup();
		controller.recreate();
		assertTrue(tab(controller.get(), 0) instanceof AllReviews);
		assertTrue(tab(controller.get(), 1) instanceof FollowingReviewsFragment);
	}

	@Test
	public void aRowOpensTheAuthorTheReviewAndItsPhotos() throws Exception {
		EstablishmentReview reviews = openReviews("vikram@example.com", "secret2", "1");
		View row = row(reviews, 0, ASHA_ON_IRON);
		row.findViewById(R.id.tvReviewerName).performClick();
		Intent profile = shadowOf(reviews).getNextStartedActivity();
		assertEquals(UserProfile.class.getName(), profile.getComponent().getClassName());
		assertEquals("1", profile.getStringExtra("userid"));
		// The fourth row is the user's own review, and tapping its avatar must start nothing.
		list(reviews, 0).getChildAt(3).findViewById(R.id.ivReviewerImage).performClick();
		assertNull(shadowOf(reviews).getNextStartedActivity());

		row.findViewById(R.id.tvReview).performClick();
		Intent single = shadowOf(reviews).getNextStartedActivity();
		assertEquals(SingleReviewNew.class.getName(), single.getComponent().getClassName());
		assertEquals("7", single.getStringExtra("review_id"));
		assertEquals("1002", single.getStringExtra("login_id"));

		((ViewGroup) row.findViewById(R.id.llPhotoRoll)).getChildAt(0).performClick();
		Intent photo = shadowOf(reviews).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), photo.getComponent().getClassName());
		// The -5 default makes this pass only if position 0 was really sent for the first photo.
		assertEquals(0, photo.getIntExtra("selected_position", -5));
		assertEquals("7", photo.getStringExtra("review_id"));
		assertEquals("2025-04-02 07:25:00", photo.getStringExtra("posted_on"));
		assertEquals(1, photo.getStringArrayListExtra("photos").size());
	}

	@Test
	public void reportNeedsAReasonThenTheRowLeavesAndBackReloadsTheEstablishment() throws Exception {
		final EstablishmentReview reviews = openReviews("vikram@example.com", "secret2", "1");
		row(reviews, 0, ASHA_ON_IRON).findViewById(R.id.tvReport).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ok with an empty reason shows a toast and leaves the dialog open, so the same dialog is
		// filled and confirmed again.
		dialog.findViewById(R.id.tvOk).performClick();
		assertEquals("Please enter reason for report.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.etReport)).setText("Spam");
		dialog.findViewById(R.id.tvOk).performClick();
		waitFor(() -> "Review reported successfully.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("[Rahul Menon, Meera Iyer, You]", column(reviews, 0, R.id.tvReviewerName).toString());

		reviews.onBackPressed();
		// After a report, back returns RESULT_OK with refresh true; once the establishment
		// receives that, it reloads, its Read More link hides and three review rows remain.
		assertEquals(Activity.RESULT_OK, shadowOf(reviews).getResultCode());
		assertTrue(shadowOf(reviews).getResultIntent().getBooleanExtra("refresh", false));
		final View readMore = establishment.findViewById(R.id.tvReadMore);
		// The result is delivered as the reply to the Intent the establishment started for result,
		// which also removes that record from its shadow.
		shadowOf(establishment).receiveResult(shadowOf(establishment).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, shadowOf(reviews).getResultIntent());
		waitFor(() -> readMore.getVisibility() == View.GONE);
		assertEquals(3, ((ViewGroup) establishment.findViewById(R.id.llReviewsList)).getChildCount());
	}

	@Test
	public void theReviewsPhotosOpenInTheGalleryWhereTheAuthorDeletesOne() throws Exception {
		write("1003", "2", "Good mats.");
		write("1004", "2", "Too far for me.");
		EstablishmentReview reviews = openReviews("asha@example.com", "secret1", "2");
		ViewGroup photoRoll = (ViewGroup) row(reviews, 0, ASHA_ON_LOTUS).findViewById(R.id.llPhotoRoll);
		// The fifth cell of the photo roll is a More tile counting the photos beyond the four
		// shown, here one.
		assertEquals("1\nMore", ((TextView) photoRoll.getChildAt(4)).getText().toString());
		photoRoll.getChildAt(4).performClick();
		Intent intent = shadowOf(reviews).getNextStartedActivity();
		// The More tile sends -1 rather than a photo index; the 0 default makes sure -1 was really
		// set.
		assertEquals(-1, intent.getIntExtra("selected_position", 0));
		final ImageListActivity gallery = start(ImageListActivity.class, intent);
		final RecyclerView photos = (RecyclerView) gallery.findViewById(R.id.recyclerList);
		// A height of 8000 lets all five photos bind as children, so child 0 is the top item.
		photos.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
		photos.layout(0, 0, 480, 8000);
		assertEquals(5, photos.getAdapter().getItemCount());
		assertEquals("You", ((TextView) photos.getChildAt(0).findViewById(R.id.establishment_name)).getText().toString());
		photos.getChildAt(0).findViewById(R.id.delete).performClick();
		// The positive button confirms the author's delete, and the adapter must drop to four
		// items.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> photos.getAdapter().getItemCount() == 4);

		gallery.onBackPressed();
		assertTrue(shadowOf(gallery).getResultIntent().getBooleanExtra("refresh", false));
		// Review 3 is fetched straight from the server to confirm that the deletion reached the
		// backend as well as the gallery list.
		JSONObject answer = new JSONObject(new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1001")
				.put("review_id", "3").toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SINGLE_REVIEWS).getResponse());
		assertEquals(4, answer.getJSONObject("full_review").getJSONArray("photos").length());
	}
}
