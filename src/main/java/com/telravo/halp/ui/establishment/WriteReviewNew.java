/*
 * Lets a user write or edit a review of an establishment and attach up to seven photos, each
 * uploaded to the server as soon as it is cropped. onCreate reads the intent extras and builds
 * seven photo slots in llImages, each tagged with an ImageTag. Tapping an empty slot records
 * clickedPosition and starts a capture, and onActivityResult takes the camera or gallery result
 * through crop and then upload; the upload reply fills imageUploadedURL at that slot. Tapping a
 * filled slot asks the server to remove that photo. The tick posts the text, and on success the
 * updated review with its photo URLs is handed back to the caller as a ReviewParcel.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Review;
import com.telravo.halp.modal.ReviewParcel;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.network.UploadImage;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.HALPCamera;
import com.telravo.halp.util.CropImage;
import com.telravo.halp.util.FileUtil;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteReviewNew extends Activity implements OnClickListener{
	
	private Context mContext;
	/**
	 * Values come from the intent extras. The reviewId is replaced by the review_id in each
	 * successful upload reply, so later save and remove requests carry that id. A type of "edit"
	 * selects edit mode.
	 */
	private String loginId, establishmentId, reviewId, type;
	private RalewayRegularTextView tvHeader;
	
	/**
	 * Holds one URL per slot, indexed by slot position, with null meaning the slot is empty. It
	 * feeds both the URL list returned after saving and the photo list sent in remove requests.
	 */
	private String[] imageUploadedURL;
	/**
	 * Holds the slot of the last tap and stays -1 until a slot is tapped. The capture, crop and
	 * upload steps and the remove reply all read it when they run, and they act only on that slot.
	 */
	private int clickedPosition = -1;
	private String displayImageUri;
	/**
	 * REQUEST_CROP_IMAGE tells the crop result apart from the camera and gallery codes in
	 * onActivityResult. MAX_IMAGE_COUNT sets the number of slots, the URL array size and the slot
	 * width.
	 */
	private final int REQUEST_CROP_IMAGE = 2017,MAX_IMAGE_COUNT = 7;
	
	private LinearLayout llImages;
	/**
	 * Stays an empty Review unless edit mode copies the parcel into it. Its fields are copied into
	 * the ReviewParcel returned after a save.
	 */
	private Review singleReview = new Review();
	private ImageView ivOk;
	private EditText etReview;
	
	/**
	 * These tags are passed to showAlert and decide what its positive button does.
	 */
	private final String FROM_BACK = "back", FROM_REMOVE = "remove";
	
	/**
	 * isReviewEdited is set after a successful upload or removal. isTextEdited follows whether the
	 * field holds text. Either flag makes back ask before leaving.
	 */
	private boolean isReviewEdited = false, isTextEdited = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_review_new);
		mContext = this;
		 
		// The array must exist before bindControls draws the slots, because drawing writes an
		// entry for every slot.
		imageUploadedURL = new String[MAX_IMAGE_COUNT];
		// Views are looked up first because the listener setup and the binding both use them.
		// extractBundle runs before bindControls because binding reads type and singleReview.
		initializeControls();
		setClickListeners();
		extractBundle();
		bindControls();
	}

	private void initializeControls(){
		llImages = (LinearLayout)findViewById(R.id.llImages);
		etReview = (EditText)findViewById(R.id.etReview);
		tvHeader = (RalewayRegularTextView)findViewById(R.id.tvHeader);
		ivOk = (ImageView)findViewById(R.id.ivOk);
		AppConstants.setFont(etReview, false);
	}
	
	private void setClickListeners(){
		ivOk.setOnClickListener(this);
	}
	
	private void extractBundle(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			loginId = bundle.getString("loginid");
			establishmentId = bundle.getString("establishmentid");
			reviewId = bundle.getString("reviewid");
			type = bundle.getString("type");
			
			// Only a type of "edit", in any letter case, copies the parcel. Any other type keeps
			// the empty default review.
			if(type != null && type.equalsIgnoreCase("edit")){
				singleReview = getParcelData(bundle);
			}
		}
	}
	
	private void bindControls(){
		tvHeader.setText("Write Review");
		if(type != null && type.equalsIgnoreCase("edit")){
			// In edit mode with no network, neither the text nor the slots are drawn, so llImages
			// stays empty. The alert's only button just dismisses it, because from is null.
			if(NetworkUtility.isNetAvailable(mContext)){
				etReview.setText(singleReview.review);
				drawImageLayout(true,singleReview);
			}else{
				showAlert("Internet connection not available.", "Ok", null, null, null, 0);
			}
		}else{
			drawImageLayout(false, null);
		}
		
		// The watcher is added after the edit-mode setText, so pre-filled text does not set
		// isTextEdited. Clearing the field back to empty resets the flag.
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				System.out.println("afterTextChanged "+s.toString());
				if(s != null && s.toString().length() > 0){
					isTextEdited = true;
				}else{
					isTextEdited = false;
				}
			}
		};
		etReview.addTextChangedListener(textWatcher);
	}
	
	/**
	 * Copies the "review" parcelable into a Review. The address moves from establishment_address
	 * to est_address. user_thumb_url holds the photo URLs that the slots show in edit mode.
	 */
	private Review getParcelData(Bundle bundle) {
		ReviewParcel review = bundle.getParcelable("review");
		Review singleReview = new Review();
		singleReview.review_id = review.review_id;
		singleReview.establishment_id = review.establishment_id;
		singleReview.banner_url = review.banner_url;
		singleReview.establishment_name = review.establishment_name;
		singleReview.est_address = review.establishment_address;
		singleReview.posted_on = review.posted_on;
		singleReview.review = review.review;
		singleReview.remaining_count = review.remaining_count;
		singleReview.comments = review.comments;
		singleReview.user_thumb_url = review.user_thumb_url; 
		return singleReview;
	}
	
	/**
	 * This method is used to dynamically draw image layout
	 * @param isEdit : whether existing review images are shown
	 * @param reviewData : review being edited
	 */
	
	private void drawImageLayout(boolean isEdit,Review reviewData){
		// Example: a width of 1080 px and a density of 3 give padding 30 and imageWidth (1080 -
		// 240) / 7 = 120. The eight paddings cover the seven left margins plus one more gap.
		int screenWidth = getResources().getDisplayMetrics().widthPixels;
	    int padding = (int) (10 * getResources().getDisplayMetrics().density);
	    int imageWidth = (screenWidth-(padding*8))/MAX_IMAGE_COUNT;
		
		// A single LayoutParams is shared by all seven slots, so every slot is the same square
		// size with a left margin only.
		RelativeLayout.LayoutParams lp = new LayoutParams(imageWidth, imageWidth);       
        lp.setMargins(padding, 0, 0, 0);
        
        for(int i=0;i<MAX_IMAGE_COUNT;i++){
        	 View child = getLayoutInflater().inflate(R.layout.item_review_image, null);
        	 final RelativeLayout rlMain = (RelativeLayout)child.findViewById(R.id.rlMain);
        	 final NetworkImageView imageview = (NetworkImageView)child.findViewById(R.id.image);
        	 final ImageView remove = (ImageView)child.findViewById(R.id.remove);
        	 rlMain.setLayoutParams(lp);
        	 
        	 ImageTag imageTag = new ImageTag();
        	 imageTag.position = i;
        	 
     		// A slot is filled only in edit mode, and only when the review has a non-empty URL at
     		// that index. For example, two URLs fill slots 0 and 1 and leave slots 2 to 6 with the
     		// add icon.
     		if(isEdit && reviewData.user_thumb_url.size() > 0 && reviewData.user_thumb_url.size() > i && reviewData.user_thumb_url.get(i).length() > 0 ){
     			imageTag.imageUrl = reviewData.user_thumb_url.get(i);
     			imageTag.isFilled = true;
     			
     			loadImage(imageview, reviewData.user_thumb_url.get(i));
     			imageUploadedURL[i] = reviewData.user_thumb_url.get(i);
     			remove.setImageResource(R.drawable.icon_write_review_remove_photo);
     		}else{
     			imageUploadedURL[i] = null;
     			imageTag.imageUrl = "";
     			imageTag.isFilled = false;
     			remove.setImageResource(R.drawable.icon_write_review_add_photo);
     		}
     		
     		// The tag holds the slot's position and state. The click handler reads it at click
     		// time, so it sees later changes made by the upload and remove replies.
     		rlMain.setTag(imageTag);
     		llImages.addView(child);
     		
     		rlMain.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ImageTag imageTag = (ImageTag)rlMain.getTag();
					// clickedPosition is recorded before either branch, because removeImages and
					// the capture steps all read it afterwards.
					clickedPosition = imageTag.position;
					
					if(imageTag.isFilled){
						showAlert("Do you want to remove image?", "Ok", "Cancel", FROM_REMOVE, llImages,imageTag.position);
					}else{
						takePicture();
					}
				}

			});
        }
	}
	
	/**
	 * Capture starts only after a slot has been tapped. The fixed file name FileUtil.review_pic is
	 * passed, and the result returns through onActivityResult.
	 */
	private void takePicture(){
		HALPCamera camera = new HALPCamera(mContext);
		if(clickedPosition > -1){
			camera.startCamera(FileUtil.review_pic);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		case R.id.ivOk:{
			// The text is trimmed, so whitespace alone counts as empty and brings up the prompt
			// instead of a save.
			String strReview = etReview.getText().toString().trim();
			if(strReview != null && !strReview.isEmpty()){
				postReview(strReview);
			}else{
				showAlert("Please enter your review", "Ok", null, null, null, 0);
			}
		}
		break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// With photo changes or text present, back asks before leaving. Otherwise it leaves at
		// once.
		if(isReviewEdited || isTextEdited ){
			 showAlert("Do you want to discard the changes?", "Ok", "Cancel", FROM_BACK, null, 0);
		}else{
			super.onBackPressed();
		}
	}
	
	/**
	 * This method is used to Post/Save Reviews 
	 */
	private void postReview(final String strReview) {
		/** Creating Review JSON**/
		final JSONObject reviewJson = new JSONObject();
		try{
			// The body carries login, establishment and review ids with the text. JSON errors are
			// only printed, so the request is still sent with whatever was added.
			reviewJson.put("login_id",loginId);
			reviewJson.put("establishment_id",establishmentId);
			reviewJson.put("review_id", reviewId);
			reviewJson.put("review", strReview);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		System.out.println("POST REVIEW REQUEST : "+reviewJson.toString());
		
		AsyncTask<String, String, HalpResponse> postReview = new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(mContext);
				try {
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(mContext, "",
								"Loading...", true);
						// The listener consumes every key, back included, and returns true, so the
						// loading dialog cannot be closed from the keyboard while the save runs.
						progressDialog.setOnKeyListener(new OnKeyListener() {

							@Override
							public boolean onKey(DialogInterface adialog,
									int keyCode, KeyEvent event) {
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
				 // The request runs on the background thread and posts the JSON to BASE_URL +
				 // ESTABLISHMENT_REVIEW_SAVE.
				 HalpResponse response = manager.requestPost( reviewJson.toString(), AppConstants.BASE_URL+ AppConstants.ESTABLISHMENT_REVIEW_SAVE);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// The response is parsed before the dialog is dismissed. On success, parsing also
				// finishes the activity.
				parseResponseJson(result);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

		};
		postReview.execute();
	}

	/**
	 * This method is used to parse the save review response
	 * @param halpResponse
	 */
	
	public void parseResponseJson(HalpResponse halpResponse) {

		// Both SUCCESS and FAILURE codes are parsed, because the body carries its own status.
		// Other codes, and any status other than "success", leave the screen open without a
		// message.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE){
			String result = halpResponse.getResponse();
			System.out.println("RESPONSE : " + result);
			JSONObject reviewJson;
			try{
				reviewJson = new JSONObject(result); 
				String status = reviewJson.getString("status");
				if (status.equals("success")) {
					// Compacts the slots in order. For example, with slots 1 and 4 filled, the
					// list holds those two URLs, slot 1's first.
					ArrayList<String> imageUrls = new ArrayList<String>();
					for(int i=0;i<imageUploadedURL.length;i++){
						if(imageUploadedURL[i] != null){
							imageUrls.add(imageUploadedURL[i]);
						}
					}
					Intent intent = new Intent();
					// The text is read again from the field, trimmed. In new-review mode the other
					// fields come from the empty default Review.
					ReviewParcel updatedReveiw = new ReviewParcel(singleReview.review_id, singleReview.establishment_id,singleReview.banner_url, singleReview.establishment_name,singleReview.est_address, singleReview.posted_on, etReview.getText().toString().trim(),singleReview.remaining_count, singleReview.comments,imageUrls);
					
					intent.putExtra("review",updatedReveiw);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				AppConstants.showToastMessage("Error occured while saving review.");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so the slot keeps its previous state.
		if (resultCode == RESULT_OK) {
			// Image captured with the camera
			if (requestCode == HALPCamera.REQUEST_CAMERA) {
				// A camera result goes straight to crop, which reads the fixed review_pic file.
				startCropImage();
			} else if (requestCode == HALPCamera.REQUEST_GALLERY) {
				if (data != null) {
					processImageFromGallery(data.getData());
				}
			} else if (requestCode == REQUEST_CROP_IMAGE) {
				// A finished crop starts the upload of the same fixed file.
				uploadCroppedImage();
			}
		}
	}
	
	/**
	 * Opens CropImage on review_pic in the directory from createProfileDirectory. The scale flag
	 * and the 1:1 aspect extras ask for a square crop, and the result returns with
	 * REQUEST_CROP_IMAGE.
	 */
	private void startCropImage() {
		Intent intent = new Intent(this, CropImage.class);
		FileUtil fileUtil = new FileUtil();
		if (clickedPosition > -1) {
			intent.putExtra("image-path", new File(
					fileUtil.createProfileDirectory(), FileUtil.review_pic)
					.getPath());
			intent.putExtra("scale", true);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			startActivityForResult(intent, REQUEST_CROP_IMAGE);
		}
	}
	
	private void processImageFromGallery(Uri selectedImageURI) {
		// The picked file is copied over review_pic so the crop and upload steps use the same
		// fixed path as a camera capture. A provider that gives no file path has its picture read
		// from the uri instead.
		String sourcePath = getRealPathFromURI(selectedImageURI);
		FileUtil fileUtil = new FileUtil();
		if (clickedPosition > -1) {
			File destinationFile = new File(fileUtil.createProfileDirectory(),
					FileUtil.review_pic);
			if (sourcePath != null) {
				fileUtil.copyFile(new File(sourcePath), destinationFile);
			} else {
				try {
					fileUtil.copy(getContentResolver().openInputStream(selectedImageURI), destinationFile);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Tells the media scanner about the copied file: a single-file scan on KitKat and
			// later, or a broadcast for the whole external storage before it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				/* Write for KitKat os */
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(destinationFile);
				mediaScanIntent.setData(contentUri);
				sendBroadcast(mediaScanIntent);
			} else {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));
			}

			startCropImage();
		}
	}
	
	/**
	 * Uploads review_pic for the tapped slot. Example: establishment "12", login "34" and review
	 * "56" give parameters "12/34/56". A null reviewId becomes the text "null" through string
	 * concatenation.
	 */
	private void uploadCroppedImage() {
		FileUtil fileUtil = new FileUtil();
		if (clickedPosition > -1) {
			File destinationFile = new File(fileUtil.createProfileDirectory(),
					FileUtil.review_pic);
			displayImageUri = destinationFile.getAbsolutePath();

			final String parameters = establishmentId + "/" + loginId + "/"
					+ reviewId;
			HalpDB halpDB = new HalpDB(mContext);
			// The session token is read from the local database and sent with the upload.
			final String token = halpDB.getSessionToken();

			if (displayImageUri != null && !displayImageUri.isEmpty()) {
				AsyncTask<String, Integer, String> imageUploader = new AsyncTask<String, Integer, String>() {

					ProgressDialog progressDialog = null;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						if (progressDialog == null) {
							progressDialog = ProgressDialog.show(mContext, "",
									"Please wait...", true);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
						}
					}

					@Override
					protected String doInBackground(String... params) {
						UploadImage uploadImage = new UploadImage();
						String response = uploadImage.uploadFile(displayImageUri,
								parameters, token, "review");
						return response;
					}

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The dialog is closed before parsing, so it closes whatever the reply
						// holds.
						parseImageUploadJson(result);
					}
				};
				imageUploader.execute();
			} else {
				AppConstants.showToastMessage("Error occured while uploading image.");
			}
		}
	}
	
	private void parseImageUploadJson(String result){
		JSONObject resultJson;
		try {
			resultJson = new JSONObject(result);
			// On success, the slot at clickedPosition switches to the remove icon and gets the
			// returned photo_url. Any other status leaves the slot empty and shows no message.
			if (resultJson.getString("status").equalsIgnoreCase("success")) {
				isReviewEdited = true;
				// Child index matches slot position because drawImageLayout added slots 0 to 6 in
				// order.
				final RelativeLayout rlMain = (RelativeLayout) llImages.getChildAt(clickedPosition).findViewById(R.id.rlMain);
				final NetworkImageView imageview = (NetworkImageView) rlMain.findViewById(R.id.image);
				final ImageView remove = (ImageView) rlMain.findViewById(R.id.remove);
				remove.setImageResource(R.drawable.icon_write_review_remove_photo);
				String imageUrl = resultJson.getString("photo_url");

				imageUploadedURL[clickedPosition] = imageUrl;
				// The reply's review_id replaces reviewId, so later uploads, removals and the save
				// all point at the review this photo was attached to.
				reviewId = resultJson.getString("review_id");
				ImageTag imageTag = (ImageTag)rlMain.getTag();
				imageTag.isFilled = true;
				imageTag.imageUrl = imageUrl;
				loadImage(imageview, imageUploadedURL[clickedPosition]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to remove posted image
	 * @param deletePosition : position of image to be removed
	 * @param isRemoveAll : is remove all or not
	 */
	private void removeImages(int deletePosition, boolean isRemoveAll){
		// Builds {login_id, review_id, photos}. Remove-all sends every non-null slot URL, which in
		// edit mode includes the review's existing photos; a single removal sends only that slot's
		// URL.
		JSONObject removeImageJson = new JSONObject();

		JSONArray photoArray = new JSONArray();
		if(isRemoveAll){// delete all
			for(int i=0;i<imageUploadedURL.length;i++){
				if(imageUploadedURL[i] != null){
					photoArray.put(imageUploadedURL[i]);
				}
			}
		}else{	// delete particular
			photoArray.put(imageUploadedURL[deletePosition]);
		}
		
		try {
			removeImageJson.put("login_id", loginId);
			removeImageJson.put("review_id", reviewId);
			removeImageJson.put("photos",photoArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		System.out.println("REMOVE ALL REQUEST : "+removeImageJson.toString());
		
		AsyncTask<String, String, HalpResponse> removeImageTask = new AsyncTask<String, String, HalpResponse>() {
			
			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(getApplicationContext());
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(mContext, "","Please wait...", true);
					progressDialog.setCancelable(false);
					progressDialog.setCanceledOnTouchOutside(false);
				}
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				
				// The request runs on the background thread and posts to BASE_URL +
				// ESTABLISHMENT_REVIEW_REMOVE.
				HalpResponse response = manager.requestPost(removeImageJson.toString(), AppConstants.BASE_URL+ AppConstants.ESTABLISHMENT_REVIEW_REMOVE);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// isRemoveAll is captured from the enclosing method parameter, which is
				// effectively final. Removing all is the discard on back, so the activity
				// finishes whatever the answer.
				parseRemoveImagesJson(response,isRemoveAll);
				if (isRemoveAll) {
					finish();
				}

			}
		};
		removeImageTask.execute();
	}
	
	/**
	 * This method is used to parse removeImage response
	 * @param halpResponse
	 * @param isRemoveAll : is remove all or not
	 */
	private void parseRemoveImagesJson(HalpResponse halpResponse, boolean isRemoveAll)
	{
		// Uses the same code check as the save reply: only SUCCESS and FAILURE bodies are read as
		// JSON.
		if(halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			String result = halpResponse.getResponse();
			System.out.println(result);
			JSONObject removeObj;
			try{
				removeObj = new JSONObject(result); 
				String status = removeObj.getString("status");
				if (status.equals("success")) {
					isReviewEdited = true;
					// A single removal resets the slot to empty: null URL, cleared image, add icon
					// and reset tag, so the next tap starts a capture.
					if(!isRemoveAll){
						if(llImages !=  null && llImages.getChildCount() > 0){
							imageUploadedURL[clickedPosition] = null;
							RelativeLayout rlMain = (RelativeLayout)llImages.getChildAt(clickedPosition).findViewById(R.id.rlMain);
							ImageView remove = (ImageView)rlMain.findViewById(R.id.remove);
							NetworkImageView imageview = (NetworkImageView)rlMain.findViewById(R.id.image);
							// Resource 0 clears the shown drawable.
							imageview.setImageResource(0);
							remove.setImageResource(R.drawable.icon_write_review_add_photo);
							ImageTag imageTag = (ImageTag)rlMain.getTag();
			     			imageTag.isFilled = false;
			     			imageTag.imageUrl = "";
						}else{
							Log.e("WriteReviewNew","parseImageRemoveJson error");
						}
					}else{
						finish();
					}
				}else{
					// A non-success status shows a toast and leaves the slot as it was.
					AppConstants.showToastMessage("Error occured while removing images.");
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	private String getRealPathFromURI(Uri contentUri) {
		// Only the first row of the query is read, and its DATA column gives the file path, or null
		// when the provider has none.
		String[] proj = { MediaStore.Images.Media.DATA };
		// loadInBackground is called directly, so the query runs synchronously on the calling
		// thread.
		CursorLoader loader = new CursorLoader(mContext, contentUri, proj, null, null,
				null);
		Cursor cursor = loader.loadInBackground();
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String result = cursor.getString(column_index);
		cursor.close();
		Log.i("Selected Image Path : ", String.valueOf(result));
		return result;
	}
	
	/**
	 * This method is used to load Image using Volley library
	 * @param view
	 * @param imageURL
	 */
	
	public void loadImage(NetworkImageView view, String imageURL ){
		// Volley loads the URL into the view through the image loader shared by the application.
		ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
		view.setImageUrl(imageURL,imageLoader);
	}
	
	/**
	 * This is used to display alert
	 * @param message : message to be displayed
	 * @param posBtn : Positive button text
	 * @param negBtn : Negative button text
	 * @param from : from where alert is called
	 * @param llImages : Linear layout of images
	 * @param position : selected position
	 */
	
	private void showAlert(String message,String posBtn, String negBtn, final String from,final LinearLayout llImages,final int position) {     
		// The dialog cannot be cancelled, so only its buttons close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setCancelable(false);
	    builder.setPositiveButton(posBtn, new DialogInterface.OnClickListener() {
	    	
	        public void onClick(DialogInterface dialog, int id) {
	        		// Discarding after edits asks the server to remove all uploaded photos; the
	        		// activity finishes once that request has answered and its dialog is closed.
	        		if(from != null && from.equals(FROM_BACK)){	// finish this activity
	        			if(isReviewEdited){
	        				removeImages(0, true);
	        			}else{
	        				finish();
	        			}
	        		}else if(from != null && from.equals(FROM_REMOVE)){	// remove particular image
	        			removeImages(clickedPosition, false);
	        		}
	        	dialog.dismiss();
	        }
	    });
	    // A Cancel button is added only when negBtn is given. Single-button alerts pass a null
	    // from, so their Ok just dismisses.
	    if(negBtn != null && !negBtn.isEmpty()){
	    	
	    	builder.setNegativeButton(negBtn, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		           dialog.dismiss();
		        }
		    });
	    }
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		// Runs on every resume, not only at creation, so the status bar colour and the screen-view
		// event are applied again each time. Tracking errors are only printed.
		AppConstants.setStatusBarColor(this);
		try {
			HalpApplication.getInstance().trackScreenView("Write Review");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This is used to maintain each image view's position and url
	 */
	class ImageTag{
		
		/**
		 * position is the slot index, and imageUrl and isFilled mirror that slot's entry in
		 * imageUploadedURL.
		 */
		public int position;
		public String imageUrl;
		public boolean isFilled;
		
		/**
		 * The defaults describe an empty slot with no position yet. drawImageLayout sets the
		 * position for each slot.
		 */
		public ImageTag(){
			position = -1;
			imageUrl = "";
			isFilled = false;
		}
	}
}
