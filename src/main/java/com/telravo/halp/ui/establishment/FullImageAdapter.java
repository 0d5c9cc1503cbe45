/*
 * Shows one full-screen pager page per gallery photo: the large image, the uploader's thumbnail,
 * the uploader's name and how long ago the photo was posted. Tapping the large image fades the
 * details panel out or back in. A single open/closed flag is shared by all pages for this. When
 * the viewer uploaded the photo, a delete icon appears. Confirming deletion posts a JSON request
 * from an AsyncTask; on a "success" status the photo is removed from the list and every page is
 * rebuilt, while failures and timeouts show an alert. The context must be an ImageListActivity,
 * because a delete casts it to set its isUpdated field.
 */
package com.telravo.halp.ui.establishment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.GalleryPhotoDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.ImageListActivity;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullImageAdapter extends PagerAdapter {

	/**
	 * Used to inflate pages and build dialogs and the NetworkManager, and cast to
	 * ImageListActivity when a delete starts.
	 */
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Backing list held by reference; a successful delete removes from this same list object, and
	 * refreshGallery swaps it.
	 */
	private ArrayList<GalleryPhotoDO> listPhotos;

	/**
	 * fadeIn and fadeOut are loaded once and reused by every page's details toggle, so each tap
	 * replaces their single listener.
	 */
	private Animation slideUp, slideDown, fadeIn, fadeOut;
	/**
	 * True means the details are shown, so the next tap on any page fades them out.
	 */
	private boolean isOpened = true;

	/**
	 * Compared case-insensitively with each photo's user_id to decide whether the viewer owns it.
	 */
	private String _user_id = "";
	/**
	 * Sent as login_id in the delete request.
	 */
	private String _login_id = "";

	public FullImageAdapter(Context _mContext,
			ArrayList<GalleryPhotoDO> listPhotos, String user_id, String login_id) {
		this.mContext = _mContext;
		this.listPhotos = listPhotos;
		this._user_id = user_id;
		this._login_id = login_id;

		slideUp = AnimationUtils.loadAnimation(mContext, R.anim.top_up);
		slideDown = AnimationUtils.loadAnimation(mContext, R.anim.top_down);

		fadeIn = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_in);
		fadeOut = AnimationUtils.loadAnimation(mContext,
				android.R.anim.fade_out);
	}

	@Override
	public int getCount() {
		// A null list counts as zero pages; with 5 photos the pager has 5 pages.
		return (listPhotos != null) ? listPhotos.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated root itself as the page key, so identity comparison
		// suffices.
		return view == ((RelativeLayout) object);
	}

	/**
	 * After this the next tap fades the details out, whatever the last page left the flag at.
	 */
	public void resetOpenState() {
		isOpened = true;
	}

	/**
	 * Because getItemPosition returns POSITION_NONE, the notify rebuilds every page from the new
	 * list.
	 */
	public void refreshGallery(ArrayList<GalleryPhotoDO> listPhotos) {
		this.listPhotos = listPhotos;
		notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {

		final GalleryPhotoDO galleryPhotoDO = listPhotos.get(position);

		// The page is inflated with attachToRoot false and added to the pager explicitly further
		// down.
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.full_image, container,
				false);

		final NetworkImageView imgBigImage = (NetworkImageView) viewLayout
				.findViewById(R.id.imgBigImage);

		final NetworkImageView imgSmallThumb = (NetworkImageView) viewLayout
				.findViewById(R.id.imgSmallThumb);

		ImageView ivDelete = (ImageView) viewLayout.findViewById(R.id.ivDelete);
		final LinearLayout llDetails = (LinearLayout) viewLayout
				.findViewById(R.id.llDetails);
		RalewaySemiBoldTextView tvUserName = (RalewaySemiBoldTextView) viewLayout
				.findViewById(R.id.tvUserName);
		RalewaySemiBoldTextView tvAddedOn = (RalewaySemiBoldTextView) viewLayout
				.findViewById(R.id.tvAddedOn);

		loadImage(imgBigImage, galleryPhotoDO.establishment_photo);
		loadImage(imgSmallThumb, galleryPhotoDO.user_thumb);

		// A null photo user_id compares unequal, so such photos show the uploader name and no
		// delete icon.
		if (_user_id.equalsIgnoreCase(galleryPhotoDO.user_id)) {
			ivDelete.setVisibility(View.VISIBLE);
			tvUserName.setText("You");
		} else {
			ivDelete.setVisibility(View.GONE);
			tvUserName.setText(galleryPhotoDO.uploaded_by);
		}

		tvAddedOn.setText(TimeConversion
				.getElapsedTimeString(galleryPhotoDO.posted_on));

		ivDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The page's photo itself is passed, so the reply removes that photo even when
				// another delete has shifted the positions meanwhile.
				removeImageDialog(galleryPhotoDO.index_id, _login_id,
						galleryPhotoDO.establishment_photo, galleryPhotoDO);
			}
		});

		// Each newly built page starts with its details panel shown.
		llDetails.setVisibility(View.VISIBLE);

		imgBigImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Cancels a fade still running, so a quick second tap starts the opposite fade at
                // once.
                llDetails.clearAnimation();
				if (isOpened) {
					isOpened = false;
					llDetails.startAnimation(fadeOut);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// Hides the panel once faded; without this it would reappear when the
							// animation ends.
							llDetails.setVisibility(View.GONE);
						}
					});
				} else {
					isOpened = true;
					llDetails.startAnimation(fadeIn);
					fadeIn.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
							// Made visible as the fade begins so the fade-in can be seen.
							llDetails.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {

						}
					});
				}
			}
		});

		((ViewPager) container).addView(viewLayout);

		// This root view is the key that isViewFromObject and destroyItem receive.
		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

	private void loadImage(final TouchImageView imageView, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();

        imageView.setImageUrl(imageURL, imageLoader);
	}

    /**
     * Hands the URL and the app-wide Volley ImageLoader to the view, which fetches and shows the
     * image asynchronously.
     */
    private void loadImage(final NetworkImageView imageView, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();

        imageView.setImageUrl(imageURL, imageLoader);
    }

	// Forces every page to be re-created on notifyDataSetChanged()
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Non-cancelable confirmation; only OK goes on to callRemovePhoto, and Cancel just closes the
	 * dialog. The reviewID argument receives the photo's index_id.
	 */
	private void removeImageDialog(final String reviewID,
			final String loginID, final String imageUrl, final GalleryPhotoDO photo) {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("Do you want to delete the image?")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callRemovePhoto(reviewID, loginID, imageUrl, photo);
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

	/**
	 * Sends a body of the form {"login_id":…, "review_id":…, "photos":[imageUrl]} to the delete
	 * endpoint, then hands the reply to parseRemoveImageJson.
	 */
	private void callRemovePhoto(String review_id, String login_id,
			String imageUrl, final GalleryPhotoDO photo) {
		((ImageListActivity) mContext).isUpdated = true;

		// The body is built on the main thread before the task starts; it is final so the
		// background step can read it.
		final JSONObject removeImageJson = new JSONObject();
		JSONArray photos = new JSONArray();
		photos.put(imageUrl);
		try {
			removeImageJson.put("login_id", login_id);
			removeImageJson.put("review_id", review_id);
			removeImageJson.put("photos", photos);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		System.out.println("REMOVE IMAGE REQUEST : "
				+ removeImageJson.toString());

		// onPreExecute and onPostExecute run on the main thread and doInBackground on a worker
		// thread, so only the POST leaves the main thread.
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(mContext);
			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = null;
				response = manager.requestPost(removeImageJson.toString(),
						AppConstants.BASE_URL
								+ AppConstants.REVIEW_PHOTOS_DELETE);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse response) {
				super.onPostExecute(response);
				System.out.println("==result==>" + response);
				// Runs on the main thread, where the list change and the pager notify have to
				// happen.
				parseRemoveImageJson(response, photo);
			}
		}.execute();
	}

	/**
	 * SUCCESS and FAILURE codes both carry a JSON body whose "status" decides the outcome. TIMEOUT
	 * shows a stored message, and any other code, or any other status, does nothing.
	 */
	private void parseRemoveImageJson(HalpResponse halpResponse, GalleryPhotoDO photo) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String response = halpResponse.getResponse();
			System.out.println("RESPONSE : " + response);
			JSONObject jsonObj;
			try {
				// A body that is not JSON or has no "status" is only printed to the log.
				jsonObj = new JSONObject(response);
				String status = jsonObj.getString("status");

				if (status.equals("success")) {
					// Removes the page's photo, then rebuilds the pager so every page gets its new
					// index.
					listPhotos.remove(photo);
					refreshGallery(listPhotos);
				} else if (status.equals("failure")) {
					String message = jsonObj.getString("message");
					showAlert(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			// The timeout text comes from the network_timeout string resource.
			showAlert(mContext.getResources().getString(R.string.network_timeout));
		}

	}

	/**
	 * One-button alert that cannot be dismissed by back or an outside tap; OK only closes it.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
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

}
