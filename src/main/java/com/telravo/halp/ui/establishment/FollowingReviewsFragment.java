/*
 * Shows a paged list of reviews for one establishment, of the review type given at construction,
 * and lets the user open photos, a single review or a reviewer's profile, or report a review.
 * onResume resets the cursor and calls getMoreReviews. That method posts the establishment,
 * coordinates and last_review_id on a background AsyncTask and hands the response to
 * parseMoreReviewsJson. The parser appends each review to allReviews, moves the cursor and redraws
 * ReviewAdapter, which binds rows straight from that list. Further pages come from a scroll
 * listener. The isLoading flag, shared by the listener, onResume and the parser, keeps requests
 * from overlapping. A report is posted the same way, and its response removes the reported review
 * from allReviews by id.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.EstReview;
import com.telravo.halp.modal.EstablishmentReviewData;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.profiles.UserProfile;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingReviewsFragment extends Fragment {

    /**
     * Set in onAttach, which the framework calls before onCreateView, so the window and
     * layout-manager calls below find it non-null.
     */
    private Activity baseActivity = null;
    private RecyclerView mRecyclerView = null;
    private ReviewAdapter mAdapter = null;
    /**
     * The one list that the adapter reads by position. The parser appends to it, the report
     * response removes from it and onResume clears it, and each change is followed by a redraw.
     */
    private ArrayList<EstReview> allReviews = new ArrayList<EstReview>();
    /**
     * Supplies the establishment id, coordinates and name for the paging request and the gallery
     * launches.
     */
    private EstablishmentReviewData data = null;
    private LinearLayoutManager mLayoutManager = null;

    /**
     * Paging cursor. "0" asks for the first page; after each parsed page it holds the review_id of
     * the last review in that page, and the next request sends it.
     */
    private String last_review_id = "0";
    /**
     * Compared with each review's user_id to label the user's own reviews. It stays empty if the
     * credential read below throws.
     */
    private String user_id = "";
    private String login_id = "";
    private String review_type = "";
    /**
     * Request code used by both gallery launches in the adapter.
     */
    private final int REQUEST_PHOTOS = 6;
    private ProgressBar progressBar;

    // The framework recreates this fragment from saved state through the empty constructor; data
    // and review_type exist only when it is built with the other one.
    public FollowingReviewsFragment() {
    }

    public FollowingReviewsFragment(EstablishmentReviewData data, String review_type) {
        this.data = data;
        this.review_type = review_type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_allreviews, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        baseActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // The database read is wrapped so a failure leaves user_id and login_id empty while the
        // view is still built.
        try {
            HalpDB halpDB = new HalpDB(getContext());
            user_id = halpDB.getUserCredentials().user_id;
            login_id = halpDB.getLoginID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs before onResume, so the first paging request finds the list and empty-state views
        // already wired.
        init(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        baseActivity = activity;
    }

    private RalewayRegularTextView tvNoReviews;

    /**
     * Binds the list, empty-state text and progress bar. It must run before any response is
     * parsed, because the parser and updateAdapter use these views.
     */
    public void init(View inflateView) {
        tvNoReviews = (RalewayRegularTextView) inflateView.findViewById(R.id.tvNoReviews);
        mRecyclerView = (RecyclerView) inflateView.findViewById(R.id.list);
        // Kept in a field because the scroll listener reads the child and item counts from it.
        mLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        progressBar = (ProgressBar) inflateView.findViewById(R.id.progressBar);
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // Upward or horizontal-only scrolls never trigger a fetch.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // isLoading is set before the request and cleared only after a success
                    // response is parsed or a timeout. This keeps repeated scroll events from
                    // sending overlapping requests with the same cursor.
                    if (isLoading) {
                        Log.e("onScrolled", "Still loading data...");
                    } else {
                        // Fetches when the last loaded row is on screen. For example, 5 visible
                        // rows starting at position 15 with 20 items loaded gives 5 + 15 >= 20, so
                        // the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            //Do pagination.. i.e. fetch new data
                            isLoading = true;
                            getMoreReviews();
                        }
                    }
                }
            }
        });
    }

    private boolean isLoading = false;
    /**
     * True until the first successful page after a reset, so the tab title is read from that page
     * alone.
     */
    private boolean isFirstTime = true;
    /**
     * Scratch values written and read only inside the scroll listener.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    /**
     * Builds the paging request from the current cursor and runs it off the main thread. The login
     * id is read from the database again here, not from the login_id field.
     */
    private void getMoreReviews() {

        final JSONObject getMoreReviewsJson = new JSONObject();
        HalpDB db = new HalpDB(baseActivity);

        try {
            getMoreReviewsJson.put("login_id", db.getLoginID());
            getMoreReviewsJson.put("establishment_id", data.establishmentid);
            getMoreReviewsJson.put("latitude", data.latitude);
            getMoreReviewsJson.put("longitude", data.longitude);
            getMoreReviewsJson.put("review_type", review_type);
            getMoreReviewsJson.put("last_review_id", last_review_id);
            getMoreReviewsJson.put("display", "hide");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("REQUEST : " + getMoreReviewsJson.toString());

        // onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
        // thread. The progress bar is therefore shown before the post and hidden once it returns.
        new AsyncTask<String, String, HalpResponse>() {

            NetworkManager manager = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                manager = new NetworkManager(baseActivity);
            }

            @Override
            protected HalpResponse doInBackground(String... params) {
                // Blocking post of the JSON body to the more-reviews endpoint. It is safe here
                // only because this runs on the worker thread.
                HalpResponse response = manager.requestPost(getMoreReviewsJson.toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_GET_MORE_REVIEWS);
                return response;
            }

            @Override
            protected void onPostExecute(HalpResponse result) {
                super.onPostExecute(result);
                progressBar.setVisibility(View.GONE);
                // Parsing happens on the main thread, so the parser may touch views and the shared
                // list directly.
                parseMoreReviewsJson(result);
            }
        }.execute();

    }

    private void parseMoreReviewsJson(HalpResponse halpResponse) {
        String result = "";

        // A FAILURE response code still carries a body, and the "status" field inside it decides
        // the outcome. TIMEOUT shows an alert and clears isLoading, so a later scroll or resume
        // asks again. Any other code is ignored, and isLoading stays as it was.
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            result = halpResponse.getResponse();
            System.out.println(result);

            try {
                JSONObject jsonObj = new JSONObject(result);

                // A missing status key throws JSONException, which the outer catch logs, leaving
                // isLoading unchanged.
                if (jsonObj.getString("status").equals("success")) {

                    JSONObject jsonmore_reviews = jsonObj.getJSONObject("more_reviews");
                    // Only the first page after a reset updates the title. With total_followings
                    // "12", the page at index 1 is titled "FOLLOWING (12)".
                    if (isFirstTime) {
                        isFirstTime = false;
                        String strFollowingCount = jsonmore_reviews.getString("total_followings");

                        // If the host activity is not EstablishmentReview, the cast throws and the
                        // title update is logged and skipped.
                        try {
                            String crntTitle = "FOLLOWING (" + strFollowingCount + ")";
                            ((EstablishmentReview) getActivity()).adapter.setPageTitiles(crntTitle, 1);
                            ((EstablishmentReview) getActivity()).tabs.updateTitles();
                            ((EstablishmentReview) getActivity()).tabs.setDistributeEvenly(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // When there is no reviews key, the list, visibility and cursor stay
                    // unchanged, but isLoading is still cleared below.
                    if (jsonmore_reviews.has("reviews")) {
                        JSONArray reviewList = jsonmore_reviews.getJSONArray("reviews");

                        // Every field is read with getString, so a missing key throws and skips
                        // the rest of the page. Reviews already appended stay in the list, the
                        // list is not redrawn and isLoading is not cleared.
                        for (int i = 0; i < reviewList.length(); i++) {
                            ArrayList<String> thumb_url = new ArrayList<String>();
                            ArrayList<String> image_url = new ArrayList<String>();

                            JSONObject reviewJson = reviewList.getJSONObject(i);
                            EstReview review = new EstReview();

                            review.user_id = reviewJson.getString("user_id");
                            review.review_id = reviewJson.getString("review_id");
                            review.self = reviewJson.getString("self");
                            review.user_name = reviewJson.getString("user_name");
                            review.posted_on = reviewJson.getString("posted_on");
                            review.review = reviewJson.getString("review");
                            review.thumb_url = reviewJson.getString("thumb_url");
                            review.user_type = reviewJson.getString("user_type");
                            review.following = reviewJson.getString("following");
                            review.remaining_count = reviewJson.getString("remaining_count");
                            review.comments_count = reviewJson.getString("comments_count");

                            // Thumbnail and full-size URLs are added in step, so index j names the
                            // same photo in both lists.
                            JSONArray photoArray = reviewJson.getJSONArray("photos");
                            for (int j = 0; j < photoArray.length(); j++) {
                                JSONObject photoJson = photoArray.getJSONObject(j);
                                thumb_url.add(photoJson.getString("thumb_url"));
                                image_url.add(photoJson.getString("image_url"));
                            }

                            review.user_thumb_url = thumb_url;
                            review.user_image_url = image_url;
                            // Overwritten for each review, so after the loop it holds the last
                            // one's id. An empty array leaves the cursor unchanged.
                            last_review_id = reviewJson.getString("review_id");
                            allReviews.add(review);
                        }

                        // Visibility follows the whole list, not just this page: an empty first
                        // page shows the no-reviews text.
                        if (allReviews != null && allReviews.size() > 0) {
                            tvNoReviews.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);

                        } else {
                            tvNoReviews.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        updateAdapter();
                    }
                    // Cleared after success even when the page was empty, so the next downward
                    // scroll at the bottom sends the same cursor again.
                    isLoading = false;
                } else if (jsonObj.getString("status").equals("failure")) {
                    // While this stays true, both the scroll listener and onResume skip their
                    // requests.
                    isLoading = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
            // The cursor is unchanged, so the next request repeats the same page.
            isLoading = false;
            showAlert(getResources().getString(R.string.network_timeout));
        }
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    public void showAlert(String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(message).setCancelable(false).setNegativeButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The first call creates and attaches the adapter. Later calls redraw every row, since the
     * adapter holds no copy of allReviews.
     */
    public void updateAdapter() {
        if (mAdapter == null) {
            mAdapter = new ReviewAdapter();
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.refreshList();
        }
    }

    /**
     * Uses the application-wide Volley ImageLoader for every avatar and photo thumbnail.
     */
    public void loadImage(NetworkImageView imageView, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
        imageView.setImageUrl(imageURL, imageLoader);
    }

    /**
     * Reads allReviews directly, so it shows whatever the list holds at bind time.
     */
    class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

        public void refreshList() {
            notifyDataSetChanged();
        }

        @Override
        public ReviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the root layout attributes of all_reviews_cell are not applied
            // to the inflated row.
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_reviews_cell, null);
            ReviewAdapter.ViewHolder viewHolder = new ReviewAdapter.ViewHolder(itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            final EstReview review = allReviews.get(position);
            //User Thumbnail
            loadImage(viewHolder.ivReviewerImage, review.thumb_url);

            // Own reviews show "You" and hide the comment bar and report link. Other reviews set
            // them visible again, which a recycled holder needs.
            if (user_id.equalsIgnoreCase(review.user_id)) {
                viewHolder.tvReviewerName.setText("You");
                viewHolder.tvCommentBar.setVisibility(View.GONE);
                viewHolder.tvReport.setVisibility(View.GONE);

            } else {
                viewHolder.tvReviewerName.setText(review.user_name);
                viewHolder.tvCommentBar.setVisibility(View.VISIBLE);
                viewHolder.tvReport.setVisibility(View.VISIBLE);
            }

            // "1" gives "1 comment"; any other string, such as "0" or "7", gets " comments"
            // appended.
            if (review.comments_count.equalsIgnoreCase("1")) {
                viewHolder.tvCommentCount.setText("1 comment");
            } else {
                viewHolder.tvCommentCount.setText(review.comments_count + " comments");
            }
            viewHolder.tvPostedOn.setText(TimeConversion.getElapsedTimeString(review.posted_on));

            viewHolder.tvReview.setText(review.review);

            final ArrayList<String> listThumbs = review.user_thumb_url;
            final ArrayList<String> listImages = review.user_image_url;

            float density;
            int screenWidth;

            // Worked example: width 1080 px at density 3 gives a margin of 15 and a size of (1080
            // - 90 - 75) / 5 = 183. Five tiles and margins then take 990 px.
            screenWidth = getResources().getDisplayMetrics().widthPixels;
            density = getResources().getDisplayMetrics().density;
            final int IMAGE_MARGIN = (int) (5 * density);
            final int IMAGE_SIZE = (int) ((screenWidth - (30 * density) - (25 * density)) / 5);

            System.out.println("IMAGE_MARGIN : " + IMAGE_MARGIN);
            System.out.println("IMAGE_SIZE : " + IMAGE_SIZE);

            // One LayoutParams object is shared by every tile in this row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
            lp.setMargins(IMAGE_MARGIN, 0, 0, 0);
            lp.gravity = Gravity.CENTER;

            // Holders are recycled, so tiles added for a previously bound review must be removed
            // first.
            viewHolder.llPhotoRoll.removeAllViews();

            // With 6 thumbnails and remaining_count "3", the row shows four images and then a "3
            // More" tile, and index 5 adds nothing. With four or fewer thumbnails, no "more" tile
            // is added whatever remaining_count says.
            for (int i = 0; i < listThumbs.size(); i++) {
                System.out.println("POS : " + i);
                // Only the first four thumbnails are shown as images. The fifth adds one "more"
                // tile when remaining_count is above zero. parseInt throws
                // NumberFormatException if remaining_count is not a plain integer.
                if (i < 4) {
                    final NetworkImageView imageView = new NetworkImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(lp);
                    viewHolder.llPhotoRoll.addView(imageView);
                    loadImage(imageView, listThumbs.get(i));

                    // The tag carries the thumbnail index, which becomes selected_position in the
                    // gallery.
                    imageView.setTag(i);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("AllReviews : ", "Clicked at " + imageView.getTag());
                            Intent galleryView = new Intent(getContext(), ImageListActivity.class);
                            galleryView.putExtra("selected_position", (Integer) imageView.getTag());
                            galleryView.putExtra("is_list", false);
                            galleryView.putExtra("login_id", login_id);
                            galleryView.putExtra("establishment_id", data.establishmentid);
                            galleryView.putExtra("establishment_name", data.est_name);
                            // The gallery receives the full-size URLs, not the thumbnails.
                            galleryView.putStringArrayListExtra("photos", listImages);
                            galleryView.putExtra("user_id", review.user_id);
                            galleryView.putExtra("user_thumb", review.thumb_url);
                            galleryView.putExtra("review_id", review.review_id);
                            galleryView.putExtra("posted_by", review.user_name);
                            galleryView.putExtra("posted_on", review.posted_on);
                            galleryView.putExtra("from", "SINGLE_REVIEW");
                            startActivityForResult(galleryView, REQUEST_PHOTOS);
                        }
                    });

                } else if (i == 4 && Integer.parseInt(review.remaining_count) > 0) {
                    RalewayRegularTextView textview = new RalewayRegularTextView(getContext());
                    textview.setLayoutParams(lp);
                    textview.setText(Html.fromHtml("<b>" + review.remaining_count + "</b>") + "\nMore");
                    textview.setBackgroundColor(Color.parseColor("#EEEEEE"));

                    viewHolder.llPhotoRoll.addView(textview);

                    textview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("AllReviews : ", "Clicked at 5");
                            Intent galleryView = new Intent(getContext(), ImageListActivity.class);
                            // Position -1 together with is_list true opens the gallery without a
                            // preselected photo.
                            galleryView.putExtra("selected_position", -1);
                            galleryView.putExtra("is_list", true);
                            galleryView.putExtra("login_id", login_id);
                            galleryView.putExtra("establishment_id", data.establishmentid);
                            galleryView.putExtra("establishment_name", data.est_name);
                            galleryView.putStringArrayListExtra("photos", listImages);
                            galleryView.putExtra("user_id", review.user_id);
                            galleryView.putExtra("user_thumb", review.thumb_url);
                            galleryView.putExtra("review_id", review.review_id);
                            galleryView.putExtra("posted_by", review.user_name);
                            galleryView.putExtra("posted_on", review.posted_on);
                            galleryView.putExtra("from", "SINGLE_REVIEW");
                            startActivityForResult(galleryView, REQUEST_PHOTOS);
                        }
                    });
                }
            }

            // The click handler reads the position from the tag at click time, not from the bound
            // parameter.
            viewHolder.tvReview.setTag(position);
            viewHolder.tvReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    HalpDB halpDB = new HalpDB(baseActivity);
                    EstReview singleReview = new EstReview();
                    singleReview = allReviews.get((Integer) viewHolder.tvReview.getTag());
                    // Opens the single review only when both the stored login id and the review id
                    // are non-empty.
                    if (halpDB.getLoginID().length() > 0 && singleReview.review_id.length() > 0) {
                        Intent intent = new Intent(baseActivity, SingleReviewNew.class);
                        intent.putExtra("login_id", halpDB.getLoginID());
                        intent.putExtra("review_id", singleReview.review_id);
                        // Passes the static AppConstants coordinates, not the establishment's own.
                        intent.putExtra("latitude", AppConstants.latitude);
                        intent.putExtra("longitude", AppConstants.longitude);
                        intent.putExtra("from", "AllReviews");
                        startActivity(intent);
                    }
                }
            });

            viewHolder.tvReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is captured at bind time and later used to pick the reported
                    // review.
                    showReportDialog(position);
                }
            });

            viewHolder.ivReviewerImage.setOnClickListener(new View.OnClickListener() {
                                                              @Override
                                                              public void onClick(View view) {

                                                                  // Tapping one's own avatar does nothing; other
                                                                  // users' avatars open their profile.
                                                                  if(!review.user_id.equalsIgnoreCase(user_id)) {
                                                                  Intent intent = new Intent(getActivity(), UserProfile.class);
                                                                  intent.putExtra("userid", review.user_id);
                                                                  startActivity(intent);}
                                                              }
                                                          }
            );


            viewHolder.tvReviewerName.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 // Tapping the name behaves exactly like tapping the
                                                                 // avatar.
                                                                 viewHolder.ivReviewerImage.performClick();

                                                             }
                                                         }
            );

        }

        @Override
        public int getItemCount() {
            return allReviews.size();
        }

        /**
         * Looks up each row's views once, when the row is inflated, so binding reuses them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RalewayRegularTextView tvReviewerName;
            public RalewayRegularTextView tvPostedOn;
            public RalewayRegularTextView tvReview;
            public RalewayRegularTextView tvCommentCount;
            public RalewayRegularTextView tvReport;
            public NetworkImageView ivReviewerImage;
            public LinearLayout llPhotoRoll;
            public TextView tvCommentBar;

            public ViewHolder(View itemLayoutView) {
                super(itemLayoutView);
                tvReviewerName = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvReviewerName);
                tvPostedOn = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvPostedOn);
                tvReview = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvReview);
                tvCommentCount = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvCommentCount);
                tvReport = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvReport);
                ivReviewerImage = (NetworkImageView) itemLayoutView.findViewById(R.id.ivReviewerImage);
                llPhotoRoll = (LinearLayout) itemLayoutView.findViewById(R.id.llPhotoRoll);
                tvCommentBar = (TextView) itemLayoutView.findViewById(R.id.tvCommentBar);

            }
        }
    }

    /**
     * Held in a field so the dialog's button listeners can dismiss it. Each call to
     * showReportDialog replaces it.
     */
    private AlertDialog dialog = null;

    /**
     * Builds a custom dialog asking for a report reason. Only a non-empty trimmed reason with a
     * network connection leads to reportReview.
     */
    private void showReportDialog(final int position) {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.report_dialog, null);
        final EditText etReport = (EditText) view.findViewById(R.id.etReport);
        final RalewaySemiBoldTextView tvCancel = (RalewaySemiBoldTextView) view.findViewById(R.id.tvCancel);
        final RalewaySemiBoldTextView tvOk = (RalewaySemiBoldTextView) view.findViewById(R.id.tvOk);

        AppConstants.setFont(etReport, false);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reportText = etReport.getText().toString().trim();
                // Empty or whitespace-only text shows a toast and keeps the dialog open.
                if (reportText != null && !reportText.isEmpty()) {
                    // Dismissed before the network check, so the dialog also closes when the
                    // offline toast is shown.
                    dialog.dismiss();
                    if (NetworkUtility.isNetAvailable(getContext())) {
                        reportReview(reportText, position);
                    } else {
                        AppConstants.showToastMessage("Internet connection not available.");
                    }
                } else {
                    AppConstants.showToastMessage("Please enter reason for report.");
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        dialog = builder.create();
        // A transparent window background lets the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Posts the report with the review id at the given position. The result is handled on the main
     * thread by parseReportResponseJson, which removes the review with that id.
     */
    private void reportReview(final String reason, final int position) {

        // The review id is taken from the list now, when the request is built.
        final JSONObject reportJson = new JSONObject();

        try {
            reportJson.put("login_id", login_id);
            reportJson.put("review_id", allReviews.get(position).review_id);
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
                manager = new NetworkManager(getContext());
            }

            @Override
            protected HalpResponse doInBackground(String... params) {
                HalpResponse response = manager.requestPost(reportJson.toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_REVIEW_REPORT);
                return response;
            }

            @Override
            protected void onPostExecute(HalpResponse result) {
                super.onPostExecute(result);
                // The id is read back from the request JSON, so the response handler matches the
                // review reported at send time.
                parseReportResponseJson(result, reportJson.optString("review_id"));
            }
        }.execute();
    }

    /**
     * Success shows a toast and removes the review; failure shows the server's message; a timeout
     * shows the timeout alert. A JSON error is only logged.
     */
    private void parseReportResponseJson(HalpResponse halpResponse, String review_id) {
        String result = "";

        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            result = halpResponse.getResponse();
            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");

                if (status.equals("success")) {
                    AppConstants.showToastMessage("Review reported successfully.");

                    if (allReviews != null) {
                        // Removes the reported review by its id, since the list may have been
                        // reloaded since the row was bound, then redraws the whole list.
                        for (int i = 0; i < allReviews.size(); i++) {
                            if (allReviews.get(i).review_id.equals(review_id)) {
                                allReviews.remove(i);
                                break;
                            }
                        }
                        // Redraws the list even if no review matched the id.
                        mAdapter.refreshList();
                    }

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

    /**
     * Each resume reloads from the first page: the cursor is reset, the list is cleared (and the
     * adapter told so) and the title count is reread. The reload is skipped while a request is
     * marked as loading, and marks itself as loading.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // When offline, the current list stays on screen and only a toast is shown.
            if (NetworkUtility.isNetAvailable(getContext())) {
                if (!isLoading) {
                    isFirstTime = true;
                    last_review_id = "0";
                    allReviews.clear();
                    if (mAdapter != null) {
                        mAdapter.refreshList();
                    }
                    isLoading = true;
                    getMoreReviews();
                }
            } else {
                AppConstants.showToastMessage("Internet connection not available.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Screen tracking has its own try, so a failure there cannot affect loading.
            HalpApplication.getInstance().trackScreenView("All Reviews");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
