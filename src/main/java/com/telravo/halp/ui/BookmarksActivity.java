/*
 * Shows a paged list of establishments that one user has bookmarked or marked as been-here, and
 * lets each one be removed. onCreate reads the action type and the self flag from the intent
 * extras. getBookmarks then posts a request on an AsyncTask, and parseResponseJson appends each
 * returned item to listBookmarks, which BookmarksAdapter renders by index. The scroll listener
 * drives paging together with isLoading and lastRecordID. Tapping a row's remove icon stores its
 * index in deletePositon and calls removeBookmark, and parseActionResponse drops that row on
 * success. Going back returns the final list size to the caller.
 */
package com.telravo.halp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Bookmark;
import com.telravo.halp.modal.User;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksActivity extends Activity {
    private BookmarksAdapter bookmarksAdapter;
    private ProgressDialog progressDialog;
    /**
     * Holds every item loaded so far, across all pages. The adapter reads it directly, and appends
     * and removals change it in place.
     */
    private ArrayList < Bookmark > listBookmarks = new ArrayList < Bookmark > ();
    private ListView listview;
    /**
     * Sent as last_record_id. It starts at "0" for the first page and is overwritten with each
     * parsed item's action_id, so after a page it holds the action_id of that page's last item.
     */
    private String lastRecordID = "0";
    /**
     * Index in listBookmarks of the row whose remove icon was tapped most recently.
     * parseActionResponse removes that index when the server reports success.
     */
    private int deletePositon;

    private RalewayRegularTextView topnavibar = null;
    private String loginId = null;
    private String userId = null;
    private ProgressBar progressBar = null;

    /**
     * Both values come from intent extras. ACTION_TYPE equal to "bookmark" (any case) selects
     * bookmarks, and every other value is sent as been-here. strSelf equal to "yes" (any case)
     * means the stored user's own list.
     */
    private String ACTION_TYPE = "";
    private String strSelf = "";

    /**
     * True while a page request is outstanding, and also after an empty or failed page, which
     * stops the scroll listener from asking for more.
     */
    private  boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bookmarks);

        // The extras bundle and both strings are used without checks, so the starting intent needs
        // the actiontype and self extras.
        Bundle bundle = getIntent().getExtras();
        ACTION_TYPE = bundle.getString("actiontype");
        strSelf = bundle.getString("self");

        listview = (ListView) findViewById(R.id.lvBookmarks);
        bookmarksAdapter = new BookmarksAdapter(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        listview.setAdapter(bookmarksAdapter);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // Example: 5 as the first visible row, 10 visible rows and 15 in total give
                // position 15. That equals the total, so the last row is on screen and the next
                // page is requested.
                int position = firstVisibleItem + visibleItemCount;
                if ((totalItemCount == position) && !isLoading ) {

                    // Skips the call for an empty list, where position is 0. The first page is
                    // requested from onCreate instead.
                    if(position > 0){
                        Log.e("POSITION", position+"");
                        isLoading = true;
                        getBookmarks();
                    }
                }
            }
        });

        topnavibar = (RalewayRegularTextView) findViewById(R.id.topnavibar);

        if (ACTION_TYPE.equalsIgnoreCase("bookmark")) {
            topnavibar.setText("Bookmarks");
        } else {
            topnavibar.setText("Beenhere");
        }

        // Requests the first page, with last_record_id still "0".
        getBookmarks();
    }

    private void getBookmarks() {
        //calling bookmarks API
        User user = new User();
        // Credentials are read from the local database on every page request. For another user's
        // list, the id comes from the user_id intent extra.
        HalpDB halpDB = new HalpDB(this);
        user = halpDB.getUserCredentials();
        userId = strSelf.equalsIgnoreCase("yes") ? user.user_id : getIntent().getStringExtra("user_id");
        loginId = halpDB.getLoginID();

        final JSONObject bookmarksJson = new JSONObject();
        try {
            bookmarksJson.put("login_id", loginId);
            if (ACTION_TYPE.equalsIgnoreCase("bookmark")) {
                bookmarksJson.put("action", "bookmark");
            } else {
                bookmarksJson.put("action", "been-here");
            }
            bookmarksJson.put("self", strSelf);
            bookmarksJson.put("user_id", userId);
            bookmarksJson.put("last_record_id", lastRecordID);

        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever fields
            // were set before it.
            e.printStackTrace();
        }

        System.out.println("String JSON : " + bookmarksJson);

        AsyncTask < String, String, HalpResponse > task = new AsyncTask < String, String, HalpResponse > () {
            NetworkManager manager = null;

            protected void onPreExecute() {
                super.onPreExecute();
                // The NetworkManager is created on the UI thread in onPreExecute and then used for
                // the blocking POST in doInBackground.
                manager = new NetworkManager(BookmarksActivity.this);
            };
            @Override
            protected HalpResponse doInBackground(String...params) {
                HalpResponse response = manager.requestPost(bookmarksJson.toString(), AppConstants.BASE_URL + "user/list-actions");
                return response;
            }
            @Override
            protected void onPostExecute(HalpResponse response) {
                super.onPostExecute(response);
                // onPostExecute runs on the UI thread, so parseResponseJson can change the list
                // and the views directly.
                parseResponseJson(response);
            };
        };
        task.execute();
    }


    private void parseResponseJson(HalpResponse response) {
        // SUCCESS and FAILURE codes both carry a JSON body whose status field decides the outcome.
        // TIMEOUT shows an alert and leaves isLoading unchanged, and any other code is ignored.
        if (response.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || response.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            hideLoader();
            String result = response.getResponse();
            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                if (status.equals("success")) {
                    isLoading = false;
                    // A success without an establishments array is treated as the end of the list.
                    // isLoading stays true, so scrolling requests no more pages.
                    if (jsonObj.has("establishments")) {
                        JSONArray jsonArray = jsonObj.getJSONArray("establishments");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject bookmarkJson = jsonArray.getJSONObject(i);
                            Bookmark bookmark = new Bookmark();
                            bookmark.action_id = bookmarkJson.getInt("action_id");
                            bookmark.establishment_id = bookmarkJson.getInt("establishment_id");
                            bookmark.establishment_name = bookmarkJson.getString("establishment_name");
                            bookmark.address = bookmarkJson.getString("address");
                            bookmark.self = bookmarkJson.getString("self");
                            bookmark.ratings = bookmarkJson.getString("ratings");
                            bookmark.banner_url = bookmarkJson.getString("banner_url");
                            bookmark.category_name = bookmarkJson.getString("category_name");
                            // Overwritten for each item, so the last item in the array becomes the
                            // cursor for the next request.
                            lastRecordID = "" + bookmark.action_id;
                            listBookmarks.add(bookmark);
                        }
                        bookmarksAdapter.notifyDataSetChanged();
                        isLoading = false;
                    }else{
                        isLoading = true;
                    }
                    progressBar.setVisibility(View.GONE);
                } else if (status.equals("failure")) {
                    // A failure status also stops paging. The message is shown and the screen
                    // closed only when nothing has been loaded yet, so a failure on a later page
                    // keeps the rows already shown.
                    isLoading = true;
                    progressBar.setVisibility(View.GONE);
                    String message = jsonObj.getString("message");
                    if (listBookmarks.size() == 0) {
                        AppConstants.showToastMessage(message);
                        finish();
                    }
                }
            } catch (JSONException e) {
                // Parsing stops at the first missing field or malformed body. Items already added
                // stay in listBookmarks, but the adapter is not notified of them here.
                e.printStackTrace();
            }
        } else if (response.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
            showAlert(getResources().getString(R.string.network_timeout), "OK", null, null);
        }
    }

    /**
     * Shows a non-cancelable dialog titled Warning, and each of its buttons only dismisses it.
     */
    public void showAlert(String message, String firstButton, String secondButton, final String from) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Warning").setMessage(message).setCancelable(false);
        builder.setPositiveButton(firstButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        builder.setNegativeButton(secondButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Renders listBookmarks directly, so getCount reflects every append and removal once
     * notifyDataSetChanged is called. getItem and getItemId return constants.
     */
    class BookmarksAdapter extends BaseAdapter {
        private Context mContext;

        class ViewHolder {
            NetworkImageView ivPhotoUserThumb;
            RalewayRegularTextView tvPhotoUserName;
            RalewayRegularTextView tvAddress;
            RalewayRegularTextView tvLabel;
            ImageView ivRemove;
        }

        /**
         * Reassigned on every getView call, so it refers only to the row currently being bound.
         */
        private ViewHolder holder;

        public BookmarksAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return listBookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row reuses the holder stored in its tag instead of looking up its views
            // again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.bookmarks_cell, null);
                holder.ivPhotoUserThumb = (NetworkImageView) convertView.findViewById(R.id.ivPhotoUserThumb);
                holder.tvPhotoUserName = (RalewayRegularTextView) convertView.findViewById(R.id.tvPhotoUserName);
                holder.tvAddress = (RalewayRegularTextView) convertView.findViewById(R.id.tvAddress);
                holder.tvLabel = (RalewayRegularTextView) convertView.findViewById(R.id.tvLabel);
                holder.ivRemove = (ImageView) convertView.findViewById(R.id.ivRemove);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Bookmark bookmark = listBookmarks.get(position);
            loadImage(holder.ivPhotoUserThumb, bookmark.banner_url);
            holder.tvPhotoUserName.setText(bookmark.establishment_name);
            holder.tvAddress.setText(bookmark.address);
            holder.tvLabel.setText(bookmark.category_name + " - " + bookmark.ratings);
            // A new listener is attached on each bind so that it captures this row's position,
            // replacing the listener from the row's previous position.
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deletePositon = position;
                    Bookmark bookmark = listBookmarks.get(position);
                    String establishmentID = bookmark.establishment_id+"";
                    removeBookmark(establishmentID);
                }
            });
            return convertView;
        }

        /**
         * Fetching and caching of the banner are left to the shared ImageLoader obtained from
         * HalpApplication.
         */
        private void loadImage(NetworkImageView view, String imageURL) {
            ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
            view.setImageUrl(imageURL, imageLoader);
        }
    }

    @SuppressLint("InlinedApi")
    private void showLoader(Context context, String message) {
        // From Lollipop on, the dialog uses the Material light alert theme, and older versions use
        // the default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Hide loader to hide the loader inflate in the application
     *
     */
    private void hideLoader() {
        // Clearing the field makes repeated calls do nothing, and both onPause and
        // parseResponseJson call this method.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /*
     * On pause
     */
    @Override
    protected void onPause() {
        hideLoader();
        super.onPause();
    }

    /**
     * Sends enable "no" for this establishment under the screen's action type. The row itself is
     * removed later, in parseActionResponse, at deletePositon.
     */
    private void removeBookmark(String establishmentID) {

        final JSONObject bookmarkJson = new JSONObject();
        try {
            bookmarkJson.put("login_id", loginId);
            bookmarkJson.put("establishment_id", establishmentID);
            if (ACTION_TYPE.equalsIgnoreCase("bookmark")) {
                bookmarkJson.put("action", "bookmark");
            } else {
                bookmarkJson.put("action", "been-here");
            }
            bookmarkJson.put("enable", "no");

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AsyncTask < String, String, HalpResponse > mTask = new AsyncTask < String, String, HalpResponse > () {

            NetworkManager manager = null;
            // This local dialog shadows the activity field, so hideLoader and onPause never
            // dismiss it; only onPostExecute does.
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                manager = new NetworkManager(getApplicationContext());
                try {
                    if (progressDialog == null) {

                        progressDialog = ProgressDialog.show(BookmarksActivity.this, "", "Loading...", true);
                        // Returning true consumes every key event, Back included, so the dialog
                        // stays up until the request completes.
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
            protected HalpResponse doInBackground(String...params) {
                HalpResponse response = manager.requestPost(bookmarkJson.toString(), AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SAVE_ACTIONS);
                return response;
            }
            @Override
            protected void onPostExecute(HalpResponse result) {
                super.onPostExecute(result);
                // The response is parsed before the dialog is dismissed, so a failure alert is
                // created while the progress dialog is still showing.
                parseActionResponse(result);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        };
        mTask.execute();
    }

    private void parseActionResponse(HalpResponse halpResponse) {
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String result = halpResponse.getResponse();
            System.out.println(result);
            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                if (status.equals("success")) {
                    // Removes the row at the index saved when its remove icon was tapped, then
                    // refreshes the list.
                    listBookmarks.remove(deletePositon);
                    bookmarksAdapter.notifyDataSetChanged();
                } else if (status.equals("failure")) {
                    // A failure message is shown only when the body's display field is "show" (any
                    // case). Otherwise the failure produces no visible message.
                    if (jsonObj.getString("display").equalsIgnoreCase("show")) {
                        String message = jsonObj.getString("message");
                        showAlert(message);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Single-button dialog for server messages, with no title and an OK button that only dismisses
     * it.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // Returns the current list size under bookmark_count or beenhere_count, chosen by
        // ACTION_TYPE, as the result the caller receives.
        if (listBookmarks != null) {
            if (ACTION_TYPE.equalsIgnoreCase("bookmark")) {
                intent.putExtra("bookmark_count", listBookmarks.size());
            } else if (ACTION_TYPE.equalsIgnoreCase("beenhere")) {
                intent.putExtra("beenhere_count", listBookmarks.size());
            }

        } else {
            intent.putExtra("bookmark_count", 0);
            intent.putExtra("beenhere_count", 0);
        }

        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Exceptions from screen tracking are printed and swallowed, so they do not interrupt
        // onResume.
        AppConstants.setStatusBarColor(BookmarksActivity.this);

        try {
            HalpApplication.getInstance().trackScreenView("Bookmarks");
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
