/*
 * A filter screen that lets the user choose one sort field with a direction and a set of tags,
 * then hands them back to the calling activity as a result. onCreate reads the current selection
 * from the intent extras, wires views and listeners, and replays the incoming sort choice by
 * clicking the matching button. The pager shows a categories tab and a tags tab when opened from
 * search, otherwise only tags. Clear-all and select-all are routed to whichever tab's fragment is
 * showing through OnButtonClickListener. The OK button reads the selection from the shared
 * AppConstants lists and returns it.
 */
package com.telravo.halp.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.Tag;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.SlidingTabLayout;
import com.telravo.halp.ui.ViewPagerAdapter;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

public class Filter extends ActionBarActivity implements View.OnClickListener{

	private ImageView distance = null;
	private ImageView rating = null;
	private ImageView popularity = null;
	private ImageView cost = null;
	private ImageView ivOk = null;

	private RalewayRegularTextView distancetext = null;
	private RalewayRegularTextView ratingtext = null;
	private RalewayRegularTextView popularitytext = null;
	private RalewayRegularTextView costtext = null;
	private RalewayRegularTextView tvClearAll = null;
	private RalewayRegularTextView tvSelectAll = null;

	// Sliding tabs
	private SlidingTabLayout tabs = null;
	private ViewPager pager = null;
	private ViewPagerAdapter adapter = null;
	private CharSequence[] tabNames;
	private ArrayList<HomeCategory> categories = null;// going to store all categories into this list.
	/**
	 * Plain string lists edited through the public getters and setters below; they are not read by
	 * setFilterResult, which takes its tags from AppConstants instead.
	 */
	private ArrayList<String> selectedCategory = new ArrayList<String>();
	private ArrayList<String> selectedTags = new ArrayList<String>();
	private int numOfTabs;
	private String from = "";
	private String order_by = "";
	private String sort_by = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_filter);

		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			selectedCategory.add(bundle.getString("selectedcategory"));
			categories = (ArrayList<HomeCategory>) bundle.getSerializable("categories");
			from = bundle.getString("from");

			order_by = bundle.getString("order_by");
			sort_by = bundle.getString("sort_by");
			// setting opposite for automatic click
			if(order_by.equalsIgnoreCase("desc")){
				// The incoming order is inverted here because setTagsForSorting clicks the sort
				// button, and each click flips the order again: passed desc becomes asc, and the
				// click turns it back into desc.
				order_by = "asc"; 
			}else{
				order_by = "desc"; 
			}

		}else{
			Log.e("Filter", "Bundle null");
		}
		// initialize views
		initializeControls();
		// set listeners
		setClickListeners();
		// binding views
		bindControls();
	}

	/**
	 * Initializing controls
	 */
	private void initializeControls()
	{
		distance = (ImageView) findViewById(R.id.distance);
		rating = (ImageView) findViewById(R.id.rating);
		popularity = (ImageView) findViewById(R.id.popularity);
		cost = (ImageView) findViewById(R.id.cost);
		ivOk = (ImageView) findViewById(R.id.ivOk);
		distancetext = (RalewayRegularTextView) findViewById(R.id.distancetext);
		ratingtext = (RalewayRegularTextView) findViewById(R.id.ratingtext);
		popularitytext = (RalewayRegularTextView) findViewById(R.id.popularitytext);
		costtext = (RalewayRegularTextView) findViewById(R.id.costtext);
		tvClearAll = (RalewayRegularTextView) findViewById(R.id.tvClearAll);
		tvSelectAll = (RalewayRegularTextView) findViewById(R.id.tvSelectAll);
		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
	}

	/**
	 * Binding views
	 */
	private void bindControls() {
		// This performs clicks, so it needs the views from initializeControls and the listeners
		// from setClickListeners, which onCreate runs before bindControls.
		setTagsForSorting();


		// Only a "search" origin gets the categories tab; the tab count here must match the pager
		// indices used by the clear-all and select-all branches in onClick.
		if(from!=null&&!from.isEmpty()&&from.equalsIgnoreCase("search")){
			// init tabs
			tabNames = null;
			tabNames = new CharSequence[2];
			tabNames[0] = "CATEGORIES";
			tabNames[1] = "TAGS";
			numOfTabs = 2;
		} else {
			// tab name
			tabNames = null;
			tabNames = new CharSequence[1];
			tabNames[0] = "TAGS";
			numOfTabs = 1;
		}

		adapter = new ViewPagerAdapter(getSupportFragmentManager(), tabNames, numOfTabs,"search");
		adapter.setCategory(categories);
		pager.setAdapter(adapter);

		// Assigning the Sliding Tab Layout View
		tabs.setDistributeEvenly(false);

		// Setting Custom Color for the search tab
		tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
			@Override
			public int getIndicatorColor(int position) {
				return getResources().getColor(R.color.tab_highlight);
			}
		});

		// Setting the ViewPager for the search tab
		tabs.setViewPager(pager);

		tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Set all click listeners.
	 */
	private void setClickListeners()
	{
		distance.setOnClickListener(this);
		rating.setOnClickListener(this);
		popularity.setOnClickListener(this);
		cost.setOnClickListener(this);
		distancetext.setOnClickListener(this);
		ratingtext.setOnClickListener(this);
		popularitytext.setOnClickListener(this);
		costtext.setOnClickListener(this);
		ivOk.setOnClickListener(this);
		tvClearAll.setOnClickListener(this);
		tvSelectAll.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// The four sort buttons are exclusive: pressing one resets the other three to "normal"
		// with their disabled icons. Each image view must already hold a string tag, since it is
		// cast and compared without a null check.
		if ((v == distance) || (v == distancetext)) {
			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");
			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");
			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			String objTag = (String) distance.getTag();

			// Cycle for the pressed button: normal goes to desc, asc goes to desc, desc goes to
			// asc; any other tag value leaves it unchanged.
			if(objTag.equalsIgnoreCase("normal")){
				distance.setTag("desc");
				distance.setImageResource(R.drawable.icon_filters_distance_down);
			}else if(objTag.equalsIgnoreCase("asc")){
				distance.setTag("desc");
				distance.setImageResource(R.drawable.icon_filters_distance_down);
			}else if(objTag.equalsIgnoreCase("desc")){
				distance.setTag("asc");
				distance.setImageResource(R.drawable.icon_filters_distance_up);
			}


		} else if ((v == rating) || (v == ratingtext)) {

			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");
			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");
			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			String objTag = (String) rating.getTag();

			if(objTag.equalsIgnoreCase("normal")){
				rating.setTag("desc");
				rating.setImageResource(R.drawable.icon_filters_rating_down);
			}else if(objTag.equalsIgnoreCase("asc")){
				rating.setTag("desc");
				rating.setImageResource(R.drawable.icon_filters_rating_down);
			}else if(objTag.equalsIgnoreCase("desc")){
				rating.setTag("asc");
				rating.setImageResource(R.drawable.icon_filters_rating_up);
			}

		} else if ((v == popularity) || (v == popularitytext)) {

			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");
			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");
			cost.setImageResource(R.drawable.icon_filters_cost_disabled);
			cost.setTag("normal");

			String objTag = (String) popularity.getTag();

			if(objTag.equalsIgnoreCase("normal")){
				popularity.setTag("desc");
				popularity.setImageResource(R.drawable.icon_filters_pop_down);
			}else if(objTag.equalsIgnoreCase("asc")){
				popularity.setTag("desc");
				popularity.setImageResource(R.drawable.icon_filters_pop_down);
			}else if(objTag.equalsIgnoreCase("desc")){
				popularity.setTag("asc");
				popularity.setImageResource(R.drawable.icon_filters_pop_up);
			}

		} else if ((v == cost) || (v == costtext)) {
			distance.setImageResource(R.drawable.icon_filters_distance_disabled);
			distance.setTag("normal");
			popularity.setImageResource(R.drawable.icon_filters_pop_disabled);
			popularity.setTag("normal");
			rating.setImageResource(R.drawable.icon_filters_rating_disabled);
			rating.setTag("normal");

			String objTag = (String) cost.getTag();

			if(objTag.equalsIgnoreCase("normal")){
				cost.setTag("desc");
				cost.setImageResource(R.drawable.icon_filters_cost_down);
			}else if(objTag.equalsIgnoreCase("asc")){
				cost.setTag("desc");
				cost.setImageResource(R.drawable.icon_filters_cost_down);
			}else if(objTag.equalsIgnoreCase("desc")){
				cost.setTag("asc");
				cost.setImageResource(R.drawable.icon_filters_cost_up);
			}

		}else if(v.getId()==R.id.ivOk){
			setFilterResult();

		}else if(v.getId()==R.id.tvClearAll){
			// clearing selection in the current tab

			if("search".equalsIgnoreCase(from))
			{


				// With a "search" origin, page 0 is the categories fragment and page 1 is the tags
				// fragment; a missing fragment makes the click do nothing.
				if(pager.getCurrentItem()==0){
					CategoriesFragmentNew fragment = (CategoriesFragmentNew) adapter.getCategoriesFragment();
					if(fragment!=null){
						fragment.onClearAllClick();
					}

				} else if(pager.getCurrentItem()==1){
					TagsFragmentNew fragment = (TagsFragmentNew) adapter.getTagsFragment();
					if(fragment!=null){
						fragment.onClearAllClick();
					}
				}
			}
			else
			{
				// Without a "search" origin the pager has only the tags tab, so the tags fragment
				// gets the call whatever the current page.
				TagsFragmentNew fragment = (TagsFragmentNew) adapter.getTagsFragment();
				if(fragment!=null){
					fragment.onClearAllClick();
				}
			}


		}
		else if(v.getId()==R.id.tvSelectAll)
		{
			if("search".equalsIgnoreCase(from)){

				if(pager.getCurrentItem()==0){
					CategoriesFragmentNew fragment = (CategoriesFragmentNew) adapter.getCategoriesFragment();
					if(fragment!=null){
						fragment.onSelectAllClick();
					}
				} else if(pager.getCurrentItem()==1){
					TagsFragmentNew fragment = (TagsFragmentNew) adapter.getTagsFragment();
					if(fragment!=null){
						fragment.onSelectAllClick();
					}
				}
			}
			else
			{
				TagsFragmentNew fragment = (TagsFragmentNew) adapter.getTagsFragment();
				if(fragment!=null){
					fragment.onSelectAllClick();
				}
			}
		}
	}

	/**
	 * Clicked on ok button. Collects the selected tag ids and the sort type - distance, rating, popularity, cost and returns them as the result.
	 */
	private void setFilterResult(){
		String orderby = "";
		String sortby = "";
		String searchby = "";
		// The first button not at "normal" wins, checked in the order distance, rate, popularity,
		// cost; onClick normally leaves at most one set, so this order only breaks ties.
		if(!((String) distance.getTag()).equalsIgnoreCase("normal")){
			orderby =  (String) distance.getTag();
			sortby = "distance";
		}
		if(orderby.length()==0&&!((String)rating.getTag()).equalsIgnoreCase("normal")){
			orderby =  (String) rating.getTag();
			sortby = "rate";
		}
		if(orderby.length()==0&&!((String)popularity.getTag()).equalsIgnoreCase("normal")){
			orderby =  (String) popularity.getTag();
			sortby = "popularity";
		}
		if(orderby.length()==0&&!((String)cost.getTag()).equalsIgnoreCase("normal")){
			orderby =  (String) cost.getTag();
			sortby = "cost";
		}

		// With no sort button active, the result defaults to descending by distance.
		if(orderby.length()==0){
			orderby = "desc";
			sortby = "distance";
			searchby = "";
		}

		// getting all tags with selected IDS
		ArrayList<String> selectedTagsIDS = null;

		// If mTagsList is null, neither the toast nor the result happens and the screen stays
		// open.
		if (AppConstants.mTagsList!=null) {
			selectedTagsIDS = new ArrayList<String>();
			for (int i = 0; i < AppConstants.mTagsList.size(); i++) 
			{
				Tag mTag = AppConstants.mTagsList.get(i);
				if(mTag.isSelected){
					selectedTagsIDS.add(mTag.tag_id);
				}
			}
			// Fallback when no single tag is checked: every tag of every checked category is used.
			// Example: no tags checked and category A with tags t1 and t2 checked gives tagid [t1,
			// t2].
			if((selectedTagsIDS==null || selectedTagsIDS.size()==0) && (AppConstants.mCategories!=null))
			{

				for(int i=0;i<AppConstants.mCategories.size();i++)
				{
					HomeCategory category  = AppConstants.mCategories.get(i);
					if(category.isSelected)
					{
						for(int j=0;j<category.tags.size();j++)
						{
							Tag mTag = category.tags.get(j);
							selectedTagsIDS.add(mTag.tag_id);	
						}
					}
				}
			}
			// Nothing chosen in either way: the user is told and the activity stays open.
			if(selectedTagsIDS==null || selectedTagsIDS.size()==0 ){

				AppConstants.showToastMessage("Please select atleast one tag.");

			}

			else
				// passing data
				if ((selectedTagsIDS!=null && selectedTagsIDS.size()!=0 )|| (AppConstants.mCategories!=null && AppConstants.mCategories.size()!=0 )){

					// The caller reads these extras under the keys orderby, sortby, searchby and
					// tagid; the activity closes right after setting the result.
					Intent intent = new Intent();

					intent.putExtra("orderby", orderby);
					intent.putExtra("sortby", sortby);
					intent.putExtra("searchby", searchby);
					intent.putStringArrayListExtra("tagid", selectedTagsIDS);

					setResult(RESULT_OK,intent);
					finish();
				}
		}

	}

	private void setTagsForSorting() {

		// Only the one matching button gets its tag set and is clicked; an unknown or empty
		// sort_by leaves every button at its current tag.
		if(!sort_by.isEmpty()&&sort_by.equalsIgnoreCase("distance")){
			distance.setTag(order_by);
			distance.performClick();
		}else if(!sort_by.isEmpty()&&sort_by.equalsIgnoreCase("rate")){
			rating.setTag(order_by);
			rating.performClick();
		}else if(!sort_by.isEmpty()&&sort_by.equalsIgnoreCase("popularity")){
			popularity.setTag(order_by);
			popularity.performClick();
		}else if(!sort_by.isEmpty()&&sort_by.equalsIgnoreCase("cost")){
			cost.setTag(order_by);
			cost.performClick();
		}

	}


	/**
	 * Returns the live list, so changes made by the caller are seen here too.
	 */
	public ArrayList<String> getSelectedCategories(){
		return this.selectedCategory;
	}

	public void setSelectedCategories(String category){
		this.selectedCategory.add(category);
	}

	public void removeSelectedCategories(String category){

		// For each category whose name matches case-insensitively, removes one occurrence each of
		// its tags' ids and names from selectedTags, then drops the category name itself.
		for (int i = 0; i < categories.size(); i++) {
			HomeCategory cat = categories.get(i);
			if (cat.category_name.equalsIgnoreCase(category)) {
				for (int j = 0; j < cat.tags.size(); j++) {
					Tag tag = cat.tags.get(j);
					if(selectedTags.contains(tag.tag_id)) selectedTags.remove(tag.tag_id);
					if(selectedTags.contains(tag.tag_name)) selectedTags.remove(tag.tag_name);
				}
			}
		}

		this.selectedCategory.remove(category);
	}

	public void clearSelectedCategories(){
		this.selectedCategory.clear();
	}

	public ArrayList<String> getSelectedTag(){
		return this.selectedTags;
	}

	public void setSelectedTag(String tag){
		this.selectedTags.add(tag);
	}

	public void removeSelectedTag(String tag){
		this.selectedTags.remove(tag);
	}

	public void clearSelectedTag(){
		this.selectedTags.clear();
	}

	/**
	 * Implemented by the tab fragments; onClick calls it on the fragment of the current page.
	 */
	public	interface OnButtonClickListener{
		public void onSelectAllClick();
		public void onClearAllClick();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.setStatusBarColor(this);
		// A tracking failure is caught and only printed, so it cannot stop the screen from
		// resuming.
		try
		{    
			HalpApplication.getInstance().trackScreenView("Filter");   
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
