/*
 * Shows an establishment's reviews in a list that loads more pages from the server as the user
 * scrolls down. onResume resets the paging cursor and clears the list. getMoreReviews then posts
 * the establishment, location, review type and last_review_id on a background task, and
 * parseMoreReviewsJson appends the returned reviews to allReviews, moves the cursor to the last
 * one and refreshes the adapter, which draws straight from that shared list. The isLoading flag
 * gates both the scroll listener and onResume, the only callers of getMoreReviews, so one page
 * request runs at a time. Each row opens the review's photos, the full review or the author's
 * profile, or a report dialog whose reply drops the reported review from the list.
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

/**
 * Expects its host activity to be an EstablishmentReview, which it casts to when the first page
 * arrives so it can write the total count into the first tab title.
 */
public class AllReviews extends Fragment {

    /**
     * Captured in onAttach, which the framework calls before onCreateView, so the window metrics,
     * the layout manager, dialogs and requests can all use it.
     */
    private Activity baseActivity = null;
    private RecyclerView mRecyclerView = null;
    private ReviewAdapter mAdapter = null;
    /**
     * The adapter's only data source. Pages append to it, onResume clears it and a successful
     * report removes one entry; after each change the adapter is told through refreshList.
     */
    private ArrayList<EstReview> allReviews = new ArrayList<EstReview>();
    /**
     * Supplies the establishment id and coordinates for page requests and the id and name for the
     * photo gallery intents.
     */
    private EstablishmentReviewData data = null;
    private LinearLayoutManager mLayoutManager = null;
    /**
     * Paging cursor. "0" asks for the first page; after a page is parsed it holds the review_id of
     * that page's last review. For example, if a page ends with review "57", the next request
     * sends last_review_id "57".
     */
    private String last_review_id = "0";
    private String user_id = "";
    private String login_id = "";
    /**
     * These three are a snapshot taken on each downward scroll to test whether the last row has
     * come into view.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    private ProgressBar progressBar;
    /**
     * Sent unchanged as review_type with every page request.
     */
    private String review_type = "";
    /**
     * Request code passed with each photo gallery launch.
     */
    private final int REQUEST_PHOTOS = 6;
    private RalewayRegularTextView tvNoReviews;

    /**
     * Set before a page request starts and cleared after a successful parse or a timeout. A
     * "failure" status leaves it true, so scrolling stops asking for pages; onResume also skips
     * reloading while it is true.
     */
    private boolean isLoading = false;
    /**
     * True until the first successful page after a (re)load; that page alone updates the tab title
     * with the total count, and onResume sets it back to true.
     */
    private boolean isFirstTime = true;

    /**
     * Holds the report dialog shown most recently, so its OK and Cancel listeners can dismiss it.
     */
    private AlertDialog dialog = null;

    /**
     * The framework recreates this fragment from saved state through the empty constructor; data
     * and review_type exist only when it is built with the other one.
     */
    public AllReviews() {
    }

    public AllReviews(EstablishmentReviewData reviewData, String type) {
        data = reviewData;
        review_type = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_allreviews, container, false);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        baseActivity.getWindowManager()
                .getDefaultDisplay()
                .getMetrics(displaymetrics);
        // If reading the stored credentials fails, the exception is printed and both ids keep
        // their empty defaults. user_id is compared with each review's author in the adapter;
        // login_id goes into photo intents and report requests.
        try {
            HalpDB halpDB = new HalpDB(getContext());
            user_id = halpDB.getUserCredentials().user_id;

            login_id = halpDB.getLoginID();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list, progress bar and scroll listener are built here, before onResume starts the
        // first page request that needs them.
        init(v);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        baseActivity = activity;
    }

    /**
     * Binds the empty-state text, list and progress bar, and installs the listener that asks for
     * the next page when the bottom of the list is reached.
     */
    public void init(View inflateView) {

        tvNoReviews = (RalewayRegularTextView) inflateView.findViewById(R.id.tvNoReviews);

        mRecyclerView = (RecyclerView) inflateView.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(baseActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        progressBar = (ProgressBar) inflateView.findViewById(R.id.progressBar);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward and sideways scrolls never trigger a page request.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (isLoading) {
                        Log.e("onScrolled", "Still loading data...");
                    } else {
                        // The end is reached when the first visible position plus the visible row
                        // count covers every item. Example: 5 rows visible, first visible at 15,
                        // 20 items: 5 + 15 = 20 >= 20, so the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // Set before the request so later scroll events during the call are
                            // turned away by the check above.
                            isLoading = true;
                            getMoreReviews();

                        }
                    }
                }
            }
        });

    }

    /**
     * Builds the page request from the establishment, the stored login id, the review type and the
     * cursor, and posts it off the main thread.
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
            // Tells the server where the previous page ended; "0" after a reset asks for the
            // start.
            getMoreReviewsJson.put("last_review_id", last_review_id);
            getMoreReviewsJson.put("display", "hide");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        System.out.println("REQUEST : " + getMoreReviewsJson.toString());

        // onPreExecute and onPostExecute run on the main thread and touch the progress bar and
        // list; only the network post in doInBackground runs in the background.
        new AsyncTask<String, String, HalpResponse>() {

            NetworkManager manager = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressBar.setVisibility(View.VISIBLE);
                // The manager is created on the main thread with the activity as its context,
                // before the background work starts.
                manager = new NetworkManager(baseActivity);
            }

            @Override
            protected HalpResponse doInBackground(String... params) {
                HalpResponse response = manager.requestPost(getMoreReviewsJson.toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_GET_MORE_REVIEWS);
                return response;
            }

            @Override
            protected void onPostExecute(HalpResponse result) {
                super.onPostExecute(result);
                progressBar.setVisibility(View.GONE);
                // The progress bar is hidden before parsing, whatever the outcome.
                parseMoreReviewsJson(result);
            }
        }.execute();
    }

    /**
     * Handles a page response. The body is parsed for both SUCCESS and FAILURE codes, since the
     * server reports its own "status" inside the JSON. TIMEOUT shows an alert and clears isLoading,
     * so a later scroll or resume asks again. Any other code is ignored and leaves isLoading true.
     */
    private void parseMoreReviewsJson(HalpResponse halpResponse) {
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String result = halpResponse.getResponse();
            System.out.println(result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                // A missing "status" throws JSONException, which is caught below and leaves
                // isLoading true.
                String status = jsonObj.getString("status");

                if (status.equals("success")) {
                    JSONObject jsonmore_reviews = jsonObj.getJSONObject("more_reviews");

                    if (isFirstTime) {
                        isFirstTime = false;
                        // The total count goes into the first tab's title: an all_reviews of "42"
                        // gives "ALL (42)" at index 0.
                        String all_count = jsonmore_reviews.getString("all_reviews");
                        // The inner catch takes any failure here, including a host that is not an
                        // EstablishmentReview, so the reviews still get parsed.
                        try {
                            String title_all = "ALL" + " (" + all_count + ")";
                            ((EstablishmentReview) getActivity()).adapter.setPageTitiles(title_all, 0);
                            ((EstablishmentReview) getActivity()).tabs.updateTitles();
                            ((EstablishmentReview) getActivity()).tabs.setDistributeEvenly(false);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Without a "reviews" key the list, the visibility and the adapter are left as
                    // they were, but isLoading is still cleared below.
                    if (jsonmore_reviews.has("reviews")) {
                        JSONArray reviewList = jsonmore_reviews.getJSONArray("reviews");
                        // Each review needs all the keys read below; a missing one throws, keeping
                        // the reviews already added from this page, dropping the rest and leaving
                        // isLoading true.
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

                            // Thumbnail and full-size URLs are kept in two lists at matching
                            // indexes, so tile i in a row opens image i in the gallery.
                            JSONArray photoArray = reviewJson.getJSONArray("photos");

                            for (int j = 0; j < photoArray.length(); j++) {
                                JSONObject photoJson = photoArray.getJSONObject(j);
                                thumb_url.add(photoJson.getString("thumb_url"));
                                image_url.add(photoJson.getString("image_url"));
                            }
                            review.user_thumb_url = thumb_url;
                            review.user_image_url = image_url;
                            // Overwritten for every review, so after the loop the cursor holds the
                            // last review of this page.
                            last_review_id = reviewJson.getString("review_id");
                            allReviews.add(review);
                        }

                        // An empty list shows the empty-state text instead of the list.
                        if (allReviews != null && allReviews.size() > 0) {
                            tvNoReviews.setVisibility(View.GONE);
                            mRecyclerView.setVisibility(View.VISIBLE);
                        } else {
                            tvNoReviews.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                        }
                        // The first successful page creates and attaches the adapter; later pages
                        // only notify it.
                        updateAdapter();
                    }
                    // Cleared only once the page is fully parsed, which allows the next scroll to
                    // the bottom to ask for more.
                    isLoading = false;
                } else if (jsonObj.getString("status").equals("failure")) {
                    isLoading = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
            // Cleared so a later scroll or resume can retry, then the timeout message is shown.
            isLoading = false;
            showAlert(getResources().getString(R.string.network_timeout));
        }
    }

    /**
     * Shows a single-button alert that cannot be dismissed with back; used for timeouts and for
     * server failure messages about reports.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(baseActivity);
        builder.setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Creates the adapter on first use and only notifies it afterwards. No data is handed over
     * because the adapter reads allReviews directly.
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
     * Draws rows from the fragment's allReviews and reads its user_id, login_id and data when
     * binding rows and handling clicks.
     */
    class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ViewHolder> {

        public void refreshList() {
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_reviews_cell, null);
            ViewHolder viewHolder = new ViewHolder(itemLayoutView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
            // Every bind recomputes the whole row from the review, since the holder may still show
            // a different review.
            final EstReview review = allReviews.get(position);
            loadImage(viewHolder.ivReviewerImage, review.thumb_url);

            // The signed-in user's own reviews show "You" and hide the comment bar and the report
            // action; other authors' reviews show their name and both controls.
            if (user_id.equalsIgnoreCase(review.user_id)) {
                viewHolder.tvReviewerName.setText("You");
                viewHolder.tvCommentBar.setVisibility(View.GONE);
                viewHolder.tvReport.setVisibility(View.GONE);
            } else {
                viewHolder.tvReviewerName.setText(review.user_name);
                viewHolder.tvCommentBar.setVisibility(View.VISIBLE);
                viewHolder.tvReport.setVisibility(View.VISIBLE);
            }

            // "1" gives "1 comment"; any other count, including "0", gives the plural form, such
            // as "3 comments".
            if (review.comments_count.equalsIgnoreCase("1")) {
                viewHolder.tvCommentCount.setText("1 comment");
            } else {
                viewHolder.tvCommentCount.setText(review.comments_count + " comments");
            }

            viewHolder.tvPostedOn.setText(TimeConversion.getElapsedTimeString(review.posted_on));
            viewHolder.tvReview.setText(review.review);

            final ArrayList<String> listThumbs = review.user_thumb_url;
            final ArrayList<String> listImages = review.user_image_url;

            // Tile size: five tiles fill the screen width minus 30dp and five 5dp margins.
            // Example: width 1080 px at density 3 gives margin 15 and size (1080 - 90 - 75) / 5 =
            // 183 px.
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            float density = getResources().getDisplayMetrics().density;
            int IMAGE_MARGIN = (int) (5 * density);
            int IMAGE_SIZE = (int) ((screenWidth - (30 * density) - (25 * density)) / 5);

            System.out.println("IMAGE_MARGIN : " + IMAGE_MARGIN);
            System.out.println("IMAGE_SIZE : " + IMAGE_SIZE);

            // One params object is shared by every tile in this row: a square of IMAGE_SIZE with a
            // left margin, centred.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(IMAGE_SIZE, IMAGE_SIZE);
            lp.setMargins(IMAGE_MARGIN, 0, 0, 0);
            lp.gravity = Gravity.CENTER;

            // Recycled rows still hold the tiles of the review they showed before, so they are
            // removed before new ones are added.
            viewHolder.llPhotoRoll.removeAllViews();

            for (int i = 0; i < listThumbs.size(); i++) {
                System.out.println("POS : " + i);
                // Only the first four photos get image tiles. The fifth adds one "More" tile if
                // remaining_count > 0. remaining_count must be an integer string, or parseInt throws.
                if (i < 4) {
                    final NetworkImageView imageView = new NetworkImageView(getContext());
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setLayoutParams(lp);
                    viewHolder.llPhotoRoll.addView(imageView);
                    loadImage(imageView, listThumbs.get(i));
                    // The tag records the tile's index, which the click handler sends as the
                    // gallery's starting position.
                    imageView.setTag(i);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("AllReviews : ", "Clicked at " + imageView.getTag());
                            Intent galleryView = new Intent(getContext(), ImageListActivity.class);
                            galleryView.putExtra("selected_position", (int) imageView.getTag());
                            galleryView.putExtra("is_list", false);
                            galleryView.putExtra("login_id", login_id);
                            galleryView.putExtra("establishment_id", data.establishmentid);
                            galleryView.putExtra("establishment_name", data.est_name);
                            // The gallery gets every full-size image of the review, not just the
                            // four shown as tiles.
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
                } else {
                    if (i == 4 && Integer.parseInt(review.remaining_count) > 0) {
                        RalewayRegularTextView textView = new RalewayRegularTextView(getContext());
                        textView.setLayoutParams(lp);
                        // For a remaining_count of "3" the tile reads 3, with "More" on the line
                        // below, on a light grey background.
                        textView.setText(Html.fromHtml("<b>" + review.remaining_count + "</b>") + "\nMore");
                        textView.setBackgroundColor(Color.parseColor("#EEEEEE"));
                        viewHolder.llPhotoRoll.addView(textView);
                        textView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("AllReviews : ", "Clicked at 5");
                                Intent galleryView = new Intent(getContext(), ImageListActivity.class);
                                // Unlike an image tile, this opens the gallery with no selected
                                // photo (-1) and is_list set to true.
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
            }

            // The position is stored on the view and read back when clicked, so the handler uses
            // the tag rather than a captured variable.
            viewHolder.tvReview.setTag(position);
            viewHolder.tvReview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HalpDB halpDB = new HalpDB(baseActivity);
                    EstReview singleReview = new EstReview();
                    singleReview = allReviews.get((Integer) viewHolder.tvReview.getTag());
                    // The full review opens only when a login id is stored and the review has an
                    // id; otherwise the click does nothing.
                    if (halpDB.getLoginID().length() > 0 && singleReview.review_id.length() > 0)

                    {
                        Intent intent = new Intent(baseActivity, SingleReviewNew.class);
                        intent.putExtra("login_id", halpDB.getLoginID());
                        intent.putExtra("review_id", singleReview.review_id);
                        // These are the app-wide coordinates held in AppConstants, not the
                        // establishment's coordinates from data.
                        intent.putExtra("latitude", AppConstants.latitude);
                        intent.putExtra("longitude", AppConstants.longitude);
                        intent.putExtra("from", "AllReviews");
                        startActivity(intent);
                    }
                }
            });

            viewHolder.tvReport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter position bound to this row at bind time picks the review to
                    // report.
                    showReportDialog(position);
                }
            });

            viewHolder.ivReviewerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own picture does nothing; any other author opens their profile.
                    if (!review.user_id.equalsIgnoreCase(user_id)) {
                        Intent intent = new Intent(getActivity(), UserProfile.class);
                        intent.putExtra("userid", review.user_id);
                        startActivity(intent);
                    }
                }
            });

            viewHolder.tvReviewerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the name acts as a tap on the picture, so the same own-review rule
                    // applies.
                    viewHolder.ivReviewerImage.performClick();
                }
            });

        }

        @Override
        public int getItemCount() {
            // Reads the shared list's current size, so it changes as soon as allReviews is
            // appended to, cleared or shortened.
            return allReviews.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated and reused for every
         * later bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public RalewayRegularTextView tvReviewerName, tvPostedOn, tvReview, tvCommentCount, tvReport;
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
     * Sets the URL on a Volley NetworkImageView, which loads it through the application's shared
     * ImageLoader.
     */
    public void loadImage(NetworkImageView view, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
        view.setImageUrl(imageURL, imageLoader);
    }

    /**
     * Builds the custom report dialog. OK needs a non-empty reason and a network connection before
     * reportReview is called; Cancel just closes the dialog.
     */
    private void showReportDialog(final int position) {
        View fview = LayoutInflater.from(getContext()).inflate(R.layout.report_dialog, null);

        final EditText etReport = (EditText) fview.findViewById(R.id.etReport);
        final RalewaySemiBoldTextView tvCancel = (RalewaySemiBoldTextView) fview.findViewById(R.id.tvCancel);
        final RalewaySemiBoldTextView tvOk = (RalewaySemiBoldTextView) fview.findViewById(R.id.tvOk);

        AppConstants.setFont(etReport, false);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String reason = etReport.getText().toString().trim();
                // The reason is trimmed, so a reason of only spaces counts as empty: a toast is
                // shown and the dialog stays open.
                if (reason == null || reason.isEmpty()) {
                    AppConstants.showToastMessage("Please enter reason for report.");
                } else {
                    // The dialog closes before the network check, so with no connection the typed
                    // reason is lost and only a toast is shown.
                    dialog.dismiss();
                    if (NetworkUtility.isNetAvailable(getContext())) {
                        reportReview(reason, position);
                    } else {
                        AppConstants.showToastMessage("Internet connection not available.");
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

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(fview);
        dialog = builder.create();
        // A transparent window background lets the inflated layout supply the dialog's own look.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        // Back cancels the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends the report for the review at position. allReviews.get throws if that row no longer
     * exists. The reply removes the review by its id, since the list may have been reloaded
     * meanwhile.
     */
    private void reportReview(final String reason, final int position) {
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
                // The review id is read back from the request that was sent, so the reply removes
                // exactly the review that was reported.
                parseReportResponseJson(result, reportJson.optString("review_id"));
            }
        }.execute();
    }

    /**
     * Handles the report reply. SUCCESS and FAILURE codes are both parsed for the server's own
     * "status"; a timeout shows an alert, and any other code is ignored.
     */
    private void parseReportResponseJson(HalpResponse halpResponse, String review_id) {
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String result = halpResponse.getResponse();

            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                // A reported review is removed from the list on this screen right away, found by its
                // id; a reload since the report may have moved it or left it out.
                if (status.equals("success")) {
                    AppConstants.showToastMessage("Review reported successfully.");
                    if (allReviews != null) {
                        for (int i = 0; i < allReviews.size(); i++) {
                            if (allReviews.get(i).review_id.equals(review_id)) {
                                allReviews.remove(i);
                                break;
                            }
                        }
                        // The adapter is notified even when no review with that id was found.
                        mAdapter.refreshList();
                    }
                } else if (status.equals("failure")) {
                    // A server failure must carry a "message"; it is shown as an alert, or a
                    // missing key is caught and printed.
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
     * Reloads from the first page on every resume, unless a request is already running or paging
     * stopped after a server "failure". The list is cleared, and the adapter told so, before the
     * new page arrives; the reload counts as a running request.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // With no connection only a toast is shown, and the current list and cursor are kept.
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
            // Screen tracking is wrapped in its own try, so a failure there cannot affect the
            // reload above or be hidden by it.
            HalpApplication.getInstance().trackScreenView("All Reviews");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
