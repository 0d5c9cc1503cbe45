/*
 * Tests the profile screen through sign-in, the drawer and a test server: the counts it shows, the
 * lists its rows open, saving edits, back handling, and changing or removing the picture. Each
 * test starts at openProfile, which keeps the drawer controller in a field so later checks can
 * read the drawer after the profile finishes. serverProfile reads back what the server holds after
 * a save. writePicture makes real JPEG files, either in the profile directory as an already stored
 * picture or in the cache for the Gallery provider to return.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.profiles.MyProfile;
import com.telravo.halp.ui.profiles.MyReviewNew;
import com.telravo.halp.ui.profiles.Photo;
import com.telravo.halp.util.CropImage;
import com.telravo.halp.util.FileUtil;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends HalpTestCase {

	/**
	 * Set by openProfile. Later checks read the drawer's location text and header picture, and
	 * pause and resume it so it reloads.
	 */
	private ActivityController<SlideDrawer> drawer;

	/** Signs in as Asha and opens her profile from the drawer: its picture, or Edit Profile. */
	private MyProfile openProfile(boolean edit) throws Exception {
		// setup runs the drawer through create, start, resume and visible, so its views exist
		// before anything is clicked.
		drawer = Robolectric.buildActivity(SlideDrawer.class, signIn("asha@example.com", "secret1")).setup();
		// true clicks drawer item 1; false taps the header picture.
		if (edit)
			drawer.get().click(1);
		else
			drawer.get().findViewById(R.id.profileimage).performClick();
		// Idling runs the posted click handling, so the drawer has started the profile activity
		// before its intent is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent from the queue, so this is the only place it
		// is read.
		final MyProfile profile = start(MyProfile.class, shadowOf(drawer.get()).getNextStartedActivity());
		// Waiting until the photo count reads 7 means the server's profile reply has been applied
		// to the screen.
		waitFor(() -> text(profile, R.id.myphoto_count).equals("7"));
		return profile;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the intent the click started, or null if none. Each read removes that intent from
	 * the queue, so successive calls see only their own click's intent.
	 */
	private Intent clickAndTake(Activity activity, int id) {
		click(activity, id);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theDrawerPictureOpensTheProfileWhoseRowsOpenTheLists() throws Exception {
		final MyProfile profile = openProfile(false);
		assertEquals("Asha Rao", text(profile, R.id.name));
		assertEquals("Bengaluru", text(profile, R.id.location));
		// The counts in order are reviews, photos, bookmarks, been here, following and followers.
		assertEquals("3 7 3 2 2 3", text(profile, R.id.myreview_count) + " " + text(profile, R.id.myphoto_count) + " "
				+ text(profile, R.id.bookmark_count) + " " + text(profile, R.id.beenhere_count) + " "
				+ text(profile, R.id.following_count) + " " + text(profile, R.id.followers_count));
		assertInside(profile, R.id.myreview_count, R.id.myphoto_count, R.id.bookmark_count, R.id.beenhere_count,
				R.id.following_count, R.id.followers_count);
		// Waits until both the picture view and the frame background hold bitmaps, which shows the
		// profile picture has loaded.
		waitFor(() -> ((ImageView) profile.findViewById(R.id.realimage)).getDrawable() instanceof BitmapDrawable
				&& profile.findViewById(R.id.frameimage).getBackground() instanceof BitmapDrawable);

		Intent reviews = clickAndTake(profile, R.id.myreviews);
		assertEquals(MyReviewNew.class.getName(), reviews.getComponent().getClassName());
		// All extras are strings: user id 1, self flag yes, and the review count 3 shown on the
		// row.
		assertEquals("1 yes 3", reviews.getStringExtra("userid") + " " + reviews.getStringExtra("self") + " " + reviews.getStringExtra("count"));
		Intent photos = clickAndTake(profile, R.id.myphotos);
		assertEquals(Photo.class.getName(), photos.getComponent().getClassName());
		assertEquals("1 Asha Rao", photos.getStringExtra("userid") + " " + photos.getStringExtra("userName"));
		assertEquals("bookmark", clickAndTake(profile, R.id.bookmarks).getStringExtra("actiontype"));
		Intent beenHere = clickAndTake(profile, R.id.beenhere);
		assertEquals(BookmarksActivity.class.getName(), beenHere.getComponent().getClassName());
		assertEquals("beenhere", beenHere.getStringExtra("actiontype"));
		assertEquals("following", clickAndTake(profile, R.id.following).getStringExtra("followtype"));
		Intent followers = clickAndTake(profile, R.id.followers);
		assertEquals(FollowingActivity.class.getName(), followers.getComponent().getClassName());
		assertEquals("followers yes", followers.getStringExtra("followtype") + " " + followers.getStringExtra("self"));
	}

	@Test
	public void comingBackFromAListRefreshesTheCounts() throws Exception {
		MyProfile profile = openProfile(false);
		Intent following = clickAndTake(profile, R.id.following);
		final FollowingActivity list = start(FollowingActivity.class, following);
		final ListView rows = (ListView) list.findViewById(R.id.lvFollowing);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// Tapping the first row's follow control makes the list drop from 2 rows to 1 once the
		// server answers.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvFollow).performClick();
		waitFor(() -> rows.getAdapter().getCount() == 1);
		list.onBackPressed();
		// Robolectric does not pass results between activities. The list's result code and intent
		// are therefore delivered to the profile by hand, with the original intent as the request.
		shadowOf(profile).receiveResult(following, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The following count falls from 2 to 1, so the profile reloaded its counts on the result.
		waitFor(() -> text(profile, R.id.following_count).equals("1"));
	}

	@Test
	public void doneSavesTheEditsAndTellsTheDrawerWithTheReviewCount() throws Exception {
		MyProfile profile = openProfile(true);
		// In edit mode the fields are filled from the server profile.
		assertEquals("Asha Rao|Bengaluru|9845000001|Morning runner and weekend swimmer.", text(profile, R.id.editname) + "|"
				+ text(profile, R.id.editlocation) + "|" + text(profile, R.id.editphone) + "|" + text(profile, R.id.editabout));
		((EditText) profile.findViewById(R.id.editname)).setText("");
		click(profile, R.id.done);
		waitFor(() -> dialogShown());
		assertEquals("Please enter your name.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The screen stays open after the validation message, so nothing was saved.
		assertTrue(!profile.isFinishing());
		((EditText) profile.findViewById(R.id.editname)).setText("Asha Rao");
		((EditText) profile.findViewById(R.id.editlocation)).setText("Mysuru");
		((EditText) profile.findViewById(R.id.editphone)).setText("");
		click(profile, R.id.done);
		waitFor(() -> profile.isFinishing());
		assertEquals("Profile updated successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Idling lets the drawer handle what the finished profile sent it before its location text
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Mysuru", text(drawer.get(), R.id.location));
		// The local credentials take the new city and keep the review count of 3.
		assertEquals("Mysuru 3", new HalpDB(context).getUserCredentials().current_location + " " + new HalpDB(context).getUserCredentials().user_reviews);
		assertEquals("Mysuru|", serverProfile().getString("city") + "|" + serverProfile().getString("phone_number"));
	}

	@Test
	public void backInEditModeAsksToSaveOnlyWhenSomethingChanged() throws Exception {
		// A stored picture file makes the Remove control available in edit mode.
		writePicture(new File(new FileUtil().createProfileDirectory(), FileUtil.profilePic));
		final MyProfile profile = openProfile(true);
		// Back with nothing changed leaves edit mode without asking; the view-mode name then
		// shows.
		back(profile);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.name).getVisibility());
		click(profile, R.id.edit);
		((EditText) profile.findViewById(R.id.editabout)).setText("Swims");
		click(profile, R.id.remove);
		back(profile);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to save changes?", shadowOf(ask).getMessage().toString());
		// The negative answer discards the edits and goes back to view mode without saving.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.myprofilescroll).getVisibility());
		assertEquals("Morning runner and weekend swimmer.", text(profile, R.id.editabout));
		// The server still holds the old text, which confirms nothing was sent.
		assertEquals("Morning runner and weekend swimmer.", serverProfile().getString("about_yourself"));

		// The cancelled removal is not sent with the next save.
		click(profile, R.id.edit);
		((EditText) profile.findViewById(R.id.editabout)).setText("Swims daily");
		click(profile, R.id.done);
		waitFor(() -> profile.isFinishing());
		assertEquals("Swims daily", serverProfile().getString("about_yourself"));
		// user_asha is part of the server's existing photo URL for this user, so the picture was
		// not removed.
		assertTrue(serverProfile().getString("profile_photo").contains("user_asha"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void aNewPhotoIsCroppedUploadedAndShownHereAndInTheDrawer() throws Exception {
		final MyProfile profile = openProfile(true);
		// No stored picture exists in this test, so Remove is hidden.
		assertEquals(View.GONE, profile.findViewById(R.id.remove).getVisibility());
		click(profile, R.id.change);
		// Chooser item 0 starts an activity whose OK result, even with no data, leads straight to
		// CropImage.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals(CropImage.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		click(profile, R.id.change);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Registering Gallery under the media authority lets the screen resolve the picked content
		// URI through a query.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Gallery.picture = null;
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		// With a null file path in the returned row, the pick is dropped and no crop starts.
		assertNull(shadowOf(profile).getNextStartedActivity());
		Gallery.picture = new File(context.getCacheDir(), "beach.jpg");
		writePicture(Gallery.picture);
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = shadowOf(profile).getNextStartedActivity();
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		click(cropper, R.id.tvCropSave);
		shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// -1 means the drawable was not built from a resource, so the cropped bitmap is shown
		// rather than a placeholder.
		assertEquals(-1, shadowOf(((ImageView) profile.findViewById(R.id.realimage)).getDrawable()).getCreatedFromResId());
		int width = profile.getResources().getDisplayMetrics().widthPixels;
		// The frame height is width plus a quarter, in integer math. For example, a 720 px width
		// gives 720 + 180 = 900.
		assertEquals(width + width / 4, profile.findViewById(R.id.frameimage).getLayoutParams().height);
		// The screen finishes only after the upload and save have completed.
		waitFor(() -> profile.isFinishing());
		assertTrue(serverProfile().getString("profile_photo").contains("upload_"));

		// Pausing and resuming the drawer makes it reload, so its stored photo URL must name the
		// upload and the header must show a downloaded bitmap.
		drawer.pause().resume();
		final ImageView header = (ImageView) drawer.get().findViewById(R.id.profileimage);
		waitFor(() -> new HalpDB(context).getUserCredentials().photoURL.contains("upload_")
				&& shadowOf(header.getDrawable()).getCreatedFromResId() == -1);
	}

	@Test
	public void removeIsOfferedForAStoredPictureAndSentOnDone() throws Exception {
		File picture = new File(new FileUtil().createProfileDirectory(), FileUtil.profilePic);
		writePicture(picture);
		final MyProfile profile = openProfile(true);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.remove).getVisibility());
		click(profile, R.id.remove);
		// Remove puts the user_temp placeholder in the picture view at once, before Done is
		// pressed.
		assertEquals(R.drawable.user_temp, shadowOf(((ImageView) profile.findViewById(R.id.realimage)).getDrawable()).getCreatedFromResId());
		((EditText) profile.findViewById(R.id.editabout)).setText("Swims");
		// Done starts the first queued edit only, with its one progress dialog; its reply starts the next.
		int shown = ShadowDialog.getShownDialogs().size();
		profile.findViewById(R.id.done).performClick();
		// The count is taken right before the click and compared right after it, before any server
		// reply can arrive.
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
		waitFor(() -> profile.isFinishing());
		// The server photo is the empty string after removal.
		assertEquals("", serverProfile().getString("profile_photo"));
		assertEquals("Swims", serverProfile().getString("about_yourself"));
		// Removal also deletes the stored picture file.
		assertTrue(!picture.exists());
	}

	@Test
	public void editModeHasAChangePasswordControl() throws Exception {
		MyProfile profile = openProfile(true);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.editprofilescroll).getVisibility());
		assertEquals(ChangePassword.class.getName(), clickAndTake(profile, R.id.change_password).getComponent().getClassName());
	}

	/** The device's gallery: every picture it is asked for is the one file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before the provider is queried. While it is null, the
		 * row's DATA value is null.
		 */
		static File picture;

		public boolean onCreate() { return true; }
		/**
		 * Every URI, whatever its id, gets one row holding only the DATA column with the file's
		 * absolute path.
		 */
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { picture == null ? null : picture.getAbsolutePath() });
			return cursor;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/**
	 * Sends the back key through onKeyDown rather than onBackPressed, so the activity's own key
	 * handling runs, then idles for the dialogs or view changes it posts.
	 */
	private static void back(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the user as the server now holds it, using the app's network client. The path names
	 * login id 1001 as both the profile viewed and the viewer.
	 */
	private JSONObject serverProfile() throws Exception {
		String body = new NetworkManager(context).requestGet(server.baseUrl() + "profile/1001/self/1001").getResponse();
		return new JSONObject(body).getJSONObject("user");
	}

	/**
	 * Writes a small real JPEG, 80 by 60 with one red pixel, so code that decodes the file gets a
	 * valid image.
	 */
	private static void writePicture(File file) throws Exception {
		BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff0000);
		ImageIO.write(image, "jpg", file);
	}
}
