/*
 * Fragment that loads categories with their tags from the server, shows one list row per category
 * and lets the user choose tags in a row before opening the establishment list for them.
 * onCreateView reads the login id from the local database and, when the network is up, getTags
 * posts it in the background. parseTagsJson turns the reply into HomeCategory objects, copies them
 * into the static mListCategories and, while it is empty, into AppConstants.mCategories, then
 * updateAdapter binds them. TagAdapter lays a category's tags into up to three rows when its cover
 * is tapped, keeps the chosen tag ids in the shared listSelectedTags, and the row's OK area sends
 * them with the category to EstablishmentAll. previeousViewPosition links the open-row state
 * between row clicks, the list's touch listener and getView.
 */
package com.telravo.halp.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.Tag;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.network.HalpResponse;
import com.telravo.halp.network.NetworkManager;
import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.util.GPSTracker;
import com.telravo.halp.util.NetworkUtility;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;
import com.telravo.ui.halp.customviews.RalewaySemiBoldTextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryNew2 extends Fragment {

	/**
	 * Set in onAttach, which runs before onCreateView, so it is ready when onCreateView opens the
	 * database; it also backs the network manager, dialogs, animations and intents.
	 */
	private Activity mActivity;

	private ListView listView = null;
	private TagAdapter tagAdapter = null;

	// ############### LIST DETAILS ###################//
	private ArrayList<HomeCategory> listCategories = new ArrayList<HomeCategory>();

	/**
	 * Replaced by a shallow clone of listCategories after each successful load, so it shares the
	 * same HomeCategory objects with the instance list.
	 */
	public static ArrayList<HomeCategory> mListCategories = new ArrayList<HomeCategory>();

	private String loginId = null;

	/**
	 * -1 means no row has its tag panel open; otherwise it holds the position of the row last
	 * tapped. The row click handler sets it and getView puts it back to -1 after replaying that
	 * row's entrance animation.
	 */
	private int previeousViewPosition = -1;
	/**
	 * Ids of the chosen tags, one list for all rows; each open and close animation clears it when
	 * it ends, so a selection only lives in the row just opened.
	 */
	ArrayList<String> listSelectedTags = new ArrayList<String>();

	/**
	 * Y coordinates of one touch gesture on the list, put back to 0 after each ACTION_UP.
	 */
	private float startY = 0, endY = 0;

	ImageLoader imageLoader_ = HalpApplication.getInstance().getImageLoader();
	/**
	 * Lets onResume skip the refresh on the first resume, which follows onCreateView where getTags
	 * is already loading the data.
	 */
	private  boolean isFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup
			container,@Nullable Bundle savedInstanceState) {


		View v = inflater.inflate(R.layout.category_list, container, false);

		HalpDB halpDB = new HalpDB(mActivity);
		// Read before getTags runs, because the login id is the only field of the request body.
		loginId = halpDB.getLoginID();

		init(v);

		// When offline no request is made and no adapter is set, so the list stays empty until the
		// view is made again.
		if (NetworkUtility.isNetAvailable(getActivity())) {
			getTags();
		} else {
			AppConstants.showToastMessage("Internet conncetion not available.");
		}

		return v;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	private void init(View view) {

		listView = (ListView) view.findViewById(R.id.listView);
		// Returning false leaves scrolling and row clicks to the list itself; the listener only
		// watches the gesture.
		listView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					startY = event.getY();
					System.out.println("startY : " + startY);
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {

					endY = event.getY();
					float diff = Math.abs(endY - startY);
					// Any vertical movement while a row is open makes getView run again for the
					// visible rows, which plays the entrance animation on the open row and clears
					// the open state. Example: down at 300.0 and up at 280.5 gives a diff of 19.5,
					// so the list redraws; a tap with no movement gives 0 and nothing happens.
					if (diff > 0 && previeousViewPosition != -1) {
						tagAdapter.notifyDataSetChanged();
					}
					System.out.println("endY : " + endY);
					System.out.println("diff : " + diff);
					startY = 0;
					endY = 0;
				}
				return false;
			}
		});
	}

	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		// The pager marks a new page visible before the page is attached, when it has no activity
		// yet; SlideDrawer's onPageSelected shows or hides the search box for every page.
		if (visible && getActivity() != null) {
			// Set to false whenever this page becomes visible, before the search box is shown.
			AppConstants.isNearBy = false;
			SlideDrawer slideDrawer = (SlideDrawer) getActivity();
			slideDrawer.search.setVisibility(View.VISIBLE);
		}
	}


	private void getTags() {
		// Call service
		final JSONObject tagJson = new JSONObject();
		try {
			tagJson.put("login_id", loginId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.out.println("tagJson:: " + tagJson.toString());
		// onPreExecute shows a dialog the user cannot dismiss, doInBackground posts to BASE_URL +
		// TAG_ALL off the UI thread, and onPostExecute parses and then dismisses the dialog on the
		// UI thread.
		new AsyncTask<String, String, HalpResponse>() {

			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				manager = new NetworkManager(mActivity);
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();

			}

			@Override
			protected HalpResponse doInBackground(String... params) {
				HalpResponse response = manager.requestPost(tagJson.toString(), AppConstants.BASE_URL + AppConstants.TAG_ALL);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result) {
				super.onPostExecute(result);
				// Parse errors are caught inside parseTagsJson, so the dialog below is still
				// dismissed when the reply is malformed.
				parseTagsJson(result);
				if (progressDialog != null) {
					progressDialog.dismiss();

				}
			}
		}.execute();
	}

	private void parseTagsJson(HalpResponse halpResponse) {
		// Both the SUCCESS and FAILURE codes carry a body to read, and the JSON "status" field
		// decides what it means; TIMEOUT shows an alert and any other code does nothing.
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS
				|| halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE) {
			String result = halpResponse.getResponse();
			System.out.println(result);
			try {
				JSONObject jsonObj = new JSONObject(result);
				if (jsonObj.getString("status").equalsIgnoreCase("success")) {

					// Expected shape is status plus a categories array whose items hold
					// category_id, category_name, image_url and a tags array of tag_id and
					// tag_name. A missing key throws, is caught below, and leaves the list partly
					// filled with the adapter not updated.
					JSONArray categoriesArray = jsonObj.getJSONArray("categories");
					listCategories.clear();
					for (int i = 0; i < categoriesArray.length(); i++) {

						JSONObject categoryJson = categoriesArray.getJSONObject(i);
						HomeCategory category = new HomeCategory();

						category.category_id = categoryJson.getString("category_id");
						category.category_name = categoryJson.getString("category_name");
						category.image_url = categoryJson.getString("image_url");

						JSONArray tagArray = categoryJson.getJSONArray("tags");
						category.tags = new ArrayList<Tag>();
						for (int j = 0; j < tagArray.length(); j++) {
							JSONObject tagJson = tagArray.getJSONObject(j);
							Tag tagObj = new Tag();
							tagObj.tag_id = tagJson.getString("tag_id");
							tagObj.tag_name = tagJson.getString("tag_name");

							category.tags.add(tagObj);
						}

						// listCategories is cleared before parsing, so a second successful response
						// replaces the categories instead of appending them again.
						listCategories.add(category);
					}

					try {
						// AppConstants.mCategories is filled only while it is null or empty, so it
						// keeps the first non-empty result, while mListCategories follows every
						// load.
						mListCategories = (ArrayList<HomeCategory>) listCategories.clone();
						if ((AppConstants.mCategories == null || AppConstants.mCategories.size() == 0)
								&& listCategories != null && listCategories.size() > 0) {
							AppConstants.mCategories = (ArrayList<HomeCategory>) listCategories.clone();

						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					updateAdapter();

				} else if (jsonObj.getString("status").equalsIgnoreCase("failure")) {
					// A failure reply shows its message only when its "display" field is "show";
					// otherwise it is silent.
					if (jsonObj.getString("display").equalsIgnoreCase("show")) {
						showAlert(jsonObj.getString("message"));
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT) {
			try {
				// getResources throws when the fragment is detached, so the alert is only shown
				// while it is added.
				if (mActivity != null && isAdded()) {
					showAlert(getResources().getString(R.string.network_timeout));
				} else {
					Log.e("TIMEOUT", "Fragment not attached to Activity");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Gives the view a minimum size of 100 by 100 pixels before handing the URL to the shared
	 * Volley loader.
	 */
	private void loadImage(NetworkImageView view, String imageURL) {
		Log.e("Loader", "Loading image : " + imageURL);
		view.setMinimumWidth(100);
		view.setMinimumHeight(100);
		view.setImageUrl(imageURL, imageLoader_);
	}

	private void updateAdapter() {
		// The first load creates the adapter and attaches it to the list. Later loads swap in the
		// data and attach the adapter to the list that onCreateView has made again.
		if (tagAdapter != null && listCategories != null) {
			tagAdapter.refreshList(listCategories);
			listView.setAdapter(tagAdapter);
		} else {
			tagAdapter = new TagAdapter(listCategories);
			listView.setAdapter(tagAdapter);
		}
	}

	/**
	 * Not cancelable, so only the OK button, which just dismisses it, closes the alert.
	 */
	public void showAlert(String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message).setCancelable(false)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {

						dialog.dismiss();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * One row per HomeCategory; the row geometry used to wrap tags is worked out once from the
	 * display metrics when the adapter is built.
	 */
	class TagAdapter extends BaseAdapter {
		private ArrayList<HomeCategory> mListCategories;
		ImageLoader imageLoader;
		/**
		 * Field initialisers run in order, so metrics is read before px and screen_width use it;
		 * getResources needs the fragment attached when the adapter is created.
		 */
		private DisplayMetrics metrics = getResources().getDisplayMetrics();
		private final int FIRST_ROW = 1;
		private final int SECOND_ROW = 2;
		private final int THIRD_ROW = 3;
		private long mLastClickTimeListViewItem = 0;
		private float px = metrics.density;
		private int screen_width = metrics.widthPixels;
		/**
		 * Sizes given in dp are turned into pixels. Example: density 2.0 and width 1080 give
		 * row_offset 140, remaining_row_width 940 and tag_offset 62.
		 */
		private int row_offset = (int) (70 * px);
		private int remaining_row_width = screen_width - row_offset;
		private int tag_offset = (int) (31 * px);

		public TagAdapter(ArrayList<HomeCategory> listCategories) {

			this.imageLoader = HalpApplication.getInstance().getImageLoader();
			this.mListCategories = listCategories;
			System.out.println("px : " + px);
			System.out.println("screen_width : " + screen_width);
			System.out.println("row_offset : " + row_offset);
			System.out.println("remaining_row_width : " + remaining_row_width);
			System.out.println("tag_offset : " + tag_offset);
		}

		@Override
		public int getCount() {
			// A null list shows no rows instead of failing.
			return ((mListCategories != null) ? mListCategories.size() : 0);
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		/**
		 * Keeps the passed list itself, not a copy, so later changes to it show on the next
		 * redraw.
		 */
		public void refreshList(ArrayList<HomeCategory> listCategories) {
			this.mListCategories = listCategories;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Rows are recycled, so every piece of view state below is reset on each bind, such as
			// hiding the separators and showing the cover.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_cell3, parent, false);
			}

			final LinearLayout llBack = (LinearLayout) convertView.findViewById(R.id.llBack);
			final LinearLayout llOne = (LinearLayout) convertView.findViewById(R.id.llOne);
			final LinearLayout llTwo = (LinearLayout) convertView.findViewById(R.id.llTwo);
			final LinearLayout llThree = (LinearLayout) convertView.findViewById(R.id.llThree);
			final LinearLayout llOk = (LinearLayout) convertView.findViewById(R.id.llOk);
			final RelativeLayout rlToAnimate = (RelativeLayout) convertView.findViewById(R.id.rlToAnimate);
			final TextView separator_1 = (TextView) convertView.findViewById(R.id.separator_1);
			final TextView separator_2 = (TextView) convertView.findViewById(R.id.separator_2);
			final NetworkImageView ivCategoryImage = (NetworkImageView) convertView.findViewById(R.id.ivCategoryImage);

			separator_1.setVisibility(View.INVISIBLE);
			separator_2.setVisibility(View.INVISIBLE);

			final HomeCategory homeCategory = mListCategories.get(position);
			rlToAnimate.setVisibility(View.VISIBLE);
			loadImage(ivCategoryImage, homeCategory.image_url);

			System.out.println("PP && CP : " + previeousViewPosition + " & " + position);

			// The row that was open gets the tag_in animation on its cover with OK disabled, and
			// the selection is cleared when it ends; resetting the position makes this happen only
			// once.
			if (previeousViewPosition != -1 && previeousViewPosition == position) {
				if (rlToAnimate.getVisibility() == View.VISIBLE) {
					System.out.println("Re-animation");
					llOk.setAlpha(0.25f);
					llOk.setEnabled(false);

					rlToAnimate.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.tag_in);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							listSelectedTags.clear();
						}
					});
					rlToAnimate.startAnimation(animation);

				} else {
					System.out.println("No animation");
				}
				previeousViewPosition = -1;
			}

			// Tapping the cover builds this category's tag rows, closes any other open row and
			// animates the cover away.
			rlToAnimate.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// Taps within 500 ms of the last handled one are ignored; the time is stored
					// only after a tap has built the rows.
					if (SystemClock.elapsedRealtime() - mLastClickTimeListViewItem < 500) {
						return;
					}

					// Rows are emptied first so a recycled view or a second opening does not pile
					// up tags.
					llOne.removeAllViews();
					llTwo.removeAllViews();
					llThree.removeAllViews();

					// Tags wrap onto up to three rows according to their measured width
					int total_width = 0;
					int row = 1;
					if ((homeCategory.tags != null) && (homeCategory.tags.size() != 0)) {

						llBack.setVisibility(View.VISIBLE);

						for (int i = 0; i < homeCategory.tags.size(); i++) {

							final Tag tag = homeCategory.tags.get(i);
							View itemLayoutView = LayoutInflater.from(getActivity())
									.inflate(R.layout.item_tag_value, null);

							final RalewaySemiBoldTextView tvTag = (RalewaySemiBoldTextView) itemLayoutView
									.findViewById(R.id.tvTag);
							// The plain view tag holds the tag id and the tag keyed by R.id.tvTag
							// holds its selected state, which starts false on every build.
							tvTag.setTag(tag.tag_id.toString());
							tvTag.setTag(R.id.tvTag, false);
							int textWidth = getTextWidth(tag.tag_name, tvTag);
							textWidth += tag_offset;
							Log.i("TAG WIDTH : ", textWidth + "");
							total_width += textWidth;
							Log.e("ROW # TOTAL_WIDTH # CURRENT_WIDTH : ",
									row + " # " + remaining_row_width + " # " + total_width);
							// Widths add up until they pass remaining_row_width, then the tag
							// starts a new row. Example: with 940 available and widths 300, 400
							// and 350 the totals are 300, 700 and 1050, so the third tag opens row
							// 2 with a total of 350. A tag that would open a fourth row stops the
							// loop and the rest are not shown.
							if (total_width > remaining_row_width) {
								total_width = textWidth;
								row++;
								if (row <= 3) {
								} else {
									break;
								}
							}

							if (row == FIRST_ROW) {
								tvTag.setText(tag.tag_name);
								llOne.addView(itemLayoutView);
								// Each separator is shown only when the row above it holds at
								// least one tag.
								separator_1.setVisibility(View.VISIBLE);
							}
							else if (row == SECOND_ROW) {
								tvTag.setText(tag.tag_name);
								llTwo.addView(itemLayoutView);
								separator_2.setVisibility(View.VISIBLE);
							}
							else if (row == THIRD_ROW) {

								tvTag.setText(tag.tag_name);
								llThree.addView(itemLayoutView);
							}

							tvTag.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									try {
										// Toggles this tag: deselecting removes its id, selecting
										// adds it only if absent so ids never repeat, and the Tag
										// model's isSelected follows the view.
										boolean isSelected = (Boolean) v.getTag(R.id.tvTag);
										if (isSelected) {
											v.setTag(R.id.tvTag, false);
											listSelectedTags.remove(tvTag.getTag().toString());

											v.setBackgroundDrawable(
													getResources().getDrawable(R.drawable.tag_trans));
											tag.isSelected = false;
											try {
												((RalewaySemiBoldTextView) v)
														.setTextColor(getResources().getColor(R.color.white));
											} catch (Exception e) {
												e.printStackTrace();
											}
										} else {
											v.setTag(R.id.tvTag, true);

											if (!listSelectedTags.contains(tvTag.getTag().toString())) {
												listSelectedTags.add(tvTag.getTag().toString());
											}

											v.setBackgroundDrawable(
													getResources().getDrawable(R.drawable.tag_round));
											tag.isSelected = true;
											try {
												((RalewaySemiBoldTextView) v).setTextColor(
														getResources().getColor(R.color.dark_purple));
											} catch (Exception e) {
												e.printStackTrace();
											}
										}

										// Set again on every tag tap, using the position captured
										// by getView. It only starts EstablishmentAll when at
										// least one tag is chosen and the GPS check passes,
										// passing the chosen ids, the whole category list and the
										// coordinates held in AppConstants.
										llOk.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View view) {
												if (listSelectedTags.size() > 0
														&& AppConstants.getGPSStatus(getActivity())) {
													HomeCategory clickedCategory = listCategories.get(position);

													Intent intent = new Intent(mActivity, EstablishmentAll.class);
													intent.putExtra("establishmentid", clickedCategory.category_id);
													intent.putExtra("tagid", listSelectedTags);
													intent.putExtra("orderby", "asc");
													intent.putExtra("searchby", "");
													intent.putExtra("sortby", "distance");
													intent.putExtra("categories", listCategories);
													intent.putExtra("fromwhere", "home");
													intent.putExtra("selectedcategory", clickedCategory.category_name);
													intent.putExtra("latitude", AppConstants.latitude);
													intent.putExtra("longitude", AppConstants.longitude);

													startActivity(intent);
												}
											}
										});
										// OK is usable only while something is selected.
										if (listSelectedTags.size() > 0) {
											llOk.setAlpha(1f);
											llOk.setEnabled(true);
										} else {
											llOk.setAlpha(0.25f);
											llOk.setEnabled(false);
										}
										llOk.bringToFront();

									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});
						}

						// The last tag in each row hides its dot, so dots appear only between
						// tags.
						if (llOne != null && llOne.getChildCount() > 0) {
							LinearLayout linearLayout = (LinearLayout) llOne.getChildAt(llOne.getChildCount() - 1);
							RalewayRegularTextView tvDot_ = (RalewayRegularTextView) linearLayout
									.findViewById(R.id.tvDot);
							tvDot_.setVisibility(View.GONE);
						}

						if (llTwo != null && llTwo.getChildCount() > 0) {
							LinearLayout linearLayout = (LinearLayout) llTwo.getChildAt(llTwo.getChildCount() - 1);
							RalewayRegularTextView tvDot_ = (RalewayRegularTextView) linearLayout
									.findViewById(R.id.tvDot);
							tvDot_.setVisibility(View.GONE);
						}

						if (llThree != null && llThree.getChildCount() > 0) {
							LinearLayout linearLayout = (LinearLayout) llThree.getChildAt(llThree.getChildCount() - 1);
							RalewayRegularTextView tvDot_ = (RalewayRegularTextView) linearLayout
									.findViewById(R.id.tvDot);
							tvDot_.setVisibility(View.GONE);
						}
					}
					else {

						llBack.setVisibility(View.GONE);
					}

					mLastClickTimeListViewItem = SystemClock.elapsedRealtime();

					// When another row was open or tags were chosen, every visible row gets OK
					// disabled and its tags unhighlighted, and the first row found with a hidden
					// cover gets it back with tag_in_bottom. The casts rely on each row being a
					// LinearLayout whose first child is the FrameLayout holding the cover.
					if ((previeousViewPosition != -1) || (listSelectedTags != null && listSelectedTags.size() > 0)) {
						for (int i = 0; i < listView.getChildCount(); i++) {

							LinearLayout rowLayout = (LinearLayout) listView.getChildAt(i);

							LinearLayout okLayout = (LinearLayout) rowLayout.findViewById(R.id.llOk);
							okLayout.setEnabled(false);
							okLayout.setAlpha(0.25f);

							LinearLayout lineone = (LinearLayout) rowLayout.findViewById(R.id.llOne);
							System.out.println("ChildCount:--->" + lineone.getChildCount());
							for (int j = 0; j < lineone.getChildCount(); j++) {
								LinearLayout mainlayout = (LinearLayout) lineone.getChildAt(j);
								LinearLayout sencondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								RalewaySemiBoldTextView tag_name = (RalewaySemiBoldTextView) sencondLayout
										.findViewById(R.id.tvTag);
								tag_name.setBackgroundDrawable(null);
								try {
									tag_name.setTextColor(getResources().getColor(R.color.white));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							LinearLayout linetwo = (LinearLayout) rowLayout.findViewById(R.id.llTwo);
							for (int j = 0; j < linetwo.getChildCount(); j++) {
								LinearLayout mainlayout = (LinearLayout) linetwo.getChildAt(j);
								LinearLayout sencondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								RalewaySemiBoldTextView tag_name = (RalewaySemiBoldTextView) sencondLayout
										.findViewById(R.id.tvTag);
								tag_name.setBackgroundDrawable(null);
								try {
									tag_name.setTextColor(getResources().getColor(R.color.white));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							LinearLayout linethree = (LinearLayout) rowLayout.findViewById(R.id.llThree);
							for (int j = 0; j < linethree.getChildCount(); j++) {
								LinearLayout mainlayout = (LinearLayout) linethree.getChildAt(j);
								LinearLayout sencondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								RalewaySemiBoldTextView tag_name = (RalewaySemiBoldTextView) sencondLayout
										.findViewById(R.id.tvTag);
								tag_name.setBackgroundDrawable(null);
								try {
									tag_name.setTextColor(getResources().getColor(R.color.white));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							FrameLayout frameLayout = (FrameLayout) rowLayout.getChildAt(0);
							RelativeLayout rlToAnimate = (RelativeLayout) frameLayout.findViewById(R.id.rlToAnimate);
							NetworkImageView view = (NetworkImageView) frameLayout
									.findViewById(R.id.ivCategoryImage);
							if (rlToAnimate.getVisibility() == View.INVISIBLE) {
								rlToAnimate.setVisibility(View.VISIBLE);
								Animation animation = AnimationUtils.loadAnimation(mActivity,
										R.anim.tag_in_bottom);
								animation.setAnimationListener(new Animation.AnimationListener() {

									@Override
									public void onAnimationStart(Animation animation) {

									}

									@Override
									public void onAnimationRepeat(Animation animation) {

									}

									@Override
									public void onAnimationEnd(Animation animation) {
										listSelectedTags.clear();

									}
								});
								rlToAnimate.startAnimation(animation);
								break;
							}
						}
					}
					// This row is recorded as open before its cover animates out; when the
					// animation ends the cover is hidden and the selection cleared, so the opened
					// row starts with no tags chosen.
					previeousViewPosition = position;
					Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.tag_out);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							v.setVisibility(View.INVISIBLE);
							listSelectedTags.clear();

						}
					});
					v.startAnimation(animation);
				}
			});

			return convertView;
		}

		/**
		 * Measures the pixel width of the text's bounds with the tag view's own paint, so its font
		 * and text size count.
		 */
		private int getTextWidth(String text, RalewaySemiBoldTextView tv) {
			Rect bounds = new Rect();
			Paint textPaint = tv.getPaint();
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int textWidth = bounds.width();
			return textWidth;
		}

		private void loadImage(NetworkImageView view, String imageURL) {

			view.setImageUrl(imageURL, imageLoader);
		}
	}
	@Override
	public void onResume() {

		// Later resumes rebind the same data so changes made elsewhere show; the first resume only
		// clears the flag.
		if(!isFirstTime &&  listCategories!= null && listCategories.size()>0 ){
			tagAdapter.refreshList(listCategories);
		}else{
			isFirstTime = false;
		}

		try {
			HalpApplication.getInstance().trackScreenView("Search");
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The location is refreshed on every resume, and any failure is only printed.
			GPSTracker gpsTracker = new GPSTracker(getActivity());
			gpsTracker.getLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onResume();
	}
}
