/*
 * Opens a user's profile while signed in as one fixed account and checks the header, the counts,
 * the photo and the follow toggle. Each count row should launch the matching list screen for the
 * viewed user. row taps a view and returns the intent Robolectric recorded, without running it.
 * names starts a following or followers list from such an intent and joins the shown names.
 * follows asks the backend, as user 1001, whether the viewed user is followed, so a tap on the
 * follow button can be checked on the server.
 */
package com.telravo.halp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.profiles.MyReviewNew;
import com.telravo.halp.ui.profiles.Photo;
import com.telravo.halp.ui.profiles.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UserProfileTest extends HalpTestCase {

	/** Signs in as Asha and opens a user's profile as a feed row does, with the user's id as "userid". */
	private UserProfile open(String userId) throws Exception {
		signIn("asha@example.com", "secret1");
		// The viewed user's id travels under the extra "userid".
		return start(UserProfile.class, new Intent(context, UserProfile.class).putExtra("userid", userId));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent row(Activity activity, int id) {
		click(activity, id);
		// Robolectric only records a started activity, so the caller gets the intent to inspect or
		// start.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The names a following or followers list shows, once loaded. */
	private String names(Intent intent) throws Exception {
		FollowingActivity list = start(FollowingActivity.class, intent);
		final ListView rows = (ListView) list.findViewById(R.id.lvFollowing);
		// The list fills after its request answers, so the first row marks it loaded.
		waitFor(() -> rows.getAdapter().getCount() > 0);
		String names = "";
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			names += ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tvPhotoUserName)).getText() + ";";
		return names;
	}

	private boolean follows(String userId) throws Exception {
		// A plain GET built on the test server's base URL, reading the profile as seen by 1001.
		String body = new NetworkManager(context).requestGet(server.baseUrl() + "profile/1001/user/" + userId).getResponse();
		return new JSONObject(body).getJSONObject("user").getString("follow").equals("yes");
	}

	@Test
	public void aUsersProfileShowsTheirCountsAndPhotoAndFollowTurns() throws Exception {
		final UserProfile meera = open("3");
		waitFor(() -> text(meera, R.id.tvUserName).equals("Meera Iyer"));
		// Joins six fields with spaces so one assertion covers them: location, then the counts of
		// reviews, photos, been-here, following and followers.
		assertEquals("Bengaluru 3 2 1 2 2", text(meera, R.id.tvLocation) + " " + text(meera, R.id.user_review_count) + " "
				+ text(meera, R.id.user_photos_count) + " " + text(meera, R.id.user_beenhere_count) + " "
				+ text(meera, R.id.user_following_count) + " " + text(meera, R.id.user_followers_count));
		assertInside(meera, R.id.user_review_count, R.id.user_photos_count, R.id.user_beenhere_count,
				R.id.user_following_count, R.id.user_followers_count);
		// The profile photo and the frame behind it both hold bitmaps only once the image has
		// loaded.
		waitFor(() -> ((ImageView) meera.findViewById(R.id.realimage)).getDrawable() instanceof BitmapDrawable
				&& meera.findViewById(R.id.frameimagelayout).getBackground() instanceof BitmapDrawable);
		// The button reads UNFOLLOW because the signed-in account already follows this user.
		assertEquals("UNFOLLOW", text(meera, R.id.btnFollow));

		// Each tap flips both the label and the backend state, checked through follows after every
		// turn.
		click(meera, R.id.btnFollow);
		waitFor(() -> text(meera, R.id.btnFollow).equals("FOLLOW"));
		assertEquals(false, follows("3"));
		click(meera, R.id.btnFollow);
		waitFor(() -> text(meera, R.id.btnFollow).equals("UNFOLLOW"));
		assertEquals(true, follows("3"));
	}

	@Test
	public void itsRowsOpenThatUsersOwnLists() throws Exception {
		final UserProfile meera = open("3");
		waitFor(() -> text(meera, R.id.user_review_count).equals("3"));
		// Following and followers lists both come from the viewed user, and here they hold the
		// same two names.
		assertEquals("Vikram Shetty;Asha Rao;", names(row(meera, R.id.trFollowing)));
		assertEquals("Vikram Shetty;Asha Rao;", names(row(meera, R.id.trFollowers)));

		Intent beenHere = row(meera, R.id.trBeenHere);
		assertEquals(BookmarksActivity.class.getName(), beenHere.getComponent().getClassName());
		BookmarksActivity places = start(BookmarksActivity.class, beenHere);
		final ListView rows = (ListView) places.findViewById(R.id.lvBookmarks);
		// Been-here opens a bookmarks screen for this user, listing one place.
		waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("Iron Temple Gym", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvPhotoUserName)).getText());
	}

	@Test
	public void anotherUsersReviewsAndPhotosOfferNoEditOrDelete() throws Exception {
		final UserProfile meera = open("3");
		waitFor(() -> text(meera, R.id.user_review_count).equals("3"));
		Intent reviews = row(meera, R.id.trReviews);
		// The reviews row passes the user id, self "no" for another user and the count shown on
		// the profile.
		assertEquals("3 no 3", reviews.getStringExtra("userid") + " " + reviews.getStringExtra("self") + " " + reviews.getStringExtra("count"));
		MyReviewNew list = start(MyReviewNew.class, reviews);
		final ListView rows = (ListView) list.findViewById(R.id.lvReviews);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		assertEquals("Reviews", text(list, R.id.tvHeader));
		View review = rows.getAdapter().getView(0, null, rows);
		// Edit and delete are INVISIBLE here, keeping their space, not GONE.
		assertEquals(View.INVISIBLE, review.findViewById(R.id.edit).getVisibility());
		assertEquals(View.INVISIBLE, review.findViewById(R.id.delete).getVisibility());

		Intent photos = row(meera, R.id.trPhotos);
		assertEquals(Photo.class.getName() + " Meera Iyer", photos.getComponent().getClassName() + " " + photos.getStringExtra("userName"));
		Photo gallery = start(Photo.class, photos);
		final RecyclerView items = (RecyclerView) gallery.findViewById(R.id.recyclerList);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 2);
		// The holder is created and bound by hand, since an unlaid RecyclerView makes none.
		RecyclerView.ViewHolder item = items.getAdapter().createViewHolder(items, 0);
		items.getAdapter().bindViewHolder(item, 0);
		// In the photo grid, delete is GONE for another user's photos.
		assertEquals(View.GONE, item.itemView.findViewById(R.id.delete).getVisibility());
	}

	@Test
	public void anUnknownUserShowsTheServersMessage() throws Exception {
		open("99");
		waitFor(() -> dialogShown());
		// For an unknown id, the dialog shows the message text the server sent.
		assertEquals("This profile is not available.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
