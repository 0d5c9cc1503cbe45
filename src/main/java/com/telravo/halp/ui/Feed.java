package com.telravo.halp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.Feeds;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.util.NetworkUtility;

import java.util.ArrayList;

import org.json.JSONObject;

public class Feed extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private Activity activity = null;
	private ListView listview = null;
	private FeedAdapter feedAdapter;
	private String loginId = null;
	private String userId = null;
	private ProgressBar progressBar = null;
	private ArrayList<Feeds> feeds = new ArrayList<Feeds>();
	private String firstIndexID = "0";
	private String lastIndexID = "0";
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private View view;

	private boolean isFirstTime = true;

	public View onCreateView(LayoutInflater lInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = lInflater.inflate(R.layout.feed, container, false);
		view = v;
		init(v);
		try {
			HalpApplication.getInstance().trackScreenView("Feed");
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);
		// The pager marks a new page visible before the page is attached, when it has no activity
		// yet; SlideDrawer's onPageSelected shows or hides the search box for every page.
		if (isVisibleToUser && getActivity() != null) {
			// Being shown clears the shared nearby flag and hides the drawer's search control.
			AppConstants.isNearBy = false;
			// Assumes the host activity is a SlideDrawer; any other host throws ClassCastException
			// here.
			SlideDrawer drawer = ((SlideDrawer) getActivity());
			drawer.search.setVisibility(View.GONE);

		}

	}

	private void init(View v) {
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		listview = (ListView) v.findViewById(R.id.listview);
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				int lastInScreen = firstVisibleItem + visibleItemCount;
				// lastInScreen > 0 keeps an empty list from matching totalItemCount of zero and
				// loading on its own.
				if ((totalItemCount == lastInScreen) && !isLoading && lastInScreen > 0) {
					Log.e("POSITION", "" + lastInScreen);
					isLoading = true;
					isSwipe = false;
					// Fires once the last row is on screen and no load is running; isLoading stays
					// true until a successful page or a timeout arrives, so repeated scroll
					// callbacks do not start duplicate requests.
					getListView();
				}
			}
		});

		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setColorSchemeResources(R.color.black, R.color.tab_bgcolor, R.color.navi_bg);
		swipeRefreshLayout.setOnRefreshListener(this);
		// Loads the first page as soon as the view is built, using the current index ids.
		getListView();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * This will call Web Service to get Feeds
	 * */
	private void getListView() {

		HalpDB halpDB = new HalpDB(activity);
		loginId = halpDB.getLoginID();
		userId = halpDB.getUserCredentials().user_id;


		final JSONObject feedList = new JSONObject();
		try {
			feedList.put("login_id", loginId);
			feedList.put("first_index_id", firstIndexID);
			// A pull-to-refresh asks for the newest page, from "0".
			feedList.put("last_index_id", isSwipe ? "0" : lastIndexID);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("FEED REQUEST : " + feedList);
		AsyncTask<String, String, HalpResponse> asyncTask = new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// A swipe shows its own refresh spinner, so the centre progress bar is hidden to
				// avoid two indicators.
				if (isSwipe)
					progressBar.setVisibility(View.GONE);
				else
					progressBar.setVisibility(View.VISIBLE);
				// Created on the UI thread before the background call; getActivity() may be null
				// if the fragment has already detached.
				manager = new NetworkManager(getActivity());
			}

			@Override
			protected HalpResponse doInBackground(String... params) {

				HalpResponse response = manager.requestPost(feedList.toString(), AppConstants.BASE_URL + AppConstants.USER_FEED);

				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);

				parseFeedListJson(result);

				progressBar.setVisibility(View.GONE);
			}
		};
		asyncTask.execute();

	}

	/**
	 * isSwipe picks the progress indicator; isLoading gates scroll paging.
	 */
	private boolean isSwipe = false;
	private boolean isLoading = false;

	/**
	 * This will parse the Feed List json
	 * 
	 * @param halpResponse
	 */
	private void parseFeedListJson(HalpResponse halpResponse) {
		// Bodies with a FAILURE code are still parsed because the server's own "status" field
		// decides success.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS || halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String feedJSON = halpResponse.getResponse();

			try {
				JSONObject jObject = new JSONObject(feedJSON);
				String status = jObject.getString("status");
				if (status.equals("success")) {
					FeedParser feedParser = new FeedParser();
					// A pull-to-refresh asked for the newest page, which replaces the rows held;
					// other pages are appended.
					if (isSwipe)
						feeds.clear();
					feeds.addAll(feedParser.getFeedList(feedJSON));
					if (feedAdapter == null) {
						feedAdapter = new FeedAdapter(activity, feeds, userId);
						listview.setAdapter(feedAdapter);
					} else {
						feedAdapter.setData(feeds, userId);
						feedAdapter.notifyDataSetChanged();

					}
					swipeRefreshLayout.setRefreshing(false);

					// The next page request starts after this index_id. If the response parses to
					// an empty list this throws, the catch swallows it and isLoading stays true.
					lastIndexID = feeds.get(feeds.size() - 1).index_id;
					System.out.println("last index : " + lastIndexID);

					isLoading = false;
				} else {
					// A non-success status leaves isLoading true, which stops further scroll
					// paging until a refresh or reload resets state.
					isLoading = true;
					swipeRefreshLayout.setRefreshing(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} else {
			// A timeout lets a later scroll or pull ask again.
			isLoading = false;
			swipeRefreshLayout.setRefreshing(false);
		}

	}

	/**
	 * The dialog cannot be cancelled by back or outside touch; only OK closes it.
	 */
	public void showAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	@Override
	public void onRefresh() {
		if (feeds.size() > 0) {
			Feeds feed = feeds.get(0);
			// Refresh sends the first held index id and keeps the last one for scroll paging;
			// with an empty list both go back to "0". getListView asks a refresh for the newest
			// page, whose answer replaces the rows held.
			firstIndexID = feed.index_id;
			Feeds lastfeed = feeds.get(feeds.size() - 1);
			lastIndexID = lastfeed.index_id;
		} else {
			firstIndexID = "0";
			lastIndexID = "0";
		}
		isSwipe = true;
		getListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The first onResume follows onCreateView, which already loaded, so only later resumes may
		// reload.
		if (!isFirstTime) {

			// A flag set elsewhere requests a full reload: the list is cleared and paging restarts
			// from "0".
			if (AppConstants.isReviewClick) {
				AppConstants.isReviewClick = false;
				if (feeds != null) {
					feeds.clear();
					// The adapter reads this same list, so it is told at once.
					if (feedAdapter != null)
						feedAdapter.notifyDataSetChanged();
				}

				firstIndexID = "0";
				lastIndexID = "0";
				if (NetworkUtility.isNetAvailable(getActivity())) {
					isSwipe = false;
					getListView();
				} else {
					AppConstants.showToastMessage("Internet connection not available.");
				}
			}
		} else {
			isFirstTime = false;
		}
	}
}
