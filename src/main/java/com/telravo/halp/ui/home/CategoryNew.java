/*
 * Fetches the signed-in user's categories, each with its tags, from the server and shows them as
 * list rows, each with a cover image over up to three lines of tappable tags. The request is a
 * JSON POST run on an AsyncTask; its response is parsed into listCategories, cloned into the
 * static mListCategories, and used to seed AppConstants.mCategories when that is still empty.
 * Tapping a cover slides it away to show its tags and restores the previously opened cover.
 * Selected tag ids collect in one fragment-wide list, and the row's tick button opens
 * EstablishmentAll with that category, the tags and the current location. onAttach must run before
 * onCreateView, because mActivity is used there to open the database.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public class CategoryNew extends Fragment
{
	/**
	 * Set in onAttach and used for the database, the network manager, dialogs and inflation; it
	 * must be non-null before onCreateView runs.
	 */
	private Activity mActivity;
	private ListView listView;
	/**
	 * Static, so every instance shares it. It is replaced by a shallow clone of listCategories
	 * after each successful parse.
	 */
	public static ArrayList<HomeCategory> mListCategories = new ArrayList<HomeCategory>();
	private String loginId = null;
	/**
	 * Owned by this fragment; the adapter holds this same list object, so changes here show up
	 * after notifyDataSetChanged.
	 */
	private ArrayList<HomeCategory> listCategories = new ArrayList<HomeCategory>();
	private TagAdapter tagAdapter = null;
	/**
	 * Adapter position of the row whose cover was last hidden; -1 until the first cover tap.
	 */
	private int previeousViewPosition = -1;
	/**
	 * Selected tag ids for the whole list, not per row; cleared whenever a cover show or hide
	 * animation ends.
	 */
	ArrayList<String> listSelectedTags= new ArrayList<String>();
	/**
	 * Lets the first onResume skip refreshing, since the adapter is only built once the tag
	 * request returns.
	 */
	private boolean isFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.category_list, container, false);

		// The login id may be null; org.json's put with a null value stores no "login_id" key.
		HalpDB halpDB = new HalpDB(mActivity);
		loginId = halpDB.getLoginID();

		// init must come before getTags, because updateAdapter later sets the adapter on listView.
		init(v);
		if (NetworkUtility.isNetAvailable(getActivity()) )
		{
			// Without a network the list stays empty; nothing here requests again until the view
			// is created again.
			getTags();
		}
		else
		{
			AppConstants.showToastMessage("Internet conncetion not available.");
		}
		return v;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		this.mActivity = activity;
	}
	
	/* Find and set up views */
	private void init(View v)
	{
		// The scroll listener has empty bodies and changes nothing.
		listView = (ListView) v.findViewById(R.id.listView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		// The pager marks a new page visible before the page is attached, when it has no activity
		// yet; SlideDrawer's onPageSelected shows or hides the search box for every page.
		if(isVisibleToUser && getActivity() != null)
		{
			// Only handled when the activity exists; the cast assumes the host is a SlideDrawer.
			AppConstants.isNearBy = false;
			SlideDrawer sd = (SlideDrawer) getActivity();
			sd.search.setVisibility(View.VISIBLE);
		}
	}
	
	/* Tag request */
	private void getTags()
	{
		// Request body is {"login_id": <id>}, posted to BASE_URL + TAG_ALL.
		final JSONObject tagJson = new JSONObject();
		try
		{
			tagJson.put("login_id", loginId);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		System.out.println("tagJson:: "+tagJson.toString());
		// onPreExecute and onPostExecute run on the UI thread, and only doInBackground does the
		// network call, so parsing and view updates happen on the UI thread.
		new AsyncTask<String, String, HalpResponse>()
		{
			NetworkManager manager = null;
			ProgressDialog progressDialog = null;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				manager = new NetworkManager(mActivity);

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Loading...");
				// Not cancelable, so the user waits until onPostExecute dismisses it.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			@Override
			protected HalpResponse doInBackground(String... params)
			{
				HalpResponse response = manager.requestPost(tagJson.toString(), AppConstants.BASE_URL + AppConstants.TAG_ALL);
				return response;
			}

			@Override
			protected void onPostExecute(HalpResponse result)
			{
				super.onPostExecute(result);
				// Parsing runs before the dismiss, so any alert it raises appears while the
				// progress dialog is still showing.
				parseTagsJson(result);

				if (progressDialog != null)
					progressDialog.dismiss();
			}
		}.execute();
	}
	
	/* Parse resonse */
	private void parseTagsJson(HalpResponse halpResponse)
	{
		// 1. Handle only success or failure responses here
		if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.SUCCESS ||
			halpResponse.getResponseCode() == AppConstants.NetworkResponse.FAILURE)
		{
			// 2. Get JSON from response and parse
			String result = halpResponse.getResponse();
			// Both SUCCESS and FAILURE codes reach here; the body's "status" field decides what
			// happens next.
			System.out.println(result);

			try
			{
				// Each new successful response replaces the entries already in listCategories.
				JSONObject jsonObj = new JSONObject(result);
				// Matched case-insensitively, so "Success" or "SUCCESS" also counts.
				if (jsonObj.getString("status").equalsIgnoreCase("success"))
				{
					JSONArray categoriesArray = jsonObj.getJSONArray("categories");
					// The clear comes after getJSONArray, so a body without "categories" throws
					// first and leaves the old list and adapter as they were.
					listCategories.clear();
					for (int i = 0; i < categoriesArray.length(); i++)
					{
						JSONObject categoryJson = categoriesArray.getJSONObject(i);
						HomeCategory category = new HomeCategory();
						// getString throws if a key is missing; parsing then stops, listCategories
						// keeps only the categories already added, and updateAdapter is not
						// called.
						category.category_id = categoryJson.getString("category_id");
						category.category_name = categoryJson.getString("category_name");
						category.image_url = categoryJson.getString("image_url");

						// 3. Parse tags
						JSONArray tagArray = categoryJson.getJSONArray("tags");
						// Each category gets its own tag list; an empty "tags" array gives an
						// empty list, which getView shows by hiding llBack.
						category.tags = new ArrayList<>();
						for (int j = 0; j < tagArray.length(); j++)
						{
							JSONObject tagJson = tagArray.getJSONObject(j);
							Tag tagObj = new Tag();
							tagObj.tag_id = tagJson.getString("tag_id");
							tagObj.tag_name = tagJson.getString("tag_name");

							category.tags.add(tagObj);
						}
						listCategories.add(category);
					}
					try
					{
						// ArrayList.clone is shallow: the lists are separate, but the HomeCategory
						// and Tag objects are shared, so tag.isSelected changes show through every
						// copy.
						mListCategories = (ArrayList<HomeCategory>) listCategories.clone();

						// The global list is set only while it is null or empty and this response
						// has categories; later responses never replace it.
						if(
								(AppConstants.mCategories == null || AppConstants.mCategories.size() == 0)
										&& (listCategories != null && listCategories.size() > 0)
								)
						{
							AppConstants.mCategories = (ArrayList) listCategories.clone();
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// Reached only on a "success" status; failure statuses leave the current rows
					// unchanged.
					updateAdapter();
				}
				else
				{
					if (jsonObj.getString("status").equalsIgnoreCase("failure"))
					{
						// The "display" and "message" keys are read only for failures; if one is
						// missing, the exception is caught below and no alert shows.
						if (jsonObj.getString("display").equalsIgnoreCase("show"))
						{
							showAlert(jsonObj.getString("message"));
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			// Only TIMEOUT is reported; any other response code is ignored without a message.
			if (halpResponse.getResponseCode() == AppConstants.NetworkResponse.TIMEOUT)
			{
				try
				{
					// getResources throws when the fragment is detached, so the alert is skipped
					// and logged in that case.
					if (mActivity != null && isAdded())
					{
						showAlert(getResources().getString(R.string.network_timeout));
					}
					else
					{
						Log.e("TIMEOUT", "Fragment not attached to Activity");
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	/* Update adapter */
	private void updateAdapter()
	{
		// The adapter is created once and refreshed after that, and set on the list that
		// onCreateView has made again. It keeps a reference to listCategories itself, not a copy.
		if (tagAdapter == null || listCategories == null)
		{
			// listView.setAdapter is called on both paths, so a ListView inflated again by
			// onCreateView gets the existing adapter.
			tagAdapter = new TagAdapter(listCategories);
			listView.setAdapter(tagAdapter);
		}
		else
		{
			tagAdapter.refreshList(listCategories);
			listView.setAdapter(tagAdapter);
		}
	}
	
	/* Show alert if any error occurred */
	public void showAlert(String message)
	{
		// Built on mActivity, so this needs the fragment to be attached.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(message).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public void onResume() 
	{
		// Later resumes refresh only when the list has rows; a row count above zero means
		// updateAdapter already created tagAdapter after a full parse.
		if(!isFirstTime && listCategories!=null && listCategories.size()>0)
			tagAdapter.refreshList(listCategories);
		else
			isFirstTime = false;

		
		try
		{
			// Counted as a "Search" screen view on every resume; any tracking failure is only
			// printed.
			HalpApplication.getInstance().trackScreenView("Search");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			// A new GPSTracker asks for a location on each resume; any exception is printed and
			// ignored.
			GPSTracker g  = new GPSTracker(getActivity());
			g.getLocation();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// super.onResume runs last, after the refresh and tracking.
		super.onResume();
	}
	
	/**
	 * Each row is a category: a FrameLayout cover (rlToAnimate with the image) over llOne, llTwo
	 * and llThree, which hold the tag views made in getView.
	 */
	class TagAdapter extends BaseAdapter
	{
		/**
		 * Has the same name as the outer static field but holds the fragment's listCategories
		 * reference passed in by updateAdapter.
		 */
		private ArrayList<HomeCategory> mListCategories;
		/**
		 * Pixels added to each tag's measured text width when adding up a line's width.
		 */
		private int tagOffset = 40;
		private final int FIRST_ROW = 1;
		private final int SECOND_ROW = 2;
		private final int THIRD_ROW = 3;
		/**
		 * Last accepted cover tap time, shared by every row of this adapter.
		 */
		private long mLastClickTimeListViewItem = 0;

		/* Tag Adapter constructor */
		public TagAdapter(ArrayList<HomeCategory> listCategories)
		{
			this.mListCategories = listCategories;
		}
	
		/* Refresh list */
		public void refreshList(ArrayList<HomeCategory> listCategories)
		{
			this.mListCategories = listCategories;
			notifyDataSetChanged();
		}
	
		@Override
		public int getCount() 
		{
			return mListCategories != null ? mListCategories.size() : 0 ;
		}
	
		@Override
		public Object getItem(int position)
		{
			// No item or id is exposed; rows are identified only by position.
			return null;
		}
	
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// Rows are recycled, so every visibility and child list below is reset on each bind
			// instead of only on inflation.
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				convertView = inflater.inflate(R.layout.list_cell2, null);
			}
			
			/** Views */
			LinearLayout llBack = (LinearLayout)convertView.findViewById(R.id.llBack);
			final LinearLayout llOne = (LinearLayout)convertView.findViewById(R.id.llOne);
			final LinearLayout llTwo = (LinearLayout)convertView.findViewById(R.id.llTwo);
			final LinearLayout llThree = (LinearLayout)convertView.findViewById(R.id.llThree);

			// Animating Relative layout	 
			final RelativeLayout rlToAnimate = (RelativeLayout) convertView.findViewById(R.id.rlToAnimate);
			final TextView separator_1 = (TextView) convertView.findViewById(R.id.separator_1);
			final TextView separator_2 = (TextView) convertView.findViewById(R.id.separator_2);
			final TextView tvMask = (TextView) convertView.findViewById(R.id.tvMask);
			RalewaySemiBoldTextView tvCategory = (RalewaySemiBoldTextView) convertView.findViewById(R.id.tvCategory);
			RalewaySemiBoldTextView tvNoTags = (RalewaySemiBoldTextView) convertView.findViewById(R.id.tvNoTags);
			NetworkImageView ivCategoryImage = (NetworkImageView)convertView.findViewById(R.id.ivCategoryImage); 
			
			// Click on "Ok" to do search for selected category
			final ImageView ivOk = (ImageView)convertView.findViewById(R.id.ivOk);
	
			separator_1.setVisibility(View.INVISIBLE);
			separator_2.setVisibility(View.INVISIBLE);
			
			// Get category
			final HomeCategory homeCategory = (mListCategories.get(position));
			
			/* Set image */
			rlToAnimate.setVisibility(View.VISIBLE);
			loadImage(ivCategoryImage, homeCategory.image_url);

			llOne.removeAllViews();
			llTwo.removeAllViews();
			llThree.removeAllViews();

			// Line budget is half the list width plus 70 px, for example 1080 → 540 + 70 = 610.
			int screenWidth = listView.getWidth();
			screenWidth = (screenWidth / 2) + 70;

			int rowWidth = 0;
			// rowWidth is the running width of the current line; row counts lines from 1.
			int row = 1;
			if(homeCategory.tags != null && homeCategory.tags.size() != 0)
			{
				llBack.setVisibility(View.VISIBLE);

				for (int i = 0; i < homeCategory.tags.size(); i++)
				{
					if (rowWidth > screenWidth)
					{
						rowWidth = 0;
						row++;
					}
					
					final Tag tag = (homeCategory.tags.get(i));
					
					View itemLayoutView = LayoutInflater.from(mActivity).inflate(R.layout.item_tag_value, null);
					final RalewayRegularTextView tvTag = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvTag);
					final RalewayRegularTextView tvDot = (RalewayRegularTextView) itemLayoutView.findViewById(R.id.tvDot);
					
					// The plain tag holds the tag id string. The keyed tag holds the selection
					// flag, which starts false on every bind.
					tvTag.setTag(tag.tag_id.toString());
					tvTag.setTag(R.id.tvTag, false);

					// Pixel width of the glyphs only; tagOffset covers the rest.
					int textWidth = getTextWidth(tag.tag_name, tvTag);
					rowWidth += tagOffset+textWidth;

					if (row == FIRST_ROW)
					{
						// The tag that overflows, or the last tag, ends the line, so its separator
						// dot is hidden.
						if (rowWidth > screenWidth || i == homeCategory.tags.size() - 1)
						{
							// Last tag of the row: hide its separator dot
							tvDot.setVisibility(View.GONE);
						}
						tvTag.setText(tag.tag_name);
						llOne.addView(itemLayoutView);

						separator_1.setVisibility(View.VISIBLE);
					}
					else if (row == SECOND_ROW)
					{
						if (rowWidth > screenWidth || i == homeCategory.tags.size() - 1)
						{
							tvDot.setVisibility(View.GONE);
						}
						tvTag.setText(tag.tag_name);
	
						llTwo.addView(itemLayoutView);
						separator_2.setVisibility(View.VISIBLE);
					}
					else if (row == THIRD_ROW)
					{
						if (rowWidth < 0.8 * screenWidth &&
							i != homeCategory.tags.size() - 1)
						{
							Log.i("Pos & Tag Pos --> rowWidth & screenWidth", position +" & "+i +" --> "+rowWidth +" & "+ 0.8 * screenWidth);
							tvTag.setText(tag.tag_name);
							llThree.addView(itemLayoutView);
						}
						else if (rowWidth >= 0.8 * screenWidth ||
								 i == homeCategory.tags.size() - 1)
						{
							Log.e("Pos & Tag Pos --> rowWidth & screenWidth", position +" & "+i +" --> "+rowWidth +" & "+ 0.8 * screenWidth);
							
								try
								{
									// With no children, getChildAt(-1) returns null, and the
									// exception is caught and only logged.
									final LinearLayout tagChild = (LinearLayout) llThree.getChildAt(llThree.getChildCount()-1);
									RalewayRegularTextView tvSeparatorDot = (RalewayRegularTextView) tagChild.findViewById(R.id.tvDot);
									tvSeparatorDot.setVisibility(View.GONE);
								}
								catch (Exception e)
								{
									Log.e("Child count : ", "" + llThree.getChildCount());
								}
						}
					}
					tvTag.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							try
							{
								// Reads the boolean stored under R.id.tvTag to decide whether this
								// click selects or deselects.
								if((boolean)(v.getTag(R.id.tvTag)))
								{
									// Tag is ALREADY SELECTED
									v.setTag(R.id.tvTag, false);
									// Removes by id string, so every entry equal to that id goes,
									// not just this view's.
									listSelectedTags.remove(tvTag.getTag().toString());
									
									v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_trans));
									tag.isSelected = false;
									try
									{
										((RalewayRegularTextView)v).setTextColor(getResources().getColor(R.color.white));
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								else
								{
									// Tag has NOT BEEN SELECTED YET
									v.setTag(R.id.tvTag, true);
									// The contains check keeps each id once in the shared list.
									if(!listSelectedTags.contains(tvTag.getTag().toString()))
										listSelectedTags.add(tvTag.getTag().toString());
									
									v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_round));
									tag.isSelected = true;
									try
									{
										((RalewayRegularTextView)v).setTextColor(getResources().getColor(R.color.black));
									}
									catch(Exception e)
									{
										e.printStackTrace();
									}
								}
								// The tick listener is only set once a tag in this row has been
								// clicked, and it is set again on each click.
								ivOk.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Needs at least one selected id from any row and a true
										// GPS status; otherwise the tap does nothing.
										if(listSelectedTags.size()>0 && AppConstants.getGPSStatus(getActivity()))
										{
											// Reads the outer listCategories by this row's
											// position, which is the same list the adapter
											// displays.
											HomeCategory clickedCategory = (listCategories.get(position));

											Intent intent = new Intent(mActivity, EstablishmentAll.class);
											intent.putExtra("establishmentid", clickedCategory.category_id);
											intent.putExtra("tagid", listSelectedTags);
											intent.putExtra("orderby", "desc");
											intent.putExtra("searchby", "");
											intent.putExtra("sortby", "distance");
											intent.putExtra("categories",listCategories);
											intent.putExtra("fromwhere","home");
											intent.putExtra("selectedcategory",clickedCategory.category_name);
											intent.putExtra("latitude", AppConstants.latitude);
											intent.putExtra("longitude", AppConstants.longitude);
											startActivity(intent);								
										}
									}
								});

								// Visibility follows the shared selection, so ids selected in
								// another row can keep this tick visible.
								if(listSelectedTags.size() > 0)
									ivOk.setVisibility(View.VISIBLE);
								else
									ivOk.setVisibility(View.INVISIBLE);

								ivOk.bringToFront();
							} 
							catch (Exception ex)
							{
								ex.printStackTrace();
								// Any exception in the handler ends in this same toast.
								AppConstants.showToastMessage("Please enable GPS to view categories.");
							}
						}
					});
				}
			}
			else
			{
				llBack.setVisibility(View.GONE);
			}

			// Category selection listener
			rlToAnimate.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(final View v) 
				{
					// Taps within 500 ms of the last accepted one are dropped.
					if (SystemClock.elapsedRealtime() - mLastClickTimeListViewItem < 500)
					{
						return;
					}
					mLastClickTimeListViewItem = SystemClock.elapsedRealtime();

					// Category has been selected
					if(previeousViewPosition !=-1 || (listSelectedTags!= null && listSelectedTags.size() > 0))
					{
						// Previous selected view was at position - previeousViewPosition
						// Traverse to that view
						final HomeCategory previousCategory = mListCategories.get(previeousViewPosition);
						// Walks only the visible rows; child indexes are screen order, not adapter
						// positions.
						for (int i = 0; i < listView.getChildCount(); i++)
						{
							// Get child view
							final LinearLayout rowLayout = (LinearLayout)listView.getChildAt(i);

							ImageView ivTick = (ImageView) rowLayout.findViewById(R.id.ivOk);
							ivTick.setVisibility(View.INVISIBLE);

							/** LayoutOne's tags */
							final LinearLayout lineone = (LinearLayout) rowLayout.findViewById(R.id.llOne);
							System.out.println("ChildCount:--->" + lineone.getChildCount());
							
							for (int j = 0; j < lineone.getChildCount(); j++)
							{
								final LinearLayout mainlayout = (LinearLayout) lineone.getChildAt(j);
								LinearLayout secondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								final RalewayRegularTextView tag_name = (RalewayRegularTextView) secondLayout.findViewById(R.id.tvTag);

								tag_name.setBackgroundDrawable(null);
								try
								{
									tag_name.setTextColor(getResources().getColor(R.color.white));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
							/** LayoutTwo's tags */
							final LinearLayout linetwo = (LinearLayout) rowLayout.findViewById(R.id.llTwo);
							for (int j = 0; j < linetwo.getChildCount(); j++)
							{
								final LinearLayout mainlayout = (LinearLayout) linetwo.getChildAt(j);
								LinearLayout secondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								final RalewayRegularTextView tag_name = (RalewayRegularTextView) secondLayout.findViewById(R.id.tvTag);

								tag_name.setBackgroundDrawable(null);
								try
								{
									tag_name.setTextColor(getResources().getColor(R.color.white));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							
							/** LayoutThree's tags */
							final LinearLayout linethree = (LinearLayout) rowLayout.findViewById(R.id.llThree);
							for (int j = 0; j < linethree.getChildCount(); j++)
							{
								final LinearLayout mainlayout = (LinearLayout) linethree.getChildAt(j);
								LinearLayout secondLayout = (LinearLayout) mainlayout.findViewById(R.id.main);
								final RalewayRegularTextView tag_name = (RalewayRegularTextView) secondLayout.findViewById(R.id.tvTag);
	
								tag_name.setBackgroundDrawable(null);
								try
								{
									tag_name.setTextColor(getResources().getColor(R.color.white));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}

							// Depends on the row layout having the cover FrameLayout as its first
							// child.
							FrameLayout frameLayout = (FrameLayout) rowLayout.getChildAt(0);

							// For animating relativelayout
							RelativeLayout rlToAnimate = (RelativeLayout) frameLayout.findViewById(R.id.rlToAnimate);
							NetworkImageView imageView = (NetworkImageView)frameLayout.findViewById(R.id.ivCategoryImage);

							// The first hidden cover found slides back in with previousCategory's
							// image, and the loop then stops.
							if (rlToAnimate.getVisibility() == View.INVISIBLE)
							{
								rlToAnimate.setVisibility(View.VISIBLE);
								Animation aniMove = AnimationUtils.loadAnimation(mActivity, R.anim.tag_in_bottom);
								aniMove.setAnimationListener(new Animation.AnimationListener()
								{
									@Override
									public void onAnimationStart(Animation animation)
									{
									}

									@Override
									public void onAnimationRepeat(Animation animation)
									{
									}

									@Override
									public void onAnimationEnd(Animation animation)
									{
										// Clearing when the animation ends, not at once, means the
										// selection empties shortly after the tap.
										listSelectedTags.clear();
									}
								});
								rlToAnimate.startAnimation(aniMove);
								loadImage(imageView, previousCategory.image_url);
								break;
							}
						}
					}

					// Remember this position and hide the clicked category cover
					previeousViewPosition = position;
					Animation aniMove = AnimationUtils.loadAnimation(mActivity, R.anim.tag_out);
					aniMove.setAnimationListener(new Animation.AnimationListener() 
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) 
						{
						}
						
						@Override
						public void onAnimationEnd(Animation animation)
						{
							// View animations don't keep their end state, so the cover is hidden
							// here to stay gone; the selection is cleared so the opened row starts
							// with none.
							v.setVisibility(View.INVISIBLE);
							listSelectedTags.clear();
						}
					});
					v.startAnimation(aniMove);
				}
			});
			return convertView;
		}

		/* Find text width */
		private int getTextWidth(String text, RalewayRegularTextView tv)
		{
			Rect bounds = new Rect();
			Paint textPaint = tv.getPaint();
			// getTextBounds gives the tight bounds of the glyphs using the view's current Paint,
			// so the font and size already set on tvTag affect the result.
			textPaint.getTextBounds(text, 0, text.length(), bounds);
			int textWidth = bounds.width();
			return textWidth;
		}

		/* Load category image */
		private void loadImage(NetworkImageView networkImageView, String imageURL)
		{
			ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();
			// Volley's NetworkImageView loads through the app-wide ImageLoader; setting a URL on a
			// recycled view replaces the one it showed before.
			networkImageView.setImageUrl(imageURL, imageLoader);
		}
	}
}
