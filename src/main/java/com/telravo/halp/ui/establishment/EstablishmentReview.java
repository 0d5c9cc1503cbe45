/*
 * Shows one establishment's banner, name, location and distance above a two-tab pager of its
 * reviews. onCreate reads every value from the Intent extras and then init wires the views. The
 * ViewPagerAdapter is built with the tab titles, the tab count and "est_reviews", and gets an
 * EstablishmentReviewData with the ID, coordinates and name before the pager is attached. Pressing
 * back returns RESULT_OK with a "refresh" extra set to true.
 */
package com.telravo.halp.ui.establishment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.EstablishmentReviewData;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.SlidingTabLayout;
import com.telravo.halp.ui.ViewPagerAdapter;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

public class EstablishmentReview extends ActionBarActivity {

    private ViewPager pager = null;
    public ViewPagerAdapter adapter = null;
    /**
     * The titles start with zero counts.
     */
    private CharSequence[] tabNames = {"ALL (0)", "FOLLOWING (0)"};
    /**
     * Passed to the adapter alongside tabNames; both describe the same two tabs.
     */
    private int Numboftabs = 2;

    public SlidingTabLayout tabs = null;

    private LinearLayout fragmentlayout = null;
    private RalewayRegularTextView topnavibar = null;
    private LinearLayout progresslayout = null;

    private NetworkImageView banner = null;
    private RalewaySemiBoldTextView establishment_location = null;
    private RalewaySemiBoldTextView establishment_name = null;

    private RelativeLayout establishmentbg = null;
    private RalewaySemiBoldTextView tvDistance;

    private String establishmentID = "";
    String latitude = "";
    String longitude = "";
    String bannerURL = "";
    String establishmentName = "";
    String establishmentLocation = "";
    /**
     * Each field default is overwritten in onCreate; Bundle.getString yields null for any extra
     * the caller did not send.
     */
    private String distance = "0.0km";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_establishment_review);

        Bundle bundle = getIntent().getExtras();

        establishmentID = bundle.getString("establishmentid");
        latitude = bundle.getString("latitude");
        longitude = bundle.getString("longitude");
        bannerURL = bundle.getString("imageurl");
        establishmentName = bundle.getString("name");
        establishmentLocation = bundle.getString("location");
        // The distance arrives already formatted and is shown as-is.
        distance = bundle.getString("distance");

        // init must run before setProgressVisible, because that method uses progresslayout, which
        // init finds.
        init();

        setProgressVisible(false);
    }

    /**
     * GONE, rather than INVISIBLE, also frees the progress layout's space in the screen.
     */
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            progresslayout.setVisibility(View.VISIBLE);
        } else {
            progresslayout.setVisibility(View.GONE);
        }
    }

    private void init() {
        topnavibar = (RalewayRegularTextView) findViewById(R.id.topnavibar);

        fragmentlayout = (LinearLayout) findViewById(R.id.fragmentlayout);

        progresslayout = (LinearLayout) findViewById(R.id.progresslayout);
        tvDistance = (RalewaySemiBoldTextView) findViewById(R.id.tvDistance);
        tvDistance.setText(distance);

        // Creating The ViewPagerAdapter and Passing Fragment Manager,
        // titles fot the Tabs and Number Of Tabs.
        adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabNames, Numboftabs, "est_reviews");

        EstablishmentReviewData data = new EstablishmentReviewData();
        data.establishmentid = establishmentID;
        data.latitude = latitude;
        data.longitude = longitude;
        data.est_name = establishmentName;

        adapter.setData(data);

        // Assigning ViewPager View and setting the adapter
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // Tabs take the width of their titles instead of sharing the width equally.
        tabs.setDistributeEvenly(false);

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.tab_highlight);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);
        // All three callbacks are empty, so page changes trigger nothing here.
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        banner = (NetworkImageView) findViewById(R.id.banner);
        loadImage(banner, bannerURL);

        establishment_location = (RalewaySemiBoldTextView) findViewById(R.id.establishment_location);
        establishment_location.setText(establishmentLocation);
        establishment_name = (RalewaySemiBoldTextView) findViewById(R.id.establishment_name);
        establishment_name.setText(establishmentName);

        establishmentbg = (RelativeLayout) findViewById(R.id.establishmentbg);
        // Puts the header above overlapping siblings in its parent.
        establishmentbg.bringToFront();
    }

    public void loadImage(NetworkImageView view, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
        view.setImageUrl(imageURL, imageLoader);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppConstants.setStatusBarColor(this);
        try {
            // Logged on every resume; a tracking exception is only printed, so the screen keeps
            // working.
            HalpApplication.getInstance().trackScreenView("All Reviews");
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("refresh", true);
        // The result is set before super.onBackPressed, which finishes the activity and delivers
        // it, so the caller is told to refresh.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }
}
