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
 * The tabs of a ViewPager: one per page, titled by the adapter's page titles, scrolling
 * sideways if they don't fit. The selected page's tab is marked by an indicator line that follows
 * the paging; a thin underline runs below all tabs. Tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout mTabs;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mPager;
	private int mPosition;
	private float mOffset;
	private int mIndicatorColor = 0xFF666666;
	private int mIndicatorHeight;
	private int mUnderlineColor = 0x1A000000;
	private int mUnderlineHeight;
	private int mDividerColor = 0x1A000000;
	private boolean mDividerEnabled = true;
	private boolean mAllCaps = true;
	private int mTabPadding;
	private int mTextSize;
	private int mTextColor = 0xFF666666;
	private Typeface mTypeface;
	private int mTypefaceStyle = Typeface.BOLD;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		final float density = getResources().getDisplayMetrics().density;
		mIndicatorHeight = Math.round(3 * density);
		mUnderlineHeight = Math.round(2 * density);
		mTabPadding = Math.round(24 * density);
		mTextSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
		mTabs = new LinearLayout(context);
		mTabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		mPager = pager;
		if (pager.getAdapter() == null) {
			throw new IllegalStateException("the ViewPager has no adapter");
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mPosition = position;
				mOffset = positionOffset;
				scrollToTab();
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	/** Builds the tabs anew from the pager's adapter. */
	public void notifyDataSetChanged() {
		mTabs.removeAllViews();
		final PagerAdapter adapter = mPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			final TextView tab = new TextView(getContext());
			final CharSequence title = adapter.getPageTitle(i);
			tab.setText(title != null ? title : "");
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(v -> mPager.setCurrentItem(page));
			mTabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		mPosition = mPager.getCurrentItem();
		mOffset = 0;
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabs.getChildCount(); i++) {
			final TextView tab = (TextView) mTabs.getChildAt(i);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTypeface(mTypeface, mTypefaceStyle);
			tab.setTextColor(mTextColor);
			tab.setAllCaps(mAllCaps);
			tab.setSelected(mPager != null && i == mPager.getCurrentItem());
		}
		invalidate();
	}

	private void scrollToTab() {
		final View tab = mTabs.getChildAt(mPosition);
		if (tab == null) {
			return;
		}
		final int x = tab.getLeft() + Math.round(mOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
		scrollTo(Math.max(0, x), 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabs.getChildCount() == 0) {
			return;
		}
		final int height = getHeight();
		mPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabs.getWidth(), height, mPaint);

		final View current = mTabs.getChildAt(mPosition);
		float left = current.getLeft();
		float right = current.getRight();
		final View next = mTabs.getChildAt(mPosition + 1);
		if (mOffset > 0f && next != null) {
			left = mOffset * next.getLeft() + (1f - mOffset) * left;
			right = mOffset * next.getRight() + (1f - mOffset) * right;
		}
		mPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

		if (mDividerEnabled) {
			mPaint.setColor(mDividerColor);
			final int pad = height / 4;
			for (int i = 0; i < mTabs.getChildCount() - 1; i++) {
				final View tab = mTabs.getChildAt(i);
				canvas.drawRect(tab.getRight(), pad, tab.getRight() + 1, height - pad, mPaint);
			}
		}
	}

	public void setIndicatorColor(int color) {
		mIndicatorColor = color;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		mIndicatorHeight = px;
		invalidate();
	}

	public void setUnderlineColor(int color) {
		mUnderlineColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		mUnderlineHeight = px;
		invalidate();
	}

	public void setDividerEnabled(boolean enabled) {
		mDividerEnabled = enabled;
		invalidate();
	}

	public void setAllCaps(boolean allCaps) {
		mAllCaps = allCaps;
		updateTabStyles();
	}

	public void setTabPaddingLeftRight(int px) {
		mTabPadding = px;
		updateTabStyles();
	}

	/** @param px text size in pixels */
	public void setTextSize(int px) {
		mTextSize = px;
		updateTabStyles();
	}

	public void setTypeface(Typeface typeface, int style) {
		mTypeface = typeface;
		mTypefaceStyle = style;
		updateTabStyles();
	}
}
