/*
 * Shows the rate-card images whose URLs arrive in the launching intent, one per swipeable page,
 * with a one-based "n of total" counter. The pager opens at the requested position, and the
 * counter follows each page selection. The activity finishes when the list is missing or empty. On
 * each resume it tints the status bar on Lollipop and later and reports the screen view.
 */
package com.telravo.halp.ui.establishment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.telravo.halp.R;
import com.telravo.halp.app.HalpApplication;

import java.util.ArrayList;

public class RateCardActivity extends Activity {

	private ViewPager pager;
	private TextView tvCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rate_card);

		pager = (ViewPager) findViewById(R.id.pager);
		tvCount = (TextView) findViewById(R.id.tvCount);

		// selectedPos reads 0 when the extra is absent, and the list is null when "rate_cards" is
		// missing.
		Bundle bundle = getIntent().getExtras();
		int selectedPos = bundle.getInt("selectedPos");
		final ArrayList<String> rateCards = bundle.getStringArrayList("rate_cards");

		if (rateCards != null && rateCards.size() > 0) {
			// The counter is one-based: selectedPos 2 with 5 cards shows "3 of 5".
			tvCount.setText((selectedPos + 1) + " of " + rateCards.size());
		} else {
			finish();
		}

		RateCardAdapter adapter = new RateCardAdapter(RateCardActivity.this,
				rateCards);
		pager.setAdapter(adapter);
		pager.setCurrentItem(selectedPos);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the counter in step with swipes; moving to position 0 shows "1 of" the
				// total.
				tvCount.setText((position + 1) + " of " + rateCards.size());
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tint the status bar
		setStatusBarColor(this);

		// Tracking failures are caught and logged so they cannot stop the screen from resuming.
		try {
			HalpApplication.getInstance().trackScreenView("Rate Cards");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private void setStatusBarColor(Activity mActivity) {
		// setStatusBarColor exists only from Lollipop on, hence the version check and the lint
		// suppression.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Window window = mActivity.getWindow();
				// Clearing the translucent flag and letting the window draw the bar background are
				// needed for the colour to show.
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

				window.setStatusBarColor(mActivity.getResources().getColor(
						R.color.tab_navigation_bar));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * One page per rate-card URL; the root of rate_card_cell is expected to be a LinearLayout, as
	 * the casts assume.
	 */
	public class RateCardAdapter extends PagerAdapter {

		private Context mContext;
		private LayoutInflater inflater;
		private ArrayList<String> rateCards;

		public RateCardAdapter(Context _mContext, ArrayList<String> rateCards) {
			this.mContext = _mContext;
			this.rateCards = rateCards;
		}

		@Override
		public int getCount() {
			return (rateCards != null) ? rateCards.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((LinearLayout) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {

			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.rate_card_cell,
					container, false);

			final NetworkImageView ivRateCard = (NetworkImageView) viewLayout
					.findViewById(R.id.ivRateCard);

			// The image is fetched asynchronously through the application's shared Volley
			// ImageLoader.
			loadImage(ivRateCard, rateCards.get(position));

			((ViewPager) container).addView(viewLayout);

			return viewLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((LinearLayout) object);
		}

		private void loadImage(final NetworkImageView imageView, String imageURL) {
			ImageLoader imageLoader = HalpApplication.getInstance().getImageLoader();

			imageView.setImageUrl(imageURL, imageLoader);
		}

		// Forces every page to be re-created on notifyDataSetChanged()
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
