package com.telravo.halp.ui.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telravo.halp.R;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.modal.Tag;
import com.telravo.halp.network.AppConstants;

import java.util.ArrayList;

/**
 * Filter's TAGS tab. It lists the tags on offer, each with a checkbox bound to Tag.isSelected,
 * which Filter.setFilterResult reads from AppConstants.mTagsList.
 */
public class TagsFragmentNew extends Fragment implements Filter.OnButtonClickListener{

	private ArrayList<HomeCategory> categories = null;
	private ArrayList<Tag> tags = new ArrayList<Tag>();
	private RecyclerView mRecyclerView = null;
	private TagAdapter adapter = null;
	private TextView tvNoTags = null;

	public TagsFragmentNew(ArrayList<HomeCategory> categories) {
		this.categories = categories;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_tags, container, false);
		tvNoTags = (TextView)v.findViewById(R.id.tvNoTags);
		mRecyclerView = (RecyclerView)v.findViewById(R.id.tagList);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		adapter = new TagAdapter();
		mRecyclerView.setAdapter(adapter);
		loadTags();
		return v;
	}

	/**
	 * The tags of the categories checked in the CATEGORIES tab change while this page is kept
	 * alive next to it, so the list is rebuilt each time the page is shown.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This can be called before onCreateView; the adapter check skips it then.
		if(isVisibleToUser && adapter!=null)
			loadTags();
	}

	/**
	 * AppConstants.mTagsList when it has items (the tags of the checked categories); otherwise the
	 * tags of all categories, which are put into mTagsList so that Filter sees their selection.
	 */
	private void loadTags()
	{
		// Filled only while empty; AppConstants.mCategories, when it has items, is used over the
		// constructor's list.
		if(AppConstants.mTagsList.isEmpty())
		{
			ArrayList<HomeCategory> source = categories;
			if(AppConstants.mCategories!=null && AppConstants.mCategories.size()>0)
				source = AppConstants.mCategories;

			if(source!=null)
			{
				for(int i=0;i<source.size();i++)
				{
					if(source.get(i).tags!=null)
						AppConstants.mTagsList.addAll(source.get(i).tags);
				}
			}
		}

		// tags holds the same Tag objects as mTagsList, so a checkbox change is seen through
		// mTagsList.
		tags.clear();
		tags.addAll(AppConstants.mTagsList);
		adapter.notifyDataSetChanged();
		tvNoTags.setVisibility(tags.size()==0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSelectAllClick()
	{
		// Before the view exists tags is empty, so nothing changes.
		for(int i=0;i<tags.size();i++)
		{
			tags.get(i).isSelected = true;
		}
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onClearAllClick()
	{
		for(int i=0;i<tags.size();i++)
		{
			tags.get(i).isSelected = false;
		}
		if(adapter!=null)
			adapter.notifyDataSetChanged();
	}

	class TagAdapter extends RecyclerView.Adapter<TagAdapter.ViewHolder> {

		@Override
		public TagAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

			View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_check, parent, false);
			return new TagAdapter.ViewHolder(itemLayoutView);
		}

		@Override
		public void onBindViewHolder(final TagAdapter.ViewHolder viewHolder, int position) {

			final Tag tag = tags.get(position);
			viewHolder.checkbox.setText(tag.tag_name);
			viewHolder.checkbox.setChecked(tag.isSelected);
			// A click listener, not a checked-change one: setChecked on a recycled row would
			// otherwise write its value into the row's previous tag. Each bind replaces the
			// listener, so it targets the current tag.
			viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tag.isSelected = viewHolder.checkbox.isChecked();
				}
			});
		}

		@Override
		public int getItemCount() {
			return tags.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder {

			public CheckBox checkbox = null;

			public ViewHolder(View itemLayoutView) {
				super(itemLayoutView);
				checkbox = (CheckBox)itemLayoutView.findViewById(R.id.cbTag);
			}
		}
	}
}
