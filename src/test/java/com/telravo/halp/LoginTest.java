/*
 * Checks sign-in against the test server. The right password leads to the drawer home screen, with
 * the login id stored and the user's name shown. A wrong password keeps the user on the login
 * screen, shows the server's message and stores no id.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.telravo.halp.sqlitedb.HalpDB;
import com.telravo.halp.ui.SlideDrawer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends HalpTestCase {

	@Test
	public void signInWithTheRightPasswordOpensTheHomeScreen() throws Exception {
		Intent next = signIn("asha@example.com", "secret1");
		assertEquals(SlideDrawer.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", new HalpDB(context).getLoginID());

		SlideDrawer home = start(SlideDrawer.class, next);
		assertEquals("Asha Rao", ((TextView) home.findViewById(R.id.name)).getText().toString());
		// The first child of tabs is taken as the group holding the tab views. The ternary yields
		// 0 when tabs has no children, so the check fails on the count instead of throwing.
		assertEquals(3, home.tabs.getChildCount() > 0 ? ((android.view.ViewGroup) home.tabs.getChildAt(0)).getChildCount() : 0);
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndStays() throws Exception {
		Intent next = signIn("asha@example.com", "wrong");
		assertNull(next);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid email or password.", shadowOf(alert).getMessage().toString());
		assertNull(new HalpDB(context).getLoginID());
	}
}
