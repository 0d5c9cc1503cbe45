/*
 * Checks the search screen from its two entry points. From the home search button, a query opens
 * the establishment list directly with its sort order, query and categories, and the search screen
 * finishes. From the Nearby tab, search is started for a result, and the trimmed query comes back
 * to reload the map markers. With GPS disabled, a query starts nothing and a toast appears. home
 * clears the shared category list and waits until signing in refills it, so each test starts with
 * freshly loaded categories.
 */
package com.telravo.halp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.Nearby;
import com.telravo.halp.ui.SearchActivity;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAll;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends HalpTestCase {

	private SlideDrawer home() throws Exception {
		// mCategories is a static list, so it is emptied first; otherwise the wait below could
		// pass on categories left from an earlier load.
		AppConstants.mCategories.clear();
		SlideDrawer home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		waitFor(() -> !AppConstants.mCategories.isEmpty());
		return home;
	}

	@Test
	public void aQueryFromTheHomeSearchOpensTheListWithIt() throws Exception {
		SlideDrawer home = home();
		click(home, R.id.search);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), open.getComponent().getClassName());

		SearchActivity search = start(SearchActivity.class, open);
		// The search screen must show the same location label as home.
		assertEquals(((TextView) home.findViewById(R.id.location)).getText().toString(),
				((TextView) search.findViewById(R.id.tvLocation)).getText().toString());
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		box.setText("yoga");
		// The keyboard's search action submits the query; no button is pressed.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent list = shadowOf(search).getNextStartedActivity();
		assertEquals(EstablishmentAll.class.getName(), list.getComponent().getClassName());
		assertEquals("asc", list.getStringExtra("orderby"));
		assertEquals("distance", list.getStringExtra("sortby"));
		assertEquals("yoga", list.getStringExtra("searchby"));
		// The list Intent carries the three loaded categories as a serializable list.
		assertEquals(3, ((ArrayList<?>) list.getSerializableExtra("categories")).size());
		assertTrue(search.isFinishing());

		final EstablishmentAll all = start(EstablishmentAll.class, list);
		final android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView) all.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0);
		// The title counts the results: the yoga query matches one establishment here.
		assertEquals("1 Results", ((TextView) all.findViewById(R.id.topnavibar)).getText().toString());
	}

	@Test
	public void aQueryFromNearbyComesBackAndReloadsItsMarkers() throws Exception {
		SlideDrawer home = home();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		final GoogleMap map = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 8);
		Nearby nearby = null;
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (f instanceof Nearby)
				nearby = (Nearby) f;
		nearby.getView().findViewById(R.id.search).performClick();
		// Nearby starts the search for a result through its host activity, so the record is on
		// home's shadow.
		ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(SearchActivity.class.getName(), open.intent.getComponent().getClassName());

		SearchActivity search = start(SearchActivity.class, open.intent);
		assertEquals("Hyderabad", ((TextView) search.findViewById(R.id.tvLocation)).getText().toString());
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		// The spaces around the query must be trimmed in the returned searchby extra, and the
		// screen finishes instead of opening a list.
		box.setText(" koramangala ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(search.isFinishing());
		assertEquals("koramangala", shadowOf(search).getResultIntent().getStringExtra("searchby"));

		// The result delivered to home must reach Nearby, which then shows a single marker titled
		// 2 and puts the query into its map search box.
		shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		waitFor(() -> map.getMarkers().size() == 1);
		assertEquals("2", map.getMarkers().get(0).getTitle());
		assertEquals("koramangala", ((EditText) nearby.getView().findViewById(R.id.searchInMap)).getText().toString());
	}

	@Test
	public void withLocationOffSearchOpensNothing() throws Exception {
		SlideDrawer home = home();
		click(home, R.id.search);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// GPS is disabled after home requested the search but before the search screen starts, and
		// submitting the query is where the missing location is noticed.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		SearchActivity search = start(SearchActivity.class, shadowOf(home).getNextStartedActivity());
		EditText box = (EditText) search.findViewById(R.id.etSearch);
		box.setText("yoga");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Nothing starts and the screen stays open; only a toast asks for location services.
		assertNull(shadowOf(search).getNextStartedActivity());
		assertFalse(search.isFinishing());
		assertEquals("Please enable location services.", ShadowToast.getTextOfLatestToast());
	}
}
