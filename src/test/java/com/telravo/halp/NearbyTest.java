/*
 * Tests the NEAR BY tab of the home drawer against the test server's eight nearby places. A marker
 * tap opens a place panel with open, call, bookmark and close controls. The list view shows the
 * same places with the same controls, and a search replaces the markers. nearby() signs in,
 * switches the pager to the tab and waits for the markers, filling the home, tab and map fields
 * that the helpers read. Markers are titled with establishment ids, which is how marker() finds
 * one.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.telravo.halp.modal.AllEstablishments;
import com.telravo.halp.ui.Nearby;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAdapter;
import com.telravo.halp.ui.establishment.EstablishmentUI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NearbyTest extends HalpTestCase {

	/**
	 * Filled by nearby() or directly by a test, and read by the helpers below.
	 */
	private SlideDrawer home;
	private View tab;
	private GoogleMap map;

	/** Signs in, opens the NEAR BY tab and waits for its eight markers. */
	private void nearby() throws Exception {
		home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		// The map is fetched before switching tabs, so the wait below can count its markers as
		// they arrive.
		map = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		tab = HomeTest.fragment(home, Nearby.class).getView();
		// Eight markers means the tab's server reply has been drawn.
		waitFor(() -> map.getMarkers().size() == 8);
	}

	/**
	 * Searches the markers linearly by title and returns null if none matches.
	 */
	private Marker marker(String establishmentId) {
		for (Marker marker : map.getMarkers())
			if (marker.getTitle().equals(establishmentId))
				return marker;
		return null;
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the image view's drawable was built from, or -1 when it was not
	 * built from a resource.
	 */
	private int icon(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Idles after the click so posted handlers run before the next check.
	 */
	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the call control, checks the number asked about and answers the call it starts. */
	private Intent call(View control, String number) {
		click(control);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(number, shadowOf(alert).getMessage().toString());
		// The positive answer places the call, whose intent is then read from the home activity.
		click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void aMarkerTapShowsThePlacesPanel() throws Exception {
		nearby();
		// The first marker is place 6, which is also the first list row in the list test.
		assertEquals("6", map.getMarkers().get(0).getTitle());
		View panel = tab.findViewById(R.id.main);
		assertEquals(View.GONE, panel.getVisibility());

		map.clickMarker(marker("6"));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Serene Spa", text(tab, R.id.establishmentname));
		assertEquals("Richmond Town, Bengaluru", text(tab, R.id.address));
		assertEquals("1.3km", text(tab, R.id.distance));
		assertEquals("4.5", text(tab, R.id.establishment_rating));
		// Place 6 starts out bookmarked.
		assertEquals(R.drawable.icon_establishment_list_bookmark_on, icon(tab, R.id.bookmarks));

		click(tab.findViewById(R.id.tag_image));
		Intent place = shadowOf(home).getNextStartedActivity();
		assertEquals(EstablishmentUI.class.getName(), place.getComponent().getClassName());
		assertEquals("6", place.getStringExtra("establishmentid"));

		Intent dial = call(tab.findViewById(R.id.call), "08041230006");
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:08041230006", dial.getDataString());

		click(tab.findViewById(R.id.close));
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void thePanelsBookmarkIsSavedOnTheServer() throws Exception {
		nearby();
		map.clickMarker(marker("6"));
		click(tab.findViewById(R.id.bookmarks));
		// The icon turns off only once the server has answered.
		waitFor(() -> icon(tab, R.id.bookmarks) == R.drawable.icon_establishment_list_bookmark_off);

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(0);
		// Clearing the map and coming back makes the tab reload its markers from the server. The
		// off icon checked below therefore comes from saved state, not from the old panel.
		map.clear();
		pager.setCurrentItem(1);
		waitFor(() -> map.getMarkers().size() == 8);
		map.clickMarker(marker("6"));
		assertEquals(R.drawable.icon_establishment_list_bookmark_off, icon(tab, R.id.bookmarks));
	}

	@Test
	public void theListShowsTheSamePlacesAndFlipsBackToTheMap() throws Exception {
		nearby();
		click(tab.findViewById(R.id.ivList));
		// Idling two seconds lets the flip between map and list finish before visibility is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, tab.findViewById(R.id.frontMap).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.backList).getVisibility());

		RecyclerView list = (RecyclerView) tab.findViewById(R.id.listview);
		assertEquals(8, list.getAdapter().getItemCount());
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("Serene Spa", text(row, R.id.establishmentname));
		// A place with an empty rating must show 0.0. It is bound through a separate adapter, so
		// the list's server rows stay as they are.
		AllEstablishments unrated = new AllEstablishments();
		unrated.establishment_rating = "";
		unrated.distance = "1";
		unrated.book_mark = "no";
		EstablishmentAdapter adapter = new EstablishmentAdapter(home);
		adapter.setData(new ArrayList<AllEstablishments>(Arrays.asList(unrated)));
		EstablishmentAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
		adapter.bindViewHolder(holder, 0);
		assertEquals("0.0", text(holder.itemView, R.id.establishment_rating));
		click(row.findViewById(R.id.main));
		assertEquals("6", shadowOf(home).getNextStartedActivity().getStringExtra("establishmentid"));
		assertEquals("tel:08041230006", call(row.findViewById(R.id.call), "08041230006").getDataString());
		click(row.findViewById(R.id.bookmarks));
		waitFor(() -> icon(row, R.id.bookmarks) == R.drawable.icon_establishment_list_bookmark_off);

		click(tab.findViewById(R.id.ivMap));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.frontMap).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.backList).getVisibility());

		click(tab.findViewById(R.id.searchInMap));
		// A search term that matches no place removes every marker.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("searchby", "zzqx"));
		waitFor(() -> map.getMarkers().isEmpty());
	}

	@Test
	public void theHomeOpenedOnNearByLoadsItsPlacesAndAnEmptySearchEmptiesTheList() throws Exception {
		// Only create runs first, so the pager can be on NEAR BY before start and resume. This
		// checks that the tab loads its places when it is already current at startup.
		ActivityController<SlideDrawer> controller = Robolectric.buildActivity(SlideDrawer.class, signIn("asha@example.com", "secret1")).create();
		home = controller.get();
		((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
		controller.start().postCreate(null).resume().visible();
		map = ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor(() -> map.getMarkers().size() == 8);

		tab = HomeTest.fragment(home, Nearby.class).getView();
		click(tab.findViewById(R.id.ivList));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final RecyclerView list = (RecyclerView) tab.findViewById(R.id.listview);
		assertEquals("Serene Spa", text(list.getChildAt(0), R.id.establishmentname));
		click(tab.findViewById(R.id.search));
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("searchby", "zzqx"));
		// The search box's empty result clears both the map and the list.
		waitFor(() -> map.getMarkers().isEmpty() && list.getChildCount() == 0);
	}
}
