/*
 * Tests ChangePassword against the test server as a signed-in user: a good change is stored in
 * HalpDB and becomes the only password that signs in, local checks refuse empty, short and
 * mismatched entries, and a wrong old password shows the server's message and keeps the screen
 * open.
 */
package com.telravo.halp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telravo.halp.sqlitedb.HalpDB;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangePasswordTest extends HalpTestCase {

	/** Signs in as Vikram and opens Change Password as MyProfile's control does. */
	private ChangePassword open() throws Exception {
		signIn("vikram@example.com", "secret2");
		return start(ChangePassword.class, new Intent(context, ChangePassword.class));
	}

	private static void fill(ChangePassword screen, String old, String fresh, String again) {
		((EditText) screen.findViewById(R.id.oldpassword)).setText(old);
		((EditText) screen.findViewById(R.id.newpassword)).setText(fresh);
		((EditText) screen.findViewById(R.id.reenterpassword)).setText(again);
		screen.findViewById(R.id.done).performClick();
		// Idles so the dialog or toast the tap posts exists before the test reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clears the stored sign-in as the drawer's Logout does. */
	private void signOut() {
		new HalpDB(context).clearUserCredentials();
		new HalpDB(context).clearLoginCredentials();
		// Forgets the recorded dialogs so a later check can't find this one.
		ShadowAlertDialog.reset();
	}

	/**
	 * Message text of the newest alert dialog.
	 */
	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theNewPasswordIsStoredAndAloneSignsIn() throws Exception {
		final ChangePassword screen = open();
		fill(screen, "secret2", "lifting9", "lifting9");
		waitFor(() -> dialogShown());
		assertEquals("Your password has been changed.", alert());
		assertEquals("lifting9", new HalpDB(context).getUserCredentials().password);
		// After a successful change the negative button also finishes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		signOut();
		// The old password no longer signs in, so signIn answers null.
		assertNull(signIn("vikram@example.com", "secret2"));
		signOut();
		assertNotNull(signIn("vikram@example.com", "lifting9"));
	}

	@Test
	public void emptyShortAndMismatchedPasswordsAreRefusedBeforeSending() throws Exception {
		ChangePassword screen = open();
		// Each bad entry shows a dialog except the too-short one, which shows a toast.
		fill(screen, "secret2", "", "");
		assertEquals(screen.getString(R.string.mandatory_field_error), alert());
		fill(screen, "secret2", "abc", "abc");
		assertEquals("Password should be of minimum 6 characters length.", ShadowToast.getTextOfLatestToast());
		fill(screen, "secret2", "lifting9", "lifting8");
		assertEquals(screen.getString(R.string.password_incorrect), alert());
		// None of the refused attempts changed the stored password.
		assertEquals("secret2", new HalpDB(context).getUserCredentials().password);
	}

	@Test
	public void aWrongOldPasswordShowsTheServersMessageAndKeepsTheScreen() throws Exception {
		ChangePassword screen = open();
		fill(screen, "secret9", "lifting9", "lifting9");
		waitFor(() -> dialogShown());
		assertEquals("Your old password is incorrect.", alert());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The same button after a failure leaves the screen open for another try.
		assertTrue(!screen.isFinishing());
		assertEquals("secret2", new HalpDB(context).getUserCredentials().password);
	}
}
