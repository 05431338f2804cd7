/*
 * setViewPager must come before notifyDataSetChanged, which reads the pager's adapter. The pager's
 * scroll callbacks write mCurrentPosition and mCurrentPositionOffset, which onDraw reads to place
 * the indicator, and they call scrollToChild so the strip follows the pager. updateTabStyles
 * applies every text and padding field to each tab, so the setters for those fields run it again.
 * The colour, height and divider setters only invalidate, because onDraw reads those fields on
 * every frame.
 */
package de.brilaro.cewe.applib.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tabs, one per page of a ViewPager (titled by the adapter's page titles). A tap
 * selects the page; an indicator under the tabs follows the pager while it scrolls, above a thin
 * underline across the whole strip, with optional dividers between the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	/**
	 * The scroll view's only child. Tab index i always stands for pager page i.
	 */
	private final LinearLayout mTabsContainer;
	/**
	 * Shared by the indicator and the underline, and its colour is set before each of them is
	 * drawn.
	 */
	private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private ViewPager mPager;
	private int mCurrentPosition;
	private float mCurrentPositionOffset;

	private int mIndicatorColor = 0xFF666666;
	private int mUnderlineColor = 0x1A000000;
	private int mDividerColor = 0x1A000000;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private boolean mDividerEnabled = true;
	private int mTabPaddingLeftRight;
	private boolean mAllCaps = true;
	private int mTextSize;
	private final int mTextColor = 0xFF666666;
	private Typeface mTypeface;
	private int mTypefaceStyle = Typeface.BOLD;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab container to the strip's width when the tabs together are narrower.
		setFillViewport(true);
		// Makes sure onDraw runs, which paints the indicator, the underline and the dividers.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mIndicatorHeight = dip(8);
		mUnderlineHeight = dip(2);
		mDividerPadding = dip(12);
		mTabPaddingLeftRight = dip(24);
		// 12sp converted to pixels. updateTabStyles applies it as COMPLEX_UNIT_PX, so this field,
		// like setTextSize's argument, is always in pixels.
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		mDividerPaint.setStrokeWidth(dip(1));
	}

	/**
	 * Converts dp to pixels and truncates. For example, at density 2.0, dip(8) gives 16.
	 */
	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// Without an adapter this throws before any listener is added or any tab is built.
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// position is the page on the left during a swipe, and positionOffset is the
				// fraction, from 0 to 1, of the way to the next page.
				mCurrentPosition = position;
				mCurrentPositionOffset = positionOffset;
				View tab = mTabsContainer.getChildAt(position);
				if (tab != null) {
					// The strip scrolls by the same fraction of the current tab's width. For a
					// 200px tab at offset 0.25 it moves 50px past that tab's centred position.
					scrollToChild(position, (int) (positionOffset * tab.getWidth()));
				}
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// Restyles the tabs so that only the newly selected one is marked selected.
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When the pager comes to rest, the strip snaps to the current tab with no offset.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					scrollToChild(mPager.getCurrentItem(), 0);
				}
			}
		});
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds the tabs from the pager's adapter.
	 */
	public void notifyDataSetChanged() {
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		// One tab per adapter page, in page order. A null title shows as empty text.
		for (int i = 0; i < adapter.getCount(); i++) {
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			final int position = i;
			tab.setFocusable(true);
			tab.setOnClickListener(v -> mPager.setCurrentItem(position));
			mTabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		// The offset is left as it was, so the indicator redraws at the pager's current item.
		mCurrentPosition = mPager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) mTabsContainer.getChildAt(i);
			tab.setPadding(mTabPaddingLeftRight, 0, mTabPaddingLeftRight, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTypeface(mTypeface, mTypefaceStyle);
			tab.setTextColor(mTextColor);
			tab.setAllCaps(mAllCaps);
			// With no pager yet, no tab is marked selected.
			tab.setSelected(mPager != null && i == mPager.getCurrentItem());
		}
		// Padding and text size change the tab widths, so a new layout is needed as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	private void scrollToChild(int position, int offset) {
		View child = mTabsContainer.getChildAt(position);
		if (child == null) {
			return;
		}
		// keeps the selected tab in the middle of the strip where it can
		int scrollX = child.getLeft() + offset - (getWidth() - child.getWidth()) / 2;
		scrollTo(scrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn in the layout editor or when there are no tabs.
		if (isInEditMode() || mTabsContainer.getChildCount() == 0) {
			return;
		}
		final int height = getHeight();

		// the indicator lies under the current tab, moved towards the next one while scrolling
		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		if (currentTab != null) {
			float lineLeft = currentTab.getLeft();
			float lineRight = currentTab.getRight();
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			if (mCurrentPositionOffset > 0f && nextTab != null) {
				// Interpolates linearly between the two tabs. At offset 0.5, with the current tab
				// spanning 0 to 100 and the next 100 to 250, the indicator spans 50 to 175.
				lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
				lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
			}
			mRectPaint.setColor(mIndicatorColor);
			canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);
		}

		mRectPaint.setColor(mUnderlineColor);
		// Drawn after the indicator, so it covers the indicator's lowest pixels. It spans the
		// whole tab row, including the part scrolled out of view.
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);

		if (mDividerEnabled) {
			mDividerPaint.setColor(mDividerColor);
			// A divider follows every tab except the last, inset by mDividerPadding at the top and
			// bottom.
			for (int i = 0; i < mTabsContainer.getChildCount() - 1; i++) {
				View tab = mTabsContainer.getChildAt(i);
				canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
			}
		}
	}

	/**
	 * Only a redraw is needed, because onDraw reads this field on every frame.
	 */
	public void setIndicatorColor(int indicatorColor) {
		mIndicatorColor = indicatorColor;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		mIndicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setUnderlineColor(int underlineColor) {
		mUnderlineColor = underlineColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		mUnderlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setDividerEnabled(boolean enabled) {
		mDividerEnabled = enabled;
		invalidate();
	}

	/**
	 * Text styles live on the tab views themselves, so every tab is restyled.
	 */
	public void setAllCaps(boolean allCaps) {
		mAllCaps = allCaps;
		updateTabStyles();
	}

	public void setTabPaddingLeftRight(int paddingPx) {
		mTabPaddingLeftRight = paddingPx;
		updateTabStyles();
	}

	public void setTextSize(int textSizePx) {
		mTextSize = textSizePx;
		updateTabStyles();
	}

	public void setTypeface(Typeface typeface, int style) {
		mTypeface = typeface;
		mTypefaceStyle = style;
		updateTabStyles();
	}
}
