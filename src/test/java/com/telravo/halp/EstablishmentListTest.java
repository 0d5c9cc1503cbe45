/*
 * Robolectric tests for the establishment results list that the home search opens. Each test signs
 * in, submits a query from the home screen's search box, builds the results activity from the
 * intent home started, and waits until the list's progress bar is gone before it reads anything.
 * Rows are read by binding every adapter position into a fresh view holder, so the assertions see
 * every item the adapter holds and not only the children on screen. The tests cover the sort icons
 * and the order they produce, paging on scroll, reloading on resume, the open, bookmark and call
 * actions of a row, the round trip through the filter screen, and the alert shown when the backend
 * has stopped.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.search.CategoriesFragmentNew;
import com.telravo.halp.ui.search.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EstablishmentListTest extends HalpTestCase {

	/**
	 * Kept in a field because list() reads the intent this activity started, through its shadow.
	 */
	private SlideDrawer home;
	/**
	 * Kept in a field so a test can drive the results activity's lifecycle, as the pause and
	 * resume test does.
	 */
	private ActivityController<EstablishmentAll> controller;

	/** Signs in and types the query into the home search box; returns the loaded list. */
	private EstablishmentAll list(String query) throws Exception {
		// These static collections live across tests; if they were not emptied, the wait two lines
		// down could pass at once on entries left by an earlier test, before home had loaded its
		// own.
		AppConstants.mCategories.clear();
		AppConstants.mTagsList.clear();
		CategoriesFragmentNew.map.clear();
		home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		waitFor(() -> !AppConstants.mCategories.isEmpty());
		EditText search = (EditText) home.findViewById(R.id.search);
		search.setText(query);
		// Sending the search editor action is what makes home start the results activity; the
		// intent it starts is then built and taken through setup() below.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		controller = Robolectric.buildActivity(EstablishmentAll.class, shadowOf(home).getNextStartedActivity()).setup();
		return loaded(controller.get());
	}

	/**
	 * Used after any action that starts a fetch; it returns only once the progress bar is GONE.
	 */
	private EstablishmentAll loaded(final EstablishmentAll all) throws Exception {
		waitFor(() -> all.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return all;
	}

	/**
	 * Clicks the view by id, then blocks until the reload that the click starts has finished.
	 */
	private EstablishmentAll tap(EstablishmentAll all, int id) throws Exception {
		click(all, id);
		return loaded(all);
	}

	/** Every row as the list's adapter binds it. */
	private List<View> rows(EstablishmentAll all) {
		RecyclerView list = (RecyclerView) all.findViewById(R.id.list);
		RecyclerView.Adapter adapter = list.getAdapter();
		List<View> rows = new ArrayList<View>();
		// With no adapter set yet, the loop does not run and the result is an empty list.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// Each position is bound into a new holder created as view type 0. The views are not
			// attached to the RecyclerView, so they reflect the adapter's data rather than the
			// scroll position.
			RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
			adapter.bindViewHolder(holder, i);
			rows.add(holder.itemView);
		}
		return rows;
	}

	private List<String> shown(EstablishmentAll all, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(all))
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		return texts;
	}

	/**
	 * Strips the unit so "5.2km" parses as 5.2; rating texts such as "4.5" pass through unchanged.
	 */
	private List<Float> numbers(EstablishmentAll all, int id) {
		List<Float> values = new ArrayList<Float>();
		for (String text : shown(all, id))
			values.add(Float.parseFloat(text.replace("km", "")));
		return values;
	}

	/**
	 * Neighbours may be equal: [5.2, 5.2, 3.1] passes as descending. A failure message carries the
	 * whole list.
	 */
	private static void assertOrdered(List<Float> values, boolean descending) {
		for (int i = 1; i < values.size(); i++)
			assertTrue(values.toString(), descending ? values.get(i - 1) >= values.get(i) : values.get(i - 1) <= values.get(i));
	}

	/**
	 * Compares drawables by the resource id Robolectric records at inflation, so tests can check
	 * against R.drawable constants.
	 */
	private static int icon(Activity activity, int id) {
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.topnavibar)).getText().toString();
	}

	@Test
	public void theHomeSearchListsThePageWithTheTotalAndEachRowsDetails() throws Exception {
		EstablishmentAll all = list("yoga");
		assertEquals("1 Results", title(all));
		View row = rows(all).get(0);
		assertEquals("Lotus Yoga Studio", ((TextView) row.findViewById(R.id.establishmentname)).getText().toString());
		assertEquals("Koramangala, Bengaluru", ((TextView) row.findViewById(R.id.address)).getText().toString());
		assertEquals("5.2km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		assertEquals("4.5", ((TextView) row.findViewById(R.id.establishment_rating)).getText().toString());
		assertEquals(server.baseUrl() + "images/banner_2.png", ((NetworkImageView) row.findViewById(R.id.tag_image)).getImageURL());
		assertPictured(row, R.id.location, R.id.camera, R.id.comments, R.id.call);
		assertPictured(all.getWindow().getDecorView(), R.id.filters);
		assertEquals(View.VISIBLE, all.findViewById(R.id.sorting).getVisibility());
		// With no tap yet, distance is the active sort and it is descending.
		assertEquals(R.drawable.icon_filters_distance_down, icon(all, R.id.distance));
	}

	@Test
	public void eachSortIconSortsItsFieldAndASecondTapReversesIt() throws Exception {
		// An empty query returns all eight establishments, but only the first page of five is
		// loaded.
		EstablishmentAll all = list("");
		assertEquals("8 Results", title(all));
		assertOrdered(numbers(all, R.id.distance), true);

		// Tapping a new field sorts it descending and disables the icon of the sort that was
		// active before.
		tap(all, R.id.rating);
		assertEquals(R.drawable.icon_filters_rating_down, icon(all, R.id.rating));
		assertEquals(R.drawable.icon_filters_distance_disabled, icon(all, R.id.distance));
		assertOrdered(numbers(all, R.id.establishment_rating), true);
		// The field's label acts like its icon; a second tap on the same field reverses the order
		// to ascending.
		tap(all, R.id.ratingtext);
		assertEquals(R.drawable.icon_filters_rating_up, icon(all, R.id.rating));
		assertOrdered(numbers(all, R.id.establishment_rating), false);

		tap(all, R.id.popularitytext);
		assertEquals(R.drawable.icon_filters_pop_down, icon(all, R.id.popularity));
		assertEquals("Iron Temple Gym", shown(all, R.id.establishmentname).get(0));
		tap(all, R.id.cost);
		assertEquals("Serene Spa", shown(all, R.id.establishmentname).get(0));
		tap(all, R.id.costtext);
		assertEquals(R.drawable.icon_filters_cost_up, icon(all, R.id.cost));
		assertEquals("Smash Point Badminton", shown(all, R.id.establishmentname).get(0));
		tap(all, R.id.distancetext);
		assertOrdered(numbers(all, R.id.distance), true);
		// After each new sort only the first page of five rows is held, while the title keeps the
		// total of eight.
		assertEquals(5, rows(all).size());
		assertEquals("8 Results", title(all));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageInTheSameOrder() throws Exception {
		EstablishmentAll all = list("");
		tap(all, R.id.rating);
		assertEquals(5, rows(all).size());
		RecyclerView list = (RecyclerView) all.findViewById(R.id.list);
		// Scrolling well past the last row makes the list request its next page.
		list.scrollBy(0, 5000);
		loaded(all);
		assertEquals(8, rows(all).size());
		// Eight distinct names across both pages show that the second page neither repeats nor
		// skips rows, and the rating order holding across both shows that it was requested with
		// the same sort.
		assertEquals(8, new HashSet<String>(shown(all, R.id.establishmentname)).size());
		assertOrdered(numbers(all, R.id.establishment_rating), true);
		assertEquals("8 Results", title(all));
	}

	@Test
	public void scrollingWhileANewSortLoadsShowsOnlyItsPage() throws Exception {
		EstablishmentAll all = list("");
		assertEquals(5, rows(all).size());
		// The click is not waited on, so the scroll below happens while the rating request is
		// still in flight.
		all.findViewById(R.id.rating).performClick();
		((RecyclerView) all.findViewById(R.id.list)).scrollBy(0, 5000);
		loaded(all);
		// Only the five rows of the rating page remain, so no page requested by the scroll was
		// appended to them.
		assertEquals(5, rows(all).size());
		assertOrdered(numbers(all, R.id.establishment_rating), true);
	}

	@Test
	public void returningToTheListReloadsItInTheSameOrder() throws Exception {
		EstablishmentAll all = list("");
		// Two taps on rating leave it ascending, which the icon check after resume relies on.
		tap(all, R.id.rating);
		tap(all, R.id.rating);
		List<String> before = shown(all, R.id.establishmentname);
		// Pause then resume reloads the list, and the sort must still be the same.
		controller.pause().resume();
		loaded(all);
		assertEquals(R.drawable.icon_filters_rating_up, icon(all, R.id.rating));
		assertEquals(before, shown(all, R.id.establishmentname));
	}

	@Test
	public void aRowOpensItsEstablishment() throws Exception {
		EstablishmentAll all = list("yoga");
		rows(all).get(0).findViewById(R.id.main).performClick();
		Intent open = shadowOf(all).getNextStartedActivity();
		assertEquals(EstablishmentUI.class.getName(), open.getComponent().getClassName());
		// The establishment id travels as a string extra.
		assertEquals("2", open.getStringExtra("establishmentid"));
	}

	@Test
	public void aRowsBookmarkTogglesAndIsKept() throws Exception {
		EstablishmentAll all = list("yoga");
		final ImageView bookmark = (ImageView) rows(all).get(0).findViewById(R.id.bookmarks);
		// This establishment starts out bookmarked for the signed-in user.
		assertEquals(R.drawable.icon_establishment_list_bookmark_on, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
		bookmark.performClick();
		// The icon changes only after the request answers, hence the wait instead of an immediate
		// assertion.
		waitFor(() -> shadowOf(bookmark.getDrawable()).getCreatedFromResId() == R.drawable.icon_establishment_list_bookmark_off);
		// Re-sorting rebuilds the rows from a fresh fetch, so the icon still being off shows that
		// the change outlived the reload.
		tap(all, R.id.distance);
		ImageView shown = (ImageView) rows(all).get(0).findViewById(R.id.bookmarks);
		assertEquals(R.drawable.icon_establishment_list_bookmark_off, shadowOf(shown.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aRowsCallIconAsksThenCalls() throws Exception {
		EstablishmentAll all = list("yoga");
		rows(all).get(0).findViewById(R.id.call).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The confirmation dialog shows the number it will dial.
		assertEquals("08041230002", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the button click before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(all).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:08041230002", call.getDataString());
	}

	@Test
	public void theFilterIconOpensFilterAndItsResultReloadsTheList() throws Exception {
		EstablishmentAll all = list("");
		tap(all, R.id.rating);
		click(all, R.id.filters);
		ShadowActivity.IntentForResult open = shadowOf(all).getNextStartedActivityForResult();
		assertEquals(Filter.class.getName(), open.intent.getComponent().getClassName());
		// The filter screen receives the current sort: rating descending is sent as "rate" and
		// "desc".
		assertEquals("rate", open.intent.getStringExtra("sort_by"));
		assertEquals("desc", open.intent.getStringExtra("order_by"));
		assertEquals("search", open.intent.getStringExtra("from"));

		// The filter activity is started with the same intent; cost is chosen, everything is
		// selected and confirmed, and its result is delivered back to the list.
		Filter filter = start(Filter.class, open.intent);
		click(filter, R.id.costtext);
		click(filter, R.id.tvSelectAll);
		click(filter, R.id.ivOk);
		shadowOf(all).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		loaded(all);
		assertEquals("8 Results", title(all));
		assertEquals("Serene Spa", shown(all, R.id.establishmentname).get(0));
		// The filter result switches the list to cost descending, and the rating icon becomes
		// disabled.
		assertEquals(R.drawable.icon_filters_cost_down, icon(all, R.id.cost));
		assertEquals(R.drawable.icon_filters_rating_disabled, icon(all, R.id.rating));
	}

	@Test
	public void withTheBackendGoneASortShowsTheTimeoutAlert() throws Exception {
		EstablishmentAll all = list("yoga");
		// With the server stopped, the next fetch fails and the timeout alert is expected.
		server.stop();
		tap(all, R.id.rating);
		assertTrue(dialogShown());
		assertEquals(all.getString(R.string.network_timeout),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
