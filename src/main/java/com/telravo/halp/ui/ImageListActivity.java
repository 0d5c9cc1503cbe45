/*
 * Shows an establishment's photos either as a scrolling list or as a swipeable full-image pager,
 * with the mode chosen by the "is_list" extra. onCreate reads the intent extras and binds the
 * views. It then builds the items from photo URLs passed in the intent when "from" is
 * "SINGLE_REVIEW", or else posts a request for the establishment's photos on a background task.
 * Parsed items are appended to listPhotoDOs, which both the list adapter and the pager adapter
 * read. Scrolling to the end of the list requests the next page, keyed by last_index_id and gated
 * by isLoading. The owner of a photo can delete it after confirming, and the screen reports
 * "refresh" back to its caller when it closes.
 */
package com.telravo.halp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.GalleryPhotoDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.FullImageAdapter;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageListActivity extends Activity {

	private String login_id = null;
	private Context mContext = null;
	private String from = null;
	private String user_id = null;
	private RecyclerView recyclerList = null;
	private ArrayList<GalleryPhotoDO> listPhotoDOs = new ArrayList<GalleryPhotoDO>();
	private GalleryAdapter galleryAdapter = null;
	private RelativeLayout rlFullView = null;
	private RelativeLayout rlSingleView = null;
	private ViewPager pager = null;
	private FullImageAdapter fullImageAdapter = null;
	private boolean is_list;
	private String establishment_id = null;
	private String establishment_name = null;

	/**
	 * Overwritten in extractBundle from the "selected_position" extra; showPager only moves the
	 * pager when the value is not -1.
	 */
	private int selected_position = -1;
	/**
	 * Paging cursor sent as "last_index_id". It starts at "0" for the first page, and after each
	 * parsed page it holds the index_id of that page's last photo, so the next request continues
	 * from there.
	 */
	private String last_index_id = "0";
	/**
	 * Set true by the scroll listener before a page request and reset by parseGalleryJson; while
	 * true, downward scrolls request nothing. A "failure" status leaves it true, which stops
	 * further paging.
	 */
	private boolean isLoading = false;
	private ProgressBar progressBar = null;
	private RalewayRegularTextView tvHeader = null;

	/**
	 * Set as soon as a delete request is sent, whatever its outcome, and returned to the caller as
	 * the "refresh" extra in onBackPressed.
	 */
	public boolean isUpdated = false;

	/**
	 * Filled only in SINGLE_REVIEW mode; these review fields are copied onto every item built by
	 * prepapreListPhotosDOs.
	 */
	private ArrayList<String> listPhotos = new ArrayList<String>();
	private String posted_by;
	private String posted_on;
	private String review_user_id;
	private String user_thumb;
	private String review_id;

	private LinearLayoutManager mLayoutManager;

	/**
	 * Snapshots of the list's scroll position, recomputed on each downward scroll to decide
	 * whether the last item is on screen.
	 */
	int visibleItemCount;
	int totalItemCount;
	int pastVisiblesItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_view_new);
		mContext = this;

		extractBundle();
		initializeControls();
		bindControls();

		// The SINGLE_REVIEW path makes no network request, because its photos arrive in the
		// intent.
		if (from.equalsIgnoreCase("SINGLE_REVIEW")) {
			prepapreListPhotosDOs();
			updateUI();
		} else
			getEstPhotos();
	}

	/**
	 * Requires intent extras and a non-null "from" extra, since both are dereferenced here.
	 */
	private void extractBundle() {

		Bundle bundle = getIntent().getExtras();
		login_id = bundle.getString("login_id");
		is_list = bundle.getBoolean("is_list");
		selected_position = bundle.getInt("selected_position");
		establishment_id = bundle.getString("establishment_id");
		establishment_name = bundle.getString("establishment_name");
		from = bundle.getString("from");

		if (from.equalsIgnoreCase("SINGLE_REVIEW")) {
			listPhotos = bundle.getStringArrayList("photos");
			posted_by = bundle.getString("posted_by");
			posted_on = bundle.getString("posted_on");
			review_user_id = bundle.getString("user_id");
			user_thumb = bundle.getString("user_thumb");
			review_id = bundle.getString("review_id");
		}

		// The stored user's id is later compared with each photo's user_id to decide who owns it
		// and may delete it.
		HalpDB db = new HalpDB(this);
		user_id = db.getUserCredentials().user_id;

		// Clears the shared Volley cache so that images and responses are fetched again instead of
		// being served from earlier loads.
		HalpApplication.getInstance().getRequestQueue().getCache().clear();

	}

	private void initializeControls() {

		rlFullView = (RelativeLayout) findViewById(R.id.rlFullView);
		rlSingleView = (RelativeLayout) findViewById(R.id.rlSingleView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		pager = (ViewPager) findViewById(R.id.pager);
		tvHeader = (RalewayRegularTextView) findViewById(R.id.tvHeader);

		recyclerList = (RecyclerView) findViewById(R.id.recyclerList);

		// Sets the starting visibility for the chosen mode; updateUI sets it again once data is
		// ready.
		if (is_list) {
			rlFullView.setVisibility(View.VISIBLE);
			rlSingleView.setVisibility(View.GONE);
		} else {
			rlFullView.setVisibility(View.GONE);
			rlSingleView.setVisibility(View.VISIBLE);
		}
	}

	private void bindControls() {

		tvHeader.setText(establishment_name);
		pager.setOnPageChangeListener(getPagerListener());

		mLayoutManager = new LinearLayoutManager(this);
		recyclerList.setLayoutManager(mLayoutManager);
		recyclerList.setItemAnimator(new DefaultItemAnimator());
		// Loads the next page only on downward scrolls, once the first visible position plus the
		// visible child count reaches the item count. For example, 10 items with item 6 first and
		// 4 shown gives 6 + 4 = 10, so a request starts. isLoading is set before the call so that
		// the many scroll events that follow do not start duplicate requests.
		recyclerList.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

				if (dy > 0) // check for scroll down
				{
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					pastVisiblesItems = mLayoutManager
							.findFirstVisibleItemPosition();

					if (isLoading) {
						Log.e("onScrolled", "Still loading data...");
						return;
					}

					if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
						isLoading = true;
						getEstPhotos();
					}
				}
			}
		});

	}

	/**
	 * Each time a page is selected, clears the pager adapter's open state and re-shows the details
	 * panel on the pager's first two child views, which are taken in child order rather than by
	 * selected page. Any failure, such as a child without llDetails, is caught and only printed.
	 */
	private ViewPager.OnPageChangeListener getPagerListener() {

		ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				if (fullImageAdapter != null)
					fullImageAdapter.resetOpenState();

				try {
					View view = pager.getChildAt(0);
					View view2 = pager.getChildAt(1);

					if (view != null) {
						LinearLayout llDetails = (LinearLayout) view
								.findViewById(R.id.llDetails);
						llDetails.setVisibility(View.VISIBLE);
					}

					if (view2 != null) {
						LinearLayout llDetails = (LinearLayout) view2
								.findViewById(R.id.llDetails);
						llDetails.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		};

		return listener;
	}

	/**
	 * Builds one item per passed URL, and every item carries the same review metadata. index_id
	 * holds the review id, which is what a delete from the list sends as "review_id".
	 */
	private void prepapreListPhotosDOs() {

		for (int i = 0; i < listPhotos.size(); i++) {

			GalleryPhotoDO galleryPhotoDO = new GalleryPhotoDO();
			galleryPhotoDO.establishment_photo = listPhotos.get(i);
			galleryPhotoDO.index_id = review_id;
			galleryPhotoDO.posted_on = posted_on;
			galleryPhotoDO.uploaded_by = posted_by;
			galleryPhotoDO.user_id = review_user_id;
			galleryPhotoDO.user_thumb = user_thumb;

			listPhotoDOs.add(galleryPhotoDO);
		}
	}

	/**
	 * The request carries the login, the establishment and the paging cursor. The post runs in
	 * doInBackground, off the main thread, and the progress bar, parsing and UI refresh run on the
	 * main thread before and after it.
	 */
	private void getEstPhotos() {

		final JSONObject gallerylist = new JSONObject();

		try {
			gallerylist.put("login_id", login_id);
			gallerylist.put("establishment_id", establishment_id);
			gallerylist.put("last_index_id", last_index_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Log.e("IMAGES REQUEST : ", gallerylist.toString());

		HalpApplication.getInstance().getRequestQueue().getCache().clear();

		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				manager = new NetworkManager(ImageListActivity.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						gallerylist.toString(),
						AppConstants.BASE_URL
								+ AppConstants.ESTABLISHMENT_PHOTOS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				parseGalleryJson(result);
				updateUI();
			}

		}.execute();
	}

	private void parseGalleryJson(HalpResponse halpResponse) {

		// A body is parsed for both SUCCESS and FAILURE codes because the JSON "status" field
		// decides the outcome. A timeout shows an alert and lets paging ask again.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String response = halpResponse.getResponse();
			System.out.println("RESPONSE : " + response);
			try {
				JSONObject jsonObj = new JSONObject(response);
				if (jsonObj.getString("status").equalsIgnoreCase("success")) {

					JSONArray photoArray = jsonObj.getJSONArray("photos");
					for (int i = 0; i < photoArray.length(); i++) {
						JSONObject photoJson = photoArray
								.getJSONObject(i);

						GalleryPhotoDO photo = new GalleryPhotoDO();

						photo.index_id = photoJson.getString("index_id");
						photo.user_id = photoJson.getString("user_id");
						photo.uploaded_by = photoJson.getString("uploaded_by");
						photo.user_thumb = photoJson.getString("user_thumb");
						photo.posted_on = photoJson.getString("posted_on");

						photo.establishment_photo = photoJson
								.getString("establishment_photo");

						// Overwritten for each photo, so after the loop it holds the last photo's
						// index_id. For a page whose ids end in "43", the next request sends "43".
						last_index_id = photo.index_id;

						listPhotoDOs.add(photo);
					}
					// Paging is re-enabled after a page parses successfully, or after a timeout. A
					// JSON error leaves isLoading as it was.
					isLoading = false;

				} else if (jsonObj.getString("status").equalsIgnoreCase(
						"failure")) {
					// With a "failure" status isLoading stays true, and later scrolls send no more
					// requests. A response code other than success, failure or timeout also leaves
					// isLoading unchanged.
					isLoading = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {

			// A later scroll may ask for the page again.
			isLoading = false;
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	/**
	 * Runs after every fetch and redraws whichever mode this screen was opened in.
	 */
	private void updateUI() {

		if (is_list) {
			showGallery();
		} else {
			showPager(selected_position);
		}
	}

	/**
	 * The adapter is created on the first call; later calls only notify a full change, because the
	 * adapter reads listPhotoDOs directly.
	 */
	private void showGallery() {

		rlFullView.setVisibility(View.VISIBLE);
		rlSingleView.setVisibility(View.GONE);

		if (galleryAdapter == null) {
			galleryAdapter = new GalleryAdapter();
			recyclerList.setAdapter(galleryAdapter);
		} else
			galleryAdapter.refreshList();
	}

	/**
	 * The parameter shadows the field of the same name. A tap on a list item passes the tapped
	 * position here, which switches the screen from the list to the pager.
	 */
	private void showPager(int selected_position) {

		rlFullView.setVisibility(View.GONE);
		rlSingleView.setVisibility(View.VISIBLE);

		if (fullImageAdapter == null) {
			fullImageAdapter = new FullImageAdapter(mContext, listPhotoDOs,
					user_id, login_id);
			pager.setAdapter(fullImageAdapter);
		} else
			fullImageAdapter.refreshGallery(listPhotoDOs);

		if (selected_position != -1)
			pager.setCurrentItem(selected_position);
	}

	/**
	 * Reads the activity's listPhotoDOs directly, so refreshList must follow any change to that
	 * list. Its onClick does nothing; each row sets its own click listeners in onBindViewHolder.
	 */
	class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
			implements View.OnClickListener {

		public void refreshList() {
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return listPhotoDOs.size();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

			// Inflating with a null parent means the root's layout_ parameters from item_photo are
			// not applied.
			View itemLayoutView = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_photo, null);

			ViewHolder viewHolder = new ViewHolder(itemLayoutView);
			return viewHolder;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public NetworkImageView est_photo = null;
			public NetworkImageView user_photo = null;
			public RalewayRegularTextView establishment_day = null;
			public RalewayRegularTextView establishment_name = null;
			public RelativeLayout establishmentbg = null;
			public ImageView delete = null;

			public ViewHolder(View view) {
				super(view);
				this.est_photo = (NetworkImageView) view
						.findViewById(R.id.gallery_photo);
				this.user_photo = (NetworkImageView) view
						.findViewById(R.id.user_photo);
				this.establishment_name = (RalewayRegularTextView) view
						.findViewById(R.id.establishment_name);
				this.establishment_day = (RalewayRegularTextView) view
						.findViewById(R.id.establishment_day);
				this.establishmentbg = (RelativeLayout) view
						.findViewById(R.id.establishmentbg);
				this.delete = (ImageView) view.findViewById(R.id.delete);

			}

		}

		@Override
		public void onClick(View view) {

		}

		/**
		 * A row whose user_id matches the logged-in user_id, ignoring case, is labelled "You" and
		 * shows the delete button. The click handlers capture the position at bind time, so they
		 * stay correct only because each change to the list is followed by notifyDataSetChanged,
		 * which rebinds every row.
		 */
		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			final GalleryPhotoDO galleryPhotoDO = listPhotoDOs.get(position);

			loadImage(viewHolder.est_photo,
					galleryPhotoDO.establishment_photo);
			loadImage(viewHolder.user_photo, galleryPhotoDO.user_thumb);

			if (user_id.equalsIgnoreCase(galleryPhotoDO.user_id)) {
				viewHolder.establishment_name.setText("You");
				viewHolder.delete.setVisibility(View.VISIBLE);
			} else {
				viewHolder.establishment_name.setText(galleryPhotoDO.uploaded_by);
				viewHolder.delete.setVisibility(View.GONE);
			}

			viewHolder.establishment_day
					.setText(TimeConversion
							.getElapsedTimeString(galleryPhotoDO.posted_on));

			// Raises the overlay above the photo within its parent, so that the name and time stay
			// visible.
			viewHolder.establishmentbg.bringToFront();

			viewHolder.est_photo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPager(position);
				}
			});

			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removeImageDialog(galleryPhotoDO.index_id, login_id,
							galleryPhotoDO.establishment_photo, position);
				}
			});

		}

		/**
		 * Unlike the activity's loadImage, this version only sets the URL and has no fallback
		 * image on error. Calls inside the adapter resolve to this method.
		 */
		public void loadImage(NetworkImageView view, String imageURL) {
			ImageLoader imageLoader = HalpApplication.getInstance()
					.getImageLoader();
			view.setImageUrl(imageURL, imageLoader);
		}

	}

	/**
	 * Maps a page's position to its alpha, offset and scale. For example, at position 0.5 the page
	 * gets alpha 0.5, a translation of minus half its width, and a scale of 0.75 + 0.25 × 0.5 =
	 * 0.875.
	 */
	public class DepthPageTransformer implements ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE + (1 - MIN_SCALE)
						* (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK to close it.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * In list mode with the pager open, back returns to the list and clears the cache. Otherwise
	 * back finishes the screen with RESULT_OK and the "refresh" flag.
	 */
	@Override
	public void onBackPressed() {

		if (rlSingleView.getVisibility() == View.VISIBLE && is_list) {
			rlFullView.setVisibility(View.VISIBLE);
			rlSingleView.setVisibility(View.GONE);
			if (galleryAdapter != null)
				galleryAdapter.refreshList();

			HalpApplication.getInstance().getRequestQueue().getCache().clear();

		} else {
			Intent i = new Intent();
			i.putExtra("refresh", isUpdated);
			setResult(RESULT_OK, i);
			super.onBackPressed();
			finish();
		}

	}

	/**
	 * Sets the URL on the view and also issues a second request, whose error callback replaces the
	 * image with the user_temp_new drawable.
	 */
	public void loadImage(final NetworkImageView view, String imageURL) {
		ImageLoader imageLoader = HalpApplication.getInstance()
				.getImageLoader();
		view.setImageUrl(imageURL, imageLoader);

		imageLoader.get(imageURL, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				view.setImageDrawable(getResources().getDrawable(
						R.drawable.user_temp_new));
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {

			}
		});
	}

	/**
	 * OK sends the delete request for this photo and position; Cancel only closes the dialog.
	 */
	private void removeImageDialog(final String reviewID, final String loginID,
			final String imageUrl, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you want to delete the image?")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callRemovePhoto(reviewID, loginID, imageUrl, position);
					}
				})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The body holds the login, the review id and a one-element "photos" array with the image URL.
	 */
	private void callRemovePhoto(String review_id, String login_id,
			String imageUrl, final int position) {

		isUpdated = true;
		final JSONObject removeImageJson = new JSONObject();
		JSONArray photos = new JSONArray();
		photos.put(imageUrl);
		try {
			removeImageJson.put("login_id", login_id);
			removeImageJson.put("review_id", review_id);
			removeImageJson.put("photos", photos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("REMOVE IMAGE REQUEST : "
				+ removeImageJson.toString());

		new AsyncTask<String, String, HalpResponse>() {
			private NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(mContext);

			}

			@Override
			protected HalpResponse doInBackground(String... params) {

				HalpResponse response = manager.requestPost(
						removeImageJson.toString(), AppConstants.BASE_URL
								+ AppConstants.REVIEW_PHOTOS_DELETE);
				return response;

			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				System.out.println("==result==>" + result);
				parseRemoveImageJson(result, position);
			}

		}.execute();

	}

	/**
	 * Delete buttons exist only in list rows, so galleryAdapter has been created by the time this
	 * runs. Unlike parseGalleryJson, the status here is compared case-sensitively.
	 */
	private void parseRemoveImageJson(HalpResponse result, int position) {

		if (result.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| result.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String response = result.getResponse();
			System.out.println("RESPONSE : " + response);
			try {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {

					// Removes the item at the position captured at bind time, then refreshes the
					// list so that every row rebinds with its new position.
					listPhotoDOs.remove(position);
					galleryAdapter.refreshList();

				} else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (result.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}

	}

	/**
	 * Any exception from screen tracking is caught and printed, so a tracking error does not
	 * interrupt resuming.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			HalpApplication.getInstance().trackScreenView("Photo Gallery");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
