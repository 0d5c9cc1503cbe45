/*
 * Shows a list of reviews, either the signed-in user's own or another user's, fetched from the
 * server and redrawn on every resume. onCreate reads the launching extras and the stored
 * credentials, then binds the header; onResume clears the list and posts a request whose parsed
 * reply is appended to myReviews and pushed to MyReviewListAdapter through updateUI. Each row can
 * open the single-review screen, the photo gallery, the establishment screen, the review editor,
 * or a delete confirmation. A successful delete lowers count, which onBackPressed returns to the
 * caller.
 */
package com.telravo.halp.ui.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Review;
import com.telravo.halp.modal.ReviewParcel;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.SingleReviewNew;
import com.telravo.halp.ui.establishment.WriteReviewNew;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyReviewNew extends Activity {

	private Context mContext = null;
	private ListView lvReviews = null;
	private String login_id = null;
	/**
	 * Sent with every list request; nothing in this class changes it from "0".
	 */
	private String last_review_id = "0";
	private String user_thumb = null;

	/**
	 * Created on the first updateUI call and reused afterwards, so the ListView keeps one adapter
	 * bound to the shared myReviews list.
	 */
	private MyReviewListAdapter reviewAdapter = null;
	private ArrayList<Review> myReviews = new ArrayList<Review>();

	private ProgressBar progressBar;

	/**
	 * Request codes for the edit screen and the single-review screen; any result they return is
	 * covered by onResume refetching the whole list.
	 */
	private int REQUEST_EDIT_REVIEW = 1, REVIEW_UPDATE = 2;
	/**
	 * Set to the tapped row when the editor is launched.
	 */
	private int currentPosition = 0;
	private String user_id = "";
	/**
	 * Holds the "self" extra, "yes" or "no"; it picks the header text and the tracked screen name,
	 * and is forwarded to the server unchanged.
	 */
	private String strSelf = "";
	private String strCount = "";
	/**
	 * Starts from the "count" extra and drops by one per successful delete; returned to the caller
	 * as "myreview_count".
	 */
	private int count = 0;
	private RalewayRegularTextView tvHeader;
	private final int REQUEST_PHOTOS = 9090;

	@Override
	public void onBackPressed() {
		// Without this result the caller would not learn how many reviews remain after deletes
		// made here.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("myreview_count", count);
		setResult(RESULT_OK, returnIntent);
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.setStatusBarColor(this);
		// Clearing first and then fetching means each resume, including a return from any screen
		// started here, rebuilds the list from scratch instead of appending duplicates. Offline,
		// the old rows stay on screen and only a toast is shown.
		if (NetworkUtility.isNetAvailable(mContext)) {
			myReviews.clear();
			// Runs before the reply arrives so the emptied list is drawn at once; it needs
			// lvReviews, which onCreate has already bound.
			updateUI();
			getMyReviews();
		}
		else
			AppConstants.showToastMessage("Internet connection not available.");
		try{
			
			// Any "self" value other than "yes" or "no" sends no screen-tracking event.
			if(strSelf!=null&&strSelf.equals("yes"))
				HalpApplication.getInstance().trackScreenView("My Reviews");
			else if(strSelf!=null&&strSelf.equals("no"))
				HalpApplication.getInstance().trackScreenView("User Reviews");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_review_new);
		mContext = this;
		// Must run before initializeControls, since the header text depends on strSelf read here.
		extractBundle();
		initializeControls();

	}

	private void extractBundle() {

		Bundle mBundle = getIntent().getExtras();
		strSelf = mBundle.getString("self");
		user_id = mBundle.getString("userid");
		strCount = mBundle.getString("count");
		
		// A missing or non-numeric count leaves count at 0, so later deletes can make it negative.
		try {
			count = Integer.parseInt(strCount);
		} catch (NumberFormatException e) {

			e.printStackTrace();
		}
		HalpDB db = new HalpDB(this);
		// The stored photo URL and login id are passed on to the gallery and to every request this
		// screen makes.
		user_thumb = db.getUserCredentials().photoURL;
		login_id = db.getLoginID();
	}

	private void initializeControls() {

		lvReviews = (ListView) findViewById(R.id.lvReviews);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvHeader = (RalewayRegularTextView) findViewById(R.id.tvHeader);
		// Only an explicit "no" (any case) shows the generic title; null or any other value shows
		// "My Reviews".
		if (strSelf != null && strSelf.equalsIgnoreCase("no"))
			tvHeader.setText("Reviews");
		else
			tvHeader.setText("My Reviews");

	}

	private void getMyReviews() {

		// Request body carries the login, the paging value, the self flag and the profile whose
		// reviews are wanted; a put failure is only logged, so the request still goes out with the
		// keys added before it.
		final JSONObject myReveiwJson = new JSONObject();
		try {
			myReveiwJson.put("login_id", login_id);
			myReveiwJson.put("last_review_id", last_review_id);
			myReveiwJson.put("self", strSelf);
			myReveiwJson.put("user_id", user_id);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		System.out.println("REQUEST : " + myReveiwJson.toString());
		// onPreExecute and onPostExecute run on the UI thread, so the progress bar and the list
		// are only touched there, while the POST itself runs in doInBackground.
		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				manager = new NetworkManager(MyReviewNew.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(myReveiwJson
						.toString(), AppConstants.BASE_URL
						+ AppConstants.USER_REVIEWS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				progressBar.setVisibility(View.GONE);
				// Parsing happens on the UI thread because it appends to myReviews and refreshes
				// the adapter.
				parseMyReviewsJson(response);
			}

		}.execute();

	}

	private void parseMyReviewsJson(HalpResponse halpResponse) {
		// Both SUCCESS and FAILURE codes carry a JSON body whose "status" field decides the
		// outcome; TIMEOUT shows an alert and any other code is ignored, leaving the list empty.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String response = halpResponse.getResponse();
			System.out.println("REPONSE : " + response);

			try {
				JSONObject jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					JSONArray reviews = jsonObj.getJSONArray("reviews");
					// Every listed field is read with getString, so a review missing any of them
					// throws and sends control to the catch block, which closes the screen.
					for (int i = 0; i < reviews.length(); i++) {
						Review review = new Review();
						JSONObject reviewObj = reviews.getJSONObject(i);

						review.review_id = reviewObj.getString("review_id");
						review.establishment_id = reviewObj
								.getString("establishment_id");
						review.banner_url = reviewObj.getString("banner_url");
						review.establishment_name = reviewObj
								.getString("establishment_name");
						review.establishment_locality = reviewObj
								.getString("establishment_locality");
						review.establishment_address1 = reviewObj
								.getString("establishment_address1");
						review.establishment_address2 = reviewObj
								.getString("establishment_address2");
						review.posted_on = reviewObj.getString("posted_on");
						review.review = reviewObj.getString("review");
						review.remaining_count = reviewObj
								.getString("remaining_count");
						review.comments = reviewObj.getString("comments");
						review.self = reviewObj.getString("self");

						// Rows display only the locality as the address.
						review.est_address = review.establishment_locality;

						JSONArray photos = reviewObj.getJSONArray("photos");

						ArrayList<String> thumbUrls = new ArrayList<String>();
						ArrayList<String> imageUrls = new ArrayList<String>();

						for (int n = 0; n < photos.length(); n++) {
							// Each URL is trimmed and kept as the thumbnail; the full-size URL
							// drops every "/thumbs" occurrence, so "img/thumbs/a.jpg" becomes
							// "img/a.jpg".
							String url = photos.getString(n).trim();
							thumbUrls.add(url);
							imageUrls.add(url.replace("/thumbs", ""));

						}
						review.user_thumb_url = thumbUrls;
						review.user_image_url = imageUrls;
						myReviews.add(review);
					}

					// Called once after the whole batch is appended, so the list redraws a single
					// time per reply.
					updateUI();

				}
				else if (status.equals("failure")) {

					// get json string from message tag
					String mstrMessage = jsonObj.getString("message");

					// toast the message
					AppConstants.showToastMessage(mstrMessage);
					// A server-side failure closes the screen after showing the server's message.
					finish();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				finish();

			}

		}
		else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}

	}

	private void updateUI() {
		// The first call binds a new adapter; later calls only notify it, because the adapter
		// reads myReviews directly.
		if (reviewAdapter == null) {
			reviewAdapter = new MyReviewListAdapter();
			lvReviews.setAdapter(reviewAdapter);
		} else
			reviewAdapter.refreshList();
	}

	public class MyReviewListAdapter extends BaseAdapter {
		public void refreshList() {
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Row count tracks myReviews live, which is why notifyDataSetChanged alone is enough
			// after the list changes.
			return (myReviews != null) ? myReviews.size() : 0;
		}

		@Override
		public Object getItem(int position) {

			// Rows never go through getItem; each click handler indexes myReviews by its captured
			// position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Row views are inflated once and then recycled; the ViewHolder stored in the tag
			// saves repeated findViewById lookups on reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.myreviews, null);

				// holder is a single adapter field overwritten on every getView call, so it only
				// refers to the row being built at that moment.
				holder = new ViewHolder();
				holder.reviewerimage = (NetworkImageView) convertView
						.findViewById(R.id.reviewerimage);
				holder.establishment = (RalewayRegularTextView) convertView
						.findViewById(R.id.establishment);
				holder.location = (RalewayRegularTextView) convertView
						.findViewById(R.id.location);
				holder.reviewdays = (RalewayRegularTextView) convertView
						.findViewById(R.id.reviewdays);
				holder.comments = (RalewayRegularTextView) convertView
						.findViewById(R.id.comments);
				holder.review = (RalewayRegularTextView) convertView
						.findViewById(R.id.review);
				holder.edit = (ImageView) convertView.findViewById(R.id.edit);
				holder.delete = (ImageView) convertView
						.findViewById(R.id.delete);
				holder.llPhotoRoll = (LinearLayout) convertView
						.findViewById(R.id.llPhotoRoll);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Review review = myReviews.get(position);
			// Reviews marked "no" hide edit and delete; INVISIBLE keeps their space so rows line
			// up, and the else branch restores them on recycled rows.
			if(review.self!=null&&review.self.equals("no")){
				holder.edit.setVisibility(View.INVISIBLE);
				holder.delete.setVisibility(View.INVISIBLE);
			} else {
				holder.edit.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.VISIBLE);
			}
			holder.establishment.setText(review.establishment_name);
			holder.location.setText(review.est_address);
			holder.reviewdays.setText(TimeConversion
					.getElapsedTimeString(review.posted_on));
			try {
				// Exactly "1" gets the singular label; a null comments value throws here and is
				// caught, leaving the recycled view's old text in place.
				if (review.comments.equals("1"))
					holder.comments.setText(review.comments + " comment");
				else
					holder.comments.setText(review.comments + " comments");
			} catch (Exception e) {
				e.printStackTrace();
			}

			holder.review.setText(review.review);

			loadImage(holder.reviewerimage, review.banner_url);

			final ArrayList<String> listThumbs = review.user_thumb_url;
			final ArrayList<String> listImages = review.user_image_url;

			// Tile size splits the screen width, less 30dp and 25dp, into five; at 1080 px wide
			// and density 3 that is (1080 - 90 - 75) / 5 = 183 px tiles with 15 px left margins.
			int width = getResources().getDisplayMetrics().widthPixels;
			float scale = getResources().getDisplayMetrics().density;

			final int IMAGE_MARGIN = (int) (5 * scale);
			final int IMAGE_SIZE = (int) ((width - (30 * scale) - (25 * scale)) / 5);
			System.out.println("IMAGE_MARGIN : " + IMAGE_MARGIN);
			System.out.println("IMAGE_SIZE : " + IMAGE_SIZE);

			// One LayoutParams object is shared by every tile in this row, so all tiles have the
			// same size and margin.
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					IMAGE_SIZE, IMAGE_SIZE);
			lp.setMargins(IMAGE_MARGIN, 0, 0, 0);
			lp.gravity = Gravity.CENTER;

			// Recycled rows still hold the previous review's tiles, so they are cleared before
			// adding this review's.
			holder.llPhotoRoll.removeAllViews();
			for (int ind = 0; ind < listThumbs.size(); ind++) {
				System.out.println("POS : " + ind);
				// The first four photos get image slots. The fifth adds one text tile showing
				// remaining_count when that count is positive.
				if (ind < 4) {
					// Tiles are built in code for each bind; indexes past 4 add nothing, so a row
					// holds at most five tiles.
					final NetworkImageView imageView = new NetworkImageView(
							mContext);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setLayoutParams(lp);
					holder.llPhotoRoll.addView(imageView);

					loadImage(imageView, listThumbs.get(ind));

					// The tag carries the photo index so the click handler can pass it as the
					// gallery's starting position.
					imageView.setTag(ind);
					imageView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Log.e("AllReviews : ",
									"Clicked at " + imageView.getTag());

							Intent galleryView = new Intent(mContext,
									ImageListActivity.class);
							// Single-photo tiles open the gallery at that photo with is_list false
							// and the full-size URL list.
							galleryView.putExtra("selected_position",
									(Integer) imageView.getTag());
							galleryView.putExtra("is_list", false);
							galleryView.putExtra("login_id", login_id);
							galleryView.putExtra("establishment_id",
									review.establishment_id);
							galleryView.putExtra("establishment_name",
									review.establishment_name);
							galleryView.putStringArrayListExtra("photos",
									listImages);
							galleryView.putExtra("user_id", user_id);
							galleryView.putExtra("user_thumb", user_thumb);
							galleryView.putExtra("review_id", review.review_id);
							galleryView.putExtra("posted_by", "You");
							galleryView.putExtra("posted_on", review.posted_on);
							galleryView.putExtra("from", "SINGLE_REVIEW");
							startActivityForResult(galleryView, REQUEST_PHOTOS);
						}
					});

				} else {
					// The extra tile appears only when a fifth photo is present and
					// remaining_count is above zero; with four or fewer photos no extra tile is
					// added whatever the count.
					if (ind == 4 && Integer.parseInt(review.remaining_count) > 0) {
						RalewayRegularTextView textView = new RalewayRegularTextView(
								mContext);
						textView.setLayoutParams(lp);

						// The tile shows the remaining count with "More" on the line below it.
						textView.setText(Html.fromHtml("<b>"
								+ review.remaining_count + "</b>") + "\nMore");

						textView.setBackgroundColor(Color.parseColor("#EEEEEE"));

						holder.llPhotoRoll.addView(textView);

						textView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Log.e("AllReviews : ", "Clicked at 5");

								Intent galleryView = new Intent(mContext,
										ImageListActivity.class);
								// The "more" tile opens the gallery in list mode with no selected
								// photo, marked by -1 and is_list true.
								galleryView.putExtra("selected_position", -1);
								galleryView.putExtra("is_list", true);
								galleryView.putExtra("login_id", login_id);
								galleryView.putExtra("establishment_id",
										review.establishment_id);
								galleryView.putExtra("establishment_name",
										review.establishment_name);
								galleryView.putStringArrayListExtra("photos",
										listImages);
								galleryView.putExtra("user_id", user_id);
								galleryView.putExtra("user_thumb", user_thumb);
								galleryView.putExtra("review_id",
										review.review_id);
								galleryView.putExtra("posted_by", "You");
								galleryView.putExtra("posted_on",
										review.posted_on);
								galleryView.putExtra("from", "SINGLE_REVIEW");
								startActivityForResult(galleryView,
										REQUEST_PHOTOS);
							}
						});

					}
				}
			}

			holder.review.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// show single review
					Review review = myReviews.get(position);
					Intent showSingleReview = new Intent(MyReviewNew.this,
						SingleReviewNew.class);
					showSingleReview.putExtra("login_id", login_id);
					showSingleReview.putExtra("review_id", review.review_id);
					showSingleReview
							.putExtra("latitude", AppConstants.latitude);
					showSingleReview.putExtra("longitude",
							AppConstants.longitude);
					showSingleReview.putExtra("from", "MyReview");
					showSingleReview.putExtra("title", "My Review");
					// Both the review text and the comment count open the same single-review
					// screen with identical extras.
					startActivityForResult(showSingleReview, REVIEW_UPDATE);
				}
			});
			holder.comments.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// show single review
						Review review = myReviews.get(position);
						Intent showSingleReview = new Intent(MyReviewNew.this,
							SingleReviewNew.class);
						showSingleReview.putExtra("login_id", login_id);
						showSingleReview.putExtra("review_id", review.review_id);
						showSingleReview
							.putExtra("latitude", AppConstants.latitude);
						showSingleReview.putExtra("longitude",
							AppConstants.longitude);
						showSingleReview.putExtra("from", "MyReview");
						showSingleReview.putExtra("title", "My Review");
						startActivityForResult(showSingleReview, REVIEW_UPDATE);
					
				}
			});

			holder.edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Review review = myReviews.get(position);
					// The editor receives the review as a parcel along with the ids it needs for
					// the edit request.
					ReviewParcel parcel = new ReviewParcel(review.review_id,
							review.establishment_id, review.banner_url,
							review.establishment_name, review.est_address,
							review.posted_on, review.review,
							review.remaining_count, review.comments,
							review.user_thumb_url);
					// Records which row is being edited before the editor starts.
					currentPosition = position;
					Intent intent = new Intent(MyReviewNew.this,
							WriteReviewNew.class);
					intent.putExtra("loginid", login_id);
					intent.putExtra("establishmentid", review.establishment_id);
					intent.putExtra("reviewid", review.review_id);
					intent.putExtra("type", "edit");
					intent.putExtra("review", parcel);
					startActivityForResult(intent, REQUEST_EDIT_REVIEW);

				}
			});

			holder.delete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletion goes through a confirmation dialog; nothing is sent until OK is
					// tapped.
					showRemoveDialog(position);
				}
			});

			holder.reviewerimage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The establishment screen opens only when the GPS check passes, since it
					// receives the shared latitude and longitude; otherwise the tap does nothing
					// here.
					if (AppConstants.getGPSStatus(MyReviewNew.this)) {
						Review review = myReviews.get(position);
						Intent intent = new Intent(mContext,
								EstablishmentUI.class);
						intent.putExtra("establishmentid",
								review.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags",
								new ArrayList<String>());
						startActivity(intent);
					}

				}
			});

			return convertView;
		}

		private ViewHolder holder;

		public class ViewHolder {
			public NetworkImageView reviewerimage;
			public RalewayRegularTextView establishment;
			public RalewayRegularTextView location;
			public RalewayRegularTextView reviewdays;
			public RalewayRegularTextView comments;
			public RalewayRegularTextView review;
			public NetworkImageView ivPhoto_0;
			public NetworkImageView ivPhoto_1;
			public NetworkImageView ivPhoto_2;
			public NetworkImageView ivPhoto_3;
			public RalewayRegularTextView tvMorePhotos;
			public LinearLayout llPhotoRoll;
			public ImageView edit;
			public ImageView delete;

		}
	}

	/**
	 * The index picks the review when OK is tapped; after the delete request returns, that review
	 * itself is removed, wherever it then is in the list.
	 */
	private void showRemoveDialog(final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) keeps the dialog open until OK or Cancel is chosen.
		builder.setMessage("Do you want to delete review?").setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						// The review object is captured now, so the later removal does not depend
						// on the list order when the reply comes back.
						Review review = myReviews.get(position);
						final String review_id = review.review_id;
						final JSONObject myReveiwJson = new JSONObject();
						try {
							myReveiwJson.put("login_id", login_id);
							myReveiwJson.put("review_id", review_id);
						} catch (JSONException e) {

							e.printStackTrace();
						}

						// No progress bar is shown for the delete; the row stays visible until the
						// reply is parsed.
						new AsyncTask<String, String, HalpResponse>() {

							NetworkManager manager = null;

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								manager = new NetworkManager(MyReviewNew.this);

							}

							@Override
							protected HalpResponse doInBackground(
									String... params) {
								HalpResponse response = manager.requestPost(
										myReveiwJson.toString(),
										AppConstants.BASE_URL
												+ AppConstants.ESTABLISHMENT_REVIEW_DELETE);
								return response;
							}

							@Override
							protected void onPostExecute(HalpResponse result) {
								super.onPostExecute(result);

								// Runs on the UI thread and hands over the captured review so
								// parseReviewJson can remove that exact entry.
								parseReviewJson(result, review);

							}

						}.execute();

					}
				}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void loadImage(NetworkImageView mImageView, String imageURL) {

		System.out.println(imageURL);
		// All images share the application's Volley ImageLoader; NetworkImageView requests the URL
		// itself and replaces any earlier request when a recycled view gets a new URL.
		ImageLoader mImageLoader = HalpApplication.getInstance()
				.getImageLoader();
		mImageView.setImageUrl(imageURL, mImageLoader);
	}

	public class DepthPageTransformer implements ViewPager.PageTransformer {
		/**
		 * Pages leaving to the right shrink to no less than 75% of full size.
		 */
		private static final float MIN_SCALE = 0.75f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			// position is the page's offset from the centred page in page widths: 0 is centred, -1
			// one page to the left, 1 one page to the right.
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when moving to the left page
				view.setAlpha(1);
				// Pages at or left of centre are reset to full opacity, size and position, so they
				// keep the pager's normal slide.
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
				// At position 0.5 the page has alpha 0.5, is shifted back by half its width, and
				// is scaled to 0.75 + 0.25 * 0.5 = 0.875.
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Shows a message with a single OK button that only dismisses the dialog; the screen stays
	 * open.
	 */
	public void showAlert(String strMessage) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(strMessage)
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

	private void parseReviewJson(HalpResponse halpResponse, Review review) {

		// Same response handling as the list reply: SUCCESS and FAILURE are parsed by "status",
		// TIMEOUT alerts, and other codes leave the list unchanged.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();
			System.out.println(result);

			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					// Count and list change together, so the number returned by onBackPressed
					// matches the deletions made on this screen.
					count--;
					myReviews.remove(review);

					updateUI();

				}else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					// A failed delete keeps the review in the list and stays on this screen,
					// unlike a failed list fetch, which closes it.
					showAlert(message);

				}

			} catch (JSONException e) {
				e.printStackTrace();
				AppConstants
						.showToastMessage(getResources().getString(
								R.string.error_loadingUI));
				// An unreadable delete reply closes the screen after an error toast.
				finish();
			}

		}
		
		else if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT){
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

}
