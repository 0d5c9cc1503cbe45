/*
 * Lets the user pick a star rating for one establishment and posts it to the server. The name and
 * "establishmentID" extras are read only when a "rate" extra is present; the bar then starts at 0.
 * The layout slides in whenever the window gains focus, and slides out on the first back press or
 * on the change tap. The change tap sends the login ID, establishment ID and rating from an
 * AsyncTask. On success the activity returns the new overall rating in a "rate" extra with
 * RESULT_OK; a shown failure or a timeout opens an alert whose OK returns RESULT_CANCELED. Both
 * paths finish the activity.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.telravo.halp.R;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import org.json.JSONObject;

public class EstablishmentRating extends Activity implements OnClickListener {

    private LinearLayout ratinglayout = null;
    private Animation animation = null;
    private RalewaySemiBoldTextView change = null;

    private ProgressDialog progressDialog = null;
    private RatingBar rating_bar = null;
    private RalewayRegularTextView topnavibar = null;
    /**
     * Stays null unless the launching Intent had a "rate" extra.
     */
    private String establishmentID;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_rating);

        ratinglayout = (LinearLayout) findViewById(R.id.ratinglayout);
        rating_bar = (RatingBar) findViewById(R.id.rating_bar);
        change = (RalewaySemiBoldTextView) findViewById(R.id.change);
        change.setOnClickListener(this);
        topnavibar = (RalewayRegularTextView) findViewById(R.id.topnavibar);

        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey("rate")) {
            String establishmentName = bundle.getString("name");
            establishmentID = bundle.getString("establishmentID");

            topnavibar.setText(establishmentName);

            // Always starts at zero stars; no earlier rating is loaded.
            rating_bar.setRating(0f);
        }
    }

    /**
     * Runs every time the window regains focus, for example after the progress or alert dialog
     * closes, so the slide-in can replay.
     */
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            ratinglayout.startAnimation(AnimationUtils.loadAnimation(EstablishmentRating.this, R.anim.slide_in));
        }
    }

    /**
     * The first back press never reaches super.onKeyDown, so the default back handling is replaced
     * by the slide-out, which finishes the activity when it ends. Held-key repeats and all other
     * keys go to super.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean back = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Slide out and finish once the animation ends
            animationEnd(true);
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return back;
    }

    /**
     * Loads a fresh slide-out animation on each call. Only the back path finishes the activity
     * when it ends; the change path leaves it open to await the server reply.
     */
    public void animationEnd(final boolean isFromBack) {
        animation = AnimationUtils.loadAnimation(EstablishmentRating.this, R.anim.slie_out);

        animation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (isFromBack == true)
                    finish();
            }
        });
        ratinglayout.startAnimation(animation);
    }

    @Override
    public void onClick(View v) {
        // The slide-out starts at the same moment the request is built. The screen closes only
        // through a success reply or an alert's OK.
        if (change == v) {
            animationEnd(false);
            HalpDB halpDB = new HalpDB(this);
            final String login_id = halpDB.getLoginID();
            float rate = rating_bar.getRating();

            final JSONObject rateJSON = new JSONObject();
            try {
                rateJSON.put("login_id", login_id);
                rateJSON.put("establishment_id", establishmentID);
                // The float rating is sent as text, e.g. 3.5 stars becomes "3.5".
                rateJSON.put("rate", rate + "");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("Sending JSON:" + rateJSON.toString());

            new AsyncTask<String, String, HalpResponse>() {

                NetworkManager manager = null;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    manager = new NetworkManager(EstablishmentRating.this);
                    try {
                        // A new dialog is shown for each send unless one is still showing.
                        if (progressDialog == null || !progressDialog.isShowing()) {
                            progressDialog = ProgressDialog.show(EstablishmentRating.this, "", "Loading...", true);
                            // Consumes every key, back included, while the dialog shows, so the
                            // request cannot be abandoned from the dialog.
                            progressDialog.setOnKeyListener(new OnKeyListener() {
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
                    return manager.requestPost(rateJSON.toString(), (AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_RATING));
                }

                @Override
                protected void onPostExecute(HalpResponse result) {
                    super.onPostExecute(result);

                    // Unlike the bookmark flow, the dialog is dismissed before parsing, so an
                    // alert never sits over it.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    parseResponse(result);
                }
            }.execute();
        }
    }

    private void parseResponse(HalpResponse halpResponse) {
        // SUCCESS and FAILURE replies carry a JSON body. TIMEOUT shows the network_timeout string.
        // Any other code does nothing, and the activity stays open.
        if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
            String result = halpResponse.getResponse();
            try {
                JSONObject jsonObj = new JSONObject(result);
                String status = jsonObj.getString("status");
                if (status.equals("success")) {
                    // The server's overall rating is passed back unchanged, as a string, under the
                    // "rate" key.
                    String overallRating = jsonObj.getString("rating");
                    Intent intent = new Intent();
                    intent.putExtra("rate", overallRating);
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (status.equals("failure") && jsonObj.has("display") && jsonObj.getString("display").equalsIgnoreCase("show")) {
                    String message = "";
                    message = jsonObj.getString("message");
                    showAlert(message);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
            showAlert(getResources().getString(R.string.network_timeout));
        }
    }

    /**
     * Used for both failures and timeouts. OK closes the dialog, closes any progress dialog, sets
     * RESULT_CANCELED and finishes, so the caller sees a cancel.
     */
    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the status bar colour on every resume, including the return from another
        // activity.
        AppConstants.setStatusBarColor(this);
    }
}
