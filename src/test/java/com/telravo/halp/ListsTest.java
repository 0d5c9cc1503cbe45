/*
 * Tests the signed-in user's lists: reviews, photos, followers, bookmarks, and the lists of a user
 * the server does not know. ResultAtFinish replaces Activity's shadow for the whole class and
 * records the result code and data at an activity's first finish; returnResult hands that record
 * to the starting activity through receiveResult, so a caller's onActivityResult gets what the
 * list set when it closed. loaded waits for a ListView's adapter to reach a row count, row and
 * item build a fresh row view for a position so reads do not depend on what is laid out, and
 * confirmBoth confirms two deletes before the looper runs either request. The profile fetch
 * through NetworkManager lets tests compare the server's stored counts with what the screens show.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.network.UploadImage;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.MyFullImageAdapter;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.establishment.WriteReviewNew;
import com.telravo.halp.ui.profiles.MyProfile;
import com.telravo.halp.ui.profiles.MyReviewNew;
import com.telravo.halp.ui.profiles.Photo;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs ResultAtFinish as the shadow of every activity in this class's tests.
 */
@Config(shadows = ListsTest.ResultAtFinish.class)
public class ListsTest extends HalpTestCase {

	/** Keeps the result an activity holds when it first finishes: what Android hands its caller. */
	@Implements(Activity.class)
	public static class ResultAtFinish extends ShadowActivity {
		/**
		 * Zero and null until the activity finishes once; returnResult then passes them on as they
		 * are.
		 */
		int code;
		Intent data;

		@Implementation
		protected void finish() {
			// Only the first finish records; a later finish on an activity already finishing keeps
			// the first result.
			if (!isFinishing()) {
				code = getResultCode();
				data = getResultIntent();
			}
			super.finish();
		}
	}

	/** Hands the result a finished activity gave to the activity that started it. */
	private static void returnResult(Activity caller, Intent started, Activity finished) {
		// Shadow.extract returns the ResultAtFinish instance the class config installed for this
		// activity.
		ResultAtFinish result = Shadow.extract(finished);
		shadowOf(caller).receiveResult(started, result.code, result.data);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a view of a row, and OK on the dialog it asks. */
	private static void clickAndConfirm(View view) {
		view.performClick();
		// The idle lets the confirm dialog appear; the second idle lets the confirmed delete
		// start.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Deletes two rows, both confirmed before either reply arrives. */
	private static void confirmBoth(View first, View second) {
		// The first dialog is kept before the second click replaces it as the latest; both are
		// confirmed with no idle between, so both requests are sent before either reply is
		// handled.
		first.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		second.performClick();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Intent taken(View view) {
		view.performClick();
		idle();
		// The view's context is cast to Activity, so the view must come from an activity's own
		// layout.
		return shadowOf((Activity) view.getContext()).getNextStartedActivity();
	}

	private JSONObject asha() throws Exception {
		// Reads the profile straight from the backend, outside any screen, so asserts see what the
		// server stored after a change.
		String body = new NetworkManager(context).requestGet(server.baseUrl() + "profile/1001/self/1001").getResponse();
		return new JSONObject(body).getJSONObject("user");
	}

	private ListView loaded(Activity activity, int id, final int count) throws Exception {
		final ListView list = (ListView) activity.findViewById(id);
		// A null adapter or any other count keeps waiting until waitFor's time limit fails the
		// test.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build and bind a new row for the position, so the
		// read reflects current data even for rows not on screen.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void myReviewsOpenTheirPartsAndADeleteReturnsTheNewCountToTheDrawer() throws Exception {
		ActivityController<SlideDrawer> drawer = Robolectric.buildActivity(SlideDrawer.class, signIn("asha@example.com", "secret1")).setup();
		// One more photo is uploaded for a review first, so that review's strip fills its four
		// tiles and shows a "More" tile.
		new UploadImage().uploadFile("stubs/data/images/photo_1.png", "2/1001/3", "", "review");
		// Position 0 is the reviews row; the started intent is kept so the result can be returned
		// to the drawer later.
		drawer.get().click(0);
		idle();
		Intent opened = shadowOf(drawer.get()).getNextStartedActivity();
		MyReviewNew reviews = start(MyReviewNew.class, opened);
		ListView list = loaded(reviews, R.id.lvReviews, 3);
		assertEquals("My Reviews", ((TextView) reviews.findViewById(R.id.tvHeader)).getText().toString());
		// Coming back to the screen: the list lays out again, a pixel shorter, while the refetch runs.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(reviews);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(reviews);
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
		// After the refetch the list must settle back at three rows.
		list = loaded(reviews, R.id.lvReviews, 3);

		View review = row(list, 2);
		assertEquals("Lotus Yoga Studio", text(review, R.id.establishment));
		ViewGroup photos = (ViewGroup) review.findViewById(R.id.llPhotoRoll);
		assertEquals(5, photos.getChildCount());
		assertEquals("2\nMore", ((TextView) photos.getChildAt(4)).getText().toString());
		// The tapped tile's index becomes the gallery's selected position, and the gallery is
		// given full-size photo addresses, not thumbnails.
		Intent gallery = taken(photos.getChildAt(1));
		assertEquals(ImageListActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(1, gallery.getIntExtra("selected_position", -1));
		assertTrue(!gallery.getStringArrayListExtra("photos").get(1).contains("/thumbs"));
		Intent single = taken(review.findViewById(R.id.review));
		// Class name and extra are joined into one string, so a single assert checks both where
		// the tap leads and which review it carries.
		assertEquals(SingleReviewNew.class.getName() + " 3", single.getComponent().getClassName() + " " + single.getStringExtra("review_id"));
		Intent edit = taken(review.findViewById(R.id.edit));
		assertEquals(WriteReviewNew.class.getName() + " edit 3", edit.getComponent().getClassName() + " " + edit.getStringExtra("type") + " " + edit.getStringExtra("reviewid"));
		Intent banner = taken(review.findViewById(R.id.reviewerimage));
		assertEquals(EstablishmentUI.class.getName() + " 2", banner.getComponent().getClassName() + " " + banner.getStringExtra("establishmentid"));

		// Both deletes go out together; the remaining row is the review that was not deleted and
		// the server's count drops to one.
		confirmBoth(row(list, 0).findViewById(R.id.delete), row(list, 1).findViewById(R.id.delete));
		list = loaded(reviews, R.id.lvReviews, 1);
		assertEquals("Lotus Yoga Studio", text(row(list, 0), R.id.establishment));
		assertEquals("1", asha().getString("reviews"));
		reviews.onBackPressed();
		// Back sets the list's result; handing it to the drawer updates the stored user's review
		// count to the new value.
		returnResult(drawer.get(), opened, reviews);
		assertEquals("1", new HalpDB(context).getUserCredentials().user_reviews);
	}

	@Test
	public void aPhotoDeletedInThePagerOrTheListGoesAndBackRefreshesTheProfile() throws Exception {
		signIn("asha@example.com", "secret1");
		final MyProfile profile = start(MyProfile.class, new Intent(context, MyProfile.class).putExtra("type", "myprofile"));
		// The profile's photo count loads in the background, so the photos row is tapped only once
		// it reads seven.
		waitFor(() -> ((TextView) profile.findViewById(R.id.myphoto_count)).getText().toString().equals("7"));
		click(profile, R.id.myphotos);
		Intent opened = shadowOf(profile).getNextStartedActivity();
		Photo photos = start(Photo.class, opened);
		final RecyclerView items = (RecyclerView) photos.findViewById(R.id.recyclerList);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 7);

		item(items, 0).findViewById(R.id.gallery_photo).performClick();
		assertEquals(View.VISIBLE, photos.findViewById(R.id.rlSingleView).getVisibility());
		final ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		View page = (View) pager.getAdapter().instantiateItem(pager, 0);
		assertTrue(pager.getAdapter() instanceof MyFullImageAdapter);
		// In this adapter's pages the name field shows the establishment the photo belongs to.
		assertEquals("Iron Temple Gym", text(page, R.id.tvUserName));
		clickAndConfirm(page.findViewById(R.id.ivDelete));
		waitFor(() -> pager.getAdapter().getCount() == 6);
		photos.onBackPressed();
		// Back from the single view returns to the grid and keeps the screen open.
		assertEquals(View.VISIBLE, photos.findViewById(R.id.rlFullView).getVisibility());

		// The third item's address is read before the first two are deleted; after both go it must
		// be first, showing the two deleted rows were the right ones.
		String third = ((NetworkImageView) item(items, 2).findViewById(R.id.gallery_photo)).getImageURL();
		confirmBoth(item(items, 0).findViewById(R.id.delete), item(items, 1).findViewById(R.id.delete));
		// Seven items minus the pager delete and the two list deletes leaves four, so the grid
		// also reflects the delete made in the pager.
		waitFor(() -> items.getAdapter().getItemCount() == 4);
		assertEquals(third, ((NetworkImageView) item(items, 0).findViewById(R.id.gallery_photo)).getImageURL());
		assertEquals("4", asha().getString("photos"));
		photos.onBackPressed();
		assertTrue(photos.isFinishing());
		// The profile receives the closed screen's result and its photo count refreshes to four.
		returnResult(profile, opened, photos);
		waitFor(() -> ((TextView) profile.findViewById(R.id.myphoto_count)).getText().toString().equals("4"));
	}

	@Test
	public void twoPhotosDeletedInThePagerBeforeEitherAnswerAreTheOnesThatGo() throws Exception {
		signIn("asha@example.com", "secret1");
		Photo photos = start(Photo.class, new Intent(context, Photo.class)
				.putExtra("userid", new HalpDB(context).getUserCredentials().user_id).putExtra("self", "yes"));
		final RecyclerView items = (RecyclerView) photos.findViewById(R.id.recyclerList);
		waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 7);
		item(items, 0).findViewById(R.id.gallery_photo).performClick();
		final ViewPager pager = (ViewPager) photos.findViewById(R.id.pager);
		List<String> deleted = new ArrayList<String>();
		// Each page's image address is kept before its delete is confirmed, and no idle runs
		// between the two deletes.
		for (int i = 0; i < 2; i++) {
			View page = (View) pager.getAdapter().instantiateItem(pager, i);
			deleted.add(((NetworkImageView) page.findViewById(R.id.imgBigImage)).getImageURL());
			page.findViewById(R.id.ivDelete).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Five pages remain and none shows a kept address, so each delete removed the photo it was
		// confirmed on.
		waitFor(() -> pager.getAdapter().getCount() == 5);
		for (int i = 0; i < 5; i++)
			assertFalse(deleted.contains(((NetworkImageView) ((View) pager.getAdapter().instantiateItem(pager, i)).findViewById(R.id.imgBigImage)).getImageURL()));
	}

	private static View item(RecyclerView items, int position) {
		// View type 0 is assumed for every row; binding into a fresh holder reads the adapter's
		// current data for the position.
		RecyclerView.ViewHolder holder = items.getAdapter().createViewHolder(items, 0);
		items.getAdapter().bindViewHolder(holder, position);
		return holder.itemView;
	}

	@Test
	public void followingBackAFollowerMarksTheRowFollowing() throws Exception {
		signIn("asha@example.com", "secret1");
		FollowingActivity followers = start(FollowingActivity.class, new Intent(context, FollowingActivity.class)
				.putExtra("followtype", "followers").putExtra("self", "yes"));
		ListView list = loaded(followers, R.id.lvFollowing, 3);
		View rahul = row(list, 0);
		// The row shows name, city, counts and follow state, joined into one string so a single
		// assert checks all four.
		assertEquals("Rahul Menon|Mysuru|2 Reviews, 0 Followers|Follow", text(rahul, R.id.tvPhotoUserName) + "|"
				+ text(rahul, R.id.tvAddress) + "|" + text(rahul, R.id.tvLabel) + "|" + text(rahul, R.id.tvFollow));
		assertEquals("Following", text(row(list, 1), R.id.tvFollow));
		rahul.findViewById(R.id.tvFollow).performClick();
		// The row's follow state changes once the server answers; the button then reads Following
		// and is disabled.
		waitFor(() -> text(row(list, 0), R.id.tvFollow).equals("Following"));
		assertTrue(!row(list, 0).findViewById(R.id.tvFollow).isEnabled());
		assertEquals("3", asha().getString("following"));
	}

	@Test
	public void aFollowTheServerRefusesEmptiesTheListAtOnceAndReloadsIt() throws Exception {
		signIn("asha@example.com", "secret1");
		FollowingActivity followers = start(FollowingActivity.class, new Intent(context, FollowingActivity.class)
				.putExtra("followtype", "followers").putExtra("self", "no").putExtra("user_id", "2"));
		ListView list = loaded(followers, R.id.lvFollowing, 2);
		View me = row(list, 1);
		assertEquals("Asha Rao|Follow", text(me, R.id.tvPhotoUserName) + "|" + text(me, R.id.tvFollow));
		me.findViewById(R.id.tvFollow).performClick();
		// One task runs at a time because waitFor advances the looper far enough to run the reload
		// too, and the empty list would never be seen.
		long end = System.currentTimeMillis() + 15000;
		while (list.getAdapter().getCount() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(0, list.getCount());
		// The reload then brings back the same two rows.
		loaded(followers, R.id.lvFollowing, 2);
	}

	@Test
	public void removingABookmarkDropsItsRowAndBackReturnsTheCount() throws Exception {
		signIn("asha@example.com", "secret1");
		BookmarksActivity bookmarks = start(BookmarksActivity.class, new Intent(context, BookmarksActivity.class)
				.putExtra("actiontype", "bookmark").putExtra("self", "yes"));
		ListView list = loaded(bookmarks, R.id.lvBookmarks, 3);
		assertEquals("Bookmarks", ((TextView) bookmarks.findViewById(R.id.topnavibar)).getText().toString());
		View first = row(list, 0);
		assertEquals("Cubbon Court Tennis", text(first, R.id.tvPhotoUserName));
		first.findViewById(R.id.ivRemove).performClick();
		// The removed bookmark's row goes once the server answers, and the server's count falls to
		// two.
		loaded(bookmarks, R.id.lvBookmarks, 2);
		assertEquals("2", asha().getString("bookmarks"));
		bookmarks.onBackPressed();
		// The result read here is the one ResultAtFinish recorded when back finished the screen.
		assertEquals(2, ((ResultAtFinish) Shadow.extract(bookmarks)).data.getIntExtra("bookmark_count", -1));
	}

	@Test
	public void anUnknownUsersListsCloseWithTheServersMessage() throws Exception {
		signIn("asha@example.com", "secret1");
		// All three lists ask about a user id the server does not know; each must close, with the
		// server's message as the latest toast.
		Activity reviews = start(MyReviewNew.class, new Intent(context, MyReviewNew.class)
				.putExtra("userid", "99").putExtra("self", "no").putExtra("count", "0"));
		Activity places = start(BookmarksActivity.class, new Intent(context, BookmarksActivity.class)
				.putExtra("actiontype", "beenhere").putExtra("self", "no").putExtra("user_id", "99"));
		Activity people = start(FollowingActivity.class, new Intent(context, FollowingActivity.class)
				.putExtra("followtype", "following").putExtra("self", "no").putExtra("user_id", "99"));
		waitFor(() -> reviews.isFinishing() && places.isFinishing() && people.isFinishing());
		assertEquals("This user is not available.", ShadowToast.getTextOfLatestToast());
	}
}
