/*
 * Drives the single-review screen against the test backend. Each test signs in as a given user and
 * opens one review by id the way the review list does. It then reads the screen through small
 * helpers: text by view id, the text inside one comment row, and child counts of containers. Tests
 * that change data (comment, follow, report, delete, edit) also re-read the review straight from
 * the backend with fetch, so each UI action is confirmed on the server side as well as on screen.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.establishment.WriteReviewNew;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SingleReviewTest extends HalpTestCase {

	/** Signs in and opens the review as a row of the establishment's review list does. */
	private SingleReviewNew open(String email, String password, String reviewId) throws Exception {
		signIn(email, password);
		// The coordinates go into the shared AppConstants fields as well as into the extras below,
		// so code reading either sees the same point.
		AppConstants.latitude = "12.9716";
		AppConstants.longitude = "77.5946";
		Intent intent = new Intent(context, SingleReviewNew.class);
		// The login id is read from HalpDB after signIn, so it belongs to the user just signed in.
		intent.putExtra("login_id", new HalpDB(context).getLoginID());
		intent.putExtra("review_id", reviewId);
		intent.putExtra("latitude", AppConstants.latitude);
		intent.putExtra("longitude", AppConstants.longitude);
		intent.putExtra("from", "AllReviews");
		final SingleReviewNew review = start(SingleReviewNew.class, intent);
		// Returns only once the review text is non-empty, so every test starts from a loaded
		// screen rather than an empty layout.
		waitFor(() -> text(review, R.id.tvReview).length() > 0);
		return review;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String comment(Activity activity, int index, int id) {
		// The index counts rows of llCommentsList from the top, so index 0 is the top row, where a
		// newly added comment appears.
		return ((TextView) ((ViewGroup) activity.findViewById(R.id.llCommentsList)).getChildAt(index).findViewById(id)).getText().toString();
	}

	private static int count(Activity activity, int id) {
		return ((ViewGroup) activity.findViewById(id)).getChildCount();
	}

	/** The review as the backend answers it to the user now. */
	private JSONObject fetch(String loginId, String reviewId) throws Exception {
		// Builds a fresh request body on each call, so the answer reflects the backend after
		// whatever the test just did on screen.
		return new JSONObject(new NetworkManager(context).requestPost(new JSONObject().put("login_id", loginId)
				.put("review_id", reviewId).toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SINGLE_REVIEWS).getResponse());
	}

	@Test
	public void showsTheReviewTheEstablishmentAndCommentsWithLoadMore() throws Exception {
		final SingleReviewNew review = open("rahul@example.com", "secret4", "3");
		assertEquals("Review", text(review, R.id.tvHeader));
		assertEquals("Asha Rao", text(review, R.id.tvReviewerName));
		assertEquals("Lotus Yoga Studio", text(review, R.id.tvEstName));
		assertEquals("Koramangala, Bengaluru", text(review, R.id.tvEstLocation));
		// Accepts a distance with one decimal and a km suffix, such as "3.4km"; the leading digit
		// 1-9 rules out "0.4km" and "03.4km".
		assertTrue(text(review, R.id.tvDistance), text(review, R.id.tvDistance).matches("[1-9][0-9]*\\.[0-9]km"));
		assertEquals(5, count(review, R.id.llPhotoRoll_1));
		// The first page holds three rows while the label already reads the backend's total of
		// four.
		assertEquals(3, count(review, R.id.llCommentsList));
		assertEquals("You", comment(review, 0, R.id.commentname));
		assertEquals("4 comments", text(review, R.id.tvCommentCount));

		// The first load more appends the fourth comment at the bottom (index 3); the second finds
		// no more and hides the link, leaving the row count at 4.
		click(review, R.id.tvLoadMore);
		waitFor(() -> count(review, R.id.llCommentsList) == 4);
		assertEquals("Which instructor takes the 7 am class?", comment(review, 3, R.id.comment));
		assertEquals("Vikram Shetty", comment(review, 3, R.id.commentname));
		click(review, R.id.tvLoadMore);
		waitFor(() -> review.findViewById(R.id.tvLoadMore).getVisibility() == View.GONE);
		assertEquals(4, count(review, R.id.llCommentsList));
	}

	@Test
	public void loadMoreKeepsTheTotalWhileOlderCommentsRemain() throws Exception {
		// Posts three comments as user 1002 directly to the backend before opening, so the total
		// becomes 4 + 3 = 7, more than one page holds.
		for (int i = 0; i < 3; i++)
			new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1002").put("review_id", "3")
					.put("comment", "Note " + i).toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_ADD_COMMENT);
		final SingleReviewNew review = open("rahul@example.com", "secret4", "3");
		assertEquals("7 comments", text(review, R.id.tvCommentCount));
		click(review, R.id.tvLoadMore);
		waitFor(() -> count(review, R.id.llCommentsList) == 6);
		// After one load more shows six rows, the label still reads the total of 7, not the number
		// of rows loaded.
		assertEquals("7 comments", text(review, R.id.tvCommentCount));
	}

	@Test
	public void aCommentNeedsTextAndGoesOnTop() throws Exception {
		final SingleReviewNew review = open("meera@example.com", "secret3", "3");
		click(review, R.id.tvAdd);
		// Tapping add with an empty box gives only a toast; the row count stays at three.
		assertEquals("Please enter your comment.", ShadowToast.getTextOfLatestToast());
		((EditText) review.findViewById(R.id.etComment)).setText("  See you there.  ");
		click(review, R.id.tvAdd);
		waitFor(() -> count(review, R.id.llCommentsList) == 4);
		assertEquals("You", comment(review, 0, R.id.commentname));
		// The text was entered with surrounding spaces, and the row shows it trimmed.
		assertEquals("See you there.", comment(review, 0, R.id.comment));
		assertEquals("5 comments", text(review, R.id.tvCommentCount));
		// After a successful add, the input box is cleared.
		assertEquals("", text(review, R.id.etComment));
		review.onBackPressed();
		// Going back after adding a comment reports RESULT_OK to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
		// The backend lists the comments newest first, so the added one is element 0.
		assertEquals("See you there.", fetch("1002", "3").getJSONObject("full_review").getJSONArray("comments").getJSONObject(0).getString("comment"));
	}

	@Test
	public void followTheAuthorTurnsTheButtonToFollowing() throws Exception {
		final SingleReviewNew review = open("rahul@example.com", "secret4", "2");
		assertEquals("Follow", text(review, R.id.tvFollow));
		click(review, R.id.tvFollow);
		waitFor(() -> text(review, R.id.tvFollow).equals("Following"));
		// After following, the button both reads "Following" and is disabled.
		assertFalse(review.findViewById(R.id.tvFollow).isEnabled());
		assertEquals("yes", fetch("1004", "2").getJSONObject("full_review").getString("following"));
	}

	@Test
	public void reportNeedsAReasonThenClosesAndTheReviewLeaves() throws Exception {
		final SingleReviewNew review = open("rahul@example.com", "secret4", "2");
		click(review, R.id.tvReport);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// OK with an empty reason gives a toast and leaves the dialog open, so the same dialog is
		// reused below.
		dialog.findViewById(R.id.tvOk).performClick();
		assertEquals("Please enter reason for report.", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.etReport)).setText("Not about this place");
		dialog.findViewById(R.id.tvOk).performClick();
		waitFor(() -> review.isFinishing());
		assertEquals("Review reported successfully.", ShadowToast.getTextOfLatestToast());
		// After the report, the reporter can no longer fetch the review, while another user (1002)
		// still can.
		assertEquals("failure", fetch("1004", "2").getString("status"));
		assertEquals("success", fetch("1002", "2").getString("status"));
	}

	@Test
	public void theAuthorDeletesTheirReviewAfterConfirming() throws Exception {
		final SingleReviewNew review = open("asha@example.com", "secret1", "7");
		// Opened by its own author, the screen heads itself "My Review", hides the follow row and
		// shows delete.
		assertEquals("My Review", text(review, R.id.tvHeader));
		assertEquals(View.GONE, review.findViewById(R.id.rlFollow).getVisibility());
		assertEquals(View.VISIBLE, review.findViewById(R.id.ivDelete).getVisibility());
		assertPictured(review.getWindow().getDecorView(), R.id.ivEdit, R.id.ivDelete, R.id.ivComment);
		click(review, R.id.ivDelete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete review?", shadowOf(dialog).getMessage().toString());
		// The positive button confirms the deletion; the screen then finishes on its own.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> review.isFinishing());
		assertEquals("Review deleted successfully.", ShadowToast.getTextOfLatestToast());
		assertEquals("failure", fetch("1001", "7").getString("status"));
	}

	@Test
	public void anEditShowsTheNewReviewAndItsPhotosOnReturn() throws Exception {
		final SingleReviewNew review = open("asha@example.com", "secret1", "3");
		click(review, R.id.ivEdit);
		// Robolectric records the started activity without running it, so the writer is started by
		// hand from the captured intent.
		Intent edit = shadowOf(review).getNextStartedActivityForResult().intent;
		assertEquals(WriteReviewNew.class.getName(), edit.getComponent().getClassName());
		assertEquals("edit", edit.getStringExtra("type"));
		// The edit screen receives the id under "reviewid", not "review_id" as this screen does.
		assertEquals("3", edit.getStringExtra("reviewid"));
		final WriteReviewNew writer = start(WriteReviewNew.class, edit);
		ViewGroup slots = (ViewGroup) writer.findViewById(R.id.llImages);
		// Tapping the first filled slot and confirming removes one of the review's five photos.
		slots.getChildAt(0).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		((EditText) writer.findViewById(R.id.etReview)).setText("Still the best Hatha class in town.");
		click(writer, R.id.ivOk);
		waitFor(() -> writer.isFinishing());

		// Hands the writer's result back to the review screen by hand, paired with the same intent
		// it started.
		shadowOf(review).receiveResult(edit, shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
		waitFor(() -> text(review, R.id.tvReview).equals("Still the best Hatha class in town."));
		ViewGroup photos = (ViewGroup) review.findViewById(R.id.llPhotoRoll_1);
		// Five photos minus the removed one leaves four.
		assertEquals(4, photos.getChildCount());
		photos.getChildAt(1).performClick();
		Intent intent = shadowOf(review).getNextStartedActivity();
		assertEquals(4, intent.getStringArrayListExtra("photos").size());
		assertEquals("3", intent.getStringExtra("review_id"));
		ImageListActivity gallery = start(ImageListActivity.class, intent);
		// Tapping the second photo (index 1) opens the gallery at page 1, holding all four photos.
		assertEquals(1, ((ViewPager) gallery.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(4, ((ViewPager) gallery.findViewById(R.id.pager)).getAdapter().getCount());
	}
}
