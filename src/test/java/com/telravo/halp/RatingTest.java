/*
 * Exercises the rating flows under Robolectric: the rate-card pager, rating an employee, rating
 * the establishment, and the refusal of zero stars. Screens are driven one step at a time: a click
 * records the next started activity on the caller's shadow, the test starts that Intent itself,
 * and returnTo from EstablishmentTest hands the finished screen's result back to the caller. rate
 * sets the stars, presses change, and waits until the screen either finishes or shows a dialog.
 * Expected figures come from the served data, for example one employee moving from 4.3 to 4.5
 * after five stars.
 */
package com.telravo.halp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.telravo.halp.ui.establishment.EstablishmentRating;
import com.telravo.halp.ui.establishment.EstablishmentUI;
import com.telravo.halp.ui.establishment.RateCardActivity;
import com.telravo.halp.ui.profiles.Employee;
import com.telravo.halp.ui.profiles.Rating;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.telravo.halp.EstablishmentTest.returnTo;
import static com.telravo.halp.EstablishmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RatingTest extends HalpTestCase {

	/**
	 * Reaches the first trainer row: the first child of llTrainers is a section whose
	 * llTrainersList holds the rows, and both lookups take index 0.
	 */
	private View trainer(EstablishmentUI ui) {
		ViewGroup group = (ViewGroup) ((ViewGroup) ui.findViewById(R.id.llTrainers)).getChildAt(0);
		return ((ViewGroup) group.findViewById(R.id.llTrainersList)).getChildAt(0);
	}

	/**
	 * opened is a one-slot out parameter: returnTo later needs the Intent that opened the employee
	 * to deliver its result to the establishment, while the method itself returns the started
	 * screen.
	 */
	private Employee employee(EstablishmentUI ui, Intent[] opened) throws Exception {
		trainer(ui).findViewById(R.id.rlMain).performClick();
		// getNextStartedActivityForResult removes the record it returns, so it is read exactly
		// once per click.
		opened[0] = shadowOf(ui).getNextStartedActivityForResult().intent;
		final Employee employee = start(Employee.class, opened[0]);
		waitFor(() -> text(employee, R.id.name).equals("Karan Das"));
		return employee;
	}

	/** Touches the rating bar, starts the rating screen it opens and submits the stars. */
	private <T extends Activity> T rate(Class<T> type, Intent intent, float stars) throws Exception {
		final T screen = start(type, intent);
		((RatingBar) screen.findViewById(R.id.rating_bar)).setRating(stars);
		screen.findViewById(R.id.change).performClick();
		// Either outcome ends the wait, a finish after an accepted rating or a dialog after a
		// refusal; callers then check which one happened.
		waitFor(() -> screen.isFinishing() || dialogShown());
		return screen;
	}

	@Test
	public void rateCardsOpenAtTheCardTapped() throws Exception {
		EstablishmentUI ui = EstablishmentTest.open(this);
		ViewGroup cards = (ViewGroup) ui.findViewById(R.id.llRateImages);
		// Index 2 is the third card, so the viewer must open on page 2 and count from 1, showing 3
		// of 5; moving to item 3 must update the label to 4 of 5.
		cards.getChildAt(2).performClick();
		RateCardActivity viewer = start(RateCardActivity.class, shadowOf(ui).getNextStartedActivity());
		assertEquals("3 of 5", text(viewer, R.id.tvCount));
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals("4 of 5", text(viewer, R.id.tvCount));

		// The same establishment screen opens the viewer again; the last card, index 4, shows 5 of
		// 5.
		cards.getChildAt(4).performClick();
		viewer = start(RateCardActivity.class, shadowOf(ui).getNextStartedActivity());
		assertEquals("5 of 5", text(viewer, R.id.tvCount));
	}

	@Test
	public void anEmployeeIsShownAndRated() throws Exception {
		final EstablishmentUI ui = EstablishmentTest.open(this);
		Intent[] opened = new Intent[1];
		final Employee employee = employee(ui, opened);
		assertEquals("Bengaluru", text(employee, R.id.location));
		assertEquals("4.3", text(employee, R.id.rating));
		assertEquals("Strength and conditioning", text(employee, R.id.value_spec));
		assertEquals("Rs 800 per session", text(employee, R.id.value_fee));
		assertEquals(View.VISIBLE, employee.findViewById(R.id.header_cert).getVisibility());
		// The wait ends when the frame background is no longer the placeholder drawable, so the
		// profile image has arrived before the image view is checked for a bitmap.
		waitFor(() -> shadowOf(employee.findViewById(R.id.rlFrame).getBackground()).getCreatedFromResId() != R.drawable.temp_trainer_profile_thumb_bg);
		assertTrue(((android.widget.ImageView) employee.findViewById(R.id.ivEmployeeImage)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable);

		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) inside the bar must start the rating screen for a result,
		// carrying the employee id.
		employee.findViewById(R.id.rating_bar).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Intent toRating = shadowOf(employee).getNextStartedActivityForResult().intent;
		assertEquals("1", toRating.getStringExtra("employee_id"));
		Rating rating = rate(Rating.class, toRating, 5f);
		assertTrue(rating.isFinishing());
		// Five stars turn the shown 4.3 into 4.5; the rating screen returns the new value in its
		// rate extra, and the employee screen shows it once returnTo delivers the result.
		assertEquals("4.5", shadowOf(rating).getResultIntent().getStringExtra("rate"));
		returnTo(employee, toRating, rating);
		assertEquals("4.5", text(employee, R.id.rating));

		// Back from the employee returns a result that makes the establishment reload, so the test
		// waits for the progress layout to hide before reading the new 4.5 in the trainer row.
		employee.onBackPressed();
		returnTo(ui, opened[0], employee);
		waitFor(() -> ui.findViewById(R.id.progresslayout).getVisibility() == View.GONE);
		assertEquals("4.5", text(trainer(ui), R.id.trainerrating));
	}

	@Test
	public void theEstablishmentIsRated() throws Exception {
		EstablishmentUI ui = EstablishmentTest.open(this);
		click(ui, R.id.llRating);
		Intent intent = shadowOf(ui).getNextStartedActivityForResult().intent;
		// One star lowers the establishment from 4.0, the value the refusal test keeps, to 3.1,
		// which must show both as text and on the bar within 0.01.
		EstablishmentRating rating = rate(EstablishmentRating.class, intent, 1f);
		assertEquals("Iron Temple Gym", text(rating, R.id.topnavibar));
		assertTrue(rating.isFinishing());
		returnTo(ui, intent, rating);
		assertEquals("3.1", text(ui, R.id.establishment_rating));
		assertEquals(3.1f, ((RatingBar) ui.findViewById(R.id.rating_bar)).getRating(), 0.01);
	}

	/** Touches the rating bar through the window: down, move and up at its middle. */
	private static void tap(Activity activity) {
		// The bar's window position is taken because the events go to the activity, not the bar,
		// and must land on the bar through normal touch dispatch.
		View bar = activity.findViewById(R.id.rating_bar);
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		float x = at[0] + bar.getWidth() / 2f, y = at[1] + bar.getHeight() / 2f;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void theRatingBarOpensOneRatingScreenAndOnlyForALoadedEmployee() throws Exception {
		// Employee 99 fails to load and shows a dialog; a tap on the bar then must start nothing,
		// since rating needs a loaded employee.
		Employee missing = start(Employee.class, new Intent(context, Employee.class).putExtra("employee_id", "99"));
		waitFor(() -> dialogShown());
		tap(missing);
		assertNull(shadowOf(missing).getNextStartedActivityForResult());

		final Employee employee = start(Employee.class, new Intent(context, Employee.class).putExtra("employee_id", "1"));
		waitFor(() -> text(employee, R.id.name).equals("Karan Das"));
		tap(employee);
		assertEquals("1", shadowOf(employee).getNextStartedActivityForResult().intent.getStringExtra("employee_id"));
		// A second poll returning null shows that the down, move and up sequence started only one
		// rating screen.
		assertNull(shadowOf(employee).getNextStartedActivityForResult());
	}

	/** Submits no stars: the server's message shows, and OK closes the screen with no rating. */
	private void refuse(Activity caller, Class<? extends Activity> type, Intent intent) throws Exception {
		// Zero stars are submitted as they are, and the refusal text comes back as the dialog
		// message checked below.
		Activity rating = rate(type, intent, 0f);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please choose a rating from 1 to 5.", shadowOf(alert).getMessage().toString());
		// The negative button acts as OK; idling the main looper lets any work posted by the click
		// run before the screen's finish and result are checked.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(rating.isFinishing());
		// RESULT_CANCELED means the caller gets no new rating, so the values read after returnTo
		// stay unchanged.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(rating).getResultCode());
		returnTo(caller, intent, rating);
	}

	@Test
	public void noStarsAreRefusedAndNothingReloads() throws Exception {
		EstablishmentUI ui = EstablishmentTest.open(this);
		click(ui, R.id.llRating);
		refuse(ui, EstablishmentRating.class, shadowOf(ui).getNextStartedActivityForResult().intent);
		// After the refusal the establishment still shows 4.0, and further down the employee still
		// shows 4.3.
		assertEquals("4.0", text(ui, R.id.establishment_rating));

		Intent[] opened = new Intent[1];
		Employee employee = employee(ui, opened);
		employee.findViewById(R.id.rating_bar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		refuse(employee, Rating.class, shadowOf(employee).getNextStartedActivityForResult().intent);
		assertEquals("4.3", text(employee, R.id.rating));

		employee.onBackPressed();
		// The default true makes this pass only if the extra is present and false; with no rating
		// saved, the establishment then skips its reload and its progress layout stays hidden.
		assertFalse(shadowOf(employee).getResultIntent().getBooleanExtra("refresh", true));
		returnTo(ui, opened[0], employee);
		assertEquals(View.GONE, ui.findViewById(R.id.progresslayout).getVisibility());
	}
}
