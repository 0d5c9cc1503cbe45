/*
 * Tests comparing establishments. From an establishment, Compare starts CompareNew for a result,
 * which at once starts CompareList for a result; picking a row and tapping OK return to
 * CompareNew, which then shows both establishments side by side and records the compare screen.
 * Backing out of the list with no pick closes CompareNew, and a list request still pending when
 * the list is destroyed must, on failing, show no alert. The listIntent field carries CompareNew's
 * request from compare() to returnTo.
 */
package com.telravo.halp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dormerix.analytics.AnalyticsScreenNames;
import com.dormerix.analytics.AnalyticsTrackers;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.establishment.EstablishmentUI;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.telravo.halp.EstablishmentTest.returnTo;
import static com.telravo.halp.EstablishmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompareTest extends HalpTestCase {

	private Intent listIntent;

	/** Taps "Compare" and starts CompareNew and the CompareList it opens, listed. */
	private CompareNew compare(EstablishmentUI ui, CompareList[] list) throws Exception {
		click(ui, R.id.tvCompare);
		CompareNew compare = start(CompareNew.class, shadowOf(ui).getNextStartedActivityForResult().intent);
		listIntent = shadowOf(compare).getNextStartedActivityForResult().intent;
		list[0] = start(CompareList.class, listIntent);
		final ListView rows = (ListView) list[0].findViewById(R.id.listview);
		// Waits for the first rows from the server.
		waitFor(() -> rows.getChildCount() > 0);
		return compare;
	}

	@Test
	public void comparesWithThePickedEstablishment() throws Exception {
		EstablishmentUI ui = EstablishmentTest.open(this);
		com.google.android.gms.analytics.Tracker tracker = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP_TRACKER);
		// Hits sent before the compare are skipped so only this flow's hits are searched.
		int before = tracker.getHits().size();
		CompareList[] list = new CompareList[1];
		final CompareNew compare = compare(ui, list);
		ListView rows = (ListView) list[0].findViewById(R.id.listview);
		assertEquals(7, rows.getAdapter().getCount());
		assertEquals("Lotus Yoga Studio", text(rows.getChildAt(0), R.id.name));
		assertEquals("Koramangala,Bengaluru", text(rows.getChildAt(0), R.id.location));
		rows.getChildAt(0).performClick();
		// OK shows only once a row is picked; it is GONE beforehand.
		assertEquals(View.VISIBLE, list[0].findViewById(R.id.ok).getVisibility());
		click(list[0], R.id.ok);
		returnTo(compare, listIntent, list[0]);

		final View left = compare.findViewById(R.id.colLeft), right = compare.findViewById(R.id.colRight);
		// The left column is the opened establishment and the right one the pick; both names must
		// load.
		waitFor(() -> text(right, R.id.tvCmpName).equals("Lotus Yoga Studio") && text(left, R.id.tvCmpName).equals("Iron Temple Gym"));
		assertEquals("4.0", text(left, R.id.tvCmpRating));
		// The distance shown must match the establishment screen's direction text.
		assertEquals(text(ui, R.id.direction), text(left, R.id.tvCmpDistance));
		assertEquals("12, 100 Feet Road, Above Cafe Dalia\nIndiranagar, Bengaluru", text(left, R.id.tvCmpAddress));
		assertEquals("4", text(left, R.id.tvCmpReviews));
		assertEquals("5", text(left, R.id.tvCmpPhotos));
		boolean tracked = false;
		for (Map<String, String> hit : tracker.getHits().subList(before, tracker.getHits().size()))
			tracked |= AnalyticsScreenNames.COMPARE_ESTABLISHMENTS.equals(hit.get("&cd"));
		assertTrue(tracked);

		compare.onBackPressed();
		assertTrue(compare.isFinishing());
		// Backing out of CompareNew answers RESULT_CANCELED to the establishment screen.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(compare).getResultCode());
	}

	@Test
	public void leavingTheListWithoutAPickClosesCompare() throws Exception {
		EstablishmentUI ui = EstablishmentTest.open(this);
		CompareList[] list = new CompareList[1];
		CompareNew compare = compare(ui, list);
		assertEquals(View.GONE, list[0].findViewById(R.id.ok).getVisibility());
		list[0].onBackPressed();
		returnTo(compare, listIntent, list[0]);
		assertTrue(compare.isFinishing());
	}

	@Test
	public void aListThatFailsAfterTheScreenIsLeftShowsNoAlert() throws Exception {
		Intent intent = new Intent(context, CompareList.class);
		intent.putExtra("loginid", "1001");
		intent.putExtra("establishmentid", "1");
		// Port 0 picks a free port; this socket accepts the connection but never answers.
		ServerSocket silent = new ServerSocket(0);
		AppConstants.BASE_URL = "http://localhost:" + silent.getLocalPort() + "/";
		ActivityController<CompareList> list = Robolectric.buildActivity(CompareList.class, intent).setup();
		// Blocks until the list's request arrives, so it is in flight before the list is
		// destroyed.
		Socket request = silent.accept();
		list.pause().stop().destroy();
		// Closing the connection now makes the pending request fail after the list is gone.
		request.close();
		silent.close();
		// Gives the network thread time to report the failure, then runs its posted callback.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialogShown());
	}
}
