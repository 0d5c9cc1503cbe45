/*
 * Robolectric tests of the home screen's category search tab against the test server. home()
 * clears the static category lists, signs in and waits for three rows; open() taps a category's
 * cover, runs the two-second slide and gathers its tags. The tests cover choosing a tag and
 * launching EstablishmentAll, OK's enabled state, the search box on tab 0 and SearchActivity, and
 * that repeated searches or a rebuilt page view never duplicate categories in the static list.
 */
package com.telravo.halp;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.SearchActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.home.CategoryNew;
import com.telravo.halp.ui.home.CategoryNew2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A phone-sized screen, tall enough for the three category rows. */
@Config(qualifiers = "w360dp-h800dp")
public class CategoriesTest extends HalpTestCase {

	/** Signs in and waits for the SEARCH tab's categories. */
	private SlideDrawer home() throws Exception {
		// Both lists are static and survive earlier tests, so without this the counts of 3 below
		// could grow.
		CategoryNew2.mListCategories = new ArrayList<HomeCategory>();
		AppConstants.mCategories = new ArrayList<HomeCategory>();
		SlideDrawer home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		final ListView list = (ListView) HomeTest.fragment(home, CategoryNew2.class).getView().findViewById(R.id.listView);
		// Three laid-out rows mean the categories have loaded from the server.
		waitFor(() -> list.getChildCount() == 3);
		return home;
	}

	private ViewGroup category(SlideDrawer home, int position) {
		ListView list = (ListView) HomeTest.fragment(home, CategoryNew2.class).getView().findViewById(R.id.listView);
		// getChildAt counts laid-out rows from the first visible one; with the list at its top and
		// all rows fitting, that index is the position.
		return (ViewGroup) list.getChildAt(position);
	}

	/** Taps the category's cover and lets it slide away; answers the tags it lays out, row by row. */
	private ArrayList<TextView> open(ViewGroup category) {
		// Advances the main looper's clock a second so pending work runs before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		category.findViewById(R.id.rlToAnimate).performClick();
		// Two seconds covers the slide, after which the cover is INVISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		ArrayList<TextView> tags = new ArrayList<TextView>();
		// Tags are gathered row by row, so index 0 is the first tag of llOne.
		for (int row : new int[] {R.id.llOne, R.id.llTwo, R.id.llThree}) {
			ViewGroup line = (ViewGroup) category.findViewById(row);
			for (int i = 0; i < line.getChildCount(); i++)
				tags.add((TextView) line.getChildAt(i).findViewById(R.id.tvTag));
		}
		return tags;
	}

	@Test
	public void theSearchTabShowsCategoriesAndOkOpensTheSelectedTagsPlaces() throws Exception {
		final SlideDrawer home = home();
		assertEquals(3, CategoryNew2.mListCategories.size());
		assertEquals("Fitness", AppConstants.mCategories.get(0).category_name);
		NetworkImageView cover = (NetworkImageView) category(home, 0).findViewById(R.id.ivCategoryImage);
		assertEquals(server.baseUrl() + "images/cat_fitness.png", cover.getImageURL());

		ArrayList<TextView> tags = open(category(home, 0));
		assertEquals(View.INVISIBLE, category(home, 0).findViewById(R.id.rlToAnimate).getVisibility());
		assertEquals("Gym", tags.get(0).getText().toString());
		assertEquals(4, tags.size());
		View ok = category(home, 0).findViewById(R.id.llOk);
		// Tags start unselected, so tapping only the second leaves tagid holding just its id.
		tags.get(1).performClick();
		assertTrue(ok.isEnabled());
		ok.performClick();

		Intent places = shadowOf(home).getNextStartedActivity();
		assertEquals(EstablishmentAll.class.getName(), places.getComponent().getClassName());
		assertEquals(Arrays.asList("2"), places.getSerializableExtra("tagid"));
		assertEquals("1", places.getStringExtra("establishmentid"));
		assertEquals("Fitness", places.getStringExtra("selectedcategory"));
		assertEquals("home", places.getStringExtra("fromwhere"));
	}

	@Test
	public void deselectingTheLastTagDisablesOk() throws Exception {
		SlideDrawer home = home();
		ArrayList<TextView> tags = open(category(home, 1));
		View ok = category(home, 1).findViewById(R.id.llOk);
		// Select then deselect, leaving no tag picked.
		tags.get(0).performClick();
		tags.get(0).performClick();
		assertFalse(ok.isEnabled());
		// A disabled OK is dimmed to a quarter opacity.
		assertEquals(0.25f, ok.getAlpha(), 0.001f);
		ok.performClick();
		// Tapping it anyway starts nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void tappingTheSearchBoxOpensSearchWithTheShownLocationAndItsSearch() throws Exception {
		SlideDrawer home = home();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The order reaches tab 0 from both other tabs, since the box must show only on tab 0 and
		// be GONE elsewhere.
		for (int tab : new int[] {1, 2, 0, 2, 0}) {
			pager.setCurrentItem(tab);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tab == 0 ? View.VISIBLE : View.GONE, home.findViewById(R.id.search).getVisibility());
		}
		home.findViewById(R.id.search).performClick();
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("Bengaluru", search.getStringExtra("location"));

		SearchActivity screen = start(SearchActivity.class, search);
		EditText box = (EditText) screen.findViewById(R.id.etSearch);
		box.setText("gym");
		// Acts as pressing the keyboard's search key.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent places = shadowOf(screen).getNextStartedActivity();
		assertEquals(EstablishmentAll.class.getName(), places.getComponent().getClassName());
		assertEquals("gym", places.getStringExtra("searchby"));
		// SearchActivity finishes itself once it has launched the results.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void searchingTwiceFromTheHomeBoxKeepsTheCategories() throws Exception {
		SlideDrawer home = home();
		EditText search = (EditText) home.findViewById(R.id.search);
		// Two searches in a row; each launch must still carry three categories and the static list
		// must stay at three.
		for (String text : new String[] {"yoga", "spa"}) {
			search.setText(text);
			search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			Intent places = shadowOf(home).getNextStartedActivity();
			assertEquals(EstablishmentAll.class.getName(), places.getComponent().getClassName());
			assertEquals(text, places.getStringExtra("searchby"));
			assertEquals(3, ((ArrayList<?>) places.getSerializableExtra("categories")).size());
		}
		assertEquals(3, CategoryNew2.mListCategories.size());
	}

	private static ListView list(Fragment page) {
		return (ListView) page.getView().findViewById(R.id.listView);
	}

	/** A category page whose view is made again on the same fragment lists each category once. */
	@Test
	public void aCategoryPageMadeAgainListsEachCategoryOnce() throws Exception {
		SlideDrawer home = home();
		FragmentManager fm = home.getSupportFragmentManager();
		// Adds a CategoryNew page so both category page classes are rebuilt below.
		fm.beginTransaction().add(R.id.searchfragment, new CategoryNew()).commitNow();
		for (final Fragment page : new Fragment[] {HomeTest.fragment(home, CategoryNew2.class), HomeTest.fragment(home, CategoryNew.class)}) {
			// Waits for the first load before detaching, so the rebuild starts from a filled page.
			waitFor(() -> list(page).getAdapter() != null);
			// Detach then attach destroys and recreates the fragment's view while keeping the same
			// fragment instance.
			fm.beginTransaction().detach(page).commitNow();
			fm.beginTransaction().attach(page).commitNow();
			waitFor(() -> list(page).getAdapter() != null);
			// Three rows, not six: the rebuilt view must not append the categories a second time.
			assertEquals(3, list(page).getAdapter().getCount());
		}
		assertEquals(3, CategoryNew2.mListCategories.size());
	}
}
