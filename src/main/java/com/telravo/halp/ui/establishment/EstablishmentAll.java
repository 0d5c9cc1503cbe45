/*
 * Shows a paged, sortable list of establishments fetched from the server, with bookmark and call
 * actions on each row. onCreate reads the sort, search and tag extras, and setTagsForSorting
 * replays a click on the matching sort icon. Each sort click resets paging, clears the list and
 * calls getListOfEstablishments, whose AsyncTask posts JSON and passes the reply to
 * parseEstablishmentAllJson, which appends rows, advances page and lastEstablishmentID and
 * refreshes the inner adapter. The scroll listener asks for the next page when the last row comes
 * into view, gated by isLoading. The Filter screen returns new criteria through onActivityResult,
 * and the shared selection state in AppConstants is reset on later resumes and on destroy.
 */
package com.telravo.halp.ui.establishment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.AllEstablishments;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.search.Filter;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four sort icons, their labels and the filters button, and
 * owns the list state that the inner adapter reads directly.
 */
public class EstablishmentAll extends Activity implements View.OnClickListener {

	/**
	 * Assigned only when the launching intent has extras, and used for the network checks.
	 */
	private Context mContext = null;
	private RecyclerView mRecyclerView = null;
	private LinearLayoutManager mLayoutManager = null;
	/**
	 * Each sort icon keeps its state as a String tag, "normal", "asc" or "desc", which onClick
	 * reads to decide the next order.
	 */
	private ImageView filters, distance, rating, popularity, cost;
	private RalewayRegularTextView topnavibar, location, distancetext, ratingtext,
			popularitytext, costtext;
	private TableLayout sorting;
	private ProgressBar progressBar;
	/**
	 * Page number sent with each request; it starts at 1, goes back to 1 on every new sort and
	 * rises by one after each page that returned rows.
	 */
	private int page = 1;
	/**
	 * Request code that onActivityResult matches to recognise the Filter screen's reply.
	 */
	private final int REQUEST_FILTER = 1000;
	private final int REQUEST_EST_UI = 9999;
	/**
	 * tagIDStr holds the tag ids joined by commas, built from tagID whenever tagID is replaced.
	 */
	private String loginId, tagIDStr = "";
	/**
	 * lastEstablishmentID is the id of the last row appended and is "0" for a fresh list;
	 * remaining_establishments is the server's count of rows not yet loaded, kept as text.
	 */
	private String lastEstablishmentID = "0", remaining_establishments = "",
			order_by = "", sort_by = "", search_by = "",
			fromWhere = "", selectedcategory = "";
	/**
	 * Backing data for the adapter: parseEstablishmentAllJson appends to it and every new sort
	 * empties it.
	 */
	private ArrayList<AllEstablishments> establishmentList = new ArrayList<AllEstablishments>();
	private ArrayList<HomeCategory> categories = null;
	private ArrayList<String> tagID = new ArrayList<String>();
	private EstablishmentAdapter mAdapter = null;
	/**
	 * isFirstTime lets the resume that directly follows onCreate, or a return from Filter, skip
	 * the refetch; isLoading stops the scroll listener from starting a second page request.
	 */
	private boolean isFirstTime = true, isLoading = false;

	/**
	 * Scratch values filled by the scroll listener on each downward scroll.
	 */
	private int pastVisiblesItems;
	private int visibleItemCount;
	private int totalItemCount;

	/**
	 * On each later resume, re-runs the current sort from page 1 so the list is fetched again with
	 * the same order.
	 */
	@Override
	protected void onResume() {
		AppConstants.setStatusBarColor(EstablishmentAll.this);
		Log.e("EstablishmentAll", "onResume "+isFirstTime);
		if (NetworkUtility.isNetAvailable(mContext)) {
			// The first resume after onCreate skips this, because onCreate has already started a
			// fetch through setTagsForSorting.
			if (!isFirstTime) {
				// The order is inverted here because setTagsForSorting performs a click that
				// inverts it again, which leaves the order the user had before.
				if(order_by.equalsIgnoreCase("desc")) {
					order_by = "asc";
				} else {
					order_by = "desc";
				}

				try {
					// Resets the tag and category selections held in AppConstants.
					clearSortingPrefs();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Paging goes back to the start so the refetched first page does not continue from
				// the old last id.
				if (establishmentList != null) {
					establishmentList.clear();
				}
				remaining_establishments = "";
				page=1;
				lastEstablishmentID = "0";

				setTagsForSorting();
			} else {
				isFirstTime = false;
			}
		} else {
			AppConstants.showToastMessage("Internet connection not available.");
		}

		try {
			HalpApplication.getInstance().trackScreenView("All Establishments");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_establishment_all);
		// Without extras there are no sort criteria, so the activity shows an error and closes.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mContext = this;
			if (NetworkUtility.isNetAvailable(mContext)) {
				fromWhere = bundle.getString("fromwhere");
				order_by = bundle.getString("orderby");
				sort_by = bundle.getString("sortby");
				search_by = bundle.getString("searchby");
				selectedcategory = bundle.getString("selectedcategory");
				categories = (ArrayList<HomeCategory>) bundle.getSerializable("categories");
				// The order is pre-inverted for the click replayed by setTagsForSorting. For
				// example, "desc" becomes "asc" here, the icon tag is set to "asc", and the click
				// turns it back to "desc"; any value other than "desc" ends up as "asc".
				if(order_by.equalsIgnoreCase("desc")) {
					order_by = "asc";
				} else {
					order_by = "desc";
				}
				// Joins the ids with commas and no trailing comma; for ["3", "7"] the loop gives
				// "3,7".
				if (bundle.containsKey("tagid")) {
					tagID = bundle.getStringArrayList("tagid");
					for (int i=0; i<tagID.size(); i++) {
						if (i == tagID.size() - 1) { //last tag
							tagIDStr += tagID.get(i);
						} else {
							tagIDStr += tagID.get(i) + ",";
						}
					}
				}

				// The stored login id goes into every list and bookmark request.
				HalpDB halpDB = new HalpDB(EstablishmentAll.this);
				loginId = halpDB.getLoginID();

				// The views must be found and their listeners attached before setTagsForSorting,
				// since that method calls performClick on them.
				initializeControls();
				setClickListeners();
				setTagsForSorting();
			} else {
				AppConstants.showToastMessage("Internet connection not available.");
				EstablishmentAll.this.finish();
			}
		} else {
			AppConstants.showToastMessage("Error occured");
			EstablishmentAll.this.finish();
		}
	}

	private void initializeControls() {
		filters = (ImageView) findViewById(R.id.filters);

		distance = (ImageView) findViewById(R.id.distance);
		rating = (ImageView) findViewById(R.id.rating);
		popularity = (ImageView) findViewById(R.id.popularity);
		cost = (ImageView) findViewById(R.id.cost);

		topnavibar = (RalewayRegularTextView) findViewById(R.id.topnavibar);
		location = (RalewayRegularTextView) findViewById(R.id.location);
		distancetext = (RalewayRegularTextView) findViewById(R.id.distancetext);
		ratingtext = (RalewayRegularTextView) findViewById(R.id.ratingtext);
		popularitytext = (RalewayRegularTextView) findViewById(R.id.popularitytext);
		costtext = (RalewayRegularTextView) findViewById(R.id.costtext);
		sorting = (TableLayout) findViewById(R.id.sorting);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// 1. get a reference to recyclerView
		mRecyclerView = (RecyclerView) findViewById(R.id.list);

		// The sort row is shown only when the screen was opened from search.
		if (fromWhere.equalsIgnoreCase("search")) {
			sorting.setVisibility(View.VISIBLE);
		} else {
			sorting.setVisibility(View.GONE);
		}

		// 2. set layoutManger
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		// Paging trigger: on a downward scroll it requests the next page once the last item is on
		// screen.
		mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (dy > 0) //check for scroll down
				{
					visibleItemCount = mLayoutManager.getChildCount();
					totalItemCount = mLayoutManager.getItemCount();
					pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

					if (isLoading) {
						Log.e("onScrolled", "Still loading data...");
					} else {
						// Example: 5 rows visible starting at position 15 with 20 rows loaded
						// gives 5 + 15 >= 20, so the next page is requested.
						if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
						{
							// Set before the request so further scroll events wait;
							// parseEstablishmentAllJson clears it after a success.
							isLoading = true;
							getListOfEstablishments();
						}
					}
				}
			}
		});
	}

	/**
	 * Each icon and its text label share a listener, and onClick treats both ids in one branch.
	 */
	private void setClickListeners() {
		distance.setOnClickListener(this);
		rating.setOnClickListener(this);
		popularity.setOnClickListener(this);
		cost.setOnClickListener(this);

		distancetext.setOnClickListener(this);
		ratingtext.setOnClickListener(this);
		popularitytext.setOnClickListener(this);
		costtext.setOnClickListener(this);
		filters.setOnClickListener(this);
	}

	/**
	 * Sort clicks disable the other three icons, step the tapped icon's tag and restart the list
	 * from page 1; the filters button opens the Filter screen instead.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.distance || v.getId() == R.id.distancetext) {
			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");

			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");

			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			// Tag transitions: "normal" or "asc" go to "desc" with the down icon, and "desc" goes
			// to "asc" with the up icon. A first tap therefore sorts descending, and later taps
			// alternate.
			String objTag = (String) distance.getTag();

			if (objTag.equalsIgnoreCase("normal")) {
				distance.setTag("desc");
				distance.setImageResource(R.drawable.icon_filters_distance_down);

				order_by = "desc";
				sort_by = "distance";
			} else if (objTag.equalsIgnoreCase("asc")) {
				distance.setTag("desc");
				distance.setImageResource(R.drawable.icon_filters_distance_down);

				order_by = "desc";
				sort_by = "distance";
			} else if (objTag.equalsIgnoreCase("desc")) {
				distance.setTag("asc");
				distance.setImageResource(R.drawable.icon_filters_distance_up);

				order_by = "asc";
				sort_by = "distance";
			}

			// A new sort starts again from the first page, with no last id.
			page=1;
			lastEstablishmentID = "0";

			// The list is cleared before the request so the new page is not appended to results
			// from the old sort, and the adapter is told so no row of the old list is bound.
			establishmentList.clear();
			updateUI();

			getListOfEstablishments();
		} else if (v.getId() == R.id.rating || v.getId() == R.id.ratingtext) {
			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");

			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");

			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			String objTag = (String) rating.getTag();

			if (objTag.equalsIgnoreCase("normal")) {
				rating.setTag("desc");
				rating.setImageResource(R.drawable.icon_filters_rating_down);
				order_by = "desc";
				sort_by = "rate";
			} else if (objTag.equalsIgnoreCase("asc")) {
				rating.setTag("desc");
				rating.setImageResource(R.drawable.icon_filters_rating_down);
				order_by = "desc";
				sort_by = "rate";
			} else if (objTag.equalsIgnoreCase("desc")) {
				rating.setTag("asc");
				rating.setImageResource(R.drawable.icon_filters_rating_up);
				order_by = "asc";
				sort_by = "rate";
			}

			page=1;
			lastEstablishmentID = "0";

			establishmentList.clear();
			updateUI();

			getListOfEstablishments();
		} else if (v.getId() == R.id.popularity || v.getId() == R.id.popularitytext) {
			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");

			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");

			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			String objTag = (String) popularity.getTag();

			if (objTag.equalsIgnoreCase("normal")) {
				popularity.setTag("desc");
				popularity.setImageResource(R.drawable.icon_filters_pop_down);
				order_by = "desc";
				sort_by = "popularity";
			} else if (objTag.equalsIgnoreCase("asc")) {
				popularity.setTag("desc");
				popularity.setImageResource(R.drawable.icon_filters_pop_down);
				order_by = "desc";
				sort_by = "popularity";
			} else if (objTag.equalsIgnoreCase("desc")) {
				popularity.setTag("asc");
				popularity.setImageResource(R.drawable.icon_filters_pop_up);
				order_by = "asc";
				sort_by = "popularity";
			}

			page=1;
			lastEstablishmentID = "0";

			establishmentList.clear();
			updateUI();

			getListOfEstablishments();
		} else if (v.getId() == R.id.cost || v.getId() == R.id.costtext) {
			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");

			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");

			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");

			String objTag = (String) cost.getTag();

			if (objTag.equalsIgnoreCase("normal")) {
				cost.setTag("desc");
				cost.setImageResource(R.drawable.icon_filters_cost_down);
				order_by = "desc";
				sort_by = "cost";
			} else if (objTag.equalsIgnoreCase("asc")) {
				cost.setTag("desc");
				cost.setImageResource(R.drawable.icon_filters_cost_down);
				order_by = "desc";
				sort_by = "cost";
			} else if (objTag.equalsIgnoreCase("desc")) {
				cost.setTag("asc");
				cost.setImageResource(R.drawable.icon_filters_cost_up);
				order_by = "asc";
				sort_by = "cost";
			}

			page=1;
			lastEstablishmentID = "0";

			establishmentList.clear();
			updateUI();

			getListOfEstablishments();
		} else if (v.getId() == R.id.filters) {
			isFirstTime = true;
			Intent intent = new Intent(EstablishmentAll.this, Filter.class);
			intent.putExtra("categories", categories);
			intent.putExtra("selectedcategory", selectedcategory);
			intent.putExtra("from", fromWhere);
			// The current order and sort are passed so the Filter screen can show them.
			intent.putExtra("order_by", order_by);
			intent.putExtra("sort_by", sort_by);
			startActivityForResult(intent, REQUEST_FILTER);
		}
	}

	/**
	 * Sets the icon that matches sort_by to the pre-inverted order_by and clicks it, so onClick
	 * sets the final order, resets paging and fetches. When sort_by matches none of the four keys,
	 * nothing is clicked and no request is sent.
	 */
	private void setTagsForSorting() {
		if (!sort_by.isEmpty() && sort_by.equalsIgnoreCase("distance")) {
			distance.setTag(order_by);
			distance.performClick();
		} else if (!sort_by.isEmpty() && sort_by.equalsIgnoreCase("rate")) {
			rating.setTag(order_by);
			rating.performClick();
		} else if (!sort_by.isEmpty() && sort_by.equalsIgnoreCase("popularity")) {
			popularity.setTag(order_by);
			popularity.performClick();
		} else if (!sort_by.isEmpty() && sort_by.equalsIgnoreCase("cost")) {
			cost.setTag(order_by);
			cost.performClick();
		}
	}

	/**
	 * Builds the request body from the current sort, search, tags, location and paging state,
	 * posts it on a background thread and passes the reply to parseEstablishmentAllJson on the UI
	 * thread.
	 */
	private void getListOfEstablishments() {
		final JSONObject establishmentlist = new JSONObject();
		JSONArray establishmentTags = new JSONArray();
		try {
			establishmentlist.put("login_id", loginId);
			establishmentlist.put("latitude", AppConstants.latitude);
			establishmentlist.put("longitude", AppConstants.longitude);
			// All selected tags go into the array as one comma-joined string, not as separate
			// elements; with no tags the array is empty.
			if (tagID.size() > 0) {
				establishmentTags.put(tagIDStr);
			}
			establishmentlist.put("tags", establishmentTags);
			establishmentlist.put("order_by", order_by);
			// The page number is sent as a string.
			establishmentlist.put("page", page + "");
			establishmentlist.put("sort_by", sort_by);
			establishmentlist.put("search_by", search_by);
			// Together with page, this tells the server which rows have already been delivered; it
			// is "0" on the first page.
			establishmentlist.put("last_establishment_id", lastEstablishmentID);
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		System.out.println("gallerylist:: "+establishmentlist.toString());

		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				// The NetworkManager is created in onPreExecute, on the UI thread, and used by
				// doInBackground.
				manager = new NetworkManager(EstablishmentAll.this);
			}
			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(establishmentlist.toString(),
						AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_ALL);

				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// Parsing runs on the UI thread because it touches the list, the adapter and the
				// title.
				parseEstablishmentAllJson(result);
			}
		}.execute();
	}

	/**
	 * Both SUCCESS and FAILURE transport codes carry a body that is parsed; only the JSON "status"
	 * decides whether rows are added.
	 */
	private void parseEstablishmentAllJson(HalpResponse halpResponse) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			System.out.println(result);
			try {
				JSONObject jsonObj = new JSONObject(result);

				if (jsonObj.getString("status").equalsIgnoreCase("success")) {
					JSONArray establishmentsArray = jsonObj.getJSONArray("establishments");
					remaining_establishments = jsonObj.getString("remaining_establishments");
					// Each row is appended to establishmentList, and lastEstablishmentID follows
					// it, so after the loop it holds the id of the page's last row.
					for(int i=0;i<establishmentsArray.length();i++) {
						JSONObject estJson = establishmentsArray.getJSONObject(i);

						AllEstablishments allEst = new AllEstablishments();

						allEst.establishment_id = estJson.getString("establishment_id");
						allEst.establishment_name = estJson.getString("establishment_name");
						allEst.establishment_address1 = estJson.getString("establishment_address1");
						allEst.establishment_address2 = estJson.getString("establishment_address2");
						allEst.establishment_locality = estJson.getString("establishment_locality");
						allEst.establishment_city = estJson.getString("establishment_city");
						allEst.establishment_phone = estJson.getString("establishment_phone");
						allEst.establishment_rating = estJson.getString("establishment_rating");
						allEst.banner_url = estJson.getString("banner_url");
						allEst.total_photos = estJson.getString("total_photos");
						allEst.total_reviews = estJson.getString("total_reviews");
						allEst.book_mark = estJson.getString("book_mark");
						allEst.distance = estJson.getString("distance");

						establishmentList.add(allEst);
						lastEstablishmentID = allEst.establishment_id;
					}

					// page advances and the adapter refreshes only when rows arrived, so an empty
					// page leaves page unchanged.
					if (establishmentsArray != null && establishmentsArray.length() > 0) {
						page++;
						updateUI();
					}

					// Cleared only on a success status, which lets the scroll listener ask for the
					// following page.
					isLoading = false;

					// Shows the total as rows loaded plus rows remaining; with 20 loaded and "35"
					// remaining the title reads "55 Results". A remaining count that is not an
					// integer throws here, and the title keeps its old text.
					topnavibar.setText((establishmentList.size()+Integer.parseInt(remaining_establishments))+" Results");
				} else if (jsonObj.getString("status").equalsIgnoreCase("failure")) {

					// A failure status leaves isLoading true, so the scroll listener sends no
					// further page requests.
					isLoading = true;

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			showAlert(getResources().getString(R.string.network_timeout));
		}
	}

	private void updateUI() {
		// The adapter is created on the first sort or page and reused after that, so later
		// calls only trigger a refresh.
		if (mAdapter == null) {
			mAdapter = new EstablishmentAdapter(this);
			mRecyclerView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows a message the user can close only with its OK button, since the dialog cannot be
	 * cancelled.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(EstablishmentAll.this);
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
	 * Posts a row action such as a bookmark toggle, shows a blocking progress dialog while the
	 * request runs, and passes the reply, the row's data and its bookmark icon to
	 * parseActionResponse.
	 */
	private void processAction(final String action, final String json, final AllEstablishments establishment, final ImageView bookmark) {
		new AsyncTask<String, String, HalpResponse>() {
			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				manager = new NetworkManager(getApplicationContext());

				try {
					if (progressDialog == null) {
						progressDialog =  ProgressDialog.show(EstablishmentAll.this, "", "Loading...", true);

						// The key listener returns true for every key, so Back and other keys are
						// consumed and cannot dismiss the dialog while the request runs.
						progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface adialog, int keyCode,
												 KeyEvent event) {
								try {
									progressDialog.setCancelable(false);

								} catch (Exception ex) {ex.printStackTrace();}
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
				HalpResponse response = manager.requestPost(json,
						AppConstants.BASE_URL + AppConstants.ESTABLISHMENT_SAVE_ACTIONS);

				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);

				// The response is handled before the dialog is dismissed, so an alert from
				// parseActionResponse opens while the progress dialog is still up.
				parseActionResponse(result, establishment, bookmark);

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}.execute();
	}

	/**
	 * A success flips the local bookmark flag and icon rather than reading the state from the
	 * server. establishment is the row's establishment when it was tapped.
	 */
	private void parseActionResponse(HalpResponse halpResponse, AllEstablishments establishment, ImageView bookmark) {
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
			|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			System.out.println(result);

			try {
				JSONObject jsonObj = new JSONObject(result);
				String status = jsonObj.getString("status");

				// The status is compared case-sensitively here, unlike the list parser, which
				// ignores case.
				if (status.equals("success")) {
					String action = jsonObj.getString("action");
					if (action.equalsIgnoreCase("bookmark")) {
						if (establishment.book_mark.equalsIgnoreCase("yes")) {
							establishment.book_mark = "no";
							bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
						} else {
							establishment.book_mark = "yes";
							bookmark.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
						}
					}

				} else if (status.equals("failure")) {
					// A failure shows the server's message only when its "display" field says
					// "show".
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
	 * Applies the criteria returned by the Filter screen and reloads the list from page 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_FILTER:
				// A cancelled Filter screen leaves the current list and criteria as they are.
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					order_by = bundle.getString("orderby");
					sort_by = bundle.getString("sortby");
					search_by = bundle.getString("searchby");

					// Pre-inverted for the click replayed by setTagsForSorting, as in onCreate.
					if (order_by.equalsIgnoreCase("desc")) {
						order_by = "asc";
					} else {
						order_by = "desc";
					}

					tagID = bundle.getStringArrayList("tagid");
					System.out.println("KVK:: "+tagID);
					// tagIDStr is emptied before the join so the new ids replace the old ones
					// instead of being appended.
					tagIDStr = "";
					for (int i=0; i<tagID.size(); i++) {
						if (i == tagID.size() - 1) { //last tag
							tagIDStr += tagID.get(i);
						} else {
							tagIDStr += tagID.get(i) + ",";
						}
					}

					page=1;
					lastEstablishmentID = "0";

					// The list is cleared here, and the replayed click clears it again and
					// refreshes the adapter before fetching.
					establishmentList.clear();

					setTagsForSorting();
				}
			break;
		}
	}

	/**
	 * Resets the shared tag and category selections when the screen is destroyed.
	 */
	@Override
	protected void onDestroy() {
		try {
			clearSortingPrefs();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Clears the selected tag list and unselects every category and every tag inside it in the
	 * static state held by AppConstants. The list and category guards allow either to be null.
	 */
	private void clearSortingPrefs() throws Exception {
		if (AppConstants.mTagsList != null) {
			AppConstants.mTagsList.clear();
		}
		if (AppConstants.mCategories != null) {
			for (int i = 0; i < AppConstants.mCategories.size(); i++) {
				AppConstants.mCategories.get(i).isSelected = false;
				for (int j = 0; j < AppConstants.mCategories.get(i).tags.size(); j++) {
					AppConstants.mCategories.get(i).tags.get(j).isSelected = false;
				}
			}
		}
	}

	/**
	 * Binds establishmentList rows to item_allestablishment views and wires each row's open,
	 * bookmark and call actions; it reads the list and other fields of the enclosing activity
	 * directly.
	 */
	class EstablishmentAdapter extends RecyclerView.Adapter<EstablishmentAdapter.ViewHolder> implements View.OnClickListener {
		/**
		 * The activity is used as the context for the GPS check and for the intent that opens an
		 * establishment.
		 */
		private Activity activity = null;
		private NetworkImageView reviewerimage = null;
		private ProgressDialog progress = null;

		public EstablishmentAdapter(Activity activity) {
			this.activity = activity;
		}

		// Create new views (invoked by the layout manager)
		@Override
		public EstablishmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
															int viewType) {
			// create a new view
			View itemLayoutView = null;
			itemLayoutView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_allestablishment, null);
			// create ViewHolder
			ViewHolder viewHolder = new ViewHolder(itemLayoutView);

			return viewHolder;

		}

		// Replace the contents of a view (invoked by the layout manager)
		@Override
		public void onBindViewHolder(EstablishmentAdapter.ViewHolder viewHolder, final int position) {
			// - get data from your itemsData at this position
			// - replace the contents of the view with that itemsData
			AllEstablishments establishmentAll = new AllEstablishments();
			// Row data comes straight from the activity's list at the bound position.
			establishmentAll = establishmentList.get(position);

			String bannerUrl = establishmentAll.banner_url;

			loadImage(viewHolder.banner_url, bannerUrl);

			try {
				// The server's distance is multiplied by 1.60934 to convert miles to kilometres
				// and shown with one decimal; "2" becomes 3.21868 and is shown as "3.2km". A value
				// that does not parse shows "0.0km".
				viewHolder.distance.setText(String.format("%.1f", Float.parseFloat(establishmentAll.distance) * 1.60934) + "km");
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				viewHolder.distance.setText("0.0km");
			}

			viewHolder.establishmentname.setText(establishmentAll.establishment_name);
			// The address line is the locality and the city joined by a comma.
			viewHolder.address.setText(establishmentAll.establishment_locality + ", " + establishmentAll.establishment_city);
			try {
				// A non-numeric rating shows "0.0", as a non-numeric distance shows "0.0km".
				viewHolder.establishment_rating.setText(Float.parseFloat(establishmentAll.establishment_rating) + "");
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
				viewHolder.establishment_rating.setText("0.0");
			}

			viewHolder.cameracount.setText(establishmentAll.total_photos);
			viewHolder.commentscount.setText(establishmentAll.total_reviews);

			// Tapping the row opens the establishment screen with its id, the current location and
			// the active tag ids.
			viewHolder.main.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The establishment screen opens only when AppConstants.getGPSStatus allows it
					// for this activity.
					if (AppConstants.getGPSStatus(activity)) {
						AllEstablishments establishment = new AllEstablishments();
						establishment = establishmentList.get(position);

						Intent intent = new Intent(activity, EstablishmentUI.class);
						intent.putExtra("establishmentid", establishment.establishment_id);
						intent.putExtra("latitude", AppConstants.latitude);
						intent.putExtra("longitude", AppConstants.longitude);
						intent.putStringArrayListExtra("tags", tagID);
						startActivity(intent);
					}
				}
			});

			// The icon reflects the row's local book_mark flag, which parseActionResponse updates
			// after a successful toggle.
			if (establishmentAll.book_mark.equalsIgnoreCase("yes")) {
				viewHolder.bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_on);
			} else {
				viewHolder.bookmarks.setImageResource(R.drawable.icon_establishment_list_bookmark_off);
			}

			// Sends a bookmark request asking for the opposite of the current flag: "yes" sends
			// enable "no", and anything else sends enable "yes".
			viewHolder.bookmarks.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AllEstablishments establishment = new AllEstablishments();
					establishment = establishmentList.get(position);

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

						// The row and its icon are passed along so a success can update them in
						// place without rebinding the list.
						processAction(action, bookmarkJson.toString(), establishment, viewHolder.bookmarks);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			// Shows the trimmed phone number in a confirmation dialog, and Call starts a call to
			// it.
			viewHolder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final AllEstablishments establishment = establishmentList.get(position);

					final AlertDialog.Builder builder = new AlertDialog.Builder(EstablishmentAll.this);
					builder.setMessage(establishment.establishment_phone.trim())
							.setCancelable(false)
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
							.setPositiveButton("Call", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									// ACTION_CALL places the call directly rather than opening the
									// dialer, and Android requires the CALL_PHONE permission for
									// it.
									Intent intent = new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel:" + establishment.establishment_phone.trim()));
									startActivity(intent);
								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// bringToFront moves a view to the top of its parent's drawing order, so raising the
			// gradient first and the labels and icons after it leaves them drawn above the
			// gradient.
			viewHolder.gradient.bringToFront();

			viewHolder.main.bringToFront();
			viewHolder.establishment_rating.bringToFront();
			viewHolder.camera.bringToFront();
			viewHolder.cameracount.bringToFront();
			viewHolder.comments.bringToFront();
			viewHolder.commentscount.bringToFront();
			viewHolder.distance.bringToFront();
			viewHolder.location.bringToFront();
			viewHolder.address.bringToFront();
			viewHolder.bookmarks.bringToFront();
			viewHolder.call.bringToFront();
			viewHolder.establishmentname.bringToFront();
		}

		// inner class to hold a reference to each item of RecyclerView
		public class ViewHolder extends RecyclerView.ViewHolder {
			public NetworkImageView banner_url = null;
			public RalewaySemiBoldTextView establishment_rating = null;
			public ImageView camera = null;
			public RalewaySemiBoldTextView cameracount = null;
			public ImageView comments = null;
			public RalewaySemiBoldTextView commentscount = null;
			public RalewaySemiBoldTextView distance = null;
			public ImageView location = null;
			public RalewaySemiBoldTextView address = null, establishmentname = null;
			public ImageView bookmarks = null, call = null;
			public RelativeLayout main = null;
			public View gradient = null;

			/**
			 * Looks up each row view once so binding does not search the layout again.
			 */
			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);

				// Items from `item_allestablishment.xml`.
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
				gradient = (View) itemLayoutView.findViewById(R.id.gradient);
			}
		}

		// Return the size of your itemsData (invoked by the layout manager)
		@Override
		public int getItemCount() {
			// A null list counts as an empty one.
			return establishmentList != null ? establishmentList.size() : 0;
		}

		@Override
		public void onClick(View v) {
		}

		/**
		 * Loads the banner through the application's shared Volley ImageLoader, which the
		 * NetworkImageView uses to fetch and show the image.
		 */
		public void loadImage(NetworkImageView view, String imageURL) {
			ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
			view.setImageUrl(imageURL, imageLoader);
		}
	}
}
