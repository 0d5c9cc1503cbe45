/*
 * Binds a list of establishment records to RecyclerView rows. Each row shows a banner fetched
 * through the application's shared Volley ImageLoader, the name, "locality, city", a distance in
 * km, a rating, and the photo and review counts. Tapping a row opens EstablishmentUI, but only
 * while AppConstants.getGPSStatus is true. The call icon asks for confirmation before dialing. The
 * bookmark icon posts a toggle request from an AsyncTask, and only a "success" reply flips the
 * record's book_mark flag and the icon. Binding, the click handlers and the response parser all
 * read the same list by the row position captured at bind time.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.AllEstablishments;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class EstablishmentAdapter extends RecyclerView.Adapter<EstablishmentAdapter.ViewHolder> implements OnClickListener {

    /**
     * Starts empty, so getItemCount is 0 until setData runs; rows are always read from this list
     * by index.
     */
    private ArrayList<AllEstablishments> establishmentList = new ArrayList<AllEstablishments>();
    private Activity activity = null;
    private NetworkImageView reviewerimage = null;
    private ProgressDialog progress = null;
    /**
     * Sent as the "tags" extra each time a row is opened; nothing in this class adds to it, so it
     * goes out empty.
     */
    private ArrayList<String> tagID = new ArrayList<String>();

    public EstablishmentAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so bookmark toggles in
     * parseActionResponse change the caller's record objects.
     */
    public void setData(ArrayList<AllEstablishments> establishmentlist) {
        this.establishmentList = establishmentlist;
    }

    /**
     * Looks up each child view once per inflated row, so rebinding a recycled row only sets
     * values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public NetworkImageView banner_url = null;
        public RalewaySemiBoldTextView establishment_rating = null;

        public ImageView camera = null;
        public RalewaySemiBoldTextView cameracount = null;

        public ImageView comments = null;
        public RalewaySemiBoldTextView commentscount = null;

        public RalewaySemiBoldTextView distance = null;

        public ImageView location = null;
        public RalewaySemiBoldTextView address = null;

        public RalewaySemiBoldTextView establishmentname = null;
        public ImageView bookmarks = null;

        public ImageView call = null;
        public RelativeLayout main = null;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            // Find by id all the views of item adapter

            banner_url = (NetworkImageView) itemLayoutView.findViewById(R.id.tag_image);
            establishment_rating = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.establishment_rating);

            camera = (ImageView) itemLayoutView.findViewById(R.id.camera);
            cameracount = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.cameracount);

            distance = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.distance);

            location = (ImageView) itemLayoutView.findViewById(R.id.location);
            comments = (ImageView) itemLayoutView.findViewById(R.id.comments);
            establishmentname = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.establishmentname);

            commentscount = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.commentscount);
            address = (RalewaySemiBoldTextView) itemLayoutView.findViewById(R.id.address);

            bookmarks = (ImageView) itemLayoutView.findViewById(R.id.bookmarks);

            call = (ImageView) itemLayoutView.findViewById(R.id.call);
            main = (RelativeLayout) itemLayoutView.findViewById(R.id.main);
        }
    }

    // Create new view holder
    @Override
    public EstablishmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root, the item layout's own layout_* attributes do not produce LayoutParams
        // here; the RecyclerView gives the row default params when it adds it.
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_allestablishment, null);

        // create ViewHolder

        ViewHolder viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    // Replace the contents of a view holder
    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

        AllEstablishments establishmentAll = new AllEstablishments();
        // The freshly constructed record is discarded at once; the row's data is the list entry at
        // this position.
        establishmentAll = establishmentList.get(position);

        String bannerUrl = establishmentAll.banner_url;
        loadImage(viewHolder.banner_url, bannerUrl);

        viewHolder.establishmentname.setText(establishmentAll.establishment_name);
        viewHolder.address.setText(establishmentAll.establishment_locality + ", " + establishmentAll.establishment_city);

        try {
            // The stored distance is multiplied by 1.60934 (miles to km) and shown with one
            // decimal in the default locale, e.g. "2" gives 3.21868 and shows "3.2km"; text that
            // is not a number shows "0.0km".
            viewHolder.distance.setText(String.format("%.1f", (Float.parseFloat(establishmentAll.distance) * 1.60934)) + "km");
        } catch (NumberFormatException e) {
            e.printStackTrace();
            viewHolder.distance.setText("0.0km");
        }
        try {
            // Like the distance, a non-numeric rating shows "0.0" instead.
            viewHolder.establishment_rating.setText("" + Float.parseFloat(establishmentAll.establishment_rating));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            viewHolder.establishment_rating.setText("0.0");
        }
        // The counts are shown exactly as the record holds them, as text.
        viewHolder.cameracount.setText(establishmentAll.total_photos);
        viewHolder.commentscount.setText(establishmentAll.total_reviews);

        // Each handler captures the bind-time position and looks the record up again only when the
        // tap happens.
        viewHolder.main.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                boolean gpsEnabled = AppConstants.getGPSStatus(activity);
                // With GPS off, the tap does nothing and no message is shown.
                if (gpsEnabled == true) {

                    AllEstablishments establishment = establishmentList.get(position);

                    Intent intent = new Intent(activity, EstablishmentUI.class);
                    intent.putExtra("establishmentid", establishment.establishment_id);
                    intent.putExtra("latitude", establishment.latitude);
                    intent.putExtra("longitude", establishment.longitude);
                    intent.putStringArrayListExtra("tags", tagID);
                    activity.startActivity(intent);
                }
            }
        });

        // Only "yes", in any letter case, shows the filled icon; any other value shows the empty
        // one.
        if (establishmentAll.book_mark.equalsIgnoreCase("yes")) {
            viewHolder.bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
        } else {
            viewHolder.bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
        }

        // Sends the opposite of the current flag: "yes" requests enable "no", and anything else
        // requests enable "yes". The icon is left alone here until the server answers.
        viewHolder.bookmarks.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AllEstablishments establishment = establishmentList.get(position);

                HalpDB halpDB = new HalpDB(activity);
                // The login ID comes from the local SQLite store and goes into every bookmark
                // request.
                String loginId = halpDB.getLoginID();

                String bookmark = establishment.book_mark;

                String action = "bookmark";
                JSONObject bookmarkJson = new JSONObject();
                try {
                    bookmarkJson.put("login_id", loginId);
                    bookmarkJson.put("establishment_id", establishment.establishment_id);
                    bookmarkJson.put("action", action);
                    if (bookmark.equalsIgnoreCase("yes")) {
                        bookmarkJson.put("enable", "no");
                    } else {
                        bookmarkJson.put("enable", "yes");
                    }
                    // Passes this row's bookmark view so the reply handler can change the icon
                    // without rebinding the row.
                    processAction(action, bookmarkJson.toString(), position, viewHolder.bookmarks);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        viewHolder.call.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Declared final so the dialog's Call button can read the phone number later.
                final AllEstablishments establishment = establishmentList.get(position);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The phone number is trimmed both for the message and for the tel: URI. Because
                // the dialog cannot be cancelled, back does not close it; only Cancel or Call
                // does.
                builder.setMessage(establishment.establishment_phone.trim()).setCancelable(false)
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        // ACTION_CALL places the call directly instead of opening the dialer,
                        // which needs the CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + establishment.establishment_phone.trim()));
                        activity.startActivity(intent);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Raises the bookmark and call icons above overlapping siblings in their parent, so they
        // draw on top and receive taps before the row does.
        viewHolder.bookmarks.bringToFront();
        viewHolder.call.bringToFront();
    }

    // Return the size arraylist
    @Override
    public int getItemCount() {
        return establishmentList.size();
    }

    /**
     * Does nothing; row taps are handled by the per-view listeners set in onBindViewHolder.
     */
    @Override
    public void onClick(View v) {

    }

    /**
     * NetworkImageView loads the URL through the shared loader; when a recycled row gets a new
     * URL, the old row's image request is replaced.
     */
    public void loadImage(NetworkImageView view, String imageURL) {
        ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
        view.setImageUrl(imageURL, imageLoader);
    }

    /**
     * onPreExecute runs on the UI thread: it creates the NetworkManager and shows a progress
     * dialog. doInBackground posts the JSON to BASE_URL + ESTABLISHMENT_SAVE_ACTIONS off the main
     * thread. onPostExecute parses the reply first and then closes the dialog.
     */
    private void processAction(final String action, final String json, final int position, final ImageView bookmark) {
        new AsyncTask<String, String, HalpResponse>() {

            NetworkManager manager = null;
            // Each call makes its own task with its own field, so the null check below is always
            // true and every request shows a dialog.
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                manager = new NetworkManager(activity);
                try {
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(activity, "", "Loading...", true);
                        // Returning true consumes every key, back included, so the dialog stays
                        // until the request returns.
                        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
                HalpResponse response = manager.requestPost(json, (AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SAVE_ACTIONS));
                return response;
            }

            @Override
            protected void onPostExecute(HalpResponse result) {
                super.onPostExecute(result);

                // Parsing happens before the dismiss, so any failure alert opens while the
                // progress dialog is still up.
                parseActionResponse(result, position, bookmark);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }.execute();
    }

    private void parseActionResponse(HalpResponse halpResponse, int position, ImageView bookmark) {
        // Only SUCCESS and FAILURE replies are parsed; other codes, such as a timeout, leave the
        // icon unchanged and show nothing.
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String result = halpResponse.getResponse();
            System.out.println(result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                // On success the flag is flipped from its current local value, not taken from the
                // reply, e.g. "yes" becomes "no" with the empty icon.
                if (status.equals("success")) {
                    String action = jsonObj.getString("action");
                    if (action.equalsIgnoreCase("bookmark")) {
                        if (establishmentList.get(position).book_mark.equalsIgnoreCase("yes")) {
                            establishmentList.get(position).book_mark = "no";
                            bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
                        } else {
                            establishmentList.get(position).book_mark = "yes";
                            bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
                        }
                    }
                } else if (status.equals("failure")) {
                    String display = jsonObj.getString("display");
                    if (display.equalsIgnoreCase("show")) {
                        String message = jsonObj.getString("message");
                        showAlert(message);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Opens a dialog that cannot be cancelled and has a single OK button, which only closes it.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
