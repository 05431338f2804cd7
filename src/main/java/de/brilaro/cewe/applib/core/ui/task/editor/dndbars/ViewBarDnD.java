/*
 * Builds a vertical editor bar from a title row and a horizontally scrolling row of tiles taken
 * from a BaseAdapter. setAdapter registers an observer, and each data change rebuilds the tile row
 * through fillItems, which reuses existing tiles as convert views. getItemAt hit-tests a touch's
 * screen position against the tiles to find the adapter item under a finger. The bar starts
 * hidden, and its filter button exists only when requested at construction.
 */
package de.brilaro.cewe.applib.core.ui.task.editor.dndbars;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.cewe.applib.core.R;
import de.brilaro.cewe.applib.core.ui.task.editor.views.ViewBarTools;

/**
 * A bar of items in a row (from its adapter) under a title; the items are dragged onto the page.
 * Bars with a filter get a filter button at the end of the title row.
 */
public class ViewBarDnD extends LinearLayout implements IBarDnD {
	private final Class<? extends ViewBarTools.ToolType> mBarType;
	private final int mTitleRes;
	private final LinearLayout mItems;
	private final ImageButton mFilterButton;
	private BaseAdapter mAdapter;
	/**
	 * Both change and invalidation rebuild the tiles, so the row follows the adapter; setAdapter
	 * keeps it registered only with the current adapter.
	 */
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillItems();
		}

		@Override
		public void onInvalidated() {
			fillItems();
		}
	};

	/**
	 * @param hasFilter whether the bar offers a filter button (shown by showFilterButtonIfPresent)
	 */
	public ViewBarDnD(Context context, Class<? extends ViewBarTools.ToolType> barType, boolean hasFilter, int titleRes) {
		super(context);
		mBarType = barType;
		mTitleRes = titleRes;
		setOrientation(VERTICAL);
		setBackgroundColor(getResources().getColor(R.color.light_background));
		final int padding = UIProperties.GetPadding();

		final LinearLayout titleRow = new LinearLayout(context);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		final TextView title = new TextView(context);
		title.setText(titleRes);
		title.setPadding(padding, padding, padding, 0);
		// Zero width with weight 1 lets the title fill the row and pushes the 40 dp filter button
		// to its end.
		titleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		// Without a filter the button stays null, so the three filter methods below do nothing;
		// with one it stays GONE until showFilterButtonIfPresent.
		mFilterButton = hasFilter ? new ImageButton(context) : null;
		if (mFilterButton != null) {
			mFilterButton.setVisibility(GONE);
			titleRow.addView(mFilterButton, new LayoutParams(UIProperties.dipToPix(40), UIProperties.dipToPix(40)));
		}
		addView(titleRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		final HorizontalScrollView scroll = new HorizontalScrollView(context);
		mItems = new LinearLayout(context);
		mItems.setPadding(padding, padding, padding, padding);
		scroll.addView(mItems);
		// Zero height with weight 1 gives the tile row all the bar height left under the title.
		addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		setVisibility(GONE);
	}

	@Override
	public Class<? extends ViewBarTools.ToolType> getBarType() {
		return mBarType;
	}

	public int getTitleRes() {
		return mTitleRes;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public int getBarHeight() {
		// A fixed 140 dp in pixels, whatever the tiles measure.
		return UIProperties.dipToPix(140);
	}

	/** The view whose items are dragged (see {@link #getItemAt}). */
	public View getDraggableView() {
		return mItems;
	}

	public BaseAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(BaseAdapter adapter) {
		// The old adapter is unregistered first so its later changes no longer rebuild this bar; a
		// null adapter empties the row, since fillItems then counts zero items.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		fillItems();
	}

	private void fillItems() {
		// The child at each index is offered as the convert view for the same adapter position,
		// keeping child index equal to position. Example: 5 old tiles and 3 items: positions 0 to
		// 2 reuse or replace tiles 0 to 2, then the loop below removes the last two.
		final int old = mItems.getChildCount();
		final int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			final View convert = i < old ? mItems.getChildAt(i) : null;
			final View v = mAdapter.getView(i, convert, mItems);
			// A new view replaces the child at the same index, removed before being added so the
			// order holds.
			if (v != convert) {
				if (convert != null) {
					mItems.removeViewAt(i);
				}
				mItems.addView(v, i);
			} else if (!(v.getLayoutParams() instanceof LayoutParams)) {
				// a reused tile given plain layout params takes the row's own
				v.setLayoutParams(new LayoutParams(v.getLayoutParams()));
			}
		}
		// Removing at index count repeatedly drops the surplus tiles, as each removal shifts the
		// rest down.
		while (mItems.getChildCount() > count) {
			mItems.removeViewAt(count);
		}
	}

	/**
	 * The adapter item shown under the event's (screen) position, null if none is.
	 */
	public Object getItemAt(MotionEvent event) {
		// Raw screen coordinates are compared with each tile's on-screen rectangle, so the scroll
		// offset needs no handling; the first tile hit wins, and the child index serves as adapter
		// position.
		final int[] loc = new int[2];
		final Rect r = new Rect();
		for (int i = 0; i < mItems.getChildCount(); i++) {
			final View v = mItems.getChildAt(i);
			v.getLocationOnScreen(loc);
			r.set(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
			if (r.contains((int) event.getRawX(), (int) event.getRawY())) {
				return mAdapter.getItem(i);
			}
		}
		return null;
	}

	/** Shows the filter button if the bar has one. */
	public void showFilterButtonIfPresent() {
		if (mFilterButton != null) {
			mFilterButton.setVisibility(VISIBLE);
		}
	}

	public void setFilterButtonRes(Drawable drawable) {
		if (mFilterButton != null) {
			mFilterButton.setImageDrawable(drawable);
		}
	}

	public void setListenerBtnFilter(View.OnClickListener listener) {
		if (mFilterButton != null) {
			mFilterButton.setOnClickListener(listener);
		}
	}
}
