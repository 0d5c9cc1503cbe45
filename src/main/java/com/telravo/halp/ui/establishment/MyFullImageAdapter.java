/*
 * Shows the viewer's own photos in a full-screen pager, one page per photo. Each page has the
 * large photo, the establishment's banner as the small image, the establishment name, and how long
 * ago the photo was posted. Tapping the large image fades the details panel out or back in, using
 * one open/closed flag shared by all pages. A delete icon shows only for photos whose self field
 * reads "yes". Deleting asks for confirmation, posts a JSON request from an AsyncTask, and on a
 * "success" status removes the photo and rebuilds every page; failures and timeouts show an alert.
 * The context must be a Photo activity, since a delete casts it to set its isUpdated field.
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
import com.telravo.halp.modal.MyPhotoDO;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.ui.profiles.Photo;
import com.telravo.halp.util.TimeConversion;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFullImageAdapter extends PagerAdapter {

    /**
     * Inflates pages, builds dialogs and the NetworkManager, and is cast to Photo when a delete
     * starts.
     */
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Backing list held by reference; successful deletes remove from this same object, and
     * refreshGallery replaces it.
     */
    private ArrayList<MyPhotoDO> listPhotos;

    /**
     * fadeIn and fadeOut are loaded once and shared by every page's details toggle, so each tap
     * installs a fresh listener on the shared instance.
     */
    private Animation slideUp, slideDown, fadeIn, fadeOut;
    /**
     * True while the details are shown, so the next tap on any page fades them out.
     */
    private boolean isOpened = true;

    private String _user_id = "";
    /**
     * Sent as login_id when a delete is requested.
     */
    private String _login_id = "";

    /**
     * Stores its arguments and loads the animations once for the adapter's whole life.
     */
    public MyFullImageAdapter(Context _mContext,
                              ArrayList<MyPhotoDO> listPhotos, String user_id, String login_id) {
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
        // A null list gives zero pages; a list of 3 photos gives 3.
        return (listPhotos != null) ? listPhotos.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated root view itself, so the two are compared by identity.
        return view == ((RelativeLayout) object);
    }

    /**
     * Puts the shared flag back to "shown", so the following tap hides the details.
     */
    public void resetOpenState() {
        isOpened = true;
    }

    /**
     * Because getItemPosition returns POSITION_NONE, this notify makes the pager discard and
     * rebuild all pages.
     */
    public void refreshGallery(ArrayList<MyPhotoDO> listPhotos) {
        this.listPhotos = listPhotos;
        notifyDataSetChanged();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The pager only asks for positions from 0 to getCount() minus 1.
        final MyPhotoDO galleryPhotoDO = listPhotos.get(position);

        // Inflated without attaching; the pager gets the view through the addView call below.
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

        loadImage(imgBigImage, galleryPhotoDO.photo_url);
        // The small image shows the establishment's banner rather than a user thumbnail.
        loadImage(imgSmallThumb, galleryPhotoDO.banner_url);

        // The delete icon depends on the photo's self flag, not on a user id: "YES" or "Yes" show
        // it, and any other value hides it.
        if (galleryPhotoDO.self.equalsIgnoreCase("yes")) {
            ivDelete.setVisibility(View.VISIBLE);
        } else {
            ivDelete.setVisibility(View.GONE);
        }
        // The name line always shows the establishment, whoever owns the photo.
        tvUserName.setText(galleryPhotoDO.establishment_name);
        // posted_on is turned into a relative time text by TimeConversion.
        tvAddedOn.setText(TimeConversion
                .getElapsedTimeString(galleryPhotoDO.posted_on));

        ivDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The page's photo itself is passed, so the reply removes that photo even when
                // another delete has shifted the positions meanwhile.
                removeImageDialog(galleryPhotoDO.index_id, _login_id,
                        galleryPhotoDO.photo_url, galleryPhotoDO);
            }
        });

        // Each page is built with its details shown.
        llDetails.setVisibility(View.VISIBLE);

        imgBigImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops a fade in progress, so a rapid second tap reverses direction immediately.
                llDetails.clearAnimation();
                if (isOpened) {
                    isOpened = false;
                    // The listener is attached right after starting; it replaces whatever listener
                    // the previous tap left on the shared animation.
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
                            // Keeps the panel hidden after the fade; otherwise the view would be
                            // drawn again once the animation ends.
                            llDetails.setVisibility(View.GONE);
                        }
                    });
                } else {
                    isOpened = true;
                    llDetails.startAnimation(fadeIn);
                    fadeIn.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // Made visible as the fade starts so the fade-in is seen.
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

        // This root view is the key later given to isViewFromObject and destroyItem.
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
     * Passes the URL and the application's shared Volley ImageLoader to the view, which loads the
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
     * Confirmation that cannot be cancelled by back or outside taps; only OK proceeds. The
     * reviewID argument is the photo's index_id.
     */
    private void removeImageDialog(final String reviewID,
                                   final String loginID, final String imageUrl, final MyPhotoDO photo) {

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
     * Posts {"login_id":…, "review_id":…, "photos":[imageUrl]} to BASE_URL plus
     * REVIEW_PHOTOS_DELETE, then passes the reply and the photo to parseRemoveImageJson.
     */
    private void callRemovePhoto(String review_id, String login_id,
                                 String imageUrl, final MyPhotoDO photo) {
        ((Photo) mContext).isUpdated = true;

        // Built before the task starts and kept final so the worker thread can read it.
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

        // onPreExecute creates the manager on the main thread, doInBackground performs the
        // blocking POST, and onPostExecute returns to the main thread to parse.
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
                // Back on the main thread, where the list and the pager may be changed.
                parseRemoveImageJson(response, photo);
            }
        }.execute();
    }

    /**
     * Both SUCCESS and FAILURE codes carry a body whose "status" decides the outcome; "success"
     * removes the photo and "failure" shows the server's "message". TIMEOUT shows the
     * network_timeout string. Other codes and other status values change nothing.
     */
    private void parseRemoveImageJson(HalpResponse halpResponse, MyPhotoDO photo) {
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
                || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String response = halpResponse.getResponse();
            System.out.println("RESPONSE : " + response);
            JSONObject jsonObj;
            try {
                // Unparseable bodies or missing keys are only logged.
                jsonObj = new JSONObject(response);
                String status = jsonObj.getString("status");

                if (status.equals("success")) {
                    // Removes the page's photo, then rebuilds the pager so later pages shift down by
                    // one; for example, deleting page 2 of 5 leaves 4 pages.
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
            showAlert(mContext.getResources().getString(R.string.network_timeout));
        }

    }

    /**
     * Single OK button that only closes the dialog, which back or an outside tap cannot dismiss.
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
