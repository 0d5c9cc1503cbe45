/*
 * Shows the detail screen for one establishment. The first resume that has network access posts
 * the establishment id and the user's location to the server. The JSON reply is parsed into an
 * EstablishmentNew, and each section is built from it: banner, static map, photo roll, rate cards,
 * features, timings, employees and reviews. The action icons send bookmark, check-in and been-here
 * toggles to a second endpoint, and the local state flips only when the server reports success.
 * Child screens report back through onActivityResult, and when they signal a change the whole
 * screen is cleared and fetched again.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.CompareNew;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.EstEmployee;
import com.telravo.halp.modal.EstRate;
import com.telravo.halp.modal.EstReview;
import com.telravo.halp.modal.EstablishmentNew;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.HALPCamera;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.ui.profiles.Employee;
import com.telravo.halp.ui.profiles.UserProfile;
import com.telravo.halp.util.FileUtil;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own OnClickListener, so every view registered in setClickListeners goes
 * through the single onClick below, which picks the branch by view identity. Tiles and rows built
 * at runtime get their own anonymous listeners instead.
 */
public class EstablishmentUI extends Activity implements OnClickListener {

	/**
	 * Stays null until the first successful reply is parsed. Click handlers that read it (call,
	 * read more, the toggles) do nothing before that reply has arrived.
	 */
	private EstablishmentNew establishment = null;
	/**
	 * Replaced in onCreate by the "tags" extra, so it becomes null when the launching intent
	 * carries no such extra.
	 */
	private ArrayList<String> tagID = new ArrayList<String>();
	/**
	 * establishmentID is sent in every request and forwarded to every child screen. estName is
	 * taken from the reply and used for the title bar and the rating screen.
	 */
	private String establishmentID = "", estName;
	private NetworkImageView banner, map;
	private RalewaySemiBoldTextView establishment_name;
	private RalewayRegularTextView timings;
	private RalewayRegularTextView establishment_address;
	private RalewaySemiBoldTextView establishment_location;
	private RalewayRegularTextView openstatus;
	private ImageView camera, writereview, call, bookmark, checkin, beenhere,
			rating, share;
	private RalewayRegularTextView tvReadMore;
	private RalewaySemiBoldTextView tvCompare;
	private ScrollView scrollview;
	private LinearLayout llReviewsList, llTrainers, llRateImages, llPhotoRoll,
			directionlayout, progresslayout, llRating, llFeature, llReview;
	private RelativeLayout establishmentbg;
	/**
	 * The coordinates come from the reply and feed both the static map URL and the directions
	 * intent. est_rating starts as "0" so the rating screen always gets a parsable value, even
	 * before the reply arrives. It is later replaced by establishment_ratings or by the rating
	 * screen's result.
	 */
	private String establishmentLatitude, establishmentLongitude, est_rating = "0";
	private RalewayRegularTextView topnavibar;
	private RalewaySemiBoldTextView establishment_rating;
	private RalewayRegularTextView direction, tvWriteYourReview;
	private RatingBar rating_bar;

	/**
	 * Read from the local database each time getEstablishment runs. It then goes into every
	 * request body and every child intent.
	 */
	private String login_id;

	/**
	 * Both are filled from the display metrics in onCreate and are used only to size the tiles
	 * built at runtime. For example, screenWidth is 1080 pixels on a 1080-wide screen and px is
	 * 3.0 on a density-3 screen.
	 */
	private int screenWidth = 0;
	private float px = 1.0f;
	/**
	 * REQUEST_CAMERA and REQUEST_GALLERY appear here only so onActivityResult can keep those
	 * results out of the refresh branch.
	 */
	private int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
	private int REQUEST_RATING = 4;
	private int REQUEST_WRITE_REVIEW = 5;
	/**
	 * Rebuilt on each call to addRateCards. Every rate card tile passes this whole list of
	 * full-size URLs to the viewer, so the viewer gets every card whichever tile was tapped.
	 */
	private ArrayList<String> rateCardUrls;

	private final int REQUEST_PHOTOS = 6;
	private final int REQUEST_READ_MORE = 7;
	private final int REQUEST_COMPARE = 8;
	/**
	 * Filled from the stored credentials on the first resume. addReviews compares it, ignoring
	 * case, with each review's author so the user's own reviews are labelled "You".
	 */
	private String user_id = "";
	/**
	 * Cleared only when a load actually starts. If the first resume finds no network, it stays
	 * true and the next resume tries again.
	 */
	private boolean isFirstTime = true;

	private RalewaySemiBoldTextView header_reviews, header_photos, header_rate,
			header_timings;
	/**
	 * Set from the reply's establishment_link and used as the share text. It stays empty until the
	 * first successful reply.
	 */
	private String share_link = "";
	
	/**
	 * Used when opening the employee screen. onActivityResult handles it in the same refresh
	 * branch as photos, read more and compare.
	 */
	private final int REQUEST_EMP=7;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_establishment);

		// The launching intent must carry the "establishmentid" and "tags" extras. getExtras()
		// returns null when no extras were supplied.
		Bundle bundle = getIntent().getExtras();
		// The establishment id keys every request this screen makes. The tag list is kept in
		// tagID.
		establishmentID = bundle.getString("establishmentid");
		tagID = bundle.getStringArrayList("tags");

		// widthPixels is the screen width in physical pixels, and density is the dp-to-pixel
		// factor. Together they size the photo and rate card tiles.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		px = displaymetrics.density;

		// Views must be looked up before listeners are attached, because setClickListeners reads
		// the fields filled here. Data loading starts in onResume, not here.
		initializeControls();
		setClickListeners();
	}

	private void initializeControls() {

		// Caches every view the screen uses. The rest of the class reads these fields without null
		// checks, apart from a few containers.
		establishmentbg = (RelativeLayout) findViewById(R.id.establishmentbg);

		llReview = (LinearLayout) findViewById(R.id.llReview);
		llRateImages = (LinearLayout) findViewById(R.id.llRateImages);
		llPhotoRoll = (LinearLayout) findViewById(R.id.llPhotoRoll);
		llTrainers = (LinearLayout) findViewById(R.id.llTrainers);
		llReviewsList = (LinearLayout) findViewById(R.id.llReviewsList);
		llFeature = (LinearLayout) findViewById(R.id.llFeature);
		directionlayout = (LinearLayout) findViewById(R.id.directionslayout);
		llRating = (LinearLayout) findViewById(R.id.llRating);
		progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
		banner = (NetworkImageView) findViewById(R.id.banner);
		map = (NetworkImageView) findViewById(R.id.map);
		share = (ImageView) findViewById(R.id.share);
		camera = (ImageView) findViewById(R.id.camera);
		writereview = (ImageView) findViewById(R.id.writereview);
		call = (ImageView) findViewById(R.id.call);
		bookmark = (ImageView) findViewById(R.id.bookmark);
		checkin = (ImageView) findViewById(R.id.checkin);
		beenhere = (ImageView) findViewById(R.id.beenhere);
		rating = (ImageView) findViewById(R.id.rating);
		establishment_location = (RalewaySemiBoldTextView) findViewById(R.id.establishment_location);
		establishment_name = (RalewaySemiBoldTextView) findViewById(R.id.establishment_name);
		direction = (RalewayRegularTextView) findViewById(R.id.direction);
		establishment_address = (RalewayRegularTextView) findViewById(R.id.establishment_address);
		openstatus = (RalewayRegularTextView) findViewById(R.id.openstatus);
		timings = (RalewayRegularTextView) findViewById(R.id.timings);
		topnavibar = (RalewayRegularTextView) findViewById(R.id.topnavibar);
		tvReadMore = (RalewayRegularTextView) findViewById(R.id.tvReadMore);
		tvWriteYourReview = (RalewayRegularTextView) findViewById(R.id.tvWriteYourReview);
		tvCompare = (RalewaySemiBoldTextView) findViewById(R.id.tvCompare);
		establishment_rating = (RalewaySemiBoldTextView) findViewById(R.id.establishment_rating);
		header_reviews = (RalewaySemiBoldTextView) findViewById(R.id.header_reviews);
		header_rate = (RalewaySemiBoldTextView) findViewById(R.id.header_rate);
		header_photos = (RalewaySemiBoldTextView) findViewById(R.id.header_photos);
		header_timings = (RalewaySemiBoldTextView) findViewById(R.id.header_timings);
		rating_bar = (RatingBar) findViewById(R.id.rating_bar);
		scrollview = (ScrollView) findViewById(R.id.scrollview);

		// Raises this layout above its siblings in drawing order within its parent.
		establishmentbg.bringToFront();

		// The rating bar shows zero until a reply provides the real rating.
		rating_bar.setRating(0);

		timings.setBackgroundColor(Color.parseColor("#FFFFFF"));
	}

	private void setClickListeners() {

		share.setOnClickListener(this);
		camera.setOnClickListener(this);
		writereview.setOnClickListener(this);
		tvCompare.setOnClickListener(this);
		call.setOnClickListener(this);
		bookmark.setOnClickListener(this);
		checkin.setOnClickListener(this);
		beenhere.setOnClickListener(this);
		rating.setOnClickListener(this);
		tvReadMore.setOnClickListener(this);
		tvWriteYourReview.setOnClickListener(this);
		directionlayout.setOnClickListener(this);
		llRating.setOnClickListener(this);

	}

	/**
	 * Shows or hides the full-screen loading overlay. It is shown before each load and hidden when
	 * a successful parse ends, on a "failure" status, or on a timeout.
	 */
	private void setProgressVisibility(boolean isVisible) {
		if (isVisible)
			progresslayout.setVisibility(View.VISIBLE);
		else
			progresslayout.setVisibility(View.GONE);
	}

	// Function to get the Establishment Data
	private void getEstablishment(final String latitude, final String longitude) {

		// The request body carries login_id, establishment_id and the caller's coordinates. Every
		// caller in this class passes AppConstants.latitude and AppConstants.longitude.
		final JSONObject establishmentJson = new JSONObject();
		JSONArray establishmentTags = new JSONArray();

		HalpDB halpDB = new HalpDB(this);
		login_id = halpDB.getLoginID();

		try {
			establishmentJson.put("login_id", login_id);
			establishmentJson.put("establishment_id", establishmentID);
			establishmentJson.put("latitude", latitude);
			establishmentJson.put("longitude", longitude);
			establishmentTags.put(tagID);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		System.out.println("REQUEST : " + establishmentJson.toString());

		// onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
		// thread. The blocking POST therefore stays off the main thread, while parseResponseJson
		// runs where it may touch views.
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(EstablishmentUI.this);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				// Posts the JSON string to BASE_URL plus GET_ESTABLISHMENT. The outcome comes back
				// as a HalpResponse whose response code parseResponseJson checks first.
				HalpResponse response = manager.requestPost(
						establishmentJson.toString(), AppConstants.BASE_URL
								+ AppConstants.GET_ESTABLISHMENT);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				parseResponseJson(result);
			}
		}.execute();

	}

	/**
	 * Called only when thumb holds at least one URL. Adds up to four square thumbnails to
	 * llPhotoRoll, followed by a "More" tile when the reply says more photos remain.
	 */
	private void addPhotoRoll() {

		ArrayList<String> thumbUrl = establishment.thumb;
		// Five equal square slots fit across the screen (four photos and the More tile) after 42dp
		// is set aside. For example, with 1080 pixels and density 3.0: (1080 - 42 * 3) / 5 = 954 /
		// 5 = 190.8, truncated to 190 pixels.
		int width = (int) ((screenWidth - (40f + 2f) * px) / 5f);
		NetworkImageView imageView;

		for (int k = 0; k < thumbUrl.size(); k++) {

			// The four branches differ only in the left margin (0 for the first tile, 5 for the
			// others) and in the index sent as selected_position. Reaching k == 4 ends the loop,
			// so thumbnails past the fourth are not shown here.
			if (k == 0) {

				imageView = new NetworkImageView(this);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(0, 0, 10, 0);
				imageView.setScaleType(ScaleType.FIT_XY);
				lp.gravity = Gravity.CENTER;
				imageView.setLayoutParams(lp);
				llPhotoRoll.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the gallery at this photo in single-image mode, with the title
						// taken from the top bar. Using REQUEST_PHOTOS lets the gallery ask for a
						// reload through its "refresh" result extra.
						Intent galleryView = new Intent(EstablishmentUI.this,
								ImageListActivity.class);
						galleryView.putExtra("selected_position", 0);
						galleryView.putExtra("is_list", false);
						galleryView.putExtra("login_id", login_id);
						galleryView.putExtra("establishment_id",
								establishmentID);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						galleryView.putExtra("from", "EST_SUMMARY");
						startActivityForResult(galleryView, REQUEST_PHOTOS);
					}
				});

				loadImage(imageView, thumbUrl.get(k));

			} else if (k == 1) {

				imageView = new NetworkImageView(this);

				imageView.setScaleType(ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(5, 0, 10, 0);
				lp.gravity = Gravity.CENTER;
				imageView.setLayoutParams(lp);
				llPhotoRoll.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								ImageListActivity.class);
						galleryView.putExtra("selected_position", 1);
						galleryView.putExtra("is_list", false);
						galleryView.putExtra("login_id", login_id);
						galleryView.putExtra("establishment_id",
								establishmentID);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						galleryView.putExtra("from", "EST_SUMMARY");
						startActivityForResult(galleryView, REQUEST_PHOTOS);
					}
				});

				loadImage(imageView, thumbUrl.get(k));

			} else if (k == 2) {

				imageView = new NetworkImageView(this);

				imageView.setScaleType(ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(5, 0, 10, 0);
				lp.gravity = Gravity.CENTER;
				imageView.setLayoutParams(lp);
				llPhotoRoll.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								ImageListActivity.class);
						galleryView.putExtra("selected_position", 2);
						galleryView.putExtra("is_list", false);
						galleryView.putExtra("login_id", login_id);
						galleryView.putExtra("establishment_id",
								establishmentID);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						galleryView.putExtra("from", "EST_SUMMARY");
						startActivityForResult(galleryView, REQUEST_PHOTOS);
					}
				});

				loadImage(imageView, thumbUrl.get(k));

			} else if (k == 3) {

				imageView = new NetworkImageView(this);

				imageView.setScaleType(ScaleType.FIT_XY);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, width);
				lp.setMargins(5, 0, 10, 0);
				lp.gravity = Gravity.CENTER;
				imageView.setLayoutParams(lp);
				llPhotoRoll.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								ImageListActivity.class);
						galleryView.putExtra("selected_position", 3);
						galleryView.putExtra("is_list", false);
						galleryView.putExtra("login_id", login_id);
						galleryView.putExtra("establishment_id",
								establishmentID);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						galleryView.putExtra("from", "EST_SUMMARY");
						startActivityForResult(galleryView, REQUEST_PHOTOS);
					}
				});

				loadImage(imageView, thumbUrl.get(k));

			} else if (k == 4) {
				break;
			}
		}

		// remaining is the reply's count of photos beyond those shown, as a string that must parse
		// as an integer. For example, "7" adds a grey tile reading 7 above "More"; "0" adds
		// nothing.
		if (Integer.parseInt(establishment.remaining) > 0) {

			TextView textView = new RalewayRegularTextView(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
					width);
			lp.setMargins(8, 0, 10, 0);
			lp.gravity = Gravity.CENTER;
			textView.setLayoutParams(lp);
			textView.setText(Html.fromHtml("<b>" + establishment.remaining
					+ "</b>") + "\nMore");

			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(Color.parseColor("#EEEEEE"));
			llPhotoRoll.addView(textView);

			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent galleryView = new Intent(EstablishmentUI.this,
							ImageListActivity.class);
					// A position of -1 together with is_list true opens the gallery as a full
					// list, not at one photo.
					galleryView.putExtra("selected_position", -1);
					galleryView.putExtra("is_list", true);
					galleryView.putExtra("login_id", login_id);
					galleryView.putExtra("establishment_id", establishmentID);
					galleryView.putExtra("establishment_name", ""
							+ topnavibar.getText().toString().trim());
					galleryView.putExtra("from", "EST_SUMMARY");
					startActivityForResult(galleryView, REQUEST_PHOTOS);
				}
			});
		}
	}

	/**
	 * Called only when rateCard holds at least one entry. Rebuilds rateCardUrls, adds up to four
	 * thumbnails, and adds a "More" tile when there are more than four cards.
	 */
	private void addRateCards() {

		ArrayList<EstRate> rateCards = establishment.rateCard;
		rateCardUrls = new ArrayList<String>();
		for (int k = 0; k < rateCards.size(); k++) {

			rateCardUrls.add(rateCards.get(k).card_url);
		}
		NetworkImageView imageView;
		// Each tile is a fifth of the screen width, reduced by decreasePixel. For example, 1080 /
		// 5 = 216, so tiles are 191 pixels, or 181 on Lollipop and later when AppConstants.density
		// is at least 3.5.
		final int width = (screenWidth / 5);

		int decreasePixel = 25;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& AppConstants.density >= 3.5) {
			decreasePixel = 35;
		}

		for (int k = 0; k < rateCards.size(); k++) {

			if (k == 0) {

				final EstRate rate = rateCards.get(0);

				imageView = new NetworkImageView(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						width - decreasePixel,
						width - decreasePixel);
				lp2.setMargins(5, 0, 10, 0);
				lp2.gravity = Gravity.CENTER;
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setLayoutParams(lp2);
				// The thumbnail URL is bound first and the placeholder drawable is set right
				// after. The placeholder shows until the network image arrives and replaces it.
				loadImage(imageView, rate.card_thumb_url);

				imageView.setImageResource(R.drawable.temp_establishment_ratecard_thumb);
				llRateImages.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the rate card viewer at this index with the full URL list. It uses
						// a plain startActivity, so this viewer never triggers a reload here.
						Intent galleryView = new Intent(EstablishmentUI.this,
								RateCardActivity.class);
						galleryView.putExtra("selectedPos", 0);
						galleryView.putExtra("rate_cards", rateCardUrls);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						startActivity(galleryView);
					}
				});

			} else if (k == 1) {

				final EstRate rate = rateCards.get(k);

				imageView = new NetworkImageView(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						width - decreasePixel,
						width - decreasePixel);
				lp2.setMargins(5, 0, 10, 0);
				lp2.gravity = Gravity.CENTER;
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setLayoutParams(lp2);
				loadImage(imageView, rate.card_thumb_url);

				imageView.setImageResource(R.drawable.temp_establishment_ratecard_thumb);
				llRateImages.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								RateCardActivity.class);
						galleryView.putExtra("selectedPos", 1);
						galleryView.putExtra("rate_cards", rateCardUrls);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						startActivity(galleryView);
					}
				});

			} else if (k == 2) {

				final EstRate rate = rateCards.get(k);

				imageView = new NetworkImageView(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						width - decreasePixel,
						width - decreasePixel);
				lp2.setMargins(5, 0, 10, 0);
				lp2.gravity = Gravity.CENTER;
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setLayoutParams(lp2);
				loadImage(imageView, rate.card_thumb_url);

				imageView.setImageResource(R.drawable.temp_establishment_ratecard_thumb);
				llRateImages.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								RateCardActivity.class);
						galleryView.putExtra("selectedPos", 2);
						galleryView.putExtra("rate_cards", rateCardUrls);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						startActivity(galleryView);
					}
				});

			} else if (k == 3) {

				final EstRate rate = rateCards.get(k);

				imageView = new NetworkImageView(this);

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						width - decreasePixel,
						width - decreasePixel);
				lp2.setMargins(5, 0, 10, 0);
				lp2.gravity = Gravity.CENTER;
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setLayoutParams(lp2);
				loadImage(imageView, rate.card_thumb_url);

				imageView.setImageResource(R.drawable.temp_establishment_ratecard_thumb);
				llRateImages.addView(imageView);

				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent galleryView = new Intent(EstablishmentUI.this,
								RateCardActivity.class);
						galleryView.putExtra("selectedPos", 3);
						galleryView.putExtra("rate_cards", rateCardUrls);
						galleryView.putExtra("establishment_name", ""
								+ topnavibar.getText().toString().trim());
						startActivity(galleryView);
					}
				});

			} else if (k == 4) {
				break;
			}
		}

		// The count on the tile is the number of cards past the fourth. For example, six cards
		// give "2" above "More". Tapping opens the viewer at index 4, the first card without a
		// thumbnail.
		if (rateCards != null && rateCards.size() > 4) {

			TextView textView = new RalewayRegularTextView(this);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					width - decreasePixel,
					width - decreasePixel);
			lp.setMargins(5, 0, 10, 0);
			lp.gravity = Gravity.CENTER;
			textView.setLayoutParams(lp);
			textView.setText(Html
					.fromHtml("<b>" + (rateCards.size() - 4) + "</b>")
					+ "\nMore");

			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(Color.parseColor("#EEEEEE"));
			llRateImages.addView(textView);

			textView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent galleryView = new Intent(EstablishmentUI.this,
							RateCardActivity.class);
					galleryView.putExtra("selectedPos", 4);
					galleryView.putExtra("rate_cards", rateCardUrls);
					galleryView.putExtra("establishment_name", ""
							+ topnavibar.getText().toString().trim());
					startActivity(galleryView);
				}
			});

		}
	}

	// Function to Show the Review Section in the UI
	private void addReviews() {

		// Relies on parseResponseJson having just set establishment.reviews and
		// establishment.total_review from the same reply.
		ArrayList<EstReview> reviewsList = establishment.reviews;

		// A null or empty list hides the header, the list and Read More, and returns before any
		// text is set.
		if (reviewsList == null || reviewsList.size() == 0) {

			tvReadMore.setVisibility(View.GONE);
			header_reviews.setVisibility(View.GONE);
			llReviewsList.setVisibility(View.GONE);
			return;

		} else {
			header_reviews.setVisibility(View.VISIBLE);
			llReviewsList.setVisibility(View.VISIBLE);
		}

		// The header counts the reviews shown plus the extra ones on the server. For example, 3
		// returned with more_reviews 12 gives "REVIEWS(15)".
		header_reviews.setText(String.format("REVIEWS(%s)",
				reviewsList.size() + establishment.total_review));

		// Clears earlier rows so a reload does not stack duplicates under the new ones.
		if (llReviewsList != null && llReviewsList.getChildCount() > 0)
			llReviewsList.removeAllViews();

		for (int k = 0; k < reviewsList.size(); k++) {

			final EstReview review = reviewsList.get(k);

			// Looks up the same container that llReviewsList already holds.
			LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.llReviewsList);
			View child = getLayoutInflater().inflate(
					R.layout.establishment_reviews, null);

			TextView reviewername = (TextView) child
					.findViewById(R.id.reviewername);
			TextView reviewdays = (TextView) child
					.findViewById(R.id.reviewdays);
			TextView reviewtxt = (TextView) child.findViewById(R.id.review);
			final NetworkImageView reviewerimage = (NetworkImageView) child
					.findViewById(R.id.reviewerimage);

			// A review whose author id matches the signed-in user_id, ignoring case, is labelled
			// "You" instead of the author's name.
			if (review.user_id.equalsIgnoreCase(user_id))
				reviewername.setText("You");
			else
				reviewername.setText(review.user_name);

			reviewdays.setText(TimeConversion.getElapsedTimeString(review.posted_on));
			reviewtxt.setText(review.review);

			// The avatar is fetched only for a non-empty URL. Otherwise the image from the
			// inflated layout stays.
			if (review.thumb_url != null && review.thumb_url.length() > 0)
				loadImage(reviewerimage, review.thumb_url);

			reviewLayout.addView(child);

			// Tapping an avatar opens that author's profile, but only for other users; tapping
			// one's own avatar does nothing. Tapping the name forwards to this listener through
			// performClick, so the rule lives in one place.
			reviewerimage.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!review.user_id.equalsIgnoreCase(user_id)) {
						Intent intent = new Intent(EstablishmentUI.this,
								UserProfile.class);
						intent.putExtra("userid", review.user_id);
						startActivity(intent);
					}
				}
			});

			reviewername.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					reviewerimage.performClick();
				}
			});

			// Opens the single review screen, passing the user's current location. It uses a plain
			// startActivity, so no reload follows.
			reviewtxt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EstablishmentUI.this,
							SingleReviewNew.class);
					intent.putExtra("login_id", login_id);
					intent.putExtra("review_id", review.review_id);
					intent.putExtra("latitude", AppConstants.latitude);
					intent.putExtra("longitude", AppConstants.longitude);
					intent.putExtra("from", "EstablishmentUI");
					startActivity(intent);
				}
			});
		}
		// more_reviews is the number of reviews not included in the reply. For example, 12 gives
		// "Read 12 More", and 0 hides the link.
		if (establishment.total_review == 0) {

			tvReadMore.setVisibility(View.GONE);

		} else {

			tvReadMore.setVisibility(View.VISIBLE);
			tvReadMore.setText("Read " + establishment.total_review + " More");
		}

	}

	// Function to Parse Info about the Establishment
	private void parseResponseJson(HalpResponse halpResponse) {

		// Both SUCCESS and FAILURE codes carry a JSON body whose "status" field decides the
		// outcome. TIMEOUT shows an alert, and any other code is ignored here.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();

			System.out.println(result);

			try {

				// A malformed body, or any missing key read with getString, getJSONObject,
				// getJSONArray or get, throws JSONException. The catch below then shows an error
				// toast and closes the activity, even if some sections were already filled.
				JSONObject jsonObj = new JSONObject(result);

				String status = jsonObj.getString("status");

				if (status.equals("success")) {

					// A fresh object replaces the old one only on success. A "failure" status
					// therefore leaves the earlier one, or null, as it was.
					establishment = new EstablishmentNew();

					// Empties every container built at runtime before it is refilled, so repeated
					// loads do not stack views.
					clearLayouts();

					JSONObject jsonEstablishment = jsonObj
							.getJSONObject("establishment");
					establishment.establishment_id = jsonEstablishment
							.getString("establishment_id");
					establishment.name = jsonEstablishment
							.getString("name");
					establishment.address1 = jsonEstablishment
							.getString("address1");
					establishment.address2 = jsonEstablishment
							.getString("address2");
					establishment.locality = jsonEstablishment
							.getString("locality");
					establishment.phone = jsonEstablishment
							.getString("phone");
					establishment.city = jsonEstablishment
							.getString("city");
					establishment.distance = jsonEstablishment
							.getString("distance");
					establishment.establishment_ratings = jsonEstablishment
							.getString("establishment_ratings");
					establishment.latitude = jsonEstablishment
							.getString("latitude");
					establishment.longitude = jsonEstablishment
							.getString("longitude");
					establishment.banner = jsonEstablishment
							.getString("banner");
					establishment.bookmark = jsonEstablishment
							.getString("bookmark");
					establishment.been_here = jsonEstablishment
							.getString("been_here");
					establishment.check_in = jsonEstablishment
							.getString("check_in");
					establishment.rating = jsonEstablishment
							.getString("rating");
					share_link = jsonEstablishment.getString("establishment_link");

					estName = establishment.name;
					establishmentLatitude = establishment.latitude;
					establishmentLongitude = establishment.longitude;
					est_rating = establishment.establishment_ratings;

					topnavibar.setText(estName);

					establishment_name.setText(estName);
					establishment_location.setText(establishment.locality + ", "
							+ establishment.city);
					// setRating sets the bar from the est_rating field, not from its argument, so
					// est_rating must be assigned before this call, as it is just above.
					setRating(est_rating);
					rating_bar.setRating(Float.parseFloat(est_rating));
					loadImage(banner, establishment.banner);

					// Each action icon shows its "on" image only when the field equals "yes",
					// ignoring case; any other value shows "off". parseActionResponse flips the
					// same fields later.
					if (establishment.bookmark.equalsIgnoreCase("yes"))
						bookmark.setImageResource(R.drawable.icon_establishment_actions_bookmark_on);
					else
						bookmark.setImageResource(R.drawable.icon_establishment_actions_bookmark_off);

					if (establishment.been_here.equalsIgnoreCase("yes"))
						beenhere.setImageResource(R.drawable.icon_establishment_actions_been_here_on);
					else
						beenhere.setImageResource(R.drawable.icon_establishment_actions_been_here_off);

					if (establishment.check_in.equalsIgnoreCase("yes"))
						checkin.setImageResource(R.drawable.icon_establishment_actions_checkin_on);
					else
						checkin.setImageResource(R.drawable.icon_establishment_actions_checkin_off);

					if (establishment.rating.equalsIgnoreCase("yes"))
						rating.setImageResource(R.drawable.icon_establishment_actions_rating_on);
					else
						rating.setImageResource(R.drawable.icon_establishment_actions_rating_off);

					establishment_address.setText(establishment.address1 + ", "
							+ establishment.address2);

					// The server distance is multiplied by 1.60934, the miles-to-kilometres
					// factor, and rounded to one decimal. For example, "2.5" becomes 4.02335 and
					// then "4.0km". An unparsable value shows "0.0km".
					try {
						String distance = String.format("%.1f",
								(Float.parseFloat(establishment.distance)) * 1.60934)
								+ "km";
						direction.setText(distance);

					} catch (NumberFormatException e) {
						e.printStackTrace();
						direction.setText("0.0km");
					}

					// The static map image is requested at 650x150 when AppConstants.density is at
					// least 3.5 and at 450x150 otherwise, with a red marker at the establishment's
					// coordinates.
					String mapURL;
					if (AppConstants.density >= 3.5)
						mapURL = "https://maps.googleapis.com/maps/api/staticmap?size=650x150&sensor=false&maptype=roadmap&markers=color:red|"
								+ establishmentLatitude
								+ ","
								+ establishmentLongitude;
					else
						mapURL = "https://maps.googleapis.com/maps/api/staticmap?size=450x150&sensor=false&maptype=roadmap&markers=color:red|"
								+ establishmentLatitude
								+ ","
								+ establishmentLongitude;
					loadImage(map, mapURL);

					// photos holds a "remaining" count, the full-size "urls" and the "thumb_urls".
					// Only a non-empty thumb_urls array shows the photo section and builds the
					// roll.
					JSONObject photosJsonObject = jsonEstablishment
							.getJSONObject("photos");

					if (photosJsonObject != null) {

						establishment.remaining = photosJsonObject
								.getString("remaining");
						JSONArray photoArray = photosJsonObject
								.getJSONArray("urls");
						if (photoArray != null && photoArray.length() > 0) {

							ArrayList<String> photoUrls = new ArrayList<String>();
							for (int i = 0; i < photoArray.length(); i++) {

								photoUrls.add(photoArray.getString(i));
							}
							establishment.photos = photoUrls;

						} else
							establishment.photos = null;

						JSONArray thumbArray = photosJsonObject
								.getJSONArray("thumb_urls");
						if (thumbArray != null && thumbArray.length() > 0) {

							ArrayList<String> thumbUrl = new ArrayList<String>();
							for (int i = 0; i < thumbArray.length(); i++) {

								thumbUrl.add(thumbArray.getString(i));
							}
							establishment.thumb = thumbUrl;

							// Add Photos

							header_photos.setVisibility(View.VISIBLE);
							llPhotoRoll.setVisibility(View.VISIBLE);

							addPhotoRoll();

						} else {

							establishment.thumb = null;
							header_photos.setVisibility(View.GONE);
							llPhotoRoll.setVisibility(View.GONE);

						}

					} else {
						header_photos.setVisibility(View.GONE);
						llPhotoRoll.setVisibility(View.GONE);
					}

					// Each feature has a name and a value. An array value gets its own titled
					// block with one line per item. A scalar value equal to "yes" is added to a
					// single comma-joined FEATURES block.
					String strFeatures = "";

					JSONArray featuresArray = jsonEstablishment
							.getJSONArray("features");
					if (featuresArray != null && featuresArray.length() > 0) {

						System.out.println("Count:::" + featuresArray.length());

						llFeature.setVisibility(View.VISIBLE);

						for (int j = 0; j < featuresArray.length(); j++) {

							JSONObject featureObject = featuresArray
									.getJSONObject(j);
							String name = featureObject
									.getString("name");
							Object value = featureObject
									.get("value");
							if (value instanceof JSONArray) {

								JSONArray valueArray = featureObject
										.getJSONArray("value");

								LayoutInflater inflater = LayoutInflater
										.from(this);
								View inflatedLayout = inflater.inflate(
										R.layout.item_feature, null, false);
								RalewaySemiBoldTextView header = (RalewaySemiBoldTextView) inflatedLayout
										.findViewById(R.id.header);
								LinearLayout textlayout = (LinearLayout) inflatedLayout
										.findViewById(R.id.textlayout);

								for (int k = 0; k < valueArray.length(); k++) {

									RalewayRegularTextView text = new RalewayRegularTextView(
											this);
									text.setTextColor(Color.BLACK);
									text.setText(valueArray.getString(k));
									textlayout.addView(text);
								}

								header.setText(name.toUpperCase());
								llFeature.addView(inflatedLayout);

							} else {

								// The match is exact and case-sensitive, so "Yes" is skipped. Two
								// matches build ", Parking, Wifi".
								if (value.equals("yes"))
									strFeatures += ", " + name;
							}
						}

						if (strFeatures != null && !strFeatures.isEmpty()) {

							LayoutInflater inflater = LayoutInflater
									.from(this);
							View inflatedLayout = inflater.inflate(
									R.layout.item_feature, null, false);
							RalewaySemiBoldTextView header = (RalewaySemiBoldTextView) inflatedLayout
									.findViewById(R.id.header);
							LinearLayout textlayout = (LinearLayout) inflatedLayout
									.findViewById(R.id.textlayout);

							RalewayRegularTextView text = new RalewayRegularTextView(
									this);
							text.setTextColor(Color.BLACK);
							// Drops the leading comma and trims the space. For example, ",
							// Parking, Wifi" becomes "Parking, Wifi".
							text.setText(strFeatures.replaceFirst(",", "")
									.trim());
							textlayout.addView(text);

							header.setText("FEATURES");
							llFeature.addView(inflatedLayout);
						}

					} else {
						llFeature.setVisibility(View.GONE);
						Log.e("EstablishmentUI", "No features");
					}

					// Add Rate Cards

					Object rateCardValue = jsonEstablishment
							.get("rate_cards");
					if (rateCardValue != null
							&& rateCardValue instanceof JSONObject) {

						JSONObject rateJson = jsonEstablishment
								.getJSONObject("rate_cards");
						// Both counts are kept as strings. The tiles and the More count come from
						// the size of the parsed list, not from these fields.
						establishment.total_count = rateJson
								.getString("total_count");
						establishment.remaing_count = rateJson
								.getString("remaing_count");

						JSONArray rate_card = rateJson
								.getJSONArray("rate_card");
						if (rate_card != null && rate_card.length() > 0) {
							ArrayList<EstRate> rateList = new ArrayList<EstRate>();
							for (int i = 0; i < rate_card.length(); i++) {

								JSONObject rateDetails = rate_card
										.getJSONObject(i);
								EstRate rate = new EstRate();

								rate.rate_card_id = rateDetails
										.getString("rate_card_id");
								rate.card_url = rateDetails
										.getString("card_url");
								rate.card_thumb_url = rateDetails
										.getString("card_thumb_url");
								rateList.add(rate);
							}
							establishment.rateCard = rateList;

							llRateImages.setVisibility(View.VISIBLE);
							header_rate.setVisibility(View.VISIBLE);

							addRateCards();
						} else {

							llRateImages.setVisibility(View.GONE);
							header_rate.setVisibility(View.GONE);
						}
					} else {

						llRateImages.setVisibility(View.GONE);
						header_rate.setVisibility(View.GONE);
					}

					// Add Timings

					if (jsonEstablishment.has("timings")
							&& jsonEstablishment.optJSONObject("timings") instanceof JSONObject) {

						JSONObject jsonTimings = jsonEstablishment
								.getJSONObject("timings");
						TimingsSection timingsSection = new TimingsSection(jsonTimings);
						String strTimings = timingsSection.getTimings();
						if (strTimings != null && !strTimings.isEmpty()) {

							header_timings.setVisibility(View.VISIBLE);
							openstatus.setVisibility(View.VISIBLE);
							timings.setVisibility(View.VISIBLE);

							timings.setText(Html.fromHtml(strTimings));
							openstatus.setText(timingsSection.getOpenStatus());

						} else {

							header_timings.setVisibility(View.GONE);
							openstatus.setVisibility(View.GONE);
							timings.setVisibility(View.GONE);
						}

					} else {

						header_timings.setVisibility(View.GONE);
						openstatus.setVisibility(View.GONE);
						timings.setVisibility(View.GONE);
					}

					// Add employees

					Object employeeObj = jsonEstablishment
							.get("employees");
					// employees is an array of groups. Each group becomes one inflated
					// trainers_section with its upper-cased label as the header and one row per
					// entry in its values.
					if (employeeObj != null && employeeObj instanceof JSONArray) {

						JSONArray employees = jsonEstablishment
								.getJSONArray("employees");
						if (employees != null && employees.length() > 0) {

							llTrainers.setVisibility(View.VISIBLE);

							// Removes groups left from an earlier load before the new ones are
							// added.
							if (llTrainers != null
									&& llTrainers.getChildCount() > 0)
								llTrainers.removeAllViews();

							for (int k = 0; k < employees.length(); k++) {

								View parent = getLayoutInflater().inflate(
										R.layout.trainers_section, null);

								RalewaySemiBoldTextView header_trainers = (RalewaySemiBoldTextView) parent
										.findViewById(R.id.header_trainers);
								LinearLayout llTrainersList = (LinearLayout) parent
										.findViewById(R.id.llTrainersList);

								String label = employees.getJSONObject(k)
										.getString("label")
										.toUpperCase();
								header_trainers.setText(label);

								JSONArray values = employees.getJSONObject(k)
										.getJSONArray("values");

								for (int i = 0; i < values.length(); i++) {

									View child = getLayoutInflater().inflate(
											R.layout.establishment_trainers,
											null);

									RelativeLayout rlMain = (RelativeLayout) child
											.findViewById(R.id.rlMain);
									RalewayRegularTextView trainername = (RalewayRegularTextView) child
											.findViewById(R.id.trainername);
									RalewayRegularTextView trainerage = (RalewayRegularTextView) child
											.findViewById(R.id.trainerage);
									RalewaySemiBoldTextView trainerrating = (RalewaySemiBoldTextView) child
											.findViewById(R.id.trainerrating);
									final NetworkImageView trainerimage = (NetworkImageView) child
											.findViewById(R.id.trainerimage);

									// Every field is read into a final local so the row's click
									// listener can capture it. Any missing key throws and ends in
									// the finish path.
									final JSONObject employeeDetails = values
											.getJSONObject(i);
									final EstEmployee employee = new EstEmployee();
									final String employee_id = employeeDetails
											.getString("employee_id");
									final String name = employeeDetails
											.getString("name");
									final String emp_age = employeeDetails
											.getString("emp_age");
									final String profile_pic = employeeDetails
											.getString("profile_pic");
									final String emp_rating = employeeDetails
											.getString("emp_rating");

									employee.id = employee_id;

									trainername.setText(name);
									trainerage.setText(emp_age);
									loadImage(trainerimage, profile_pic);
									// The rating string is shown with one decimal. For example,
									// "3.456" is shown as "3.5".
									trainerrating.setText(String.format("%.1f",
											Float.parseFloat(emp_rating)));

									// Tapping a row opens the employee screen with these details.
									// REQUEST_EMP lets that screen ask for a reload.
									rlMain.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {

											Intent intent = new Intent(
													EstablishmentUI.this,
													Employee.class);
											intent.putExtra("employee_id",
													employee_id);
											intent.putExtra("name", name);
											intent.putExtra("emp_age", emp_age);
											intent.putExtra("profile_pic",
													profile_pic);
											intent.putExtra("emp_rating",
													emp_rating);
											startActivityForResult(intent,
													REQUEST_EMP);
										}
									});

									llTrainersList.addView(child);
								}
								llTrainers.addView(parent);
							}
						} else {

							llTrainers.setVisibility(View.GONE);
						}
					} else {

						llTrainers.setVisibility(View.GONE);
					}

					// Add Reviews

					Object value = jsonEstablishment
							.get("reviews");
					// The reviews object holds the returned "reviews" array and "more_reviews",
					// the count of reviews not included. The count is read even when the array is
					// empty, and addReviews then hides the section.
					if (value != null && value instanceof JSONObject) {

						JSONObject reviewJson = jsonEstablishment
								.getJSONObject("reviews");
						JSONArray reviews = reviewJson
								.getJSONArray("reviews");
						// With an empty array, establishment.reviews is left as the fresh object
						// set it.
						if (reviews.length() > 0) {

							ArrayList<EstReview> reviewList = new ArrayList<EstReview>();

							for (int i = 0; i < reviews.length(); i++) {

								JSONObject reviewDetails = reviews
										.getJSONObject(i);
								EstReview review = new EstReview();
								review.review_id = reviewDetails
										.getString("review_id");
								review.user_name = reviewDetails
										.getString("user_name");
								review.user_id = reviewDetails
										.getString("user_id");
								review.posted_on = reviewDetails
										.getString("posted_on");
								review.review = reviewDetails
										.getString("review");
								review.thumb_url = reviewDetails
										.getString("thumb_url");
								review.user_type = reviewDetails
										.getString("user_type");

								reviewList.add(review);
							}
							establishment.reviews = reviewList;
						}
						establishment.total_review = reviewJson
								.getInt("more_reviews");

						addReviews();

					} else {

						tvReadMore.setVisibility(View.GONE);
						header_reviews.setVisibility(View.GONE);
						llReviewsList.setVisibility(View.GONE);
					}

					// The progress overlay is hidden when a successful reply is fully parsed, or on
					// a failure or timeout.
					setProgressVisibility(false);

				} else if (status.equals("failure")) {
					// A "failure" status shows the server's message in an alert. The earlier
					// establishment and the views stay as they were.
					String message = jsonObj.getString("message");
					setProgressVisibility(false);
					showAlert(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				AppConstants.showToastMessage(getResources().getString(
						R.string.error_loadingUI));
				finish();
			}

		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {

			setProgressVisibility(false);
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	private String setTimings(JSONArray monArray, String flag, int hour) {

		String data = "";
		for (int i = 0; i < monArray.length(); i++) {

			try {
				JSONObject jsonData = monArray.getJSONObject(i);
				if (jsonData.getString("session").equalsIgnoreCase("Break Time")) {
					if (flag.length() == 0) {
						String[] arr = jsonData.getString("start_time").split(":");
						String[] arr1 = jsonData.getString("end_time").split(":");
						if (hour >= Integer.parseInt(arr[0])
								&& hour <= Integer.parseInt(arr1[0])) {
							flag = "Yes";
							openstatus.setText("Closed Now");
						} else {
							openstatus.setText("Open Now");
						}
					}
				} else if (jsonData.getString("session").equalsIgnoreCase("Open Time")) {
					String[] arr = jsonData.getString("start_time").split(":");
					if (Integer.parseInt(arr[0]) <= 12) {
						data += arr[0] + ":" + arr[1] + "AM";
					}
					if (Integer.parseInt(arr[0]) > 12) {
						int j = Integer.parseInt(arr[0]) - 12;
						data += "-" + j + ":" + arr[1] + "PM";
					}
					String[] arr1 = jsonData.getString("end_time").split(":");
					if (Integer.parseInt(arr1[0]) <= 12) {
						data += arr1[0] + ":" + arr1[1] + "AM";
					}
					if (Integer.parseInt(arr1[0]) > 12) {
						int j = Integer.parseInt(arr1[0]) - 12;
						data += "-" + j + ":" + arr1[1] + "PM";
					}
				} else if (jsonData.getString("session").equalsIgnoreCase("On Demand")) {
					data += "On Demand";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * Shows a dialog with a single OK button that cannot be dismissed by tapping outside it. It is
	 * used for server failure messages and timeouts.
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

	@Override
	public void onClick(View v) {

		// Does nothing until a reply has been parsed. The dialog shows the trimmed number, and
		// "Call" fires ACTION_CALL with a tel: URI, which dials directly and needs the CALL_PHONE
		// permission.
		if (v == call) {

			if (establishment != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(establishment.phone.trim())
						.setCancelable(false)
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("Call",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										Intent intent = new Intent(
												Intent.ACTION_CALL);
										intent.setData(Uri
												.parse("tel:"
														+ establishment.phone
																.trim()));
										startActivity(intent);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}

		} else if (v == tvCompare) {

			// Opens the compare screen with the user's location. A RESULT_OK carrying "refresh"
			// true reloads this screen.
			Intent intent = new Intent(this, CompareNew.class);
			intent.putExtra("login_id", login_id);
			intent.putExtra("establishment_id", establishmentID);
			intent.putExtra("latitude", AppConstants.latitude);
			intent.putExtra("longitude", AppConstants.longitude);
			startActivityForResult(intent, REQUEST_COMPARE);

		} else if (v == tvReadMore && establishment != null) {

			// Passes the header details the review list needs. The distance is the already
			// formatted km text from the direction view, for example "4.0km".
			Intent intent = new Intent(this, EstablishmentReview.class);
			intent.putExtra("establishmentid", establishmentID);
			intent.putExtra("latitude", AppConstants.latitude);
			intent.putExtra("longitude", AppConstants.longitude);
			intent.putExtra("name", establishment.name);
			intent.putExtra("location", establishment.locality + ", " + establishment.city);
			intent.putExtra("imageurl", establishment.banner);
			intent.putExtra("distance", direction.getText().toString().trim());
			startActivityForResult(intent, REQUEST_READ_MORE);

		} else if (v == bookmark && establishment != null) {

			// The request asks for the opposite of the current state: "yes" sends enable "no", and
			// any other value sends "yes". The field and icon stay unchanged until
			// parseActionResponse sees a success.
			final String bookmark = establishment.bookmark;
			final String action = "bookmark";

			JSONObject bookmarkJson = new JSONObject();

			try {

				bookmarkJson.put("login_id", login_id);
				bookmarkJson.put("establishment_id", establishmentID);
				bookmarkJson.put("action", action);

				if (bookmark.equalsIgnoreCase("yes"))
					bookmarkJson.put("enable", "no");
				else
					bookmarkJson.put("enable", "yes");

				processAction(action, bookmarkJson.toString());

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else if (v == checkin && establishment != null) {

			// Same toggle rule as bookmark. An exception while building the JSON is caught and
			// dropped, so nothing is sent.
			final String checkin = establishment.check_in;
			final String action = "check-in";
			JSONObject checkinJson = new JSONObject();

			try {

				checkinJson.put("login_id", login_id);
				checkinJson.put("establishment_id", establishmentID);
				checkinJson.put("action", action);

				if (checkin.equalsIgnoreCase("yes"))
					checkinJson.put("enable", "no");
				else
					checkinJson.put("enable", "yes");

				processAction(action, checkinJson.toString());

			} catch (Exception ex) {
			}

		} else if (v == beenhere && establishment != null) {

			final String beenhere = establishment.been_here;
			final String action = "been-here";
			JSONObject beenhereJson = new JSONObject();

			try {

				beenhereJson.put("login_id", login_id);
				beenhereJson.put("establishment_id", establishmentID);
				beenhereJson.put("action", action);

				if (beenhere.equalsIgnoreCase("yes"))
					beenhereJson.put("enable", "no");
				else
					beenhereJson.put("enable", "yes");

				processAction(action, beenhereJson.toString());

			} catch (Exception e) {
			}

		} else if (v == llRating) {

			// The rating screen receives the current rating, the name and the id, and returns its
			// new value in the "rate" extra.
			Intent intent = new Intent(this, EstablishmentRating.class);
			intent.putExtra("rate", est_rating);
			intent.putExtra("name", estName);
			intent.putExtra("establishmentID", establishmentID);
			startActivityForResult(intent, REQUEST_RATING);

		} else if (v == directionlayout) {

			// Builds a directions URL from the user's AppConstants location to the establishment's
			// coordinates. setClassName sends the intent straight to the Google Maps activity.
			Intent i = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?   saddr="
							+ AppConstants.latitude + ","
							+ AppConstants.longitude + "&daddr="
							+ establishmentLatitude + ","
							+ establishmentLongitude));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setClassName("com.google.android.apps.maps",
					"com.google.android.maps.MapsActivity");
			startActivity(i);

		} else if (v == tvWriteYourReview || v == writereview) {

			// reviewid "0" with type "new" asks the editor for a new review. Any RESULT_OK from it
			// reloads the screen without checking a refresh flag.
			Intent intent = new Intent(this, WriteReviewNew.class);
			intent.putExtra("loginid", login_id);
			intent.putExtra("establishmentid", establishmentID);
			intent.putExtra("reviewid", "0");
			intent.putExtra("type", "new");
			startActivityForResult(intent, REQUEST_WRITE_REVIEW);

		} else if (v == share) {

			// The message/rfc822 type narrows the chooser to apps that handle email. The text is
			// share_link, which is empty before the first reply.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("message/rfc822");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, share_link);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));

		} else if (v == camera) {

			// This local variable hides the camera field inside this branch. The helper is started
			// with FileUtil.establishmentPic.
			HALPCamera camera = new HALPCamera(this);
			camera.startCamera(FileUtil.establishmentPic);
		}
	}

	private void processAction(String action, final String json) {

		// Posts the prepared JSON to ESTABLISHMENT_SAVE_ACTIONS while a modal progress dialog is
		// showing, then passes the reply to parseActionResponse on the UI thread.
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The network manager gets the application context, while the dialog needs the
				// activity as its window context.
				manager = new NetworkManager(getApplicationContext());
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(EstablishmentUI.this, "", "Loading...", true);

						// The key listener returns true, so every key, back included, is consumed
						// while the dialog is up. The dialog goes away only in onPostExecute.
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {
								try {
									progressDialog.setCancelable(false);

								} catch (Exception ex) {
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

				HalpResponse response = manager.requestPost(json, AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SAVE_ACTIONS);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// The reply is applied before the dialog is dismissed, so the icon already shows
				// its new state when the dialog disappears.
				parseActionResponse(result);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		}.execute();
	}

	/**
	 * On success, flips the field and icon for the action named in the reply. On failure, it shows
	 * the message only when "display" is "show". Every exception is swallowed, so a malformed
	 * reply leaves the state unchanged.
	 */
	private void parseActionResponse(HalpResponse halpResponse) {

		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {

			String result = halpResponse.getResponse();
			System.out.println(result);
			try {

				JSONObject jsonObj = new JSONObject(result);

				String status = jsonObj.getString("status");

				if (status.equals("success")) {

					// The flip depends on the reply's action name and the current local value, not
					// on the enable value sent. For example, bookmark "no" plus a success sets
					// "yes" and the "on" icon.
					String action = jsonObj.getString("action");

					if (action.equalsIgnoreCase("bookmark")) {

						if (establishment.bookmark.equalsIgnoreCase("yes")) {

							establishment.bookmark = "no";
							bookmark.setImageResource(R.drawable.icon_establishment_actions_bookmark_off);

						} else {

							establishment.bookmark = "yes";
							bookmark.setImageResource(R.drawable.icon_establishment_actions_bookmark_on);
						}

					} else if (action.equalsIgnoreCase("been-here")) {

						if (establishment.been_here.equalsIgnoreCase("yes")) {

							establishment.been_here = "no";
							beenhere.setImageResource(R.drawable.icon_establishment_actions_been_here_off);

						} else {

							establishment.been_here = "yes";
							beenhere.setImageResource(R.drawable.icon_establishment_actions_been_here_on);
						}

					} else if (action.equalsIgnoreCase("check-in")) {

						if (establishment.check_in.equalsIgnoreCase("yes")) {

							establishment.check_in = "no";
							checkin.setImageResource(R.drawable.icon_establishment_actions_checkin_off);

						} else {

							establishment.check_in = "yes";
							checkin.setImageResource(R.drawable.icon_establishment_actions_checkin_on);
						}
					}

				} else if (status.equals("failure")) {

					String display = jsonObj.getString("display");

					if (display.equalsIgnoreCase("show")) {
						String message = jsonObj.getString("message");
						showAlert(message);

					} else return;
				}

			} catch (Exception e) {
			}

		}
	}

	/**
	 * Binds the URL to the view through the application's shared ImageLoader and gives the view a
	 * grey background. It also issues a second get for the same URL only to learn of failures; on
	 * error the view shows the grey drawable stretched with FIT_XY. Successful responses need no
	 * handling here because the bound view displays them.
	 */
	public void loadImage(final NetworkImageView view, String imageURL) {

		ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
		view.setImageUrl(imageURL, imageLoader);
		view.setBackgroundResource(R.drawable.bg_grey);
		imageLoader.get(imageURL, new ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				view.setScaleType(ScaleType.FIT_XY);
				view.setImageDrawable(getResources().getDrawable(R.drawable.bg_grey));
			}

			@Override
			public void onResponse(ImageContainer response, boolean arg1) {
			}
		});
	}

	public void loadBannerImage(final NetworkImageView view, String imageURL) {

		ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
		view.setImageUrl(imageURL, imageLoader);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled; a cancelled child screen changes nothing here.
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_RATING) {

				// est_rating is set before setRating because setRating reads this field for the
				// bar. The float round trip normalises the text, for example "4" becomes "4.0".
				String rate = data.getExtras().getString("rate");
				est_rating = rate;
				setRating((Float.parseFloat(rate) + ""));

			} else if (requestCode == REQUEST_WRITE_REVIEW) {

				if (NetworkUtility.isNetAvailable(this)) {

					// The views are cleared and the overlay is shown before fetching again.
					// Without network, only a toast appears and the old content stays.
					llReviewsList.removeAllViews();
					llPhotoRoll.removeAllViews();
					llFeature.removeAllViews();
					llRateImages.removeAllViews();

					setProgressVisibility(true);
					getEstablishment(AppConstants.latitude, AppConstants.longitude);

				} else {

					AppConstants.showToastMessage("Internet connection not available.");
				}

			} else if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {

				// These screens cause a reload only when they return a "refresh" extra set to
				// true, so data and its extras must be present.
				if (requestCode == REQUEST_PHOTOS || requestCode == REQUEST_READ_MORE || requestCode == REQUEST_EMP
						|| requestCode == REQUEST_COMPARE) {

					boolean refreshUI = data.getExtras().getBoolean("refresh");
					if (refreshUI) {

						if (NetworkUtility.isNetAvailable(this)) {

							llReviewsList.removeAllViews();
							llPhotoRoll.removeAllViews();
							llFeature.removeAllViews();
							llRateImages.removeAllViews();

							setProgressVisibility(true);
							getEstablishment(AppConstants.latitude, AppConstants.longitude);

						} else {

							AppConstants.showToastMessage("Internet connection not available.");
						}
					}
				}
			}
		}
	}

	/**
	 * A three-character value such as "4.5" also gets 30 pixels of padding on every side. Others
	 * such as "4" or "4.25" keep their current padding. The bar always follows est_rating, not
	 * this argument.
	 */
	private void setRating(String value) {
		if (value.length() == 3) {
			establishment_rating.setText(value);
			establishment_rating.setPadding(30, 30, 30, 30);
		} else {
			establishment_rating.setText(value);
		}
		rating_bar.setRating(Float.parseFloat(est_rating));
	}

	@Override
	protected void onResume() {
		// The status bar colour is applied on every resume. Only the first resume with network
		// access reads user_id and starts the load; later reloads come from onActivityResult. The
		// screen-view tracking call is wrapped so its failure cannot affect the screen.
		super.onResume();
		AppConstants.setStatusBarColor(this);
		if (NetworkUtility.isNetAvailable(this)) {

			if (isFirstTime) {
				isFirstTime = false;

				HalpDB halpDB = new HalpDB(this);
				user_id = halpDB.getUserCredentials().user_id;

				setProgressVisibility(true);
				getEstablishment(AppConstants.latitude, AppConstants.longitude);
			}

		} else {

			AppConstants.showToastMessage("Internet connection not available.");
		}
		
		try {
			HalpApplication.getInstance().trackScreenView("Establishment Summary");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Empties the five containers that parseResponseJson fills, skipping any that are already
	 * empty. It runs at the start of every successful parse.
	 */
	private void clearLayouts() {

		if (llPhotoRoll != null && llPhotoRoll.getChildCount() > 0)
			llPhotoRoll.removeAllViews();

		if (llFeature != null && llFeature.getChildCount() > 0)
			llFeature.removeAllViews();

		if (llRateImages != null && llRateImages.getChildCount() > 0)
			llRateImages.removeAllViews();

		if (llTrainers != null && llTrainers.getChildCount() > 0)
			llTrainers.removeAllViews();

		if (llReviewsList != null && llReviewsList.getChildCount() > 0)
			llReviewsList.removeAllViews();
	}
}
