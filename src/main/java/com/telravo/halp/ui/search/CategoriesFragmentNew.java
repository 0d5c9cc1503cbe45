/*
 * Shows every category in AppConstants.mCategories as a checkbox row and keeps the shared tag list
 * AppConstants.mTagsList in step with which categories are checked. A checkbox click flips the
 * category's isSelected flag and adds or removes that category's tags in the static map, keyed by
 * list position. Every change to the map then rebuilds mTagsList from the map's values. Select-all
 * and clear-all come from the hosting Filter activity through Filter.OnButtonClickListener; they
 * set or clear every category at once and then redraw the list.
 */
package com.telravo.halp.ui.search;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.telravo.halp.R;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.Tag;
import com.telravo.halp.network.AppConstants;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoriesFragmentNew extends Fragment implements Filter.OnButtonClickListener{

	private RecyclerView mRecyclerView = null;
	private CategoryAdapter adapter = null;
	private LinearLayoutManager mLayoutManager = null;
	/**
	 * Keyed by adapter position, with each value being the category's own tags list, not a copy,
	 * so mTagsList holds the same Tag objects as mCategories; being static, it outlives this
	 * fragment instance and is shared by all of them.
	 */
	public static HashMap<Integer,ArrayList<Tag>> map = new HashMap<Integer,ArrayList<Tag>>();

	public CategoriesFragmentNew(ArrayList<HomeCategory> categories) {
	}

	/**
	 * The framework re-creates the fragment through this one, after a rotation or a restore.
	 */
	public CategoriesFragmentNew() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.search_category, container, false);
		init(v);
		return v;
	}

	private void init(View view)
	{
		mRecyclerView = (RecyclerView)view.findViewById(R.id.list);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new CategoryAdapter(getActivity());
		mRecyclerView.setAdapter(adapter);
	}
	
	/**
	 * Unchecks every category; prepareMap(false) then also unchecks every tag and empties the map,
	 * so mTagsList ends empty; notifyDataSetChanged is needed because only the model changed, not
	 * the checkboxes.
	 */
	@Override
	public void onClearAllClick()
	{
		for(int i=0;i<AppConstants.mCategories.size();i++)
		{
			AppConstants.mCategories.get(i).isSelected = false;
		}
		prepareMap(false);
		adapter.notifyDataSetChanged();
	}	
	
	@Override
	public void onSelectAllClick()
	{
		for(int i=0;i<AppConstants.mCategories.size();i++)
		{
			AppConstants.mCategories.get(i).isSelected = true;
		}
		// Puts every category's tags into the map, so mTagsList becomes all tags of all
		// categories; tag isSelected flags are left as they were.
		prepareMap(true);
		adapter.notifyDataSetChanged();
	}

	class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

		int decreasePixel =  25;
		
		public CategoryAdapter(Activity mActivity) {
				
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{    
				if (AppConstants.density == 4)
				{
					decreasePixel = 35;
				}
			}
		}

		@Override
		public CategoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categories_list, null);
			CategoryAdapter.ViewHolder viewHolder = new CategoryAdapter.ViewHolder(itemLayoutView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final CategoryAdapter.ViewHolder viewHolder,final int position) {

			// The row state comes from the model each bind, so a recycled row never keeps the
			// previous category's check mark.
			final HomeCategory category = AppConstants.mCategories.get(position);
			if(category.isSelected)
			{
				viewHolder.checkbox.setChecked(true);
			}
			else
			{
				viewHolder.checkbox.setChecked(false);
			}
				
			viewHolder.categories.setText(category.category_name);
			// A new listener is set on every bind so that a recycled row acts on its current
			// category and position, not the one it showed before.
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Toggles from the model flag rather than the checkbox; the click has already
					// flipped the checkbox, so both stay in step as long as they agreed at bind
					// time.
					if(category.isSelected)
					{
						category.isSelected = false;
						prepareMap(position,false);
					}
					else
					{
						category.isSelected = true;
						prepareMap(position,true);
					}
				}
			});
		}

		 public class ViewHolder extends RecyclerView.ViewHolder {

			 public CheckBox checkbox = null;
			 public RalewayRegularTextView categories = null;

			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);

				categories = (RalewayRegularTextView)itemLayoutView.findViewById(R.id.categories);
				checkbox = (CheckBox)itemLayoutView.findViewById(R.id.checkbox);
			}
		}

		@Override
		public int getItemCount() {
			return AppConstants.mCategories != null ? AppConstants.mCategories.size() : 0;
		}
	}
	
	/**
	 * Removing a category also unchecks each of its tags, so none stays selected in mTagsList once
	 * its category is gone; adding it again replaces any earlier entry for that position.
	 */
	private void prepareMap(int position , boolean isAdd)
	{
		if(!isAdd)
		{
			for(int i=0;i<AppConstants.mCategories.get(position).tags.size();i++)
			{
				AppConstants.mCategories.get(position).tags.get(i).isSelected = false;
			}
			map.remove(position);
		}
		else
		{
			map.put(position,AppConstants.mCategories.get(position).tags);
		}
		
		System.out.println("Map size :"+map.size());
		prepareTagsList(map);
	}
	
	private void prepareMap(boolean isAddAll)
	{	
		if(isAddAll)
		{
			for(int i=0;i<AppConstants.mCategories.size();i++)
			{
				map.put(i,AppConstants.mCategories.get(i).tags);
			}		
		}
		else
		{
			for(int i=0;i<AppConstants.mCategories.size();i++)
			{
				for(int j=0;j<AppConstants.mCategories.get(i).tags.size();j++)
				{
					AppConstants.mCategories.get(i).tags.get(j).isSelected = false;
				}
			}
			map.clear();
		}
		System.out.println("Map size :"+map.size());
		prepareTagsList(map);		
	}
	
	private void prepareTagsList(HashMap<Integer,ArrayList<Tag>> map)
	{
		AppConstants.mTagsList.clear();
		// HashMap key order is not position order, so mTagsList is grouped by category but in no
		// fixed category order; with an empty map the list ends empty.
		for(Integer key : map.keySet())
		{
			ArrayList<Tag> list = map.get(key);
			for(int i=0;i<list.size();i++)
			{
				AppConstants.mTagsList.add(list.get(i));
			}
		}		
	}
}
