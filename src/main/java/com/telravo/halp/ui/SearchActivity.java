/*
 * Collects a search phrase and, when the keyboard's search action fires, either returns the phrase
 * to the calling screen (when "from" is "NEARBY") or opens EstablishmentAll with the phrase, the
 * shared categories and the stored coordinates. The input box slides in from the right edge and is
 * prefilled from the "search_by" extra.
 */
package com.telravo.halp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telravo.halp.R;
import com.telravo.halp.modal.HomeCategory;
import com.telravo.halp.network.AppConstants;
import com.telravo.halp.ui.establishment.EstablishmentAll;
import com.telravo.halp.ui.home.CategoryNew2;
import com.telravo.ui.halp.customviews.RalewayRegularTextView;

import java.util.ArrayList;

public class SearchActivity extends Activity {

	private EditText etSearch = null;
	private RalewayRegularTextView tvLocation = null;

	private ArrayList<HomeCategory> categories = new ArrayList<HomeCategory>();
	private TranslateAnimation searchAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		int width = getResources().getDisplayMetrics().widthPixels;

		// Moves the box from one screen width to the right back to its place, starting after 200
		// ms and lasting 400 ms.
		searchAnimation = new TranslateAnimation(width, 0f, 0f, 0f);
		searchAnimation.setStartOffset(200);
		searchAnimation.setDuration(400);
		searchAnimation.setFillAfter(false);

		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.startAnimation(searchAnimation);
		AppConstants.setFont(etSearch, false);
		etSearch.requestFocus();

		tvLocation = (RalewayRegularTextView) findViewById(R.id.tvLocation);
		// Takes a reference to CategoryNew2's static list, not a copy.
		categories = CategoryNew2.mListCategories;

		String location = getIntent().getStringExtra("location");
		final String from = getIntent().getStringExtra("from");
		String search_by = getIntent().getStringExtra("search_by");

		tvLocation.setText(location);
		etSearch.setText(search_by);

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the search action is handled and consumed. When GPS status is off, nothing
				// happens but the event is still consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					if (AppConstants.getGPSStatus(SearchActivity.this)) {

						if (from != null && from.equalsIgnoreCase("NEARBY")) {

							// In NEARBY mode the trimmed phrase goes back to the caller as
							// "searchby".
							Intent output = new Intent();
							output.putExtra("searchby", etSearch.getText()
									.toString().trim());
							setResult(RESULT_OK, output);
							finish();

						} else {

							// The keyboard is hidden before a new screen opens.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									etSearch.getWindowToken(), 0);
							Intent intent = new Intent(SearchActivity.this,
									EstablishmentAll.class);
							intent.putExtra("orderby", "asc");
							intent.putExtra("searchby", etSearch.getText()
									.toString().trim());
							intent.putExtra("sortby", "distance");
							intent.putExtra("categories", categories);
							intent.putExtra("fromwhere", "search");
							intent.putExtra("latitude", AppConstants.latitude);
							intent.putExtra("longitude", AppConstants.longitude);
							startActivity(intent);
							// Finishing here keeps the search screen out of the back stack.
							finish();
						}

					}
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppConstants.setStatusBarColor(this);
	}

}
