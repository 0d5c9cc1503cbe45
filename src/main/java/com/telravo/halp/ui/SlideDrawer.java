/*
 * Runs the app's main screen: a three-page tab pager, a navigation drawer list, a search box and a
 * profile header built from the user row stored in HalpDB. Drawer rows and the profile image go
 * through click(), which opens the matching screen or the logout dialog. The header is redrawn
 * from the database on create, on resume, and after MyReviewNew or MyProfile return a result; on
 * resume with network it first fetches the profile from the server, saves it and then redraws. Two
 * GoogleApiClient instances connect in onStart and disconnect in onStop; onConnected copies the
 * last known location into AppConstants, which the keyboard search action passes to
 * EstablishmentAll.
 */
package com.telravo.halp.ui;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.telravo.halp.LinkAccounts;
import com.telravo.halp.Login;
import com.telravo.halp.R;
import com.telravo.halp.about.AboutActivity;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.notification.NotificationActivity;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.home.CategoryNew2;
import com.telravo.halp.ui.profiles.MyProfile;
import com.telravo.halp.ui.profiles.MyReviewNew;
import com.telravo.halp.util.FastBlur;
import com.telravo.halp.util.GPSTracker;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the callback target for both Google API clients and for the people-load result, so every
 * connection event from either client arrives at the same methods below.
 */
public class SlideDrawer  extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ServerAuthCodeCallbacks,
ResultCallback<People.LoadPeopleResult> {
    private Toolbar toolbar;
    private ViewPager pager;
    private ViewPagerAdapter adapter;
    public SlidingTabLayout tabs;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout drawer;
    /**
     * The array index of each label is the position handled in click(): 0 opens reviews, 1 edits
     * the profile, 2 notifications, 3 linked accounts, 4 about, 5 asks to sign out.
     */
    private String[] drawerItems={"My Reviews","Edit Profile","Notification Settings","Linked Accounts","About Halp","Sign Out"};
    private RecyclerView mRecyclerView;                          // Declaring RecyclerView
    private DrawerAdapter mAdapter;                              // Declaring Adapter For Recycler View
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Index 0 is the page whose selection shows the search box, and index 1 is the page on which
     * the drawer is locked closed.
     */
    private CharSequence tabNames[] = {"SEARCH","NEAR BY","FEED"};
    private Handler handler;
    private RalewayRegularTextView location =null;
    public EditText search = null;
    private FrameLayout searchfragment = null;
    private Search searchFragment = null;
    private TranslateAnimation searchAnimation = null;
    private TranslateAnimation tabAnimation = null;
    private ImageView profile;
    private RalewaySemiBoldTextView name;
    private LinearLayout topbar = null;
    public ArrayList<HomeCategory> categories = new ArrayList<>();
    /**
     * Passed to ViewPagerAdapter with tabNames, so it must stay equal to that array's length of
     * three.
     */
    private int Numboftabs =3;

    private GPSTracker gpsTracker= null;
    private SharedPreferences prefs;

    /**
     * Location, Google Plus Stuffs
     * */
    private GoogleApiClient mGoogleApiClient;
    /**
     * A second client, separate from the Plus client, that holds only the LocationServices API;
     * onConnected tells the two apart by checking which one is connected.
     */
    private GoogleApiClient mGoogleApiClientForLocation;
    /**
     * Keeps its last value across connections, so a reconnect of the Plus client alone writes the
     * old location to AppConstants again.
     */
    private Location mLastLocation;
    
    /**
     * Both request codes are handled the same way in onActivityResult; they need only to differ
     * from other codes this activity uses.
     */
    private final int REQUEST_MY_REVIEW =3000;
    private final int REQUEST_MY_PROFILE =3001;

    private ImageView ivBlur;
    private TextView review_count = null;
    private RalewaySemiBoldTextView followers = null;
    private RalewaySemiBoldTextView following = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         * Database stuffs
         * */
        HalpDB halpDB = new HalpDB(this);
        // Can be null when no user row is stored; onCreate checks for that before reading the
        // location, and updateProfileHeader at the end of onCreate then leaves the header as it is.
        User userData = halpDB.getUserCredentials();

        //Start Background location tracking service
        Intent i = new Intent(this, GPSTracker.class);
        startService(i);

        /**
         * Google plus stuffs
         * */
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        /**
         * Location API
         * */
        mGoogleApiClientForLocation = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        topbar = (LinearLayout)findViewById(R.id.topbar);
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        // On Lollipop and later the toolbar height is set in raw pixels by AppConstants.density:
        // 3.5 or more gives 220, exactly 2.0 gives 120, and any other value, such as 3.0 or 1.5,
        // gives 180, each with 30 pixels of top padding on the top bar; older versions only pad
        // the toolbar by 5.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            if(AppConstants.density >= 3.5)
            {
                toolbar.getLayoutParams().height=220;
                toolbar.setBottom(10);
                topbar.setPadding(0,30,0,0);
            }
            else if(AppConstants.density == 2.0)
            {
                toolbar.getLayoutParams().height=120;
                toolbar.setBottom(10);
                topbar.setPadding(0,30,0,0);
            }
            else
            {
                toolbar.getLayoutParams().height=180;
                toolbar.setBottom(10);
                topbar.setPadding(0, 30, 0, 0);
            }
        }
        else
        {
            toolbar.setPadding(0,5,0,0);
        }

        /* Assinging the RecyclerView Object to the xml View */
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mAdapter = new DrawerAdapter(drawerItems,this);
        mRecyclerView.setAdapter(mAdapter);                              // Setting the adapter to RecyclerView
        mLayoutManager = new LinearLayoutManager(this);                 // Creating a layout Manager
        mRecyclerView.setLayoutManager(mLayoutManager);                 // Setting the layout Manager

        drawer = (DrawerLayout) findViewById(R.id.DrawerLayout);

        // Ties the drawer to the toolbar's navigation button; the overridden open and close
        // callbacks only call through to the toggle's own handling.
        mDrawerToggle = new ActionBarDrawerToggle(this,drawer, toolbar , R.string.openDrawer, R.string.closeDrawer)
        {

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }
        };

        drawer.setDrawerListener(mDrawerToggle); // Drawer Listener set to the Drawer toggle
        // Makes the toolbar icon match whether the drawer starts open or closed.
        mDrawerToggle.syncState();               // Finally we set the drawer toggle sync State


        /**
         * MyTabs stuffs
         * */
        //Initializing  ViewPagerAdapter  class giving the tab names, number of tabs & fragment manager as a argument
        adapter = new ViewPagerAdapter(getSupportFragmentManager(),tabNames,Numboftabs,"home");
        searchfragment = (FrameLayout)findViewById(R.id.searchfragment);
        pager = (ViewPager) findViewById(R.id.pager);

        // Assigning ViewPager View and setting the adapter
        pager.setAdapter(adapter);

        // Assiging the Sliding Tab Layout View
        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        tabs.setDistributeEvenly(false); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width

        // Setting Custom Color for the Scroll bar indicator of the Tab View
        tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

            @Override
            public int getIndicatorColor(int position)
            {
                // Returns the same colour for every position, so all tabs share one indicator
                // colour.
                return getResources().getColor(R.color.tab_highlight);
            }
        });

        // Setting the ViewPager For the SlidingTabsLayout
        tabs.setViewPager(pager);

        // Keeps the search box and the drawer lock in step with the page the user is on.
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The search box belongs to the SEARCH page, even one not attached yet.
                search.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                // While the NEAR BY page is selected the drawer is locked closed, so an edge swipe
                // on that page cannot pull it open; moving to any other page unlocks it again.
                if(position == 1)
                {
                    SlideDrawer.this.disableDrawerSwipeLeft();
                }
                else
                    enableDrawerSwipeLeft();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };

        tabs.setOnPageChangeListener(onPageChangeListener);

        location =(RalewayRegularTextView)findViewById(R.id.location);

        // Fills the location line at once from the stored row; mMessageReceiver sets it again when
        // the profile changes.
        if(userData != null){
            location.setText(userData.current_location);
        }

        search = (EditText)findViewById(R.id.search);
        AppConstants.setFont(search, false);
        // A tap on the box does not start typing here but opens SearchActivity, passing the
        // location text shown on screen and an empty "from" value.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SlideDrawer.this, SearchActivity.class);
                i.putExtra("location",location.getText().toString().trim());
                i.putExtra("from","");
                startActivity(i);
            }
        });
        // Only the keyboard's search action is handled: it opens EstablishmentAll with the typed
        // text, ordered "desc" by "distance", with the category list and the coordinates last
        // stored by onConnected.
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // the user is done typing.
                    // categories points at the shared list from CategoryNew2, which must not be cleared here.
                    categories = CategoryNew2.mListCategories;
                    Intent i = new Intent(SlideDrawer.this, EstablishmentAll.class);
                    i.putExtra("orderby", "desc");
                    i.putExtra("searchby", search.getText().toString().trim());
                    i.putExtra("sortby", "distance");
                    i.putExtra("categories", categories);
                    i.putExtra("fromwhere", "search");
                    // These coordinates are whatever strings AppConstants holds when the key is
                    // pressed, so before the location client has reported they are any earlier
                    // value.
                    i.putExtra("latitude", AppConstants.latitude);
                    i.putExtra("longitude", AppConstants.longitude);
                    startActivity(i);

                    // Hides the keyboard after the new screen is started, so it is gone when the
                    // user comes back.
                    InputMethodManager imm = (InputMethodManager) getSystemService(SlideDrawer.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    result = true;
                }
                // Returning true for the search action consumes it; any other action returns false
                // and keeps the editor's default behaviour.
                return result;
            }
        });

        // Takes focus off the box so the keyboard does not come up when the screen opens.
        search.clearFocus();
        // Created on the main thread in onCreate, so the runnables that click() posts run on the
        // main thread and only after this point.
        handler = new Handler();

        //Registering Local broadcast for profile edit
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "profile-edit".
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("profile-edit"));

        name = (RalewaySemiBoldTextView)findViewById(R.id.name);
        profile = (ImageView)findViewById(R.id.profileimage);
        ivBlur = (ImageView) findViewById(R.id.ivBlur);

        followers = (RalewaySemiBoldTextView)findViewById(R.id.followers);
        following = (RalewaySemiBoldTextView)findViewById(R.id.following);

        // Must run after the header views above are looked up, since it writes to name, followers,
        // following, profile and ivBlur.
        updateProfileHeader();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Position -1 comes from the profile image in updateProfileHeader, and 0 to 5 come from the
     * drawer rows; other values only close the drawer.
     */
    public void click(int position)
    {
        final int p = position;
        // Posting the work lets the current touch handling finish first; the drawer then closes
        // before the next screen is started.
        handler.post(new Runnable() {
            @Override
            public void run() {
                drawer.closeDrawers();
                // Opens MyProfile in "myprofile" mode; its result returns under REQUEST_MY_PROFILE
                // and refreshes the header.
                if(p == -1)
                {
                    //Navigate to my profile page
                    Intent intent = new Intent(SlideDrawer.this,MyProfile.class);
                    intent.putExtra("type","myprofile");
                    startActivityForResult(intent, REQUEST_MY_PROFILE);
                }
                else if(p==0)
                {
                    Intent i = new Intent(SlideDrawer.this, MyReviewNew.class);
                    HalpDB db = new HalpDB(SlideDrawer.this);
                    // Reads the stored user twice, once for the id and once for the review count
                    // sent to MyReviewNew.
                    String userId = db.getUserCredentials().user_id;
                    i.putExtra("userid", userId);
                    i.putExtra("self", "yes");
                    i.putExtra("count",db.getUserCredentials().user_reviews);

                    startActivityForResult(i, REQUEST_MY_REVIEW);
                }
                else if(p==1)
                {
                    // Edit User Profile
                    Intent intent = new Intent(SlideDrawer.this,MyProfile.class);
                    intent.putExtra("type","editprofile");
                    startActivityForResult(intent,REQUEST_MY_PROFILE);
                }
                else if(p ==2)
                {
                    Intent intent = new Intent(SlideDrawer.this, NotificationActivity.class);
                    startActivity(intent);
                }
                else if(p==3)
                {
                    Intent intent = new Intent(SlideDrawer.this, LinkAccounts.class);
                    startActivity(intent);
                }
                else if(p==4)
                {
                    Intent intent = new Intent(SlideDrawer.this, AboutActivity.class);
                    startActivity(intent);
                }
                else if(p==5)
                {
                    // Passing "LOGOUT" as the last argument is what makes the Ok button in
                    // showAlertDialog run the sign-out steps.
                    showAlertDialog("Alert", "Do you want to logout?", "Ok", "Cancel", true, "LOGOUT");
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK carrying data from either request code updates anything; a cancel is
        // just logged.
        if(resultCode ==RESULT_OK)
        {
            if(requestCode ==REQUEST_MY_REVIEW || requestCode == REQUEST_MY_PROFILE)
            {
                if(data != null)
                {
                    try {
                        // A missing extra gives 0; for example a result with myreview_count 7
                        // stores user_reviews as "7" in the database before the header is redrawn.
                        int myReviewCount = data.getIntExtra("myreview_count", 0);
                        HalpDB halpDB = new HalpDB(this);
                        User user = halpDB.getUserCredentials();
                        user.user_reviews = String.valueOf(myReviewCount);
                        //Update my reviews count in DB
                        halpDB.setUserCredentials(user);
                        // A new DrawerAdapter is built from the same labels and set on the list
                        // again, so the drawer rows are rebuilt after the review count is saved.
                        if (this.mAdapter != null)
                            this.mAdapter = new DrawerAdapter(drawerItems, SlideDrawer.this);
                        this.mAdapter.notifyDataSetChanged();
                        this.mRecyclerView.setAdapter(mAdapter);

                        this.updateProfileHeader();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        else  if (resultCode == RESULT_CANCELED) {
            Log.i("SignUp", "Not Okay");
        }
    }

    @Override public void onBackPressed()
    {
        try {
            // With the tabs showing, Back closes the activity; with them hidden, Back instead
            // brings back the tabs and pager, empties the search box, removes searchFragment and
            // hides its container.
            if(tabs.getVisibility()==View.VISIBLE)
            {
                this.finish();
            }
            else
            {
                try {
                    tabs.setVisibility(View.VISIBLE);
                    pager.setVisibility(View.VISIBLE);
                    search.setCursorVisible(false);
                    search.setText("");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setCustomAnimations(R.drawable.enter_anim, R.drawable.exit_anim);
                    // If searchFragment has not been set, this throws, and the inner catch prints
                    // it, skipping the remaining steps.
                    ft.remove(searchFragment).commit();
                    searchfragment.setVisibility(View.GONE);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)search.getLayoutParams();
                    // Changes the margins on the box's existing layout params object in place, at
                    // 20 left and right and 30 top and bottom.
                    layoutParams.setMargins(20, 30, 20, 30);
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public void enableDrawerSwipeLeft(){
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void disableDrawerSwipeLeft(){
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reapplied on every resume, so the status bar colour also holds after returning from
        // another screen.
        AppConstants.setStatusBarColor(this);

        //Checking whether GPS is enabled or not
        AppConstants.getGPSStatus(this);

        //Check for network connectivity
        boolean isNetAvailable = NetworkUtility.isNetAvailable(this);
        // With network, the header is redrawn only after the server reply is parsed and saved;
        // without network it is redrawn at once from the stored row.
        if(isNetAvailable){
            //Network is available. Make a request to get user profile data
            getUserProfileData();

        }
        else{
            //Update user UI
            updateProfileHeader();
        }




    }


    @Override
    protected void onDestroy() {
        // Unregister since the activity is about to be closed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    // Alert Dialog for Various purposes
    public void showAlertDialog(String title, String message,
                                String Button1, String Button2, boolean status,
                                final String from) {

        // Each button is added only when its label is non-null and not empty, and status decides
        // whether the dialog can be dismissed with Back or an outside tap.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(status);
        if (Button1 != null && !Button1.isEmpty())
            alert.setPositiveButton(Button1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int who) {
                    dialog.dismiss();

                    // from selects what Ok does; only "LOGOUT", compared without regard to case,
                    // triggers an action, and any other value just closes the dialog.
                    if (from != null && !from.isEmpty()) {
                        if (from.equalsIgnoreCase("LOGOUT")) {
                            //Wipe out Login shared pref data.
                            //Clear Database.

                            //Disconnect from G+
                            try{
                                // Wrapped on its own so that a Plus client failure does not stop
                                // the local account data from being cleared below.
                                signOutFromGPlus();
                            }catch(Exception e){
                                e.printStackTrace();
                            }

                            // Removes both the stored user row and the login row, so on the next
                            // start getUserCredentials and getLoginID no longer return this
                            // account's data.
                            HalpDB halpdb = new HalpDB(SlideDrawer.this);
                            halpdb.clearUserCredentials();
                            halpdb.clearLoginCredentials();
                            //Clear SENT_TOKEN_TO_SERVER
                            SharedPreferences.Editor editor = prefs.edit();
                            // Marks the registration token as not sent and sets it to "0"; commit
                            // writes the preferences synchronously before the screen closes.
                            editor.putBoolean("SENT_TOKEN_TO_SERVER", false);
                            editor.putString("REGISTRATION_TOKEN", "0");
                            editor.commit();

                            /**
                             * Close the current activity.
                             * */
                            SlideDrawer.this.finish();

                            //Launch the login page
                            Intent intent = new Intent(SlideDrawer.this, Login.class);
                            startActivity(intent);


                        }
                    }
                }
            });
        // Setting Negative "NO" Button
        if (Button2 != null && !Button2.isEmpty())
            alert.setNegativeButton(Button2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int who) {
                    dialog.dismiss();
                }
            });

        alert.show();

    }


    /**
     * Handles the "profile-edit" broadcast: it saves the sent review count, sets the location line
     * from the stored row and rebuilds the drawer adapter.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String message = intent.getStringExtra("message");
                // MyProfile sends the review count it holds.
                int reviewCount = intent.getIntExtra("review_count", 0);
                //Update DB
                HalpDB halpDB = new HalpDB(SlideDrawer.this);
                // With no stored user the next line throws, and the catch below prints it and
                // changes nothing on screen.
                User user = halpDB.getUserCredentials();
                user.user_reviews = String.valueOf(reviewCount);
                //Update my reviews count in DB
                halpDB.setUserCredentials(user);
                location.setText(user.current_location);


                mAdapter = new DrawerAdapter(drawerItems, SlideDrawer.this);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.setAdapter(mAdapter);


            } catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Updating the profile info from DB
     * */
    private void updateProfileHeader()
    {
        User user = new User();
        HalpDB halpDB = new HalpDB(this);
        // The new User above is discarded; a missing row gives null here, and the header is left
        // as it is.
        user = halpDB.getUserCredentials();
        if (user == null)
            return;

        // The click listener is only attached once a stored user exists, so before that, tapping
        // the image does nothing.
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(-1);
            }
        });

        name.setText(user.name);

        // Appends a fixed word to the stored value, for example "12" becomes "12 followers" and
        // "5" becomes "5 following".
        followers.setText(user.user_followers+" followers");
        following.setText(user.user_following+" following");

        // An empty or null photoURL shows the placeholder image and background without any network
        // request.
        if(user.photoURL != null && user.photoURL.length() > 0)
        {
            ImageLoader mImageLoader = HalpApplication.getInstance().getImageLoader();
            // Volley's ImageLoader can call onResponse right away with no bitmap while the image
            // is still loading, and again once it arrives; the null check skips that first call.
            mImageLoader.get(user.photoURL, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    // Print Error Response
                    Log.e("onErrorResponse", "" + volleyError);

                    profile.setImageResource(R.drawable.user_temp);
                    ivBlur.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);

                }

                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b)
                {
                    if(imageContainer.getBitmap() != null)
                    {
                        final Bitmap bitmap = imageContainer.getBitmap();
                        if(bitmap != null)
                        {
                            profile.setImageBitmap(bitmap);

                            try{
                                // The blurred copy of the photo, made with radius 50, becomes the
                                // header background; if blurring throws, the placeholder
                                // background is used instead.
                                ivBlur.setBackgroundDrawable(new BitmapDrawable(getResources(), FastBlur.doBlur(bitmap, 50, false)));
                            }catch(Exception e){
                                ivBlur.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg) ;
                                e.printStackTrace();
                            }

                        }
                        else
                        {
                            profile.setImageResource(R.drawable.user_temp);
                            ivBlur.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);
                        }
                    }
                }
            });
        }
        else{
            Log.e("SlideDrawer", "No profile photo or no updation required.");
            profile.setImageResource(R.drawable.user_temp);
            ivBlur.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg) ;
        }

    }

    private void signOutFromGPlus() {
        // Does nothing but log when the Plus client is not connected, for example after onStop has
        // disconnected it.
        if (mGoogleApiClient.isConnected()) {
            // Clears the default account, then disconnects and connects again, so the client is
            // being reconnected when the activity closes.
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
            Log.e("G+ Signout", "G+ is connected");
        }
        else
            Log.e("G+ Signout", "G+ is not connected");
    }

    /**
     * Returns null and false from these server-auth callbacks, leaving the client's own handling
     * unchanged.
     */
    @Override
    public CheckResult onCheckServerAuthorization(String s, Set<Scope> set) {
        return null;
    }

    @Override
    public boolean onUploadServerAuthCode(String s, String s2) {
        return false;
    }

    /**
     * A failed connection of either client is ignored, so mLastLocation keeps its previous value
     * and AppConstants is left unchanged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle)
    {

        // This method serves both clients, so it runs once for each connection; loadVisible needs
        // the Plus client to be connected, and getLastLocation needs the location client, so each
        // runs only once its own client has connected.
        if (mGoogleApiClient.isConnected())
            Plus.PeopleApi.loadVisible(mGoogleApiClient, null)
                    .setResultCallback(this);

        if (mGoogleApiClientForLocation.isConnected())
            mLastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClientForLocation);

	   	 /*
	   	  * Checking the location data is not null on
	   	  * connecting to location API's
	   	  */
        if (mLastLocation != null) {
            // Coordinates are stored as strings by string concatenation; for example a latitude of
            // 12.5 becomes "12.5" in AppConstants.latitude.
            AppConstants.latitude = mLastLocation.getLatitude()+"";
            AppConstants.longitude = mLastLocation.getLongitude()+"";

            Log.e("SlideDrawer onConnected : ", "LAT : "+ AppConstants.latitude);
            Log.e("SlideDrawer onConnected : ", "LNG : "+ AppConstants.longitude);

        }

    }
    @Override
    public void onConnectionSuspended(int i)
    {
        //Connecting mGoogleApiClient
        mGoogleApiClient.connect();
        // Both clients are reconnected whichever one was suspended.
        mGoogleApiClientForLocation.connect();
    }
    @Override
    protected void onStart()
    {
        super.onStart();
        //Connecting mGoogleApiClient
        mGoogleApiClient.connect();
        // Both clients reconnect on every start, and each arrives at onConnected separately.
        mGoogleApiClientForLocation.connect();
        try {
            // The GPSTracker is built once and kept across stop and start; an exception while
            // building it is printed and gpsTracker stays null, so the next onStart tries again.
            if (gpsTracker == null)
                gpsTracker = new GPSTracker(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }


    @Override
    protected void onStop()
    {
        super.onStop();
        // Each client is disconnected only if connected, which pairs with the connect calls in
        // onStart.
        if (mGoogleApiClient.isConnected())
        {
            mGoogleApiClient.disconnect();
        }

        if(mGoogleApiClientForLocation.isConnected())
        {
            mGoogleApiClientForLocation.disconnect();
        }
    }

    @Override
    public void onResult(People.LoadPeopleResult loadPeopleResult) {

    }


    /**
     * @desc Async class to make a request to get current user profile data
     * */
    private void getUserProfileData(){
        // Runs one profile request per call, and onResume starts a new request each time the
        // activity resumes.
        AsyncTask<String, String, HalpResponse> requestTask = new AsyncTask<String, String, HalpResponse>() {

            NetworkManager manager = null;
            String urlPart = "";

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                manager = new NetworkManager(SlideDrawer.this);
                HalpDB db = new HalpDB(SlideDrawer.this);
                // The URL repeats the login id, so an id of "42" gives PROFILE + "/42/self/42"
                // after the base URL.
                String userId = db.getLoginID();
                urlPart = AppConstants.PROFILE + "/" +userId +"/"+"self"+"/"+userId;

            }

            @Override
            protected HalpResponse doInBackground(String... params)
            {
                // Runs off the main thread, so only the manager and URL prepared in onPreExecute
                // are used here and no views are touched.
                Log.e("REQUEST URL : ", AppConstants.BASE_URL + urlPart);
                // make a request
                HalpResponse response = manager.requestGet( AppConstants.BASE_URL + urlPart);
                return  response;
            }

            @Override
            protected void onPostExecute(HalpResponse response)
            {
                super.onPostExecute(response);
                // Back on the main thread; a null response is dropped and the header keeps its
                // current contents.
                if(response != null)
                {
                    //Parse the response
                    SlideDrawer.this.parseResponse(response);

                }
            }
        }.execute();
    }

    /**
     * @desc parsing user response from the current user profile api call.
     * */
    private void parseResponse(HalpResponse halpResponse){
        // Both SUCCESS and FAILURE codes have their body parsed; only a body whose "status" is
        // exactly "success" is saved.
        if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
        {
            String result = halpResponse.getResponse();

            System.out.println("Response::::" + result);
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(result);
                if(jsonObj.getString("status").equals("success")){

                    // Any of the five keys missing throws JSONException, which is printed below,
                    // so nothing is saved and the header is not redrawn.
                    JSONObject jsonUser = jsonObj.getJSONObject("user");
                    // Only name, followers, following, reviews and photo URL are set on this new
                    // User before it is written with setUserCredentials.
                    User user = new User();

                    user.name = jsonUser.getString("name");
                    user.user_followers = jsonUser.getString("followers");
                    user.user_following = jsonUser.getString("following");
                    user.user_reviews = jsonUser.getString("reviews");
                    user.photoURL = jsonUser.getString("profile_photo");

                    //Save to DB
                    HalpDB halpDB = new HalpDB(SlideDrawer.this);
                    halpDB.setUserCredentials(user);


                    //Update user profile header
                    SlideDrawer.this.updateProfileHeader();

                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
