/*
 * Shows a user's photos as a scrolling list that fetches further pages from the server as the user
 * nears the end. A tapped photo opens in a full-screen pager, and photos marked as the viewer's
 * own can be deleted after a confirmation. Each page request sends last_index_id, and parsing
 * advances it to the index_id of the last photo received, so the next request carries on from
 * there. Parsed photos are appended to listPhotoDOs, which both the list adapter and the pager
 * adapter read. Deletions set isUpdated, which is handed back to the caller as the "refresh" extra
 * when the activity closes.
 */
package com.telravo.halp.ui.profiles;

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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.MyPhotoDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.MyFullImageAdapter;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends Activity {

	private RecyclerView recyclerList = null;

	private Context mContext = null;

	private GalleryAdapter galleryAdapter = null;

	private RalewayRegularTextView tvHeader = null;

	private ProgressBar progressBar = null;

	private int selected_position = -1;

	private MyFullImageAdapter fullImageAdapter = null;

	private RelativeLayout rlFullView = null;
	private RelativeLayout rlSingleView = null;

	private ViewPager pager = null;

	/**
	 * Snapshot of the list's scroll state, refreshed on each downward scroll to decide whether the
	 * end of the list is on screen.
	 */
	private int visibleItemCount, totalItemCount, pastVisiblesItems;

	private LinearLayoutManager mLayoutManager = null;

	/**
	 * Paging cursor: "0" for the first request, then overwritten with the index_id of the last
	 * parsed photo, so each later request carries the last id already shown.
	 */
	private String last_index_id = "0";

	// Blocks further page requests while one is running or after the last page.
	private boolean isLoading = false;

	/**
	 * Set when a delete request is sent; onBackPressed returns it as the "refresh" extra so the
	 * caller can tell the photos may have changed.
	 */
	public boolean isUpdated = false;

	/**
	 * Shared backing list: appended by parseGalleryJson, shrunk by parseRemoveImageJson, and read
	 * by both GalleryAdapter and MyFullImageAdapter.
	 */
	private ArrayList<MyPhotoDO> listPhotoDOs = new ArrayList<MyPhotoDO>();

	private String strSelf = "", userId = "";
	private String loginId = "";
	private String userName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_view_new);
		mContext = this;
		HalpDB halpDB = new HalpDB(this);
		loginId = halpDB.getLoginID();
		Bundle bundle = getIntent().getExtras();
		// The starting Intent must carry extras with these keys; userId and strSelf go into every
		// page request, and userName fills uploaded_by on each parsed photo.
		userId = bundle.getString("userid");
		strSelf = bundle.getString("self");
		userName = bundle.getString("userName");

		init();
	}

	private void init() {

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		recyclerList = (RecyclerView) findViewById(R.id.recyclerList);
		tvHeader = (RalewayRegularTextView) findViewById(R.id.tvHeader);

		// A LinearLayoutManager is kept in a field because the scroll listener asks it for child
		// count, item count and first visible position.
		mLayoutManager = new LinearLayoutManager(this);
		recyclerList.setLayoutManager(mLayoutManager);

		recyclerList.setItemAnimator(new DefaultItemAnimator());

		tvHeader.setText("Photos");

		rlFullView = (RelativeLayout) findViewById(R.id.rlFullView);
		rlSingleView = (RelativeLayout) findViewById(R.id.rlSingleView);

		pager = (ViewPager) findViewById(R.id.pager);

		recyclerList.setOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls can reach the end of the list, so upward ones never
				// trigger a fetch.
				if (dy > 0) // check for scroll down
				{
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					pastVisiblesItems = mLayoutManager
							.findFirstVisibleItemPosition();

					if (isLoading) {
						// Still loading data...
						Log.e("onScrolled", "Still loading data...");
					} else if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
						// The end is reached when first visible position plus visible count covers
						// the total; e.g. 10 items, first visible 6, 4 visible gives 10 >= 10, so
						// the next page is requested. isLoading is set before the request so
						// further scroll events skip this branch.
						isLoading = true;
						getListOfImages();
					}
				}
			}
		});

		// The first page is fetched right away; later pages come only from the scroll listener.
		getListOfImages();

	}

	private void getListOfImages() {

		final JSONObject photoJson = new JSONObject();
		try {
			photoJson.put("login_id", loginId);
			photoJson.put("self", strSelf);
			photoJson.put("user_id", userId);
			photoJson.put("last_index_id", last_index_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("REQUEST :" + photoJson.toString());

		// The post runs on a background thread, while onPreExecute and onPostExecute run on the UI
		// thread, so the progress bar and list changes happen there.
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				manager = new NetworkManager(Photo.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						photoJson.toString(), AppConstants.BASE_URL
								+ AppConstants.PHOTOS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				parseGalleryJson(result);
				progressBar.setVisibility(View.GONE);
			}
		}.execute();

	}

	private void parseGalleryJson(HalpResponse halpResponse) {

		// Both SUCCESS and FAILURE codes carry a JSON body whose status field decides the outcome.
		// TIMEOUT shows an alert, and any other code leaves the list and isLoading unchanged.
		if ((halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS)
				|| (halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)) {
			String result = halpResponse.getResponse();
			System.out.println(result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.getString("status").equalsIgnoreCase("success")) {
					JSONArray photoArray = jsonObj.getJSONArray("photos");

					// Every field is read with getString, so a missing key throws, is caught
					// below, and ends parsing partway: photos added before it stay in the list,
					// but isLoading is not reset and the adapter is not notified.
					for (int i = 0; i < photoArray.length(); i++) {
						JSONObject photoJson = photoArray.getJSONObject(i);
						MyPhotoDO photo = new MyPhotoDO();
						photo.index_id = photoJson.getString("index_id");
						photo.banner_url = photoJson.getString("banner_url");
						photo.establishment_id = photoJson
								.getString("establishment_id");
						photo.establishment_name = photoJson
								.getString("establishment_name");
						photo.posted_on = photoJson.getString("posted_on");
						photo.photo_url = photoJson.getString("photo_url");
						photo.self = photoJson.getString("self");
						// uploaded_by is taken from the userName extra, not from the response.
						photo.uploaded_by = userName;

						// Overwritten for each photo, so after the loop it holds the last photo's
						// id; an empty photos array leaves the cursor unchanged.
						last_index_id = photo.index_id;
						listPhotoDOs.add(photo);
					}

					isLoading = false;
					updateAdapter();
				} else if (jsonObj.getString("status")
						.equalsIgnoreCase("failure")) {
					// Keeping isLoading true stops the scroll listener from sending any more
					// requests while the activity lives.
					isLoading = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	private void updateAdapter() {

		// The adapter is created on the first successful page and later pages only notify it. It
		// reads listPhotoDOs directly, so nothing is passed to it.
		if (galleryAdapter != null) {
			galleryAdapter.notifyDataSetChanged();
		} else {
			galleryAdapter = new GalleryAdapter();
			recyclerList.setAdapter(galleryAdapter);
		}

	}

	/**
	 * Binds each listPhotoDOs entry to an item_photo row: photo and banner images, establishment
	 * name, time since posting, and a delete icon shown only for the viewer's own photos.
	 */
	class GalleryAdapter extends
			RecyclerView.Adapter<GalleryAdapter.ViewHolder> implements
			View.OnClickListener {

		public void refreshList() {
			notifyDataSetChanged();
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_photo, null);
			ViewHolder viewHolder = new ViewHolder(itemLayoutView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {

			// position is captured by the photo's click listener, so a tap opens the pager at the
			// index bound here.
			final MyPhotoDO myPhotoDO = listPhotoDOs.get(position);

			loadImage(viewHolder.est_photo, myPhotoDO.photo_url);
			loadImage(viewHolder.user_photo, myPhotoDO.banner_url);
			// A self value of "yes", in any case, shows the delete icon; any other value hides it,
			// which also resets recycled rows that last showed an owned photo.
			if (myPhotoDO.self.equalsIgnoreCase("yes")) {
				viewHolder.delete.setVisibility(View.VISIBLE);
			} else {
				viewHolder.delete.setVisibility(View.GONE);
			}
			viewHolder.establishment_name.setText(myPhotoDO.establishment_name);
			// posted_on is passed to TimeConversion to render an elapsed-time label rather than a
			// raw timestamp.
			viewHolder.establishment_day.setText(TimeConversion
					.getElapsedTimeString(myPhotoDO.posted_on));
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
					// The photo object itself is passed on, so a successful delete removes this
					// exact entry from the list.
					removeImageDialog(myPhotoDO.index_id, loginId,
							myPhotoDO.photo_url, myPhotoDO);
				}
			});

		}

		@Override
		public int getItemCount() {
			return listPhotoDOs.size();
		}

		@Override
		public void onClick(View v) {

		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public NetworkImageView est_photo = null;
			public NetworkImageView user_photo = null;
			public RalewayRegularTextView establishment_day = null;
			public RalewayRegularTextView establishment_name = null;
			public RelativeLayout establishmentbg = null;
			public ImageView delete;

			public ViewHolder(View view) {
				super(view);

				est_photo = (NetworkImageView) view
						.findViewById(R.id.gallery_photo);
				user_photo = (NetworkImageView) view
						.findViewById(R.id.user_photo);
				establishment_name = (RalewayRegularTextView) view
						.findViewById(R.id.establishment_name);
				establishment_day = (RalewayRegularTextView) view
						.findViewById(R.id.establishment_day);
				establishmentbg = (RelativeLayout) view
						.findViewById(R.id.establishmentbg);
				delete = (ImageView) view.findViewById(R.id.delete);
			}
		}

		/**
		 * Every row image goes through the application's single shared ImageLoader.
		 */
		public void loadImage(NetworkImageView view, String imageURL) {
			ImageLoader imageLoader = HalpApplication.getInstance()
					.getImageLoader();
			view.setImageUrl(imageURL, imageLoader);
		}
	}

	/**
	 * Shows a message that cannot be cancelled by tapping outside; its only button, OK, just
	 * dismisses it.
	 */
	public void showAlert(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setCancelable(false)
				.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {

		// While the full-screen pager is showing, Back returns to the list instead of closing: the
		// layouts swap, the list redraws, and the Volley request cache is cleared.
		if (rlSingleView.getVisibility() == View.VISIBLE) {
			rlFullView.setVisibility(View.VISIBLE);
			rlSingleView.setVisibility(View.GONE);
			if (galleryAdapter != null)
				galleryAdapter.refreshList();
			HalpApplication.getInstance().getRequestQueue().getCache().clear();
		} else {
			// The result is set before super.onBackPressed() finishes the activity, so it reaches the caller.
			Intent intent = new Intent();
			intent.putExtra("refresh", isUpdated);
			setResult(RESULT_OK, intent);
			super.onBackPressed();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.setStatusBarColor(this);
		try {
			HalpApplication.getInstance().trackScreenView("Photo Gallery");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("static-access")
	private void showPager(int selected_position) {
		// Hides the list and shows the pager. The pager adapter is created on first use; later
		// calls pass the current list to refreshGallery so pages match any new pages or deletions.
		rlFullView.setVisibility(View.GONE);
		rlSingleView.setVisibility(View.VISIBLE);

		if (fullImageAdapter == null) {
			fullImageAdapter = new MyFullImageAdapter(mContext, listPhotoDOs,
					userId, loginId);
			pager.setAdapter(fullImageAdapter);
		} else {
			fullImageAdapter.refreshGallery(listPhotoDOs);
		}
		// A position of -1 leaves the pager on whatever item it already shows.
		if (selected_position != -1)
			pager.setCurrentItem(selected_position);
	}

	/**
	 * Only OK continues to callRemovePhoto; Cancel just closes the dialog. The photo's index_id is
	 * what callRemovePhoto sends as review_id.
	 */
	private void removeImageDialog(final String reviewID,
			final String loginID, final String imageUrl, final MyPhotoDO photo) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you want to delete the image?")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callRemovePhoto(reviewID, loginID, imageUrl, photo);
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
	 * Sends a delete request for one photo URL and, on success, removes that photo from the list.
	 */
	private void callRemovePhoto(final String review_id, final String login_id,
			final String imageUrl, final MyPhotoDO photo) {

		// Set before the request is sent, whatever its outcome.
		isUpdated = true;
		final JSONObject removeImageJson = new JSONObject();
		// The request's photos array holds only this one URL.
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
			NetworkManager manager = null;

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
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				System.out.println("==result==>" + response);
				// Parsing runs on the UI thread, where listPhotoDOs and the adapter may be
				// changed.
				parseRemoveImageJson(response, photo);
			}
		}.execute();

	}

	private void parseRemoveImageJson(HalpResponse halpResponse, MyPhotoDO photo) {

		// Same code handling as parseGalleryJson: SUCCESS and FAILURE bodies are parsed, and
		// TIMEOUT shows an alert.
		if ((halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS)
				|| (halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)) {
			String response = halpResponse.getResponse();
			System.out.println("RESPONSE : " + response);
			try {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					// Removes the photo itself, so an earlier removal cannot shift which item
					// this hits.
					listPhotoDOs.remove(photo);
					galleryAdapter.refreshList();
				} else if (status.equals("failure")) {
					// On a failure status the server's message is shown and the list is left
					// unchanged.
					String message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

}
