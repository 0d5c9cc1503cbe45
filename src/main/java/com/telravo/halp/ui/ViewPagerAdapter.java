/*
 * Supplies the pages and tab titles for a tabbed pager, choosing which set of pages to build from
 * a mode string given at construction. Review mode gives an all-reviews page and then
 * following-reviews pages, search mode gives category and tag pages built from a category list,
 * and any other mode gives category, nearby and feed pages. setData and setCategory should be
 * called before pages are created, because getItem passes those fields to the page constructors.
 * The latest tags and categories pages are kept so callers can reach them.
 */
package com.telravo.halp.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.telravo.halp.modal.EstablishmentReviewData;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.ui.establishment.AllReviews;
import com.telravo.halp.ui.establishment.FollowingReviewsFragment;
import com.telravo.halp.ui.home.CategoryNew2;
import com.telravo.halp.ui.search.CategoriesFragmentNew;
import com.telravo.halp.ui.search.TagsFragmentNew;

import java.util.ArrayList;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {


    /**
     * Indexed by page position; getPageTitle and setPageTitiles read and write it directly, so it
     * needs at least numbOfTabs entries.
     */
    private CharSequence titles[]; // This will Store the Titles of the Tabs which are Going to be passed when ViewPagerAdapter is created
    private int numbOfTabs; // Store the number of tabs, this will also be passed when the ViewPagerAdapter is created
    private String className = null;
    private EstablishmentReviewData data = null;
    ArrayList<HomeCategory> categories = null;

    /**
     * Hold the last page of each kind built by getItem, or null until one is built; a rebuilt page
     * replaces the reference.
     */
    private Object tagsFragment = null;
    private Object categoriesFragment = null;

    // Build a Constructor and assign the passed Values to appropriate values in the class
    public ViewPagerAdapter(FragmentManager fm, CharSequence mTitles[], int mNumbOfTabs, String className) {
        super(fm);

        this.titles = mTitles;
        this.numbOfTabs = mNumbOfTabs;
        this.className = className;

    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        // The comparison ignores case, so "EST_REVIEWS" also selects review pages.
        if(className.equalsIgnoreCase("est_reviews")){
            if(position == 0){
                AllReviews allreviews  = new AllReviews(data, "all");
                fragment = allreviews;

            }else{
                FollowingReviewsFragment followingReviews  = new FollowingReviewsFragment(data, "following");
                fragment = followingReviews;
            }
        }else{
            if(className.equalsIgnoreCase("search")){
                // With one tab the only page is tags at any position; with two, position 0 is
                // categories and 1 is tags.
                if(numbOfTabs == 1){
                    fragment = new TagsFragmentNew(categories);
                    tagsFragment = fragment;
                }
                else if(numbOfTabs == 2){

                    if(position == 0){
                        CategoriesFragmentNew category = new CategoriesFragmentNew(categories);
                        categoriesFragment = category;
                        fragment= category;
                    }else{
                        fragment = new TagsFragmentNew(categories);
                        tagsFragment = fragment;
                    }
                }
            }else{
                // Default layout: position 0 is category, 1 is nearby, and any higher position is
                // a feed; e.g. with 3 tabs, position 2 gives Feed.
                if(position == 0) {
                    CategoryNew2 searchTab  = new CategoryNew2();
                    fragment = searchTab;

                }else if(position == 1) {
                    Nearby nearBy = new Nearby();
                    fragment = nearBy;
                }else {
                    Feed feed = new Feed();
                    fragment = feed;
                }

            }
        }
        return fragment;
    }

    public void setData(EstablishmentReviewData data){
        this.data = data;
    }

    /**
     * Keeps the caller's list itself, so later changes to it are seen by pages built afterwards.
     */
    public void setCategory(ArrayList<HomeCategory> categories){
        this.categories = new ArrayList<>();
        this.categories = categories;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return numbOfTabs;
    }

    public Object getTagsFragment(){
        return  tagsFragment;
    }

    public Object getCategoriesFragment(){
        return  categoriesFragment;
    }

    /**
     * Replaces the title at position, which getPageTitle returns from then on.
     */
    public void setPageTitiles(String title, int position){
        titles[position] = title;
    }

}
