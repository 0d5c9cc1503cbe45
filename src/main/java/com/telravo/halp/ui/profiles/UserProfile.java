/*
 * Shows another user's profile screen. The user id comes from the launching intent, and the login
 * id is read from the local database. A background GET fetches the profile, the parsed JSON fills
 * `userProfileDO` and the on-screen labels, and then Volley's `ImageLoader` fetches the thumbnail
 * and sets a blurred copy as the header background. The count rows open list screens, and the
 * follow button POSTs `nextFollow`. The server's reply then decides both the button label and the
 * next value to send. `nextFollow` is written by `updateUI` and by `parseFollowResponseJson` and
 * read by `followUser`, while `progressDialog` is shared by the profile load and the image load.
 */
package com.telravo.halp.ui.profiles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.util.FastBlur;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the follow button and the five count rows, dispatching by
 * view id in `onClick`.
 */
public class UserProfile extends Activity implements View.OnClickListener{
    private RalewaySemiBoldTextView user_review_count,user_photos_count,user_beenhere_count,user_followers_count,user_following_count;
    private RalewaySemiBoldTextView tvUserName,tvLocation;
    private ImageView realimage;
    private RelativeLayout frameimagelayout;
    private RalewaySemiBoldTextView btnFollow;
    private TableRow trReviews,trPhotos,trBeenHere,trFollowing,trFollowers;
    private ProgressDialog progressDialog;
    /**
     * Replaced in `onCreate` by the "userid" extra, then used both in the profile URL and in the
     * extras passed to every list screen opened from here.
     */
    private String user_id="";
    /**
     * Of these codes, only `REQUEST_FOLLOWING` is passed to `startActivityForResult`, and
     * `onActivityResult` does not branch on the request code.
     */
    private final int REQUEST_FOLLOW=1000,REQUEST_REVIEWS=1001,REQUEST_PHOTOS=1002,REQUEST_BEEN_HERE=1003,
    REQUEST_FOLLOWING=1004,REQUEST_FOLLOWERS=1005;
	/**
	 * Holds the most recently parsed profile. Until the fetch succeeds, its numbers are 0 and its
	 * strings are empty, so a tap on Reviews before loading passes the count "0".
	 */
	UserProfileDO userProfileDO = new UserProfileDO();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // The launching intent must carry extras. If the "userid" key is absent, `user_id` becomes
        // null, and string concatenation puts the text "null" into the request URL.
        user_id=getIntent().getExtras().getString("userid");
        // Views are bound before listeners are attached and before the fetch starts, because both
        // steps and the fetch's callback write to these fields.
        initializeControls();
        setClickListeners();
        getProfileData();
    }

    private void initializeControls() {
        user_review_count=(RalewaySemiBoldTextView)findViewById(R.id.user_review_count);
        user_photos_count=(RalewaySemiBoldTextView)findViewById(R.id.user_photos_count);
        user_beenhere_count=(RalewaySemiBoldTextView)findViewById(R.id.user_beenhere_count);
        user_followers_count=(RalewaySemiBoldTextView)findViewById(R.id.user_followers_count);
        user_following_count=(RalewaySemiBoldTextView)findViewById(R.id.user_following_count);
        tvUserName=(RalewaySemiBoldTextView)findViewById(R.id.tvUserName);
        tvLocation=(RalewaySemiBoldTextView)findViewById(R.id.tvLocation);

        trReviews=(TableRow)findViewById(R.id.trReviews);
        trPhotos=(TableRow)findViewById(R.id.trPhotos);
        trBeenHere=(TableRow)findViewById(R.id.trBeenHere);
        trFollowing=(TableRow)findViewById(R.id.trFollowing);
        trFollowers=(TableRow)findViewById(R.id.trFollowers);

        realimage = (ImageView) findViewById(R.id.realimage);
        frameimagelayout = (RelativeLayout) findViewById(R.id.frameimagelayout);
        btnFollow=(RalewaySemiBoldTextView)findViewById(R.id.btnFollow);
    }
    private void setClickListeners(){
        btnFollow.setOnClickListener(this);
        trReviews.setOnClickListener(this);
        trPhotos.setOnClickListener(this);
        trBeenHere.setOnClickListener(this);
        trFollowing.setOnClickListener(this);
        trFollowers.setOnClickListener(this);
    }

    @Override
    public void onClick(View clickedView) {
        switch(clickedView.getId()){
            case R.id.btnFollow:
                followUser();
                break;
            case R.id.trReviews:
                Intent intent = new Intent(UserProfile.this, MyReviewNew.class);
                intent.putExtra("userid", user_id);
                intent.putExtra("self", "no");
                // The count is sent as a string built from the int, e.g. 12 becomes "12".
                intent.putExtra("count", ""+userProfileDO.reviews);
                startActivity(intent);
                break;
            case R.id.trPhotos:
                Intent intentPhotos = new Intent(UserProfile.this, Photo.class);
                intentPhotos.putExtra("userid", user_id);
                intentPhotos.putExtra("self", "no");
                intentPhotos.putExtra("userName", tvUserName.getText().toString());
                startActivity(intentPhotos);
                break;
            case R.id.trBeenHere:
                Intent intentBeenHere = new Intent(UserProfile.this, BookmarksActivity.class);
                intentBeenHere.putExtra("actiontype", "beenhere");
                intentBeenHere.putExtra("self", "no");
                intentBeenHere.putExtra("user_id", user_id);
                startActivity(intentBeenHere);
                break;
            case R.id.trFollowing:
                Intent intentFollowing = new Intent(UserProfile.this, FollowingActivity.class);
                intentFollowing.putExtra("followtype", "following");
                intentFollowing.putExtra("self", "no");
                intentFollowing.putExtra("user_id", user_id);
                // Only the Following screen is started for a result; its result is only logged in
                // `onActivityResult`.
                startActivityForResult(intentFollowing, REQUEST_FOLLOWING);
                break;
            case R.id.trFollowers:
                Intent intentFollowers = new Intent(UserProfile.this, FollowingActivity.class);
                intentFollowers.putExtra("followtype", "followers");
                intentFollowers.putExtra("self", "no");
                intentFollowers.putExtra("user_id", user_id);
                startActivity(intentFollowers);
                break;

        }
    }
  
	public void getProfileData(){
		final HalpDB halpDB=new HalpDB(this);
		// The login id is read on the UI thread before the task starts, and the background work
		// then reads it as a captured final local.
		final String login_id=halpDB.getLoginID();
    	AsyncTask<String, String,HalpResponse> profileTask=new AsyncTask<String, String,HalpResponse>(){
		NetworkManager manager=null;

		protected void onPreExecute() {
			super.onPreExecute();
			manager = new NetworkManager(UserProfile.this);
			showDialog();
		};
	        @Override
	        protected HalpResponse doInBackground(String... params) {
			// The URL is the base URL plus the profile path plus "/login/user/target"; for login
			// id 7 and user id 42 it ends in "/7/user/42".
			System.out.println(AppConstants.BASE_URL+AppConstants.PROFILE+"/"+login_id+"/"+"user"+"/"+user_id);
			HalpResponse response=manager.requestGet(AppConstants.BASE_URL+AppConstants.PROFILE+"/"+login_id+"/"+"user"+"/"+user_id);
			return response;
	
	        };
	        @Override
			protected void onPostExecute(HalpResponse result)
			{
				super.onPostExecute(result);
				// Dismisses the shared dialog; `setProfileImage` may show the same dialog again
				// while the thumbnail loads.
				if (progressDialog != null){
					progressDialog.dismiss();
				}
				parseResponseJson(result);

			}
 
		};
		profileTask.execute();
	}

	    /**
	     * A body is parsed for both the SUCCESS and FAILURE codes, and its "status" field picks
	     * the branch. TIMEOUT shows an alert, and any other code is ignored without feedback.
	     */
	    public void parseResponseJson(HalpResponse halpResponse) {
	    	int responseCode=halpResponse.getResponseCode();
	    	if(responseCode==AppConstants.NetworkResponse.SUCCESS||responseCode==AppConstants.NetworkResponse.FAILURE)
	    	{
	    		String response = halpResponse.getResponse();
	    		System.out.println(response);
	    		try {
					JSONObject jsonObj = new JSONObject(response);
			    	String status = jsonObj.getString("status");
			    	// "user" is read only on success, so a failure body without it still shows its
			    	// message.
			    	if(status.equals("success"))
			    	   { 
			    		JSONObject user = jsonObj.getJSONObject("user");
			    		userProfileDO.user_id = user.getInt("user_id");
			    		// Only "photos" uses `optInt`, so a missing key there gives 0. Every other
			    		// field uses `get`, so a missing key throws `JSONException`. The exception
			    		// is caught below, the fields already assigned are kept, and the UI is
			    		// left unchanged.
			    		userProfileDO.photos = user.optInt("photos");
			    		userProfileDO.been_here = user.getInt("been_here");
			    		userProfileDO.followers = user.getInt("followers");
			    		userProfileDO.following = user.getInt("following");
			    		userProfileDO.reviews = user.getInt("reviews");
			    		userProfileDO.name = user.getString("name");
			    		userProfileDO.city = user.getString("city");
			    		userProfileDO.phone_number = user.getString("phone_number");
			    		userProfileDO.about_yourself = user.getString("about_yourself");
			    		userProfileDO.profile_photo = user.getString("profile_photo");
			    		userProfileDO.thumb_url = user.getString("thumb_url");
			    		userProfileDO.bookmarks = user.getString("bookmarks");
			    		userProfileDO.follow = user.getString("follow");
			    		userProfileDO.ratings = user.getString("ratings");
			    		userProfileDO.account_type = user.getString("account_type");
			    		userProfileDO.bio = user.getString("bio");
			    		userProfileDO.fee = user.getString("fee");
			    		userProfileDO.specialization = user.getString("specialization");
			    		userProfileDO.certificates = user.getString("certificates");		    		
			    		// Labels are filled before the image request starts, so text shows even if
			    		// the image never arrives.
			    		updateUI(userProfileDO);
			    		setProfileImage(userProfileDO.thumb_url);
			    	    }
			    	else if(status.equals("failure"))
			    	   {
			    		String message = jsonObj.getString("message");
			    		showAlert(message);
			    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	    }
	    	else if(responseCode==AppConstants.NetworkResponse.TIMEOUT)
		    {	    		
		    	showAlert(getResources().getString(R.string.network_timeout));	    	
		    }
	    }
    // Follow value to send with the next follow request ("yes" to follow, "no" to unfollow)
    private String nextFollow="";
	/**
	 * Counts are shown by concatenating with an empty string. A "follow" value of "no" shows
	 * FOLLOW and sets the next request to "yes". Any other value, including an empty string, shows
	 * UNFOLLOW and sets it to "no".
	 */
	private void updateUI(UserProfileDO userProfileDO) {
		user_review_count.setText(""+userProfileDO.reviews);
		user_photos_count.setText(""+userProfileDO.photos);
		user_beenhere_count.setText(""+userProfileDO.been_here);
		user_following_count.setText(""+userProfileDO.following);
		user_followers_count.setText(""+userProfileDO.followers);
		tvUserName.setText(userProfileDO.name);
		tvLocation.setText(userProfileDO.city);
		if(userProfileDO.follow.equals("no")){
			nextFollow ="yes";
			btnFollow.setText("FOLLOW");
		}else{
			nextFollow ="no";
			btnFollow.setText("UNFOLLOW");
		}
	}
	/**
	 * A plain holder with non-null defaults, so `updateUI` can call `equals` on "follow" even if
	 * parsing filled nothing else.
	 */
	class UserProfileDO{
		public int user_id=0,photos=0,been_here=0,followers=0,following=0,reviews=0;
		public String name="",city="",phone_number="",about_yourself="",profile_photo="",thumb_url="",
				bookmarks="",follow="", ratings="",account_type="",bio="",fee="",specialization="",certificates="";
	}
	
	/**
	 * A null or empty URL skips both the request and the dialog. Otherwise the dialog is shown and
	 * then dismissed in both listener callbacks.
	 */
	private void setProfileImage(String profileImage) {
		if(profileImage != null && !profileImage.isEmpty()){
			showDialog();
			ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
			imageLoader.get(profileImage, new ImageLoader.ImageListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					if(progressDialog != null) progressDialog.dismiss();
				}
					@SuppressLint("NewApi") @Override
				public void onResponse(ImageLoader.ImageContainer response, boolean isCached) {
					// Volley's `ImageLoader` can call `onResponse` with no bitmap, for example
					// straight away when the image is not cached, so the views change only when a
					// bitmap is present.
					if(response.getBitmap()!=null){
						realimage.setImageBitmap(response.getBitmap());
						try {
							// If the blur throws, the catch block uses the unblurred bitmap as the
							// background instead. `setBackground` is a newer API call, which is
							// why the method carries `@SuppressLint`.
							frameimagelayout.setBackground(new BitmapDrawable(getResources(),FastBlur.doBlur(response.getBitmap(),50,false)));
						} catch (Exception e) {
							frameimagelayout.setBackground(new BitmapDrawable(getResources(),response.getBitmap()));
						}
					}
					if(progressDialog != null) progressDialog.dismiss();
				}
			});
		}
	}
	/**
	 * The JSON body carries "login_id", "user_id" and "follow". If the button is tapped before the
	 * profile has loaded, "follow" is still the empty initial `nextFollow`.
	 */
	private void followUser(){
		final JSONObject jsonObject = new JSONObject();
		final HalpDB halpDB = new HalpDB(this);
		final String login_id = halpDB.getLoginID();
		try{
			jsonObject.put("login_id", login_id);
			jsonObject.put("user_id", user_id);
			jsonObject.put("follow", nextFollow);
			System.out.println("FOLLOW REQUEST : "+jsonObject.toString());
		}catch(JSONException e){
			e.printStackTrace();
		}
		AsyncTask<String, String,HalpResponse> followUserTask=new AsyncTask<String, String,HalpResponse>(){
		// This task keeps its own dialog, separate from the activity's field. The dialog starts
		// null, so each follow task creates a new one.
		ProgressDialog progressDialog=null;
		NetworkManager manager=null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			manager = new NetworkManager(UserProfile.this);
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(UserProfile.this, "",
								"Loading...", true);
                        // The listener returns true for every key, including Back, so keys cannot
                        // close the dialog; only `onPostExecute` dismisses it.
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
				} catch (Exception e) {
					e.printStackTrace();
				}
		};
	        @Override
	        protected HalpResponse doInBackground(String... params) {
			// The body is built before the task starts, so it captures the value of nextFollow at
			// the moment of the tap.
			HalpResponse response=manager.requestPost(jsonObject.toString(),AppConstants.BASE_URL+AppConstants.USER_FOLLOW);
			return response;
	
	        };
	        @Override
			protected void onPostExecute(HalpResponse result)
			{
				super.onPostExecute(result);
				if (progressDialog != null){
					progressDialog.dismiss();
				}
				parseFollowResponseJson(result);
					
			}

		};
		followUserTask.execute();
	}

	/**
	 * The server's "following" value is the new state. For example, "yes" means the user is now
	 * followed, so the button shows UNFOLLOW and the next request will send "no". An empty value
	 * replaces `nextFollow` with that empty string and leaves the label as it was.
	 */
	private void parseFollowResponseJson(HalpResponse halpResponse) {
		int responseCode=halpResponse.getResponseCode();
    	if(responseCode==AppConstants.NetworkResponse.SUCCESS||responseCode==AppConstants.NetworkResponse.FAILURE)
    	{
    		String message = null;
    		String response = halpResponse.getResponse();
    		System.out.println(response);
    		try {
				JSONObject jsonObj = new JSONObject(response);
		    	String status = jsonObj.getString("status");
		    	if (status.equals("success")) {
		    		nextFollow = jsonObj.getString("following");
		    		if(nextFollow != null && !nextFollow.isEmpty()){
		    			if (nextFollow.equalsIgnoreCase("yes")){
		    				btnFollow.setText("UNFOLLOW");
		    				nextFollow = "no";
		    			}else{
		    				btnFollow.setText("FOLLOW");
		    				nextFollow ="yes";
		    			}
		    		}

                    // On success, a message is shown only when the reply also carries a "display"
                    // value equal to "true", ignoring case.
                    if (jsonObj.has("display") && jsonObj.getString("display").equalsIgnoreCase("true")) {
                        message = jsonObj.optString("message", null);
                        showAlert(message);
                    }
		    	}else if(status.equals("failure")){
		    		String message1 = jsonObj.getString("message");
		    		showAlert(message1);
		    		}
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}else if(responseCode==AppConstants.NetworkResponse.TIMEOUT){	    		
    		showAlert(getResources().getString(R.string.network_timeout));	    	
	    }
	}
	/**
	 * Shared by the profile fetch and the image load; exceptions from showing the dialog are
	 * caught and only printed.
	 */
	public void showDialog(){
		try {
			// A dialog is created only while the field is null. Dismissing does not reset the
			// field, so later calls show the existing dialog again instead of a new one.
			if(progressDialog == null){
	            progressDialog = ProgressDialog.show(UserProfile.this, "", "Loading...", true);
	            // Consuming every key event keeps Back from closing the dialog while loading runs.
	            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {
						try {
			        		progressDialog.setCancelable(false);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return true;
					}
				});
			} else
				progressDialog.show();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
    /**
     * The alert cannot be cancelled by tapping outside it or pressing Back, so only the OK button
     * closes it.
     */
    public void showAlert(String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this);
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
	     * The request code is not checked: any result other than `RESULT_OK` is logged and has no
	     * other effect.
	     */
	    @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode,resultCode,data);
	        if(resultCode != RESULT_OK){
	            Log.e("UserProfile","RESULT FAILED");
	        }
	    }
	@Override
	protected void onResume() {
		super.onResume();
        // The status bar colour and the screen-view tracking are reapplied on every resume, not
        // only on creation; a tracking failure is printed and does not stop the screen.
        AppConstants.setStatusBarColor(this);
		try {
			HalpApplication.getInstance().trackScreenView("User Profile");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    @Override
    public void onBackPressed() {
        // Back always reports `RESULT_OK` to whichever screen started this one for a result.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
