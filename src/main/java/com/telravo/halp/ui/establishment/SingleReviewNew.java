/*
 * Shows one establishment review fetched from the server, with its photos, comments and follow
 * state, and lets the viewer edit, delete or report it, add a comment, page in older comments,
 * follow the author or open the author's profile. onCreate reads the signed-in user from the local
 * database, finds the views, reads the login and review ids from the launching intent, then posts
 * a request whose reply parseSingleReview turns into a SingleReviewDO plus a Comment list and
 * draws onto the screen. Each action posts JSON on its own AsyncTask and hands the reply to a
 * matching parse method on the main thread. Those methods update shared fields such as following,
 * last_comment_id and listComments before changing the views. Coming back with RESULT_OK from the
 * edit, gallery or profile screens reloads the whole review.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.ReviewParcel;
import com.telravo.halp.modal.SingleReviewDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.profiles.UserProfile;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SingleReviewNew extends Activity implements View.OnClickListener {

	private Context mContext;
	/**
	 * Id of the review on screen, taken from the intent extras; the load, add-comment, report and
	 * load-more requests send this string, while delete sends the numeric id from singleReview
	 * instead.
	 */
	private String review_id = null;
	private LinearLayout llPhotoRoll_1, llPhotoRoll_2, llCommentsList;
	private EditText etComment;
	/**
	 * Thumbnail URLs in reply order, rebuilt on every load; index i here and index i in listPhotos
	 * come from the same photo entry, because one loop fills both lists.
	 */
	private ArrayList<String> listThumbPhotos = null;
	private NetworkImageView ivBanner, ivReviewerImage, ivCurrentUser;
	private ImageView ivEdit, ivDelete, ivComment;
	/**
	 * Set only by a successful load; the edit, delete, follow, profile and gallery handlers all
	 * read it, so they expect parseSingleReview to have completed first.
	 */
	private SingleReviewDO singleReview;
	private RelativeLayout rlFollow;
	private RalewayRegularTextView tvReport, tvReviewerName, tvReview, tvAdd,
			tvReviewTime, tvCommentCount, tvLoadMore, tvHeader;
	private RalewaySemiBoldTextView tvEstName, tvDistance, tvEstLocation,
			tvFollow, tvMyReviewTime;
	/**
	 * Comments in display order: the load fills it from the reply, added comments go to the front
	 * and load-more pages go to the end, and loadComments redraws the list from it.
	 */
	private ArrayList<Comment> listComments = null;
	/**
	 * Becomes true once a comment has been posted, so onBackPressed returns RESULT_OK to the
	 * caller instead of RESULT_CANCELED.
	 */
	private boolean isCommentUpdated = false;
	/**
	 * Request code for the edit screen; a RESULT_OK reply under it makes onActivityResult reload
	 * the review.
	 */
	private final int REQUEST_EDIT_REVIEW = 2018;
	/**
	 * following holds the server's "yes" or "no" and is flipped by followUser before it is sent;
	 * last_comment_id holds the id of the last comment parsed and is the cursor that getComments
	 * sends.
	 */
	private String user_id = null, following = "", last_comment_id = "",
			login_id = null, current_user_profile_image = null;
	/**
	 * Request codes for the photo gallery and the author's profile, matched in onActivityResult.
	 */
	private final int REQUEST_PHOTOS = 6, REQUEST_USER_PROFILE = 20;
	/**
	 * Full-size image URLs that the gallery receives; kept index-aligned with listThumbPhotos.
	 */
	private ArrayList<String> listPhotos = new ArrayList<String>();
	/**
	 * Non-empty only when the intent carries a "from_pnf" extra; onBackPressed then opens
	 * SlideDrawer rather than returning a result.
	 */
	private String from = "";
	private String title = "";
	/**
	 * Report dialog, held as a field because its OK and Cancel listeners are created before
	 * builder.create() runs and must dismiss it later.
	 */
	private AlertDialog dialog = null;
	private TextView bar, tvCommentBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_review_new);
		mContext = this;

		// GET USERID FROM DB
		HalpDB halpDB = new HalpDB(mContext);
		// The signed-in user's id is later compared with the review's author id to pick the
		// own-review or other-review layout, and with each commentor id to label a comment "You".
		user_id = halpDB.getUserCredentials().user_id;
		current_user_profile_image = halpDB.getUserCredentials().photoURL;

		// Order matters: views must exist before listeners are set and the header is bound, and
		// extractBundle must run before getSingleReview because the request uses login_id and
		// review_id.
		initializeControls();
		setClickListeners();
		extractBundle();
		bindControls();

		// Without a connection only a toast is shown and the screen stays unfilled; no retry is
		// scheduled.
		if (NetworkUtility.isNetAvailable(mContext)) {
			getSingleReview();
		} else {
			AppConstants.showToastMessage("Internet connection not available.");
		}
	}

	private void extractBundle() {
		// Without extras, login_id and review_id stay null and the load request sends them as
		// such.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			login_id = bundle.getString("login_id");
			review_id = bundle.getString("review_id");

			if (bundle.containsKey("title")) {
				// The default "Review" applies only when the "title" key is present with a null
				// value; without the key the header text stays the empty string.
				title = bundle.getString("title", "Review");
			}

			if (bundle.containsKey("from_pnf")) {
				// A "from_pnf" launch takes the login id from stored credentials rather than from
				// the extras, and re-reads review_id from the same "review_id" key.
				from = bundle.getString("from_pnf");

				HalpDB db = new HalpDB(mContext);
				login_id = db.getUserCredentials().login_id;
				review_id = bundle.getString("review_id");
			}
		}
	}

	private void bindControls() {
		// Only the initial header; parseSingleReview replaces it with "My Review" or "Review" once
		// the review has loaded.
		tvHeader.setText(title);
	}

	private void setClickListeners() {
		// Every listener is this activity, so onClick routes all taps by view id.
		tvFollow.setOnClickListener(this);
		tvAdd.setOnClickListener(this);
		tvReport.setOnClickListener(this);
		tvLoadMore.setOnClickListener(this);
		ivEdit.setOnClickListener(this);
		ivDelete.setOnClickListener(this);
		ivReviewerImage.setOnClickListener(this);
	}

	public void initializeControls() {

		// Each cast must match the view type declared in activity_single_review_new, or
		// findViewById's result throws ClassCastException here.
		ivBanner = (NetworkImageView) findViewById(R.id.ivBanner);
		ivReviewerImage = (NetworkImageView) findViewById(R.id.ivReviewerImage);
		ivCurrentUser = (NetworkImageView) findViewById(R.id.ivCurrentUser);
		tvEstLocation = (RalewaySemiBoldTextView) findViewById(R.id.tvEstLocation);
		tvEstName = (RalewaySemiBoldTextView) findViewById(R.id.tvEstName);
		tvDistance = (RalewaySemiBoldTextView) findViewById(R.id.tvDistance);
		tvFollow = (RalewaySemiBoldTextView) findViewById(R.id.tvFollow);
		tvMyReviewTime = (RalewaySemiBoldTextView) findViewById(R.id.tvMyReviewTime);
		tvReviewerName = (RalewayRegularTextView) findViewById(R.id.tvReviewerName);
		tvReviewTime = (RalewayRegularTextView) findViewById(R.id.tvReviewTime);
		tvReview = (RalewayRegularTextView) findViewById(R.id.tvReview);
		tvCommentCount = (RalewayRegularTextView) findViewById(R.id.tvCommentCount);
		tvReport = (RalewayRegularTextView) findViewById(R.id.tvReport);
		tvAdd = (RalewayRegularTextView) findViewById(R.id.tvAdd);
		tvLoadMore = (RalewayRegularTextView) findViewById(R.id.tvLoadMore);
		tvHeader = (RalewayRegularTextView) findViewById(R.id.tvHeader);
		bar = (TextView) findViewById(R.id.bar);
		tvCommentBar = (TextView) findViewById(R.id.tvCommentBar);
		ivEdit = (ImageView) findViewById(R.id.ivEdit);
		ivDelete = (ImageView) findViewById(R.id.ivDelete);
		ivComment = (ImageView) findViewById(R.id.ivComment);
		etComment = (EditText) findViewById(R.id.etComment);
		llPhotoRoll_1 = (LinearLayout) findViewById(R.id.llPhotoRoll_1);
		llPhotoRoll_2 = (LinearLayout) findViewById(R.id.llPhotoRoll_2);
		llCommentsList = (LinearLayout) findViewById(R.id.llCommentsList);
		rlFollow = (RelativeLayout) findViewById(R.id.rlFollow);
		// The comment box's font is set through AppConstants like the report box, keeping it
		// consistent with the Raleway text views.
		AppConstants.hideSoftKeyboard(mContext, etComment);
		AppConstants.setFont(etComment, false);

	}

	private void getSingleReview() {

		final JSONObject singleReviewJson = new JSONObject();
		try {
			singleReviewJson.put("login_id", login_id);
			singleReviewJson.put("review_id", review_id);
			// The current location goes along with the ids; the reply carries a "distance" value
			// that parseSingleReview converts and shows.
			singleReviewJson.put("latitude", AppConstants.latitude);
			singleReviewJson.put("longitude", AppConstants.longitude);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("REQUEST : " + singleReviewJson.toString());

		// onPreExecute and onPostExecute run on the main thread and may touch views; only
		// doInBackground runs off it and does just the network post.
		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(SingleReviewNew.this);

				// A new task always starts with a null dialog, so this branch always creates and
				// shows a non-cancelable dialog.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(
							SingleReviewNew.this.mContext, null, "Loading...",
							false);
				}
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						singleReviewJson.toString(), AppConstants.BASE_URL
								+ AppConstants.ESTABLISHMENT_SINGLE_REVIEWS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The dialog is dismissed before parsing so an alert shown by the parser is not
				// hidden behind it.
				parseSingleReview(result);
			}

		}.execute();

	}

	private void parseSingleReview(HalpResponse halpResponse) {

		// SUCCESS and FAILURE replies both carry a body worth reading, and "status" inside it
		// decides the outcome; TIMEOUT shows an alert and any other code is ignored.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();
			System.out.println(result);

			// Both photo lists are rebuilt on every reload, so the gallery gets only the review's
			// current photos.
			listThumbPhotos = new ArrayList<String>();
			listPhotos = new ArrayList<String>();

			try {
				JSONObject jsonObj = new JSONObject(result);
				// getString and getJSONObject throw JSONException on a missing key, and the outer
				// catch then skips all binding after that point.
				String status = jsonObj.getString("status");

				if (status.equalsIgnoreCase("success")) {
					JSONObject fullReviewJson = jsonObj
							.getJSONObject("full_review");

					// getJSONObject throws rather than returning null, so this check never skips
					// the block on its own.
					if (fullReviewJson != null) {
						singleReview = new SingleReviewDO();
						singleReview.establishment_id = fullReviewJson
								.getInt("establishment_id");
						singleReview.review_id = fullReviewJson
								.getInt("review_id");
						singleReview.user_id = fullReviewJson.getInt("user_id");
						singleReview.est_name = fullReviewJson
								.getString("establishment_name");
						singleReview.est_address1 = fullReviewJson
								.getString("establishment_address1");
						singleReview.est_address2 = fullReviewJson
								.getString("establishment_address2");
						singleReview.est_locality = fullReviewJson
								.getString("establishment_locality");
						singleReview.est_city = fullReviewJson
								.getString("establishment_city");
						singleReview.distance = fullReviewJson
								.getString("distance");
						singleReview.banner_url = fullReviewJson
								.getString("banner_url");
						singleReview.self = fullReviewJson.getString("self");
						singleReview.user_type = fullReviewJson
								.getString("user_type");
						singleReview.posted_by = fullReviewJson
								.getString("posted_by");
						singleReview.posted_on = fullReviewJson
								.getString("posted_on");
						singleReview.profile_photo = fullReviewJson
								.getString("profile_photo");
						singleReview.following = fullReviewJson
								.getString("following");
						singleReview.review = fullReviewJson
								.getString("review");
						singleReview.more_comments = fullReviewJson
								.getString("more_comments");
						// Copied to the field so followUser can flip it and send the opposite
						// state.
						following = singleReview.following;

						JSONArray photoArray = fullReviewJson
								.getJSONArray("photos");
						// Each photo entry contributes its thumb_url and image_url at the same
						// index, which the gallery relies on when opened at a tapped position.
						for (int i = 0; i < photoArray.length(); i++) {
							JSONObject photoJsonObject = photoArray
									.getJSONObject(i);
							listThumbPhotos.add(photoJsonObject
									.getString("thumb_url"));
							listPhotos.add(photoJsonObject
									.getString("image_url"));
						}

						JSONArray commentArray = fullReviewJson
								.getJSONArray("comments");
						// A fresh list replaces any earlier one; once the loop ends,
						// last_comment_id is the id of the last comment in the reply and becomes
						// the load-more cursor.
						listComments = new ArrayList<SingleReviewNew.Comment>();

						for (int i = 0; i < commentArray.length(); i++) {
							JSONObject commentJsonObject = commentArray
									.getJSONObject(i);

							Comment comment = new Comment();
							comment.comment_id = commentJsonObject
									.getString("comment_id");
							comment.commentor_id = commentJsonObject
									.getString("commentor_id");
							comment.commentor_type = commentJsonObject
									.getString("commentor_type");
							comment.commented_by = commentJsonObject
									.getString("commented_by");
							comment.profile_photo = commentJsonObject
									.getString("profile_photo");
							comment.commented_on = commentJsonObject
									.getString("commented_on");
							comment.comment = commentJsonObject
									.getString("comment");
							comment.self = commentJsonObject.getString("self");
							last_comment_id = comment.comment_id;
							listComments.add(comment);
						}

						// Images load only after every field has parsed; loadImage does nothing
						// for a null or empty URL, so such views keep their current image.
						loadImage(ivBanner, singleReview.banner_url);
						loadImage(ivReviewerImage, singleReview.profile_photo);
						loadImage(ivCurrentUser, current_user_profile_image);
						// Photos and comments are redrawn from the lists just filled; both methods
						// clear their containers first, so a reload does not duplicate rows.
						loadPhotos();
						loadComments();

						// user_id is a string and the author id an int, so the int is stringified;
						// a match shows the own-review layout with the follow row hidden and the
						// own time label shown.
						if (user_id.equals(String
								.valueOf(singleReview.user_id))) {
							rlFollow.setVisibility(View.GONE);
							tvHeader.setText("My Review");
							tvMyReviewTime.setVisibility(View.VISIBLE);
							tvReviewTime.setVisibility(View.GONE);
							tvMyReviewTime.setText(TimeConversion
									.getElapsedTimeString(singleReview.posted_on));

						} else {
							rlFollow.setVisibility(View.VISIBLE);
							tvFollow.setVisibility(View.VISIBLE);
							tvCommentBar.setVisibility(View.VISIBLE);
							tvReport.setVisibility(View.VISIBLE);
							ivComment.setVisibility(View.VISIBLE);
							ivEdit.setVisibility(View.GONE);
							ivDelete.setVisibility(View.GONE);
							tvReviewerName.setText(singleReview.posted_by);
							tvHeader.setText("Review");
							tvReviewTime.setVisibility(View.VISIBLE);
							tvReviewTime.setText(TimeConversion
									.getElapsedTimeString(singleReview.posted_on));
							tvMyReviewTime.setVisibility(View.INVISIBLE);

							// "yes" shows a disabled Following button, "no" an enabled Follow
							// button, and an empty or null value hides the button; any other value
							// leaves its styling as laid out.
							if (following != null && !following.isEmpty()) {
								if (following.equalsIgnoreCase("yes")) {
									tvFollow.setEnabled(false);
									tvFollow.setBackgroundResource(R.drawable.btn_following);
									tvFollow.setTextColor(getResources()
											.getColor(R.color.feed_sub_title_color));
									tvFollow.setText("Following");
								} else if (following.equalsIgnoreCase("no")) {
									tvFollow.setEnabled(true);
									tvFollow.setBackgroundResource(R.drawable.change);
									tvFollow.setTextColor(getResources()
											.getColor(R.color.white));
									tvFollow.setText("Follow");
								}
							} else {
								tvFollow.setVisibility(View.GONE);
							}

						}

						tvEstName.setText(singleReview.est_name);
						tvEstLocation.setText(singleReview.est_locality + ", "
								+ singleReview.est_city);
						tvReview.setText(singleReview.review);

						// more_comments counts comments not included in this reply; "0" or an
						// empty string hides the load-more control.
						if (singleReview.more_comments.equals("0")
								|| singleReview.more_comments.isEmpty()) {
							tvLoadMore.setVisibility(View.GONE);
						} else {
							tvLoadMore.setVisibility(View.VISIBLE);
						}

						if (listComments != null) {
							// The total adds the comments received to the pending count, e.g. 5
							// received and more_comments "12" gives "17 comments", while a total
							// of 1 gives the singular "1 comment".
							int commentCount = listComments.size()
									+ (singleReview.more_comments.isEmpty() ? 0
											: Integer.parseInt(singleReview.more_comments));
							String s = commentCount == 1 ? " comment"
									: " comments";
							tvCommentCount.setText(String
									.valueOf(commentCount) + s);
						} else {
							tvCommentCount.setText("0 comments");
						}

						try {
							// The distance is multiplied by 1.609344, the miles-to-kilometres
							// factor, and shown to one decimal, e.g. "2.5" becomes 4.02336 and
							// displays as "4.0km"; the default locale's format may use a comma as
							// the decimal separator.
							String strDistance = String
									.format("%.1f", ((Float.parseFloat(singleReview.distance)) * 1.609344))
									+ "km";
							tvDistance.setText(strDistance);
						} catch (Exception e) {
							// Any unparsable or missing distance falls back to "0.0km" instead of
							// aborting the rest of the binding.
							tvDistance.setText("0.0km");
						}

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			// Only the timeout is reported; other failures leave whatever the screen last showed.
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.ivEdit) {

			// The parcel carries the review's current fields and thumbnails to the edit screen,
			// which gets the ids separately as extras under "loginid", "establishmentid" and
			// "reviewid".
			ReviewParcel reviewParcel = new ReviewParcel(
					String.valueOf(singleReview.review_id),
					String.valueOf(singleReview.establishment_id),
					singleReview.banner_url, singleReview.est_name,
					singleReview.est_address1, singleReview.posted_on,
					singleReview.review, singleReview.more_comments, null,
					listThumbPhotos);

			Intent intent = new Intent(this, WriteReviewNew.class);
			intent.putExtra("loginid", login_id);
			intent.putExtra("establishmentid",
					String.valueOf(singleReview.establishment_id));
			intent.putExtra("reviewid", String.valueOf(singleReview.review_id));
			intent.putExtra("type", "edit");
			intent.putExtra("review", reviewParcel);
			// A RESULT_OK reply reloads the review in onActivityResult so edited text and photos
			// appear.
			startActivityForResult(intent, REQUEST_EDIT_REVIEW);

		} else if (v.getId() == R.id.ivDelete) {

			showDeleteReviewDialog();

		} else if (v.getId() == R.id.tvReport) {

			showReportDialog();

		} else if (v.getId() == R.id.tvAdd) {

			addComment();

		} else if (v.getId() == R.id.tvFollow) {

			followUser();

		} else if (v.getId() == R.id.tvLoadMore) {

			getComments();

		} else if (v.getId() == R.id.ivReviewerImage) {

			gotoUserProfile();
		}

	}

	private void showDeleteReviewDialog() {
		// The dialog cannot be dismissed by back or an outside touch; only OK starts the delete,
		// while Cancel just closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you want to delete review?")
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								callDeleteReviewWS();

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

	private void callDeleteReviewWS() {
		// The delete request uses the numeric id from the loaded review, so it needs singleReview
		// set.
		final JSONObject deleteReveiwJson = new JSONObject();
		try {
			deleteReveiwJson.put("login_id", login_id);
			deleteReveiwJson.put("review_id", singleReview.review_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println("REQUEST : " + deleteReveiwJson.toString());

		// No progress dialog is shown, so the screen stays usable while the delete request runs.
		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(SingleReviewNew.this.mContext);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager
						.requestPost(deleteReveiwJson.toString(),
								AppConstants.BASE_URL
										+ AppConstants.ESTABLISHMENT_REVIEW_DELETE);

				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				parseDeleteReviewJson(response);
			}

		}.execute();

	}

	private void parseDeleteReviewJson(HalpResponse halpResponse) {
		// Same code handling as the other parsers: SUCCESS or FAILURE is parsed, TIMEOUT shows an
		// alert, other codes are ignored.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();

			System.out.println(result);

			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");

				if (status.equals("success")) {

					AppConstants
							.showToastMessage("Review deleted successfully.");
					// Finishing without setResult hands the caller RESULT_CANCELED, the default
					// for an activity result.
					finish();

				} else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not valid JSON also closes the screen, after an error toast; a
				// status other than "success" or "failure" does nothing.
				AppConstants
						.showToastMessage(getResources().getString(R.string.error_loadingUI));
				finish();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}

	}

	// Add comment
	private void addComment() {
		// Leading and trailing whitespace is trimmed, so a comment made only of spaces counts as
		// empty and is not sent.
		String newComment = etComment.getText().toString().trim();

		if (newComment == null || newComment.isEmpty()) {
			AppConstants.showToastMessage("Please enter your comment.");
		} else {

			if (NetworkUtility.isNetAvailable(mContext)) {
				callAddCommentWS(newComment);
			} else {
				AppConstants.showToastMessage("Internet connection not available.");
			}
		}
	}

	private void callAddCommentWS(String newComment) {
		final JSONObject commentJSON = new JSONObject();
		try {
			commentJSON.put("login_id", login_id);
			// The add-comment request uses the review_id from the intent, not the id from the
			// loaded review.
			commentJSON.put("review_id", review_id);
			commentJSON.put("comment", newComment);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("REQUEST NEW COMMENT : " + commentJSON.toString());

		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(SingleReviewNew.this);
				// The wait dialog is non-cancelable and stays up until the reply has been parsed,
				// which also keeps the comment box from being changed while the request runs.
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setMessage("Please wait...");
				progressDialog.show();
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						commentJSON.toString(), AppConstants.BASE_URL
								+ AppConstants.ESTABLISHMENT_ADD_COMMENT);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// Parsing runs before the dismiss because it clears the comment box only after
				// reading its text once more.
				parseNewCommentJson(result);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		}.execute();

	}

	private void parseNewCommentJson(HalpResponse halpResponse) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {
					// The reply's comment object supplies ids, time and total count, while the
					// author is always shown as "You" with the current user's stored photo.
					JSONObject commentJsonObject = jsonObj
							.getJSONObject("comment");

					Comment comment = new Comment();
					comment.comment_id = commentJsonObject
							.getString("comment_id");
					comment.commentor_id = commentJsonObject
							.getString("commentor_id");
					comment.commentor_type = commentJsonObject
							.getString("commentor_type");
					comment.commented_by = "You";
					comment.profile_photo = current_user_profile_image;
					comment.commented_on = commentJsonObject
							.getString("commented_on");
					// The text comes from the comment box again rather than from the sent string;
					// this is valid because the box is cleared only further down.
					comment.comment = etComment.getText().toString().trim();
					comment.self = commentJsonObject.getString("self");
					comment.total_comments = commentJsonObject
							.getString("total_comments");

					// Putting the comment at the front of the list and its row at index 0 of the
					// layout keeps both in the same order, so a later redraw by loadComments shows
					// it at the top.
					listComments.add(0, comment);

					if (listComments != null) {
						// The server's total sets the count, e.g. "18" gives "18 comments" and "1"
						// gives "1 comment"; a non-numeric total throws NumberFormatException,
						// which is not caught here.
						int commentCount = Integer.parseInt(comment.total_comments);
						String s = commentCount == 1 ? " comment"
								: " comments";
						tvCommentCount.setText(String.valueOf(commentCount) + s);
					} else {
						tvCommentCount.setText("0 comments");
					}

					View child = getLayoutInflater().inflate(
							R.layout.comment_row, null);
					NetworkImageView commentimage = (NetworkImageView) child
							.findViewById(R.id.commentimage);
					RalewayRegularTextView commentname = (RalewayRegularTextView) child
							.findViewById(R.id.commentname);
					RalewayRegularTextView commentdays = (RalewayRegularTextView) child
							.findViewById(R.id.commentdays);
					RalewayRegularTextView commentText = (RalewayRegularTextView) child
							.findViewById(R.id.comment);

					loadImage(commentimage, current_user_profile_image);
					commentText.setText(etComment.getText().toString().trim());
					commentname.setText("You");
					commentdays.setText(TimeConversion
							.getElapsedTimeString(comment.commented_on));

					llCommentsList.addView(child, 0);
					// Cleared only after both the Comment and the new row have read the text.
					etComment.setText("");
					// Marks the caller's data as stale, so onBackPressed returns RESULT_OK.
					isCommentUpdated = true;

				} else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A body that is not valid JSON closes the screen without a toast.
				finish();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	public void showAlert(String message) {
		// Single OK button and not cancelable, so the alert stays until OK is tapped.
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

	public void loadImage(final NetworkImageView view, String imageURL) {

		// One shared loader from the application object serves every image, including comment rows
		// and photo thumbnails.
		ImageLoader imageLoader = HalpApplication.getInstance()
				.getImageLoader();

		if (imageURL != null && !imageURL.isEmpty()) {
			// setImageUrl loads and shows the image; the extra get below only registers an error
			// listener, so its onResponse has nothing to do.
			view.setImageUrl(imageURL, imageLoader);

			imageLoader.get(imageURL, new ImageLoader.ImageListener() {
				@Override
				public void onResponse(ImageLoader.ImageContainer response,
						boolean isImmediate) {
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					// A failed load shows the user placeholder drawable, including for banners and
					// photo thumbnails.
					view.setImageDrawable(getResources().getDrawable(
							R.drawable.user_temp_new));
				}
			});

		}

	}

	private void loadPhotos() {

		// Calculate how much space to provide for images
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
		// The thumbnail size comes from the screen width minus fixed dp allowances, split five
		// ways, e.g. 1080 px at density 3 gives 1080 - 90 - 75 = 915 and a 183 px square with a 15
		// px left margin.
		float userImageWidth = 30 * getResources().getDisplayMetrics().density;
		float leftRightPadding = 25 * getResources().getDisplayMetrics().density;
		int IMAGE_MARGIN = (int) (5 * getResources().getDisplayMetrics().density);

		float spaceForImages = screenWidth - userImageWidth - leftRightPadding;
		int IMAGE_SIZE = (int) (spaceForImages / 5.0f);

		System.out.println("IMAGE_MARGIN : " + IMAGE_MARGIN);
		System.out.println("IMAGE_SIZE : " + IMAGE_SIZE);

		// One LayoutParams object is shared by every thumbnail, so all of them get the same size,
		// margin and centering.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
		lp.setMargins(IMAGE_MARGIN, 0, 0, 0);
		lp.gravity = Gravity.CENTER;

		// Both rows are emptied first because every reload calls this again.
		llPhotoRoll_1.removeAllViews();
		llPhotoRoll_2.removeAllViews();

		for (int i = 0; i < listThumbPhotos.size(); i++) {
			System.out.println("POS : " + i);
			final NetworkImageView imageView = new NetworkImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(lp);

			// Indexes 0 to 4 go to the first row and everything from 5 on goes to the second, so
			// more than ten photos all extend the second row.
			if (i < 5) {
				llPhotoRoll_1.addView(imageView);
			} else {
				llPhotoRoll_2.addView(imageView);
			}

			loadImage(imageView, listThumbPhotos.get(i));
			// The tag stores the thumbnail's index, which the click sends as selected_position so
			// the gallery opens on the matching entry of listPhotos.
			imageView.setTag(i);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Log.e("SingleReviewNew : ", "Clicked at "
							+ imageView.getTag());
					Intent galleryView = new Intent(mContext,
							ImageListActivity.class);
					galleryView.putExtra("selected_position",
							(Integer) imageView.getTag());
					galleryView.putExtra("is_list", false);

					// for image list
					galleryView.putExtra("login_id", login_id);
					galleryView.putExtra("establishment_id",
							String.valueOf(singleReview.establishment_id));
					galleryView.putExtra("establishment_name",
							singleReview.est_name);
					galleryView.putStringArrayListExtra("photos", listPhotos);
					galleryView.putExtra("user_id",
							String.valueOf(singleReview.user_id));
					galleryView.putExtra("user_thumb",
							singleReview.profile_photo);
					galleryView.putExtra("review_id",
							String.valueOf(singleReview.review_id));
					galleryView.putExtra("posted_by", singleReview.posted_by);
					galleryView.putExtra("posted_on", singleReview.posted_on);
					galleryView.putExtra("from", "SINGLE_REVIEW");

					// A RESULT_OK reply from the gallery reloads the review in onActivityResult.
					startActivityForResult(galleryView, REQUEST_PHOTOS);
				}
			});

		}

	}

	private void loadComments() {
		// The layout is cleared and rebuilt from listComments, so callers change the list first
		// and then call this to show it.
		if (llCommentsList != null && llCommentsList.getChildCount() > 0) {
			llCommentsList.removeAllViews();
		}

		for (int i = 0; i < listComments.size(); i++) {
			View child = getLayoutInflater().inflate(R.layout.comment_row, null);
			NetworkImageView commentimage = (NetworkImageView) child
					.findViewById(R.id.commentimage);
			RalewayRegularTextView commentname = (RalewayRegularTextView) child
					.findViewById(R.id.commentname);
			RalewayRegularTextView commentdays = (RalewayRegularTextView) child
					.findViewById(R.id.commentdays);
			RalewayRegularTextView comment = (RalewayRegularTextView) child
					.findViewById(R.id.comment);

			Comment singleComment = new Comment();
			singleComment = listComments.get(i);

			System.out.println(singleComment.profile_photo);

			// A comment by the signed-in user shows "You" and the photo from the local database
			// rather than the name and photo in the reply.
			if (singleComment.commentor_id.equals(user_id)) {
				HalpDB halpDB = new HalpDB(mContext);
				String profile_image = halpDB.getUserCredentials().photoURL;
				loadImage(commentimage, profile_image);
				commentname.setText("You");
			} else {
				commentname.setText(singleComment.commented_by);
				loadImage(commentimage, singleComment.profile_photo);
			}

			comment.setText(singleComment.comment);
			// Elapsed time is computed once, at draw time, from the commented_on string; the row
			// does not update it later.
			commentdays.setText(TimeConversion
					.getElapsedTimeString(singleComment.commented_on));

			llCommentsList.addView(child);
		}
	}

	private void showReportDialog() {

		View view = LayoutInflater.from(mContext).inflate(
				R.layout.report_dialog, null);
		// The reason box is read only when OK is tapped, so no text is kept between openings of
		// the dialog.
		final EditText etReport = (EditText) view.findViewById(R.id.etReport);
		RalewaySemiBoldTextView tvCancel = (RalewaySemiBoldTextView) view
				.findViewById(R.id.tvCancel);
		RalewaySemiBoldTextView tvOk = (RalewaySemiBoldTextView) view
				.findViewById(R.id.tvOk);

		AppConstants.setFont(etReport, false);

		tvOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String reason = etReport.getText().toString().trim();

				// An empty or whitespace-only reason shows a toast and leaves the dialog open for
				// another try.
				if (reason == null || reason.isEmpty()) {
					AppConstants
							.showToastMessage("Please enter reason for report.");
				} else {

					// The dialog closes before the connectivity check, so a missing connection
					// gives only a toast and the typed reason is lost.
					dialog.dismiss();

					if (NetworkUtility.isNetAvailable(mContext)) {
						reportReview(reason);
					} else {
						AppConstants
								.showToastMessage("Internet connection not available.");
					}
				}

			}
		});

		tvCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();

			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);

		// The field is assigned before show, so the OK and Cancel listeners always find a dialog
		// to dismiss.
		dialog = builder.create();
		// The transparent window background lets the report_dialog layout draw its own shape
		// without the default dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Back closes the dialog, but a touch outside it does not.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		dialog.show();

	}

	private void reportReview(String reason) {
		final JSONObject reportJson = new JSONObject();

		try {
			reportJson.put("login_id", login_id);
			// Like add-comment, the report request uses the review_id from the intent rather than
			// the loaded review's id.
			reportJson.put("review_id", review_id);
			reportJson.put("reason", reason);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("REPORT REQUEST : " + reportJson.toString());

		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				manager = new NetworkManager(SingleReviewNew.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						reportJson.toString(), AppConstants.BASE_URL
								+ AppConstants.ESTABLISHMENT_REVIEW_REPORT);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				parseReportResponseJson(result);
			}

		}.execute();

	}

	private void parseReportResponseJson(HalpResponse halpResponse) {

		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");
				if (status.equals("success")) {

					AppConstants
							.showToastMessage("Review reported successfully.");
					// A successful report closes the screen, which hands the caller
					// RESULT_CANCELED because no result is set.
					finish();

				} else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();

				// A body that is not valid JSON shows an error toast and closes the screen, like
				// the delete parser.
				AppConstants
						.showToastMessage(getResources().getString(R.string.error_loadingUI));
				finish();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}

	}

	@Override
	public void onBackPressed() {

		// A "from_pnf" launch goes to SlideDrawer and finishes, so no result reaches a caller;
		// otherwise the result tells the caller whether a comment was added.
		if (from != null && !from.isEmpty()) {
			Intent intent = new Intent(this, SlideDrawer.class);
			startActivity(intent);
			finish();
		} else if (isCommentUpdated) {
			setResult(RESULT_OK);
			finish();
		} else {
			setResult(RESULT_CANCELED, null);
			finish();
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.e("onActivityResult", "onActivityResult");

		// Returning from the gallery, a user profile or the edit screen with RESULT_OK reloads the
		// review, since follow state, photos or the review itself may have changed there.
		if (resultCode == RESULT_OK) {
			// Any other request code, or a result other than RESULT_OK, leaves the screen
			// unchanged.
			if (requestCode == REQUEST_PHOTOS) {
				getSingleReview();
			} else if (requestCode == REQUEST_USER_PROFILE) {
				getSingleReview();
			} else if (requestCode == REQUEST_EDIT_REVIEW) {
				getSingleReview();
			}
		}

	}

	private void followUser() {

		final JSONObject jsonObject = new JSONObject();
		HalpDB halpDB = new HalpDB(this);
		// The login id is read fresh from the local database here, rather than from the field that
		// extractBundle filled.
		String login_id = halpDB.getLoginID();

		// following is flipped before sending so the request asks for the new state: "yes" sends
		// "no" and "no" sends "yes", while any other value is sent unchanged.
		if (following != null && following.equalsIgnoreCase("yes")) {
			following = "no";
		} else if (following != null && following.equalsIgnoreCase("no")) {
			following = "yes";
		}

		try {
			jsonObject.put("login_id", login_id);
			// The author's numeric id from the loaded review identifies whom to follow, so
			// singleReview must be set.
			jsonObject.put("user_id", singleReview.user_id);
			jsonObject.put("follow", following);

			System.out.println("FOLLOW REQUEST : " + jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();

		}

		new AsyncTask<String, String, HalpResponse>() {

			ProgressDialog progressDialog = null;
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(SingleReviewNew.this.mContext);

				try {
					
					if(progressDialog == null){
					progressDialog = ProgressDialog.show(mContext, "",
							"Loading...", true);						
					
					// The key listener returns true for every key, which consumes back presses, so
					// the dialog stays until the request finishes.
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()  
					    { 
					        @Override 
					        public boolean onKey(DialogInterface adialog,int keyCode,KeyEvent event) 
					        { 
					            
					            
					            try
					            {
					            	progressDialog.setCancelable(false);
					            }
					            
					            catch(Exception ex)
					            {
					            	ex.printStackTrace();
					            }
					           
					            return true; 
					        } 
					     });

					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						jsonObject.toString(), AppConstants.BASE_URL
								+ AppConstants.USER_FOLLOW);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// The dialog is dismissed before parsing so any alert from the reply shows on top.
				parseFollowResponseJson(result);
			}

		}.execute();

	}

	/**
	 * Restyles the follow button from the "following" value in the server reply, which the field
	 * then keeps, so the next tap asks for the opposite.
	 */
	private void parseFollowResponseJson(HalpResponse halpResponse) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String message = null;
			String result = halpResponse.getResponse();

			System.out.println(result);

			try {

				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");

				if (status.equals("success")) {
					// A missing "following" key throws and is caught below, leaving the button as
					// it was while the field keeps the value flipped in followUser.
					following = jsonObj.getString("following");

					// "yes" shows the disabled Following style; any other non-empty value shows
					// the enabled Follow style and stores "no".
					if (following != null && !following.isEmpty()) {
						if (following.equalsIgnoreCase("yes")) {
							tvFollow.setEnabled(false);
							tvFollow.setBackgroundResource(R.drawable.btn_following);
							tvFollow.setTextColor(getResources().getColor(
									R.color.feed_sub_title_color));
							tvFollow.setText("Following");

							following = "yes";
						} else {
							tvFollow.setEnabled(true);
							tvFollow.setBackgroundResource(R.drawable.change);
							tvFollow.setTextColor(getResources().getColor(
									R.color.white));
							tvFollow.setText("Follow");
							following = "no";
						}

					}

					if (jsonObj.has("display")
							&& jsonObj.getString("display").equalsIgnoreCase(
									"true")) {
						showAlert(message);
					}

				} else if (status.equals("failure")) {
					message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	private void getComments() {

		final JSONObject jsonObject = new JSONObject();
		HalpDB halpDB = new HalpDB(this);
		// Like followUser, this reads the login id from the local database rather than from the
		// field.
		String login_id = halpDB.getLoginID();

		try {
			jsonObject.put("login_id", login_id);
			jsonObject.put("review_id", review_id);
			// The id of the last comment held so far is the paging cursor, so each request asks
			// for the comments after those already shown.
			jsonObject.put("last_comment_id", last_comment_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println("GET COMMENTS REQUEST : " + jsonObject.toString());

		new AsyncTask<String, String, HalpResponse>() {

			ProgressDialog progressDialog = null;
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(SingleReviewNew.this.mContext);

				try {
					
					if(progressDialog == null){
					progressDialog = ProgressDialog.show(mContext, "",
							"Loading...", true);						
					// Same back-press handling as the follow request: every key is consumed while
					// the page loads.
					progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()  
					    { 
					        @Override 
					        public boolean onKey(DialogInterface adialog,int keyCode,KeyEvent event) 
					        { 
					            try
					            {
					            	progressDialog.setCancelable(false);
					            }
					            
					            catch(Exception ex)
					            {
					            	ex.printStackTrace();
					            }
					           
					            return true; 
					        } 
					     });
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(
						jsonObject.toString(), AppConstants.BASE_URL
								+ "review/comments");
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				parseGetCommentsJson(result);
			}

		}.execute();

	}

	private void parseGetCommentsJson(HalpResponse halpResponse) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();

			System.out.println(result);

			try {

				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");

				if (status.equals("success")) {

					JSONArray commentArray = jsonObj.getJSONArray("comments");
					// Each page is appended in reply order, and last_comment_id moves to the last
					// id received, so the next tap continues from there.
					for (int i = 0; i < commentArray.length(); i++) {
						JSONObject commentJsonObject = commentArray
								.getJSONObject(i);

						Comment comment = new Comment();
						comment.comment_id = commentJsonObject
								.getString("comment_id");
						comment.commentor_id = commentJsonObject
								.getString("commentor_id");
						comment.commentor_type = commentJsonObject
								.getString("commentor_type");
						comment.commented_by = commentJsonObject
								.getString("commented_by");
						comment.profile_photo = commentJsonObject
								.getString("profile_photo");
						comment.commented_on = commentJsonObject
								.getString("commented_on");
						comment.comment = commentJsonObject
								.getString("comment");
						comment.self = commentJsonObject.getString("self");
						last_comment_id = comment.comment_id;
						listComments.add(comment);
					}

					// The control stays visible after any non-empty page and hides only after a
					// page comes back empty, so the user may need one extra tap to reach the end.
					if (commentArray != null && commentArray.length() > 0) {
						tvLoadMore.setVisibility(View.VISIBLE);
					} else {
						tvLoadMore.setVisibility(View.GONE);
					}

					// Older comments were already in the total that tvCommentCount shows.
					loadComments();
				} else if (status.equals("failure")) {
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

	private void gotoUserProfile() {
		try {
			// Only another user's profile opens; tapping your own photo does nothing, and a tap
			// before the review has loaded throws inside the try and is only logged.
			if (!(user_id).equalsIgnoreCase(String.valueOf(singleReview.user_id))) {
				Intent intent = new Intent(this, UserProfile.class);
				intent.putExtra("userid",String.valueOf(singleReview.user_id));
				// A RESULT_OK reply reloads the review, picking up a follow state that may have
				// changed on the profile screen.
				startActivityForResult(intent, REQUEST_USER_PROFILE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// set status bar color
		AppConstants.setStatusBarColor(this);
		
		try {

			// The screen view is recorded as "Full Review" on every resume, not only on first
			// display, and a tracking failure is only logged.
			HalpApplication.getInstance().trackScreenView("Full Review");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Holds one comment with every field kept as the string received; total_comments is set only
	 * for comments added from this screen, from the add-comment reply.
	 */
	class Comment {
		String comment_id = null;
		String commentor_id = null;
		String commentor_type = null;
		String commented_by = null;
		String profile_photo = null;
		String commented_on = null;
		String comment = null;
		String self = null;
		String total_comments = null;
	}

}
