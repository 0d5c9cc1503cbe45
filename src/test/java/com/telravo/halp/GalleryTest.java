/*
 * Tests the photo gallery an establishment's photo strip opens: the pager that lets the signed-in
 * user delete their own photos, two deletes confirmed before either answer, and the "More" tile
 * that opens a paged list. gallery taps one tile of the strip, keeps the started intent in
 * `opened` and starts ImageListActivity with it. Each test then uses `opened` with
 * EstablishmentTest.returnTo to give the gallery's result back to the establishment screen, which
 * must reload its strip after deletes.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.UploadImage;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.establishment.EstablishmentUI;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.telravo.halp.EstablishmentTest.returnTo;
import static com.telravo.halp.EstablishmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends HalpTestCase {

	/**
	 * The intent the last gallery call started; returnTo needs it to deliver the gallery's result
	 * to the establishment screen.
	 */
	private Intent opened;

	/** Taps the photo strip's tile and starts the gallery it opens. */
	private ImageListActivity gallery(EstablishmentUI ui, int tile) {
		((ViewGroup) ui.findViewById(R.id.llPhotoRoll)).getChildAt(tile).performClick();
		// This consumes the started intent, so each tap is matched with the start it caused.
		opened = shadowOf(ui).getNextStartedActivityForResult().intent;
		return start(ImageListActivity.class, opened);
	}

	@Test
	public void aThumbnailOpensThePagerWhereMyPhotoCanBeDeleted() throws Exception {
		final EstablishmentUI ui = EstablishmentTest.open(this);
		ImageListActivity gallery = gallery(ui, 1);
		// The tapped tile's index is passed on as the page the pager opens at.
		assertEquals(1, opened.getIntExtra("selected_position", -1));
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
		assertEquals("Iron Temple Gym", text(gallery, R.id.tvHeader));
		assertEquals(1, pager.getCurrentItem());

		// Only pages the pager has laid out are children here; the photo whose user name reads
		// "You" shows a delete icon and every other page hides it.
		View mine = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			boolean own = text(page, R.id.tvUserName).equals("You");
			assertEquals(own ? View.VISIBLE : View.GONE, page.findViewById(R.id.ivDelete).getVisibility());
			if (own)
				mine = page;
		}
		mine.findViewById(R.id.ivDelete).performClick();
		// Delete asks first; the positive button confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> pager.getAdapter().getCount() == 4);

		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		// After the result is handed back the establishment reloads, and its strip ends with one
		// tile fewer.
		returnTo(ui, opened, gallery);
		final ViewGroup strip = (ViewGroup) ui.findViewById(R.id.llPhotoRoll);
		waitFor(() -> ui.findViewById(R.id.progresslayout).getVisibility() == View.GONE);
		assertEquals(4, strip.getChildCount());
	}

	@Test
	public void twoOfMyPhotosDeletedBeforeEitherAnswerBothGo() throws Exception {
		signIn("asha@example.com", "secret1");
		// One more photo of the signed-in user is uploaded first, so the pager holds two of theirs
		// among six.
		new UploadImage().uploadFile("stubs/data/images/photo_1.png", "1/1001/0", "", "review");
		ImageListActivity gallery = gallery(EstablishmentTest.open(this, "Iron Temple"), 1);
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 6);
		// Each page comes from instantiateItem, since the pager lays out only a few; both deletes
		// are confirmed before the looper idles, so both requests are out before either reply.
		for (int i = 0; i < 6; i++) {
			View page = (View) pager.getAdapter().instantiateItem(pager, i);
			if (text(page, R.id.tvUserName).equals("You")) {
				page.findViewById(R.id.ivDelete).performClick();
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
		// Four pages must remain and none may belong to the user, which shows each delete removed
		// its own photo.
		waitFor(() -> pager.getAdapter().getCount() == 4);
		for (int i = 0; i < 4; i++)
			assertFalse(text((View) pager.getAdapter().instantiateItem(pager, i), R.id.tvUserName).equals("You"));
	}

	@Test
	public void moreOpensTheListWhichPagesAndOpensAPhoto() throws Exception {
		signIn("asha@example.com", "secret1");
		String review = "0";
		for (int i = 0; i < 7; i++)
			review = new JSONObject(new UploadImage().uploadFile("stubs/data/images/photo_1.png", "1/1001/" + review, "", "review")).getString("review_id");
		final EstablishmentUI ui = EstablishmentTest.open(this, "Iron Temple");
		ViewGroup strip = (ViewGroup) ui.findViewById(R.id.llPhotoRoll);
		// The strip's fifth tile stands for the rest of the photos and shows the count with
		// "More".
		assertEquals("8\nMore", ((android.widget.TextView) strip.getChildAt(4)).getText().toString());

		ImageListActivity gallery = gallery(ui, 4);
		final RecyclerView list = (RecyclerView) gallery.findViewById(R.id.recyclerList);
		// The list's first page brings ten items; more arrive only as the list is scrolled to its
		// end.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
		assertEquals("You", text(list.getChildAt(0), R.id.establishment_name));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.delete).getVisibility());
		// A page the backend does not answer is asked for again on the next scroll.
		AppConstants.BASE_URL = "http://127.0.0.1:1/";
		list.scrollBy(0, 100000);
		waitFor(() -> dialogShown());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		AppConstants.BASE_URL = server.baseUrl();
		// Scrolling up and down again triggers a new request for the page that failed; with the
		// backend restored it adds two items.
		list.scrollBy(0, -100000);
		list.scrollBy(0, 100000);
		waitFor(() -> list.getAdapter().getItemCount() == 12);
		// A further scroll to the end, the sleep and an idle leave the count at twelve, so no more
		// items are added.
		list.scrollBy(0, 100000);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getAdapter().getItemCount());

		// Tapping a photo shows the single view, whose pager holds all twelve items; the first
		// back returns to the list without finishing and the second closes the gallery.
		list.getChildAt(0).findViewById(R.id.gallery_photo).performClick();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlSingleView).getVisibility());
		final ViewPager pager = (ViewPager) gallery.findViewById(R.id.pager);
		assertEquals(12, pager.getAdapter().getCount());
		gallery.onBackPressed();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.rlFullView).getVisibility());
		assertFalse(gallery.isFinishing());

		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		returnTo(ui, opened, gallery);
		assertEquals(View.GONE, ui.findViewById(R.id.progresslayout).getVisibility());
	}
}
