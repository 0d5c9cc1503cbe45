/*
 * Tests the filter screen opened from Nearby's map tab, from the establishment list and with no
 * "from" extra: which tabs it offers, how its sort icons and check boxes respond, and what result
 * it returns to its caller. signInHome empties the shared category and tag caches, signs in and
 * waits for categories to load. fromNearby builds on that: it opens Nearby's tab, waits for its
 * markers, taps the filter icon and starts Filter with the captured intent, keeping that intent in
 * `open` so a test can hand the result back. The page, boxes, names and check helpers read and
 * toggle rows by binding every adapter position into a fresh view holder, so rows that are not
 * laid out count too. tab taps a title in the tab strip and idles the looper so the page switch
 * completes before the next read.
 */
package com.telravo.halp;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.Nearby;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.home.CategoryNew2;
import com.telravo.halp.ui.search.CategoriesFragmentNew;
import com.telravo.halp.ui.search.Filter;
import com.telravo.halp.ui.search.TagsFragmentNew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends HalpTestCase {

	private SlideDrawer home;
	private GoogleMap map;
	/**
	 * The intent Nearby started Filter with; receiveResult needs this same intent to deliver
	 * Filter's result back to the home screen.
	 */
	private ShadowActivity.IntentForResult open;

	private void signInHome() throws Exception {
		// These caches are static, so they carry a previous test's data into this one; without
		// clearing them the wait below could pass before this sign-in's categories arrive.
		AppConstants.mCategories.clear();
		AppConstants.mTagsList.clear();
		CategoriesFragmentNew.map.clear();
		home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		// Categories load in the background after the home screen starts, and the filter pages
		// read them from AppConstants, so nothing may open the filter before this list fills.
		waitFor(() -> !AppConstants.mCategories.isEmpty());
	}

	/** Opens Nearby's tab, waits for its markers and taps its filter icon. */
	private Filter fromNearby() throws Exception {
		signInHome();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		// The map sits in the framework fragment manager, not the support one that holds the tab
		// pages.
		map = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The filter icon is tapped only once Nearby has placed its eight markers, so the later
		// reload to three markers is a change the test can observe.
		waitFor(() -> map.getMarkers().size() == 8);
		// Nearby is found by type among the support fragments because the pager gives no direct
		// handle to its page.
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof Nearby)
				f.getView().findViewById(R.id.filter).performClick();
		// This consumes the started intent, so each call to fromNearby sees only the start that
		// its own click caused.
		open = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Filter.class.getName(), open.intent.getComponent().getClassName());
		return start(Filter.class, open.intent);
	}

	/**
	 * Returns the list of the first fragment of the given type, or null when Filter shows no such
	 * page; boxes then throws a NullPointerException on that null.
	 */
	private static RecyclerView page(Filter filter, Class<?> type, int listId) {
		for (Fragment f : filter.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return (RecyclerView) f.getView().findViewById(listId);
		return null;
	}

	/** The check box of every row, as the page's adapter binds it now. */
	private static List<CheckBox> boxes(RecyclerView list, int boxId) {
		// Reading the adapter instead of the list's children gives every row's current state,
		// including rows scrolled out of view.
		RecyclerView.Adapter adapter = list.getAdapter();
		List<CheckBox> boxes = new ArrayList<CheckBox>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// View type 0 is used for every position, so this assumes the page's adapter has a
			// single row type.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, i);
			boxes.add((CheckBox) holder.itemView.findViewById(boxId));
		}
		return boxes;
	}

	private static List<CheckBox> categories(Filter filter) {
		return boxes(page(filter, CategoriesFragmentNew.class, R.id.list), R.id.checkbox);
	}

	private static List<CheckBox> tags(Filter filter) {
		return boxes(page(filter, TagsFragmentNew.class, R.id.tagList), R.id.cbTag);
	}

	/** The names shown (a category's beside its box), all or only the checked ones. */
	private static List<String> names(List<CheckBox> boxes, boolean checkedOnly) {
		// With checkedOnly false this returns every row's name in adapter order, which check
		// relies on to find a row's index.
		List<String> names = new ArrayList<String>();
		for (CheckBox box : boxes)
			if (box.isChecked() || !checkedOnly)
				names.add((box.getText().length() > 0 ? box : (TextView) ((View) box.getParent()).findViewById(R.id.categories)).getText().toString());
		return names;
	}

	private static void check(List<CheckBox> boxes, String name) {
		// An unknown name gives index -1 and get throws; a known one gets a click that toggles the
		// freshly bound box and runs the listener the adapter set on it, and the next boxes call
		// rebinds to read the new state.
		boxes.get(names(boxes, false).indexOf(name)).performClick();
	}

	private void tab(Filter filter, int index) {
		// The tab layout's first child is the strip that holds one title view per tab, in page
		// order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) filter.findViewById(R.id.tabs)).getChildAt(0);
		strip.getChildAt(index).performClick();
		// Idling lets the page change and the newly shown fragment's work finish before the test
		// reads its rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> tabTitles(Filter filter) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) filter.findViewById(R.id.tabs)).getChildAt(0);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++)
			titles.add(((TextView) strip.getChildAt(i)).getText().toString());
		return titles;
	}

	private static int icon(Activity activity, int id) {
		// Gives the drawable resource the icon was last set from, so a test can compare it with
		// R.drawable ids to see which sort and direction the screen shows.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void nearbysFilterReturnsTheCheckedCategoryAndSortAndReloadsTheMarkers() throws Exception {
		Filter filter = fromNearby();
		// Nearby opens the filter with from set to "search", the mode that offers both the
		// categories and the tags page.
		assertEquals("search", open.intent.getStringExtra("from"));
		assertEquals(R.drawable.icon_filters_distance_up, icon(filter, R.id.distance));
		// After checking Sports and tapping cost, the result carries cost sorted descending and
		// the tag ids 5, 6 and 7, which are the tags sent for that category.
		check(categories(filter), "Sports");
		click(filter, R.id.cost);
		click(filter, R.id.ivOk);
		assertTrue(filter.isFinishing());
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("desc", result.getStringExtra("orderby"));
		assertEquals("cost", result.getStringExtra("sortby"));
		assertEquals("", result.getStringExtra("searchby"));
		assertEquals(Arrays.asList("5", "6", "7"), result.getStringArrayListExtra("tagid"));

		// Feeding the result back makes Nearby reload with the filter; the markers drop from eight
		// to three and come back in the order 4, 8, 5.
		shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, result);
		waitFor(() -> map.getMarkers().size() == 3);
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers())
			titles.add(marker.getTitle());
		assertEquals(Arrays.asList("4", "8", "5"), titles);
	}

	@Test
	public void fromSearchTheCategoriesTabOffersTheTagsOfACheckedCategory() throws Exception {
		Filter filter = fromNearby();
		assertEquals(Arrays.asList("CATEGORIES", "TAGS"), tabTitles(filter));
		// No category starts checked, so the tags page has no checked category to narrow it.
		assertEquals(Arrays.asList("Fitness", "Sports", "Wellness"), names(categories(filter), false));
		assertEquals(0, names(categories(filter), true).size());
		check(categories(filter), "Fitness");
		tab(filter, 1);
		// With only Fitness checked, the tags page lists Fitness's four tags.
		assertEquals(Arrays.asList("Gym", "Yoga", "CrossFit", "Pilates"), names(tags(filter), false));
		tab(filter, 0);
		// A second click unchecks Fitness; with no category checked the tags page goes back to all
		// ten tags.
		check(categories(filter), "Fitness");
		tab(filter, 1);
		assertEquals(10, tags(filter).size());
	}

	@Test
	public void theSortShowsAsItCameAndEachTapMovesIt() throws Exception {
		Filter filter = fromNearby();
		// Rating starts disabled while distance shows up, the sort the screen came with.
		assertEquals(R.drawable.icon_filters_rating_disabled, icon(filter, R.id.rating));
		// Tapping the active sort's label flips its direction: distance goes from up to down.
		click(filter, R.id.distancetext);
		assertEquals(R.drawable.icon_filters_distance_down, icon(filter, R.id.distance));
		// Tapping another sort's label makes it active, starting at down, and disables distance.
		click(filter, R.id.ratingtext);
		assertEquals(R.drawable.icon_filters_rating_down, icon(filter, R.id.rating));
		assertEquals(R.drawable.icon_filters_distance_disabled, icon(filter, R.id.distance));
		// Tapping the active sort's icon flips it too, so rating reads up, which is why the result
		// is rate with asc.
		click(filter, R.id.rating);
		assertEquals(R.drawable.icon_filters_rating_up, icon(filter, R.id.rating));
		tab(filter, 1);
		// A tag is checked first because OK refuses to close with nothing checked.
		check(tags(filter), "Gym");
		click(filter, R.id.ivOk);
		Intent result = shadowOf(filter).getResultIntent();
		assertEquals("asc", result.getStringExtra("orderby"));
		assertEquals("rate", result.getStringExtra("sortby"));
		assertEquals(Arrays.asList("1"), result.getStringArrayListExtra("tagid"));
	}

	@Test
	public void selectAllAndClearAllActOnTheTabShownAndNoTagKeepsTheFilterOpen() throws Exception {
		Filter filter = fromNearby();
		// Select all acts only on the page shown: all three categories get checked and the tags
		// page stays at zero.
		click(filter, R.id.tvSelectAll);
		assertEquals(3, names(categories(filter), true).size());
		tab(filter, 1);
		assertEquals(0, names(tags(filter), true).size());
		click(filter, R.id.tvSelectAll);
		assertEquals(10, names(tags(filter), true).size());
		// Clear all on the tags page leaves the checked categories as they were, as the next check
		// on tab 0 shows.
		click(filter, R.id.tvClearAll);
		assertEquals(0, names(tags(filter), true).size());
		tab(filter, 0);
		assertEquals(3, names(categories(filter), true).size());
		click(filter, R.id.tvClearAll);
		assertEquals(0, names(categories(filter), true).size());
		// With no category and no tag checked, OK shows this toast and the screen stays open.
		click(filter, R.id.ivOk);
		assertEquals("Please select atleast one tag.", ShadowToast.getTextOfLatestToast());
		assertFalse(filter.isFinishing());
	}

	@Test
	public void fromTheHomeListOnlyTagsAreOfferedAndThePickedOnesFilterTheList() throws Exception {
		signInHome();
		// The list is opened with fromwhere set to home and one selected category, the extras its
		// filters button passes on to Filter.
		Intent list = new Intent(home, EstablishmentAll.class).putExtra("establishmentid", "1")
				.putExtra("tagid", new ArrayList<String>(Arrays.asList("1"))).putExtra("orderby", "asc")
				.putExtra("searchby", "").putExtra("sortby", "distance").putExtra("categories", CategoryNew2.mListCategories)
				.putExtra("fromwhere", "home").putExtra("selectedcategory", "Fitness");
		final EstablishmentAll all = start(EstablishmentAll.class, list);
		// The progress bar goes away once the list has loaded; the filters button is tapped only
		// after that.
		waitFor(() -> all.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		click(all, R.id.filters);
		open = shadowOf(all).getNextStartedActivityForResult();
		Filter filter = start(Filter.class, open.intent);
		// From the home list only the tags page is offered, with the sort the list came with
		// (distance, ascending) already shown.
		assertEquals(Arrays.asList("TAGS"), tabTitles(filter));
		assertEquals(R.drawable.icon_filters_distance_up, icon(filter, R.id.distance));
		assertEquals(10, tags(filter).size());
		// Yoga is checked and then unchecked again, so Pilates alone is sent back.
		check(tags(filter), "Yoga");
		check(tags(filter), "Pilates");
		check(tags(filter), "Yoga");
		assertEquals(Arrays.asList("Pilates"), names(tags(filter), true));
		click(filter, R.id.ivOk);

		// The list reloads with the returned filter and its header counts two results.
		shadowOf(all).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		waitFor(() -> all.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		assertEquals("2 Results", ((TextView) all.findViewById(R.id.topnavibar)).getText().toString());
	}

	@Test
	public void withoutFromOnlyTagsAreOfferedToSelectAllAndClearAllAndTheCategoriesPageCanBeMadeAgain() throws Exception {
		signInHome();
		// This intent has no from extra, so Filter offers only the tags page.
		Filter filter = start(Filter.class, new Intent(home, Filter.class).putExtra("categories", CategoryNew2.mListCategories)
				.putExtra("selectedcategory", "").putExtra("order_by", "asc").putExtra("sort_by", "distance"));
		assertEquals(Arrays.asList("TAGS"), tabTitles(filter));
		click(filter, R.id.tvSelectAll);
		assertEquals(10, names(tags(filter), true).size());
		click(filter, R.id.tvClearAll);
		assertEquals(0, names(tags(filter), true).size());

		// The categories page is added by hand to show it can still be built in this activity with
		// this intent's categories; commitNow creates its view before page looks it up.
		Fragment page = Fragment.instantiate(filter, CategoriesFragmentNew.class.getName());
		filter.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		assertEquals(Arrays.asList("Fitness", "Sports", "Wellness"), names(categories(filter), false));
	}
}
