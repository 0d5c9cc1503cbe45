/*
 * Drives the review writer against the test backend, using native graphics so bitmaps really
 * encode and decode. openWriter signs in, opens an establishment, taps "Write your review" and
 * starts the writer from the captured intent. addPhoto then walks one image slot through the
 * picker dialog, the camera or gallery result, CropImage and the upload, and returns the filled
 * slot. reviewsAt and ashasPhotos read the backend afterwards, so each test checks what was saved
 * or removed.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.HALPCamera;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.WriteReviewNew;
import com.telravo.halp.ui.profiles.MyReviewNew;
import com.telravo.halp.util.CropImage;
import com.telravo.halp.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Bitmap.compress and decodeStream work on real pixels, which the
 * cropped-size check needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteReviewTest extends HalpTestCase {

	private EstablishmentUI establishment;

	/** FileProvider keeps the folders it serves from the first test; each test has new ones. */
	@Before
	public void forgetFileProviderFolders() throws Exception {
		// sCache is FileProvider's private static map, reached and cleared by reflection before
		// each test.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	/** Signs in, opens the establishment as its list does and taps "Write your review". */
	private WriteReviewNew openWriter(String establishmentId) throws Exception {
		signIn("asha@example.com", "secret1");
		establishment = start(EstablishmentUI.class, establishmentIntent(establishmentId));
		final View progress = establishment.findViewById(R.id.progresslayout);
		// Waits until the progress layout is gone before tapping, so the establishment has
		// finished loading.
		waitFor(() -> progress.getVisibility() == View.GONE);
		establishment.findViewById(R.id.tvWriteYourReview).performClick();
		ShadowActivity.IntentForResult write = shadowOf(establishment).getNextStartedActivityForResult();
		// A fresh review is opened with type "new"; editing uses "edit".
		assertEquals("new", write.intent.getStringExtra("type"));
		return start(WriteReviewNew.class, write.intent);
	}

	/** A width x height PNG. */
	private static void picture(OutputStream out, int width, int height) throws Exception {
		// A blank ARGB bitmap; PNG is lossless, so the quality 100 has no effect.
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		// Closing the stream completes the file before the writer is told a picture is ready.
		out.close();
	}

	/** Fills the slot through the camera (or the gallery), the crop screen and the upload. */
	private View addPhoto(WriteReviewNew writer, int slot, boolean camera) throws Exception {
		final View view = ((ViewGroup) writer.findViewById(R.id.llImages)).getChildAt(slot);
		view.performClick();
		// Item 0 of the picker is the camera and item 1 the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
		ShadowActivity.IntentForResult pick = shadowOf(writer).getNextStartedActivityForResult();
		ContentResolver resolver = context.getContentResolver();
		if (camera) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.intent.getAction());
			assertEquals(HALPCamera.REQUEST_CAMERA, pick.requestCode);
			Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			assertEquals("content://com.telravo.halp.fileprovider/pictures/review_pic.jpg", output.toString());
			// Writes the picture through the provider URI, then checks the bytes reached the file
			// FileUtil names, so the URI maps onto that file.
			picture(resolver.openOutputStream(output), 60, 40);
			assertTrue(new File(new FileUtil().createProfileDirectory(), FileUtil.review_pic).length() > 0);
			// A camera result carries no data intent; the picture is only in the file chosen
			// beforehand.
			shadowOf(writer).receiveResult(pick.intent, Activity.RESULT_OK, null);
		} else {
			assertEquals(HALPCamera.REQUEST_GALLERY, pick.requestCode);
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.png");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
			// Inserting into the media provider gives a content URI, returned below as a gallery
			// pick's data.
			Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			picture(resolver.openOutputStream(uri), 60, 40);
			shadowOf(writer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		ShadowActivity.IntentForResult crop = shadowOf(writer).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
		// CropImage is built and set up directly with Robolectric, then its save finishes it at
		// once.
		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		cropper.findViewById(R.id.tvCropSave).performClick();
		assertTrue(cropper.isFinishing());
		// The crop screen's result goes back to the writer under the crop request it started.
		shadowOf(writer).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		// The slot's image URL is set once the upload answers; url turns a null URL into "".
		waitFor(() -> url(view).length() > 0);
		// A filled slot shows the remove-photo icon in place of the add icon.
		assertEquals(R.drawable.icon_write_review_remove_photo,
				shadowOf(((ImageView) view.findViewById(R.id.remove)).getDrawable()).getCreatedFromResId());
		return view;
	}

	private static String url(View slot) {
		String url = ((NetworkImageView) slot.findViewById(R.id.image)).getImageURL();
		return url == null ? "" : url;
	}

	/** The establishment's reviews as the backend lists them to Asha now. */
	private JSONArray reviewsAt(String establishmentId) throws Exception {
		return new JSONObject(new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1001")
				.put("establishment_id", establishmentId).put("review_type", "all").put("last_review_id", "0").toString(),
				AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_GET_MORE_REVIEWS).getResponse())
				.getJSONObject("more_reviews").getJSONArray("reviews");
	}

	private int ashasPhotos() throws Exception {
		JSONArray photos = new JSONObject(new NetworkManager(context).requestPost(new JSONObject().put("login_id", "1001")
				.put("self", "yes").put("last_index_id", "0").toString(), AppConstants.BASE_URL + "user/photos").getResponse())
				.optJSONArray("photos");
		return photos == null ? 0 : photos.length();
	}

	@Test
	public void aNewReviewWithACameraPhotoIsCroppedUploadedAndSaved() throws Exception {
		final WriteReviewNew writer = openWriter("3");
		View slot = addPhoto(writer, 0, true);
		InputStream in = new URL(url(slot)).openStream();
		Bitmap uploaded = BitmapFactory.decodeStream(in);
		in.close();
		// The 60x40 picture comes back 40x40, a square the size of its shorter side.
		assertEquals(40, uploaded.getWidth());
		assertEquals(40, uploaded.getHeight());

		((EditText) writer.findViewById(R.id.etReview)).setText("Small classes and patient coaches.");
		click(writer, R.id.ivOk);
		waitFor(() -> writer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(writer).getResultCode());
		JSONArray reviews = reviewsAt("3");
		// The establishment lists exactly one review, the one just written.
		assertEquals(1, reviews.length());
		assertEquals("Small classes and patient coaches.", reviews.getJSONObject(0).getString("review"));
		// The saved review's first photo has the same URL as the uploaded slot.
		assertEquals(url(slot), reviews.getJSONObject(0).getJSONArray("photos").getJSONObject(0).getString("image_url"));
	}

	@Test
	public void aGalleryPhotoIsUploadedAndAFilledSlotRemovesIt() throws Exception {
		WriteReviewNew writer = openWriter("3");
		View slot = addPhoto(writer, 2, false);
		// Tapping a filled slot asks whether to remove the image rather than opening the picker.
		slot.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to remove image?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming, the slot's icon returns to add-photo.
		waitFor(() -> shadowOf(((ImageView) slot.findViewById(R.id.remove)).getDrawable()).getCreatedFromResId()
				== R.drawable.icon_write_review_add_photo);
		((EditText) writer.findViewById(R.id.etReview)).setText("No photos after all.");
		click(writer, R.id.ivOk);
		waitFor(() -> writer.isFinishing());
		// The review is then saved with no photos.
		assertEquals(0, reviewsAt("3").getJSONObject(0).getJSONArray("photos").length());
	}

	@Test
	public void aGalleryPhotoWithoutAFilePathIsReadFromItsProvider() throws Exception {
		// Registers PathlessGallery under MediaStore.AUTHORITY, so the gallery URI in addPhoto is
		// served by it and names no file path.
		Robolectric.setupContentProvider(PathlessGallery.class, MediaStore.AUTHORITY);
		addPhoto(openWriter("3"), 1, false);
	}

	/** A gallery that serves its one picture but names no file for it. */
	public static class PathlessGallery extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// One row whose DATA column is null, so the writer has no file path to read from.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { null });
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI maps to the same cache file, so the bytes addPhoto writes through the
			// inserted URI are what the writer reads back.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "picked.png"), ParcelFileDescriptor.parseMode(mode));
		}
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * Stores nothing and only hands back a URI, which openFile maps to the cache file.
		 */
		public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void emptyTextIsRefusedAndBackAsksBeforeDiscardingTheUploads() throws Exception {
		final WriteReviewNew writer = openWriter("3");
		// Saving with empty text is refused with a dialog; OK dismisses it and the writer stays
		// open.
		click(writer, R.id.ivOk);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please enter your review", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		addPhoto(writer, 0, true);
		// The upload counts among the account's photos straight away, raising the total to 8.
		assertEquals(8, ashasPhotos());
		writer.onBackPressed();
		alert = ShadowAlertDialog.getLatestAlertDialog();
		// Going back with an upload in place asks before discarding.
		assertEquals("Do you want to discard the changes?", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time until another dialog becomes the latest, which is
		// the removal's dialog.
		while (ShadowDialog.getLatestDialog() == alert)
			shadowOf(Looper.getMainLooper()).runOneTask();
		// At that point the writer has not finished yet, so the removal's dialog comes before the
		// screen closes.
		assertTrue("the removal's dialog closes before the screen", !writer.isFinishing());
		waitFor(() -> writer.isFinishing());
		// Discarding deletes the upload on the backend, bringing the count back to 7, and no
		// review is saved.
		waitFor(() -> ashasPhotos() == 7);
		assertEquals(0, reviewsAt("3").length());
	}

	@Test
	public void anEditFromMyReviewsOpensPrefilled() throws Exception {
		signIn("asha@example.com", "secret1");
		Intent intent = new Intent(context, MyReviewNew.class);
		// The extras a profile row sends for the account's own reviews, with self "yes".
		intent.putExtra("userid", "1");
		intent.putExtra("self", "yes");
		intent.putExtra("count", "3");
		MyReviewNew mine = start(MyReviewNew.class, intent);
		final ListView list = (ListView) mine.findViewById(R.id.lvReviews);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Measuring and laying out makes the ListView create its row views; the 4000 px height
		// fits all three rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		View row = null;
		// Picks out the row whose establishment name matches, since the row order is not assumed.
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.establishment)).getText().toString().equals("Lotus Yoga Studio"))
				row = list.getChildAt(i);
		row.findViewById(R.id.edit).performClick();
		WriteReviewNew writer = start(WriteReviewNew.class, shadowOf(mine).getNextStartedActivityForResult().intent);
		assertEquals("Quiet, airy studio with patient instructors. The 7 am Hatha class is the best start to the day.",
				((EditText) writer.findViewById(R.id.etReview)).getText().toString());
		ViewGroup slots = (ViewGroup) writer.findViewById(R.id.llImages);
		// The writer offers seven photo slots; slot 4 holds an existing photo and slot 5 is empty.
		assertEquals(7, slots.getChildCount());
		assertTrue(url(slots.getChildAt(4)).endsWith("photo_4.png"));
		assertEquals("", url(slots.getChildAt(5)));
	}
}
