/*
 * Signs in, opens the feed tab, My Profile and an establishment, and after each step checks the
 * screen name of the newest hit on the app tracker.
 */
package com.telravo.halp;

import android.content.Intent;
import android.view.ViewGroup;

import com.dormerix.analytics.AnalyticsTrackers;
import com.telravo.halp.ui.SlideDrawer;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.profiles.MyProfile;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AnalyticsTest extends HalpTestCase {

	/**
	 * Only the last hit counts, and it must be a screen view, so any other hit sent after a screen
	 * fails the test.
	 */
	private String lastScreen() {
		List<Map<String, String>> hits = AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP_TRACKER).getHits();
		Map<String, String> hit = hits.get(hits.size() - 1);
		assertEquals("screenview", hit.get("&t"));
		return hit.get("&cd");
	}

	@Test
	public void openingTheFeedAProfileAndAnEstablishmentRecordsEachScreen() throws Exception {
		SlideDrawer home = start(SlideDrawer.class, signIn("asha@example.com", "secret1"));
		((ViewGroup) home.tabs.getChildAt(0)).getChildAt(2).performClick();
		// Runs the tab switch's posted work before the hit is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Feed", lastScreen());

		click(home, R.id.profileimage);
		// The tap is checked by the activity it asks to start, which is then started by hand.
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(MyProfile.class.getName(), profile.getComponent().getClassName());
		start(MyProfile.class, profile);
		assertEquals("My Profile", lastScreen());

		start(EstablishmentUI.class, establishmentIntent("1"));
		assertEquals("Establishment Summary", lastScreen());
	}
}
