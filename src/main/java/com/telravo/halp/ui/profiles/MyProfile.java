/*
 * Shows the signed-in user's profile from a local HalpDB cache and refreshes it from the server on
 * every resume. In edit mode it lets the user change name, city, phone and about text, and replace
 * or remove the profile photo. onCreate binds views in init, fills them from the cache in
 * updateDBValues, then picks the view or edit layout; onResume calls doConnect, whose reply goes
 * through parseResponse into the cache and then updateUI. Edits are recorded in the shared actions
 * list by the text watcher and click handlers, and Done or the save prompt on back hands the list
 * to processChanges, which starts remove, change or data, each reply parser then starting the
 * next. A new photo goes through the camera or gallery, the CropImage screen (request 11),
 * updateImage, which draws and saves a blurred copy, and change, which uploads the cropped file at
 * once.
 */
package com.telravo.halp.ui.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.telravo.halp.ChangePassword;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.User;
import com.telravo.halp.modal.UserNew;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.network.UploadImage;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.BookmarksActivity;
import com.telravo.halp.ui.FollowingActivity;
import com.telravo.halp.ui.HALPCamera;
import com.telravo.halp.util.CropImage;
import com.telravo.halp.util.FastBlur;
import com.telravo.halp.util.FileUtil;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile screen with two modes, view and edit, swapped by toggling visibility on one layout.
 * Pending edits are queued in actions as "remove", "camera" and "data". Each successful server
 * reply clears its own entry, then starts the next queued one, or finishes the activity once the
 * queue is empty; a failure reply shows its message and keeps its entry queued.
 */
public class MyProfile extends Activity implements View.OnClickListener,TextWatcher{

	/**
	 * Its background shows the blurred copy of the profile photo, or a placeholder drawable when
	 * there is no photo or it fails to load.
	 */
	private ImageView frameimage=null;
	private Handler handler=null;
	private ImageView edit=null;
	private RalewayRegularTextView topnavibar =null;
	private RalewaySemiBoldTextView name=null,location=null;
	private ImageView realimage=null;
	private LinearLayout editbuttons=null;
	private RalewaySemiBoldTextView change=null,remove=null;
	private User user = null;
	/**
	 * login_id comes from the cached user in updateDBValues and again from HalpDB.getLoginID in
	 * change, and is used in the profile URL and the edit JSON; user_id stays null until the first
	 * successful profile reply sets it.
	 */
	private String login_id=null, user_id = null;
	private ScrollView myprofilescroll=null,editprofilescroll=null;
	/**
	 * Set from the upload reply's profile_url in parseImageJson.
	 */
	private String profileUrl =  null;
	/**
	 * Absolute path of the cropped profile file, set when the crop result (request 11) arrives.
	 */
	private String displayImageUrl=null;
	/**
	 * Shared by doConnect, data, ReadEditedData and the reply handlers; the tasks in remove and
	 * change declare their own field of this name, which hides this one inside them.
	 */
	private ProgressDialog progressDialog = null;
	private ImageView done=null;
	private TableRow bookmarks,beenhere;

	private EditText editname=null,editlocation=null,editphone=null,editabout=null;
	/**
	 * Set true only after updateImage has drawn and saved the blurred copy without an exception.
	 */
	private boolean isImageChanged=false;
	/**
	 * Becomes "edit" when the launching intent's "type" extra equals "editprofile" ignoring case;
	 * any other value keeps the view mode.
	 */
	private String type="myprofile";
	private RalewaySemiBoldTextView myreview_count,myphoto_count,beenhere_count,bookmark_count,following_count,followers_count;
	private TableRow myreviews,myphotos,following,followers;

	/**
	 * Pending edits, each of "remove", "camera" and "data" held at most once because every add
	 * checks contains first; processChanges starts from index 0, so the first change the user made
	 * runs first.
	 */
	private ArrayList<String> actions= new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			if(bundle.containsKey("type")){
				if(bundle.getString("type").equalsIgnoreCase("editprofile")){
					type= "edit";
				}
			}
		}
		// init must run first because updateDBValues and the two mode methods write into the views
		// it finds.
		init();
		updateDBValues();

		if(type.equalsIgnoreCase("myprofile")){
			myProfile();
		} else{
			editProfile();
		}

		setTypeFace();
	}


	/**
	 * Finds the views and registers this activity as the click listener of each clickable one;
	 * onClick tells them apart by identity, and the change-password row by its id because no field
	 * holds it.
	 */
	private void init(){

		topnavibar  = (RalewayRegularTextView) findViewById(R.id.topnavibar);
		name = (RalewaySemiBoldTextView) findViewById(R.id.name);
		location = (RalewaySemiBoldTextView) findViewById(R.id.location);
		editbuttons = (LinearLayout) findViewById(R.id.editbuttons);

		change = (RalewaySemiBoldTextView) findViewById(R.id.change);
		change.setOnClickListener(this);
		remove = (RalewaySemiBoldTextView) findViewById(R.id.remove);
		remove.setOnClickListener(this);
		done = (ImageView) findViewById(R.id.done);
		done.setOnClickListener(this);

		frameimage = (ImageView) findViewById(R.id.frameimage);
		realimage = (ImageView) findViewById(R.id.realimage);
		realimage.setOnClickListener(this);

		myreview_count = (RalewaySemiBoldTextView) findViewById(R.id.myreview_count);
		myphoto_count = (RalewaySemiBoldTextView) findViewById(R.id.myphoto_count);
		beenhere_count = (RalewaySemiBoldTextView) findViewById(R.id.beenhere_count);
		bookmark_count = (RalewaySemiBoldTextView) findViewById(R.id.bookmark_count);
		following_count = (RalewaySemiBoldTextView) findViewById(R.id.following_count);
		followers_count = (RalewaySemiBoldTextView) findViewById(R.id.followers_count);

		edit = (ImageView) findViewById(R.id.edit);
		edit.setOnClickListener(this);

		myprofilescroll = (ScrollView) findViewById(R.id.myprofilescroll);
		editprofilescroll  = (ScrollView) findViewById(R.id.editprofilescroll);

		editname = (EditText) findViewById(R.id.editname);
		editlocation = (EditText) findViewById(R.id.editlocation);
		editphone = (EditText) findViewById(R.id.editphone);
		editabout = (EditText) findViewById(R.id.editabout);

		myreviews = (TableRow) findViewById(R.id.myreviews);
		myreviews.setOnClickListener(this);
		myphotos = (TableRow) findViewById(R.id.myphotos);
		myphotos.setOnClickListener(this);
		bookmarks = (TableRow) findViewById(R.id.bookmarks);
		bookmarks.setOnClickListener(this);
		beenhere = (TableRow)findViewById(R.id.beenhere);
		beenhere.setOnClickListener(this);
		following = (TableRow) findViewById(R.id.following);
		following.setOnClickListener(this);
		followers = (TableRow) findViewById(R.id.followers);
		followers.setOnClickListener(this);
		findViewById(R.id.change_password).setOnClickListener(this);
	}

	/**
	 * Fills the header and counts from the cached user and sets login_id, which onResume needs to
	 * build the profile URL; the photo count is left for updateUI to fill from the server reply.
	 */
	private void updateDBValues(){

		user = new User();
		HalpDB halpDB = new HalpDB(this);
		user=halpDB.getUserCredentials();
		name.setText(user.name);
		location.setText(user.current_location);
		login_id=user.login_id;
		myreview_count.setText(user.user_reviews);
		followers_count.setText(user.user_followers);
		following_count.setText(user.user_following);
		beenhere_count.setText(user.user_beenhere);
		bookmark_count.setText(user.user_bookmarks);
	}

	/**
	 * Switches the shared layout to edit mode: hides the name, location and edit icon, shows Done
	 * and the change/remove buttons, and swaps the two scroll views.
	 */
	private void editProfile(){
		
		
		// The fields are filled before the watchers are attached at the end of this method, so
		// loading the cached values does not queue "data".
		if(editname!=null){

			HalpDB halpDB= new HalpDB(this);
			User user1 = halpDB.getUserCredentials();
			editname.setText(user1.name);
			System.out.println(editabout);
			editabout.setText(user1.about);
			editphone.setText(user1.phone);
			editlocation.setText(user1.current_location);

		}

		topnavibar.setText(getResources().getString(R.string.edit_profile));

		name.setVisibility(View.GONE);
		location.setVisibility(View.GONE);
		edit.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) realimage.getLayoutParams();  

		// setMargins takes pixels; edit mode pushes the photo down 35 px, view mode uses 18 px.
		params.setMargins(0, 35, 0, 0);
		realimage.setLayoutParams(params);

		done.setVisibility(View.VISIBLE);
		editbuttons.setVisibility(View.VISIBLE);
		FileUtil fileUtils=new FileUtil();
		// Remove is offered only while a local profile picture file exists; parseRemoveJson
		// deletes that file on success, so the button stays hidden on later visits.
		File profilePic=new File(fileUtils.createProfileDirectory(),FileUtil.profilePic);

		if(!profilePic.exists())
			remove.setVisibility(View.GONE);
		else
			remove.setVisibility(View.VISIBLE);

		myprofilescroll.setVisibility(View.GONE);
		editprofilescroll.setVisibility(View.VISIBLE);
		// From here on any typing in these four fields reaches afterTextChanged and queues "data".
		editlocation.addTextChangedListener(this);
		editname.addTextChangedListener(this);
		editphone.addTextChangedListener(this);
		editabout.addTextChangedListener(this);



	}

	/**
	 * Switches the shared layout back to view mode and reloads the edit fields from the cache,
	 * discarding whatever was typed.
	 */
	private void myProfile(){
		topnavibar.setText(getResources().getString(R.string.my_profile));


		HalpDB halpDB= new HalpDB(this);
		User user = halpDB.getUserCredentials();

		// The watchers are detached before these setText calls, so they queue nothing, and are
		// added again at the end of this method.
		editlocation.removeTextChangedListener(this);
		editname.removeTextChangedListener(this);
		editphone.removeTextChangedListener(this);
		editabout.removeTextChangedListener(this);
		editname.setText(user.name);
		editabout.setText(user.about);
		editphone.setText(user.phone);
		editlocation.setText(user.current_location);

		if(name.getVisibility() == View.GONE)
			name.setVisibility(View.VISIBLE);
		if(location.getVisibility() == View.GONE)
			location.setVisibility(View.VISIBLE);
		if(edit.getVisibility() == View.GONE)
			edit.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams params =(RelativeLayout.LayoutParams) realimage.getLayoutParams();  
		params.setMargins(0, 18, 0, 0);
		realimage.setLayoutParams(params);

		topnavibar.setCompoundDrawables( null, null, null, null);

		editbuttons.setVisibility(View.GONE);

		myprofilescroll.setVisibility(View.VISIBLE);
		editprofilescroll.setVisibility(View.GONE);
		// INVISIBLE, unlike GONE, keeps the space Done takes in the layout.
		done.setVisibility(View.INVISIBLE);
		editlocation.addTextChangedListener(this);
		editname.addTextChangedListener(this);
		editphone.addTextChangedListener(this);
		editabout.addTextChangedListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	public void onClick(View v) {

		if(v==edit){

			// Detaching the watchers keeps the setText calls inside editProfile from queueing
			// "data"; editProfile attaches them again when it ends.
			if(editlocation!=null)
			{
				editlocation.removeTextChangedListener(this);
				editname.removeTextChangedListener(this);
				editphone.removeTextChangedListener(this);
				editabout.removeTextChangedListener(this);
			}

			editProfile();
		}else if(v==realimage){


		}else if(v==change){

			// The camera helper is told the profile file name; its result comes back through
			// onActivityResult as REQUEST_CAMERA or REQUEST_GALLERY.
			HALPCamera camera=new HALPCamera(this);
			camera.startCamera(FileUtil.profilePic);
		}
		else if(v==remove){
			// Only the request is queued and the placeholder shown at once; the server call waits
			// for Done, and the local files are deleted only when parseRemoveJson sees success.
			if(!actions.contains("remove"))
				actions.add("remove");

			realimage.setImageDrawable(getResources().getDrawable(R.drawable.user_temp));
			frameimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.temp_trainer_profile_thumb_bg));
			remove.setVisibility(View.GONE);
		}else if(v==done){
			processChanges();
		}
		else if(v == myreviews){
			Intent intent = new Intent(this,MyReviewNew.class);
			intent.putExtra("userid", user_id);
			intent.putExtra("self", "yes");
			// userNew is null until a profile reply has been parsed, so the review count falls
			// back to "0".
			if(userNew!=null)
				intent.putExtra("count", userNew.reviews);
			else
				intent.putExtra("count", "0");
			// Each of these screens is started for a result so that a RESULT_OK return refetches
			// the profile in onActivityResult.
			startActivityForResult(intent, REQUEST_MY_REVIEWS);
		}
		else if(v == myphotos){
			Intent intent = new Intent(this, Photo.class);
			intent.putExtra("userid", user_id);
			intent.putExtra("self", "yes");
			intent.putExtra("userName", name.getText().toString());
			startActivityForResult(intent, REQUEST_MY_PHOTOS);
		}
		else if(v == bookmarks){
			Intent intent = new Intent(this, BookmarksActivity.class);
			intent.putExtra("actiontype", "bookmark");
			intent.putExtra("self", "yes");
			startActivityForResult(intent, REQUEST_BOOKMARKS);
		}
		else if(v == beenhere){
			Intent intent = new Intent(this, BookmarksActivity.class);
			intent.putExtra("actiontype", "beenhere");
			intent.putExtra("self", "yes");
			startActivityForResult(intent, REQUEST_BEEN_HERE);
		}
		else if(v == following){
			Intent intent = new Intent(this, FollowingActivity.class);
			intent.putExtra("followtype", "following");
			intent.putExtra("self", "yes");
			startActivityForResult(intent, REQUEST_FOLLOWING);
		}
		else if(v == followers){
			Intent intent = new Intent(this, FollowingActivity.class);
			intent.putExtra("followtype", "followers");
			intent.putExtra("self", "yes");
			startActivityForResult(intent, REQUEST_FOLLOWERS);
		}
		else if(v.getId() == R.id.change_password){
			startActivity(new Intent(this, ChangePassword.class));
		}
	}


	/**
	 * Every caller here passes json null and false, so the task does a GET on BASE_URL + urlPart
	 * without a dialog; a non-null json is posted to the sign-in endpoint and urlPart is then not
	 * used.
	 */
	public void doConnect(final String json,final String urlPart, final boolean shouldProgresBarVisible){

		AsyncTask<String, String, HalpResponse> conn = new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager=null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(MyProfile.this);
				try{

					// A dialog is created only when the caller asks for one and the shared field
					// is still null.
					if(progressDialog==null && shouldProgresBarVisible){
						progressDialog = ProgressDialog.show(MyProfile.this, "", "Loading...", true);
						// The key listener returns true for every key, so keys, back included, are
						// consumed while the dialog is up.
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {

								try{
									progressDialog.setCancelable(false);
								}
								catch(Exception ex){
									ex.printStackTrace();
								}

								return true;
							}
						});
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response;
				if(json !=null){
					response =manager.requestPost(json.toString(), AppConstants.BASE_URL+AppConstants.SIGN_IN);
				}
				else{
					response = manager.requestGet(AppConstants.BASE_URL+urlPart);	
				}

				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// onPostExecute runs on the main thread, so the dialog can be dismissed and the
				// views updated directly from here.
				if(progressDialog!=null)
					progressDialog.dismiss();

				parseResponse(result);
			}



		};
		conn.execute();
	}	


	private UserNew userNew=null;
	/**
	 * Only SUCCESS and FAILURE codes carry a body to parse; any other code shows an alert only for
	 * TIMEOUT and otherwise does nothing.
	 */
	private void parseResponse(HalpResponse halpResponse){


		if(halpResponse.getResponseCode()!=AppConstants.NetworkResponse.SUCCESS
				&& halpResponse.getResponseCode()!=AppConstants.NetworkResponse.FAILURE){
			if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT ) {
				showAlert(getResources().getString(R.string.network_timeout));
			}
		}else{
			String result=halpResponse.getResponse();
			System.out.println("Response::::"+result);
			try{

				// getString throws JSONException for any missing key and the catch below stops the
				// rest; since the cache is written before the UserNew fields are read, a reply
				// missing only "bio" still updates the cache but not the screen.
				JSONObject jsonObj=new JSONObject(result);
				String status=jsonObj.getString("status");

				if(status.equals("success")){
					JSONObject jsonUser=jsonObj.getJSONObject("user");

					User userCredentials=new User();

					// Kept in the field so the reviews and photos screens can be opened with this
					// user's id.
					this.user_id = jsonUser.getString("user_id");
					userCredentials.user_id= user_id;
					userCredentials.name=jsonUser.getString("name");
					userCredentials.current_location=jsonUser.getString("city");
					userCredentials.phone=jsonUser.getString("phone_number");
					userCredentials.about=jsonUser.getString("about_yourself");

					userCredentials.user_beenhere=jsonUser.getString("been_here");
					userCredentials.user_bookmarks=jsonUser.getString("bookmarks");
					userCredentials.user_followers=jsonUser.getString("followers");
					userCredentials.user_following=jsonUser.getString("following");
					userCredentials.user_reviews=jsonUser.getString("reviews");
					userCredentials.user_rating=jsonUser.getString("ratings");
					userCredentials.photoURL=jsonUser.getString("profile_photo");

					// The cached user is replaced with the server's values, so updateDBValues and
					// the edit fields show them next time.
					HalpDB halpDB = new HalpDB(this);
					halpDB.setUserCredentials(userCredentials);

					userNew = new UserNew();

					userNew.user_id = jsonUser.getString("user_id");
					userNew.name = jsonUser.getString("name");
					userNew.city = jsonUser.getString("city");
					userNew.phone_number = jsonUser.getString("phone_number");
					userNew.about_yourself = jsonUser.getString("about_yourself");
					userNew.profile_photo = jsonUser.getString("profile_photo");
					userNew.thumb_url = jsonUser.getString("thumb_url");
					// "photos" is the only key read with a default, so a reply without it still
					// parses and the count becomes "0".
					userNew.photos = jsonUser.optString("photos", "0");
					userNew.been_here = jsonUser.getString("been_here");
					userNew.bookmarks = jsonUser.getString("bookmarks");
					userNew.followers = jsonUser.getString("followers");
					userNew.following = jsonUser.getString("following");
					userNew.follow = jsonUser.getString("follow");
					userNew.reviews = jsonUser.getString("reviews");
					userNew.ratings = jsonUser.getString("ratings");
					userNew.account_type = jsonUser.getString("account_type");
					userNew.bio = jsonUser.getString("bio");
					userNew.fee = jsonUser.getString("fee");
					userNew.specialization = jsonUser.getString("specialization");
					userNew.certificates = jsonUser.getString("certificates");				
					updateUI(userNew);
				}else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}

			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the counts onto the screen and loads the profile photo through the shared Volley
	 * ImageLoader.
	 */
	private void updateUI(UserNew userNew){
		myreview_count.setText(userNew.reviews);

		// An empty photos string is shown as "0".
		if (!userNew.photos.isEmpty()) {
			myphoto_count.setText(userNew.photos);
		}else{
			myphoto_count.setText("0");
		}

		beenhere_count.setText(userNew.been_here);
		bookmark_count.setText(userNew.bookmarks);
		following_count.setText(userNew.following);
		followers_count.setText(userNew.followers);


		// An empty photo URL goes straight to the placeholder images.
		if(userNew.profile_photo.length() > 0){
			ImageLoader imageLoader =  HalpApplication.getInstance().getImageLoader();
			imageLoader.get(userNew.profile_photo, new ImageLoader.ImageListener() {
				public void onErrorResponse(VolleyError error) {
					Log.e("onErrorResponse",""+error);
					realimage.setImageResource(R.drawable.user_temp);
					frameimage.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);
				}

				public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

					// Volley's ImageLoader first calls onResponse immediately with a null bitmap
					// when the image is not cached, so the views change only once a real bitmap
					// arrives.
					if(response.getBitmap() != null){
						Bitmap bitmap = response.getBitmap();
						if(bitmap != null){
							realimage.setImageBitmap(bitmap);
							try {
								// The background is the same bitmap blurred with radius 50; if
								// blurring throws, the placeholder frame is used instead.
								frameimage.setBackgroundDrawable(new BitmapDrawable(getResources(), FastBlur.doBlur(bitmap, 50, false)));
							} catch (Exception e) {
								frameimage.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);
								e.printStackTrace();
							}
						}else{
							realimage.setImageResource(R.drawable.user_temp);
							frameimage.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);
						}

					}

				}
			});

		}else{
			Log.e("Employee", "No profile photo or no updation required.");
			realimage.setImageResource(R.drawable.user_temp);
			frameimage.setBackgroundResource(R.drawable.temp_slidemenu_profile_thumb_bg);
		}


	}






	/**
	 * Reply to the image upload. On success it removes "camera" from the queue and then chains to
	 * the next pending action, or finishes when none is left.
	 */
	private void parseImageJson(String result) {
		System.out.println(result);
		try{

			JSONObject jsonObj = new JSONObject(result);
			String status = jsonObj.getString("status");

			if(status.equals("success")){
				// profile_url is stored only on success; the failure branch returns before the
				// queue is touched.
				profileUrl = jsonObj.getString("profile_url");
			}
			else if (status.equals("failure")) {
				if(progressDialog != null)
					progressDialog.dismiss();
				// The message is shown and "camera" stays queued, so Done uploads it again.
				showAlert(jsonObj.getString("message"));
				return;
			}

			// List.remove compares by equals, so this new String instance still removes the stored
			// "camera" literal.
			actions.remove(new String("camera"));

			// Finishes when nothing is left; otherwise a pending removal runs before a pending
			// data update.
			if(actions.size() == 0)
				finish();
			else if(actions.contains("remove"))
				remove();
			else if(actions.contains("data"))
				data();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tells local listeners of "profile-edit" that the profile changed, with the review count
	 * parsed from the on-screen text, which therefore must hold a plain integer or parseInt
	 * throws.
	 */
	private void sendMessage() {

		Intent intent = new Intent("profile-edit");
		intent.putExtra("message","profileedited");
		intent.putExtra("review_count", Integer.parseInt(myreview_count.getText().toString()));
		LocalBroadcastManager.getInstance(MyProfile.this).sendBroadcast(intent);
	}

	/**
	 * Builds the update JSON from the four edit fields and posts it to PROFILE_UPDATE in the
	 * background; the reply goes to parseEditData.
	 */
	public void ReadEditedData(){
		// The message changes only if a dialog already exists; data() creates one before calling
		// here.
		if(progressDialog!=null)
			progressDialog.setMessage("Uploading Data....");


		final JSONObject profileJSON= new JSONObject();

		try {
			profileJSON.put("login_id", login_id);
			profileJSON.put("name", editname.getText().toString());
			profileJSON.put("city", editlocation.getText().toString());
			// An empty phone or about text is sent as JSON null, while name and city are sent as
			// typed even when empty.
			if(editphone.getText().toString().length()==0){
				profileJSON.put("phone", JSONObject.NULL);
			}else{
				profileJSON.put("phone",editphone.getText().toString());
			}
			if(editabout.getText().toString().length()==0){
				profileJSON.put("about_yourself", JSONObject.NULL);
			}
			else{
				profileJSON.put("about_yourself",editabout.getText().toString());
			}

			System.out.println(profileJSON.toString());

			AsyncTask<String, String, HalpResponse> conn = new AsyncTask<String, String, HalpResponse>() {

				NetworkManager networkManager=null;

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					networkManager = new NetworkManager(MyProfile.this);
				}

				@Override
				protected HalpResponse doInBackground(String... params) {
					HalpResponse response =networkManager.requestPost(profileJSON.toString(), AppConstants.BASE_URL+ AppConstants.PROFILE_UPDATE);
					return response;
				}

				@Override
				protected void onPostExecute(HalpResponse result) {
					super.onPostExecute(result);

					if(progressDialog!=null)
						progressDialog.dismiss();

					parseEditData(result);


				}};
				conn.execute();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}



	/**
	 * Reply to the profile data update. Like the other handlers, on success it clears "data" and
	 * then continues with the queue.
	 */
	private void parseEditData(HalpResponse halpResponse){

		if(progressDialog!=null)
			progressDialog.dismiss();


		// Timeouts and other error codes leave "data" queued and start nothing else.
		if(halpResponse.getResponseCode()!=AppConstants.NetworkResponse.SUCCESS
				&& halpResponse.getResponseCode()!=AppConstants.NetworkResponse.FAILURE){
			if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT ) {
				showAlert(getResources().getString(R.string.network_timeout));
			}
		}else
		{

			String result=halpResponse.getResponse();
			System.out.println(result);

			try{
				JSONObject jsonObj=new JSONObject(result);
				String status=jsonObj.getString("status");

				// On success the server's message is shown and the typed values are merged into
				// the cache.
				if(status.equals("success"))
				{
					String message = jsonObj.getString("message");
					showAlert(message);

					String name = editname.getText().toString();
					String location = editlocation.getText().toString();
					String about = editabout.getText().toString();
					String phone = editphone.getText().toString();

					HalpDB halpDB= new HalpDB(this);
					User user = halpDB.getUserCredentials();
					// Only non-empty fields overwrite the cache, so clearing the phone sends null
					// to the server but the cache keeps the previous phone.
					if(name.length() > 0)
						user.name = name;
					if (location.length() > 0) 
						user.current_location = location;
					if(about.length() > 0)
						user.about = about;
					if(phone.length() > 0)
						user.phone = phone;
					halpDB.setUserCredentials(user);

					// The broadcast goes out after the cache write, so listeners that read the
					// cache see the new values.
					sendMessage();

				}else if (status.equals("failure")) {
					// On failure the message is shown and "data" stays queued, so the screen stays
					// open for another try.
					String message = jsonObj.getString("message");
					showAlert(message);
					return;
				}

				// Continues with a pending removal before a pending photo upload, and finishes
				// when the queue is empty.
				actions.remove(new String("data"));
				if(actions.size() == 0)
					finish();
				else if (actions.contains(new String("remove"))) 
					remove();
				else if(actions.contains(new String("camera")))
					change();

			}catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The alert cannot be cancelled by back or outside touch; its OK button also dismisses the
	 * shared progress dialog.
	 */
	public void showAlert(final String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert;
		builder.setMessage(message).setCancelable(false)
		.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if(progressDialog != null)
					progressDialog.dismiss();
			}
		});
		alert = builder.create();
		alert.show();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every request code needs RESULT_OK and, except REQUEST_CAMERA, a non-null data
		// Intent, including the cropper's result 11.
		if (resultCode == RESULT_OK) {

			if(data == null && requestCode != HALPCamera.REQUEST_CAMERA)
				return;
			isUpdatePhoto =true;

			// REQUEST_CAMERA goes straight to cropping the file already in the profile folder.
			if(requestCode==HALPCamera.REQUEST_CAMERA)	{
				startCropImage();
			}
			else if(requestCode==HALPCamera.REQUEST_GALLERY){

				// REQUEST_GALLERY is a picked image. It is copied over the profile picture file first,
				// because startCropImage always reads that file.
				Uri selectedImageURI = data.getData();
				// A provider that gives no file path leaves nothing to copy or crop.
				String selectedPath = getRealPathFromURI(selectedImageURI);
				if(selectedPath == null)
					return;
				File sourceFile=new File(selectedPath);
				FileUtil fileUtil= new FileUtil();
				File destinationFile= new File(fileUtil.createProfileDirectory(), FileUtil.profilePic);

				//Copy selected image to Default Profile Image Folder
				fileUtil.copyFile(sourceFile, destinationFile);

				// On KitKat and later the media scanner is asked to index just the copied file;
				// earlier versions broadcast MEDIA_MOUNTED for the whole external storage root.
				if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT ){
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.fromFile(destinationFile);
					mediaScanIntent.setData(contentUri);
					this.sendBroadcast(mediaScanIntent);
				}
				else{
					this.sendBroadcast( new Intent(Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://" + Environment.getExternalStorageDirectory())));
				}


				startCropImage();
			}
			else if(requestCode==11){
				FileUtil fileUtil= new FileUtil();
				File destinationFile= new File(fileUtil.createProfileDirectory(), FileUtil.profilePic);
				// The cropper works on the profile file itself, so its path is what gets displayed
				// and uploaded.
				displayImageUrl = destinationFile.getAbsolutePath();

				updateImage(displayImageUrl);
				// The upload starts at once; "camera" is added after, but the reply is handled
				// later on the main thread, so parseImageJson still finds and removes it and
				// finishes if nothing else is queued.
				change();
				if(!actions.contains("camera"))
					actions.add("camera");
			}else if(requestCode == REQUEST_MY_REVIEWS){
				// A RESULT_OK return from any of the list screens refetches the profile so the
				// counts match what changed there.
				isUpdatePhoto =false;
				// The URL is PROFILE/<login_id>/self/<login_id>, using the enum constant's name;
				// login_id "42" gives PROFILE + "/42/self/42".
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}else if(requestCode == REQUEST_MY_PHOTOS){
				isUpdatePhoto =false;
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}else if(requestCode == REQUEST_BEEN_HERE){
				isUpdatePhoto =false;
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}else if(requestCode == REQUEST_BOOKMARKS){
				isUpdatePhoto =false;
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}else if(requestCode == REQUEST_FOLLOWING){
				isUpdatePhoto =false;
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}else if(requestCode == REQUEST_FOLLOWERS){
				isUpdatePhoto =false;
				doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id,false);
			}

		}
	}


	/**
	 * Resolves a content URI to its file path on disk.
	 * @param contentUri
	 * @return path
	 */
	private String getRealPathFromURI(Uri contentUri) {
		// Takes the DATA column of the first row. A URI with no rows, or no file path, gives no
		// usable path here; the cursor is closed either way.
		String [] proj={MediaStore.Images.Media.DATA};
		// loadInBackground runs the query synchronously on the calling thread, here the main
		// thread.
		CursorLoader loader = new CursorLoader( this, contentUri, proj, null, null, null);
		Cursor cursor = loader.loadInBackground();
		String result;
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		} finally {
			cursor.close();
		}

		Log.i("Selected Image Path : ", String.valueOf(result));

		return result;
	}

	/**
	 * Decodes the cropped file into the photo view, then blurs its top part into the frame
	 * background and saves that blurred copy as the blur file that updatePhoto reads.
	 */
	public void updateImage(String displayImageUrl){

		try{
			FileUtil fileUtils=new FileUtil();
			File destinationFile= new File(displayImageUrl);
			// decodeFile returns null for a missing or undecodable file; the getHeight call below
			// then throws, the catch logs it, and isImageChanged stays false.
			Bitmap bmp =  BitmapFactory.decodeFile(destinationFile.getAbsolutePath());
			realimage.setImageDrawable(new BitmapDrawable(getResources(),bmp));

			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float density  = getResources().getDisplayMetrics().density;
			float heightDp = outMetrics.heightPixels / density;
			float dpWidth  = outMetrics.widthPixels / density;

			// Keeps the top part of the image, height divided by 1.3: a 1000 px tall bitmap keeps
			// rows 0 to 768, 769 rows in all.
			int height = (int) (bmp.getHeight()/1.3f);

			bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),height);
			// DENSITY_NONE means the bitmap is not rescaled for the screen.
			bmp.setDensity(Bitmap.DENSITY_NONE);

			// Blur radius 50, the same value updateUI uses for downloaded photos.
			bmp= FastBlur.doBlur(bmp,50,false);


			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)frameimage.getLayoutParams();
			// The frame height is the width in dp plus a quarter of it, in pixels. For example, 360 dp
			// gives 450 dp.
			params.height=(int) ((dpWidth/4f + dpWidth) * density);
			frameimage.setLayoutParams(params);
			frameimage.setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));


			/**************************************
			 * Save the blurred image to the default File
			 */

			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bytes);
			fileUtils=new FileUtil();
			destinationFile= new File(fileUtils.createProfileDirectory(),FileUtil.profilePicBlur);
			// FileOutputStream truncates an existing file, so an older blur file is overwritten.
			destinationFile.createNewFile();

			FileOutputStream fo;

			fo = new FileOutputStream(destinationFile);
			fo.write(bytes.toByteArray());
			fo.close();

			isImageChanged=true;

		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Draws the photo and frame from the local files: the photo as a 100x100 center-cropped
	 * thumbnail, each falling back to a placeholder when its file is missing.
	 */
	public void updatePhoto(){

		FileUtil fileUtils=new FileUtil();
		File profileImage=new File(fileUtils.createProfileDirectory(),FileUtil.profilePic);

		if(profileImage.exists()){
			Bitmap imageBitmap=BitmapFactory.decodeFile(profileImage.getPath());
			Bitmap resized = ThumbnailUtils.extractThumbnail(imageBitmap, 100, 100);
			realimage.setImageBitmap(resized);
		}else
			realimage.setImageResource(R.drawable.user_temp);

		File profileBlurImage=new File(fileUtils.createProfileDirectory(),FileUtil.profilePicBlur);

		if(profileBlurImage.exists()){

			frameimage.setBackgroundDrawable(new BitmapDrawable(getResources(),BitmapFactory.decodeFile(profileBlurImage.getAbsolutePath())));   
		}
		else
			frameimage.setBackgroundResource(R.drawable.temp_trainer_profile_thumb_bg);

	}

	/**
	 * Opens the cropper on the profile file with a 1:1 aspect; its result comes back as request
	 * 11.
	 */
	private void startCropImage(){
		Intent intent = new Intent(this, CropImage.class);
		FileUtil fileUtils=new FileUtil();

		File imagePath = new File(fileUtils.createProfileDirectory(),FileUtil.profilePic);
		intent.putExtra("image-path", imagePath.getPath());
		intent.putExtra("scale", true);

		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		startActivityForResult(intent, 11);
	}

	/**
	 * Loads the Raleway regular font from assets and applies it to the two buttons and the four
	 * edit fields.
	 */
	private void setTypeFace(){
		Typeface regular = Typeface.createFromAsset(getAssets(), "font/Raleway-Regular.ttf");

		change.setTypeface(regular);
		remove.setTypeface(regular);

		editname.setTypeface(regular);
		editlocation.setTypeface(regular);
		editphone.setTypeface(regular);
		editabout.setTypeface(regular);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (keyCode==android.view.KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

			// name is GONE only in edit mode, so back first leaves edit mode, prompting to save if
			// anything is queued, and only in view mode closes the screen.
			if(name.getVisibility() == View.GONE){
				System.out.println("======>"+ actions);
				if(actions.size()>0){
					AlertDialog.Builder builder = new AlertDialog.Builder(MyProfile.this);

					builder.setMessage("Do you want to save changes?").setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// OK starts the queue; the screen finishes when the last reply handler
							// sees an empty queue.
							processChanges();

						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// Cancel drops the queued changes, goes back to view mode and reloads
							// the cached values.
							actions.clear();
							myProfile();
							updateDBValues();
						}
					});
					final AlertDialog alert = builder.create();

					alert.show();
				}
				else{
					myProfile();
					updateDBValues();
				}

			}else{
				// finish() is called directly here, so the result intent set in onBackPressed is
				// not built on this path.
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Reply to photo removal. On success the local picture and blur files are deleted and the
	 * queue advances.
	 */
	private void parseRemoveJson(HalpResponse halpResponse){
		if(halpResponse.getResponseCode()!=AppConstants.NetworkResponse.SUCCESS
				&& halpResponse.getResponseCode()!=AppConstants.NetworkResponse.FAILURE){
			if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT ) {
				showAlert(getResources().getString(R.string.network_timeout));
			}
		}else{
			String result=halpResponse.getResponse();
			System.out.println("Response::::"+result);
			try{
				JSONObject jsonObj=new JSONObject(result);
				String status=jsonObj.getString("status");

				if(status.equals("success"))
				{
					FileUtil fileUtils=new FileUtil();
					File profilePic=new File(fileUtils.createProfileDirectory(),FileUtil.profilePic);

					// Deleting both local files keeps editProfile from showing Remove and
					// updatePhoto from drawing the old photo.
					if(profilePic.exists())
						profilePic.delete();

					File profilePicBlur=new File(fileUtils.createProfileDirectory(),FileUtil.profilePicBlur);
					if(profilePicBlur.exists())
						profilePicBlur.delete();

					realimage.setImageDrawable(getResources().getDrawable(R.drawable.user_temp));
					frameimage.setBackgroundDrawable(getResources().getDrawable(R.drawable.temp_trainer_profile_thumb_bg));
					remove.setVisibility(View.GONE);
					
				}else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
					return;
				}

				actions.remove(new String("remove"));

				// Finishes when the queue is empty; otherwise a pending photo upload runs before a
				// pending data update.
				if(actions.size() == 0){
					finish();
				}else if(actions.contains("camera"))
					change();
				else if(actions.contains("data"))
					data();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		if(!actions.contains("data"))
			actions.add("data");

	}

	/**
	 * Starts the first queued action only. Its reply handler removes its own entry and starts a
	 * remaining one, so the actions run one after another.
	 */
	private void processChanges(){
		if(actions.size() > 0){
			// Only the first entry is started here; the rest are started by the reply handlers.
			if(actions.get(0).equalsIgnoreCase("remove"))
				remove();
			else if(actions.get(0).equalsIgnoreCase("camera"))
				change();
			else if(actions.get(0).equalsIgnoreCase("data"))
				data();
		}
	}

	/**
	 * Posts the stored login id to REMOVE_PROFILE_PICTURE in the background and passes the reply
	 * to parseRemoveJson.
	 */
	public void remove(){
		HalpDB halpDB = new HalpDB(this);
		final String loginID = halpDB.getLoginID();
		final JSONObject  removeJson = new JSONObject();
		try {
			removeJson.put("login_id", loginID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AsyncTask <String, String, HalpResponse> profileUpdation = new AsyncTask<String, String, HalpResponse>(){
			ProgressDialog progressDialog = null; 
			NetworkManager manager =null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				manager = new NetworkManager(MyProfile.this);
				try{

					// This checks the task's own dialog field, which is always null at this point,
					// so a new dialog is shown for every removal.
					if(progressDialog == null){
						progressDialog = ProgressDialog.show(MyProfile.this, "", "Please wait...", true);
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {

								try{
									progressDialog.setCancelable(false);
								}
								catch(Exception ex){
									ex.printStackTrace();
								}

								return true;
							}
						});
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(removeJson.toString(),AppConstants.BASE_URL + AppConstants.REMOVE_PROFILE_PICTURE);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				parseRemoveJson(result);
			}

		};
		profileUpdation.execute();
	}

	/**
	 * Uploads the profile file with the login id and session token read from HalpDB; the reply
	 * string goes to parseImageJson.
	 */
	public void change(){
		HalpDB halpDB	=new HalpDB(MyProfile.this);
		// The shared login_id field is overwritten with the database value before the upload uses
		// it.
		login_id = halpDB.getLoginID();
		final String token = halpDB.getSessionToken();

		AsyncTask<String, String, String> imageUpload= new AsyncTask<String, String, String>() {
			ProgressDialog progressDialog=null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				try{
					if(progressDialog==null)
					{
						progressDialog = ProgressDialog.show(MyProfile.this, "", "Uploading Image...", true);
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {

								try{
									progressDialog.setCancelable(false);
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
								return true;
							}
						});
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(String... params) {

				HalpDB halpDB = new HalpDB(MyProfile.this);

				User user = halpDB.getUserCredentials();

				try{
					RequestQueue queue = HalpApplication.getInstance().getRequestQueue();

					System.out.println("user.getPhotoURL():::::::" + user.photoURL);
					if(user.photoURL!=null && !user.photoURL.isEmpty()){
						// Drops the cached response for the old photo URL from the shared request
						// queue, so the next load of that URL goes to the network.
						queue.getCache().remove(user.photoURL);
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				FileUtil fileUtil= new FileUtil();
				File destinationFile= new File(fileUtil.createProfileDirectory(), FileUtil.profilePic);

				UploadImage uploadImage=new UploadImage();
				// A static flag in AppConstants, set before the upload whatever its result.
				AppConstants.isProfileImageChanged=true;

				// The last argument tags the upload as coming from this screen.
				String response=uploadImage.uploadFile(destinationFile.getAbsolutePath(),login_id,token,"myprofile");

				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(progressDialog!=null)
					progressDialog.dismiss();

				parseImageJson(result);
			}

		};
		imageUpload.execute();
	}

	/**
	 * Shows the shared dialog only if none exists yet, then starts the data upload.
	 */
	public void data(){
		try{
			if(progressDialog == null){
				progressDialog = ProgressDialog.show(this, "", "Uploading Data...", true);
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface adialog, int keyCode, KeyEvent event) {

						try{
							progressDialog.setCancelable(false);
						}
						catch(Exception ex){
							ex.printStackTrace();
						}

						return true;
					}
				});
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		ReadEditedData();
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		if(userNew!=null)
		intent.putExtra("myreview_count", Integer.parseInt(userNew.reviews));
		else
			intent.putExtra("myreview_count", 0);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Only self is used here, turned into the text "self" by string concatenation in the profile
	 * URLs.
	 */
	private enum USER_TYPE{
		self,user,emp
	}

	/**
	 * Request codes for the list screens, distinct from the cropper's 11.
	 */
	private final int REQUEST_MY_REVIEWS   = 1000;
	private final int REQUEST_MY_PHOTOS    = 1001;
	private final int REQUEST_BEEN_HERE    = 1002;
	private final int REQUEST_BOOKMARKS    = 1003;
	private final int REQUEST_FOLLOWING    = 1004;
	private final int REQUEST_FOLLOWERS    = 1005;

	@Override
	protected void onResume() {
		super.onResume();

		AppConstants.setStatusBarColor(this);

		Log.e("REQUEST URL : ",AppConstants.PROFILE + "/"+login_id+"/"+USER_TYPE.self+"/"+login_id);

		doConnect(null, AppConstants.PROFILE+"/"+login_id+"/"+USER_TYPE.self+"/"+login_id, false);
		
		/****Analytics**/
		try {
			// Analytics failures are only logged and do not stop the screen.
			HalpApplication.getInstance().trackScreenView("My Profile");
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	private boolean isUpdatePhoto = true;
}
