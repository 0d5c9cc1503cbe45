/*
 * Builds one TextView per adapter page inside TabStrip, a horizontal LinearLayout that is this
 * scroll view's only child. InternalViewPagerListener keeps the strip in step with the ViewPager.
 * Scroll events move the indicator and scroll the row so the selected tab stays near the left
 * edge. Selection events set each tab's selected state, which drives its text colour. Each pager
 * event is handled here first, then passed on to the listener given to setOnPageChangeListener.
 * Tabs are built only when setViewPager finds an adapter, or later by updateTitles when the page
 * count changes.
 */
package com.telravo.halp.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telravo.halp.network.AppConstants;

/**
 * A row of tabs, one per page title of a ViewPager, with a coloured bar under the selected one
 * that follows the pager as it scrolls. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Gives the colour of the bar under the tab at a position.
	 */
	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	private static final int TITLE_OFFSET_DIPS = 24;
	private static final int TAB_PADDING_DIPS = 16;
	private static final int TAB_TEXT_SIZE_SP = 12;

	private final int mTitleOffset;
	private final TabStrip mTabStrip;
	private final InternalViewPagerListener mPagerListener = new InternalViewPagerListener();

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
	private boolean mDistributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		// Converts dips to pixels: 24 dp at density 2.0 is 48 px. This is the gap kept left of the
		// selected tab after scrolling.
		mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);
		mTabStrip = new TabStrip(context);
		// setFillViewport(true) stretches the strip to the view's width when the tabs together are
		// narrower.
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.setColorizer(tabColorizer);
	}

	/**
	 * True shares the width evenly between the tabs; false sizes each tab to its title.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		mDistributeEvenly = distributeEvenly;
		// Re-applies widths to existing tabs; tabs built later get the mode in populateTabStrip.
		for (int i = 0; i < mTabStrip.getChildCount(); i++)
			applyWidth(mTabStrip.getChildAt(i));
	}

	/**
	 * The listener gets the pager's events, passed on by this layout.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	public void setViewPager(ViewPager viewPager) {
		// Detaches from the old pager first, so its events stop moving this strip.
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(mPagerListener);
		mTabStrip.removeAllViews();
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.addOnPageChangeListener(mPagerListener);
			populateTabStrip();
		}
	}

	/**
	 * Reads the page titles from the adapter again.
	 */
	public void updateTitles() {
		if (mViewPager == null || mViewPager.getAdapter() == null)
			return;
		PagerAdapter adapter = mViewPager.getAdapter();
		// A changed page count rebuilds every tab. The same count only replaces the texts, keeping
		// click listeners and selected state.
		if (adapter.getCount() != mTabStrip.getChildCount()) {
			populateTabStrip();
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++)
			((TextView) mTabStrip.getChildAt(i)).setText(adapter.getPageTitle(i));
	}

	private void populateTabStrip() {
		mTabStrip.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		if (adapter == null)
			return;
		int current = mViewPager.getCurrentItem();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = createTabView();
			tab.setText(adapter.getPageTitle(i));
			// Only the current page's tab starts selected; onPageSelected keeps this in step
			// afterwards.
			tab.setSelected(i == current);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The index is looked up at click time from the view's place in the strip.
					int index = mTabStrip.indexOfChild(v);
					if (index >= 0)
						mViewPager.setCurrentItem(index);
				}
			});
			mTabStrip.addView(tab);
			applyWidth(tab);
		}
		// Places the indicator under the current tab with no slide.
		mTabStrip.onViewPagerPageChanged(current, 0f);
	}

	private TextView createTabView() {
		TextView tab = new TextView(getContext());
		int padding = (int) (TAB_PADDING_DIPS * getResources().getDisplayMetrics().density);
		tab.setPadding(padding, padding, padding, padding);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
		AppConstants.setFont(tab, true);
		tab.setAllCaps(true);
		// Light text on a dark background, dark text on a light one; unselected tabs are dimmer.
		int textColor = isDarkBackground() ? Color.WHITE : Color.rgb(0x22, 0x22, 0x22);
		// Keeps the RGB and sets alpha to 0xAA (170 of 255), so white becomes 0xAAFFFFFF, about
		// two-thirds opaque.
		int dimColor = (textColor & 0x00FFFFFF) | 0xAA000000;
		// The first matching state set wins. Selected tabs get the full colour; the empty set
		// matches every other tab.
		tab.setTextColor(new ColorStateList(new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { textColor, dimColor }));
		return tab;
	}

	private boolean isDarkBackground() {
		Drawable background = getBackground();
		// Only a plain colour background can be measured. Any other background, or none, counts as
		// light.
		if (!(background instanceof ColorDrawable))
			return false;
		int color = ((ColorDrawable) background).getColor();
		// Weighted brightness from 0 to 255. For example, pure blue gives 0.114 × 255 ≈ 29, which
		// is under 128, so it counts as dark.
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance < 128;
	}

	private void applyWidth(View tab) {
		// The cast needs the tab to be in the strip already; populateTabStrip adds each tab before
		// calling this.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
		// Even mode uses width 0 with weight 1, so LinearLayout splits the width equally.
		// Otherwise the weight is 0 and the tab wraps its text.
		lp.width = mDistributeEvenly ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT;
		lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
		lp.weight = mDistributeEvenly ? 1 : 0;
		tab.setLayoutParams(lp);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mViewPager != null)
			scrollToTab(mViewPager.getCurrentItem(), 0);
	}

	private void scrollToTab(int tabIndex, int positionOffset) {
		View selected = mTabStrip.getChildAt(tabIndex);
		if (selected == null)
			return;
		// At density 2, tab 2 at left 300 px, scrolled 40% across its 200 px width, gives a target
		// of 300 + 80 − 48 = 332. Tab 0 at rest scrolls to 0 with no offset.
		int target = selected.getLeft() + positionOffset;
		if (tabIndex > 0 || positionOffset > 0)
			target -= mTitleOffset;
		scrollTo(target, 0);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		/**
		 * The last state seen by onPageScrollStateChanged, read by onPageSelected.
		 */
		private int mScrollState;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			int count = mTabStrip.getChildCount();
			// Positions outside the strip move nothing, but the event is still passed on.
			if (position >= 0 && position < count) {
				mTabStrip.onViewPagerPageChanged(position, positionOffset);
				View selected = mTabStrip.getChildAt(position);
				// The offset fraction times the tab width gives pixels, so the row scrolls along
				// with the page.
				scrollToTab(position, (int) (positionOffset * selected.getWidth()));
			}
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mScrollState = state;
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageSelected(int position) {
			// While dragging or settling, onPageScrolled already moves the indicator. Only a
			// selection that arrives while idle is placed here.
			if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
				mTabStrip.onViewPagerPageChanged(position, 0f);
				scrollToTab(position, 0);
			}
			for (int i = 0; i < mTabStrip.getChildCount(); i++)
				mTabStrip.getChildAt(i).setSelected(i == position);
			if (mViewPagerPageChangeListener != null)
				mViewPagerPageChangeListener.onPageSelected(position);
		}
	}

	/**
	 * Holds the tabs and draws the bar under the selected one, sliding towards the next tab by
	 * the pager's scroll offset.
	 */
	private static class TabStrip extends LinearLayout {

		private static final int INDICATOR_DIPS = 3;
		private static final int DEFAULT_INDICATOR_COLOR = 0xFFF2A900;

		private final int mIndicatorThickness;
		private final Paint mPaint = new Paint();
		private TabColorizer mColorizer;
		private int mSelectedPosition;
		private float mSelectionOffset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw by default; this turns drawing back on so the indicator
			// appears.
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			mIndicatorThickness = (int) (INDICATOR_DIPS * getResources().getDisplayMetrics().density);
		}

		void setColorizer(TabColorizer colorizer) {
			mColorizer = colorizer;
			invalidate();
		}

		/**
		 * position is the page at the left of the scroll, and positionOffset is its fraction from
		 * 0 to 1 towards the next page.
		 */
		void onViewPagerPageChanged(int position, float positionOffset) {
			mSelectedPosition = position;
			mSelectionOffset = positionOffset;
			invalidate();
		}

		private int colorAt(int position) {
			return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int count = getChildCount();
			// Draws nothing when there are no tabs, or when the position is left over from a
			// longer tab list.
			if (count == 0 || mSelectedPosition >= count)
				return;
			View selected = getChildAt(mSelectedPosition);
			int left = selected.getLeft();
			int right = selected.getRight();
			int color = colorAt(mSelectedPosition);

			if (mSelectionOffset > 0f && mSelectedPosition < count - 1) {
				View next = getChildAt(mSelectedPosition + 1);
				// Interpolates the edges. With offset 0.25, tab 0 spanning 0 to 100 and tab 1
				// spanning 100 to 250, the bar spans 25 to 137.
				left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
				right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
				int nextColor = colorAt(mSelectedPosition + 1);
				if (nextColor != color)
					color = blend(nextColor, color, mSelectionOffset);
			}

			mPaint.setColor(color);
			// A band mIndicatorThickness pixels tall along the strip's bottom edge.
			canvas.drawRect(left, getHeight() - mIndicatorThickness, right, getHeight(), mPaint);
		}

		/**
		 * Mixes each channel linearly: ratio 1 gives color1, ratio 0 gives color2. The alpha is
		 * dropped, so the result is always opaque.
		 */
		private static int blend(int color1, int color2, float ratio) {
			float inverse = 1f - ratio;
			int r = (int) (Color.red(color1) * ratio + Color.red(color2) * inverse);
			int g = (int) (Color.green(color1) * ratio + Color.green(color2) * inverse);
			int b = (int) (Color.blue(color1) * ratio + Color.blue(color2) * inverse);
			return Color.rgb(r, g, b);
		}
	}
}
